/*
 * Creates, starts and stops the application services listed by ServiceTable, and resolves them by
 * interface or by implementation class. start creates every entry in level order, then runs the
 * three group hooks on every started service. A service asked for earlier, through getService or
 * as a dependency, is created on demand. One instance serves its implementation class and all its
 * interfaces, and stop runs onServiceStopped in reverse start order.
 */
package cz.dorvezo.startup;

import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application's services: creates the implementations that {@link ServiceTable} names, level by
 * level, and calls their hooks in order: acquireDependencies -> onServiceStarted ->
 * onInitServicesStarted -> onRuntimeServicesStarted -> onSDKServicesStarted.
 */
public class ApplicationServices {
	private static final Log LOG = new Log(ApplicationServices.class);

	/** Marker of an application service interface. */
	public interface Service {
	}

	/** Order in which services are started. */
	public enum RuntimeLevel {
		/**
		 * Declaration order is the start order, because start iterates values().
		 */
		Init,
		Runtime,
		Persistent
	}

	/** Base of a service implementation: the application's Context with the startup hooks. */
	public abstract static class ServiceImpl extends cz.dorvezo.ali.sm.ServiceImpl<Service> {
		protected ServiceImpl() {
			super();
		}

		/**
		 * Runs once, after every table entry has started. A service created on demand after start
		 * never receives these hooks.
		 */
		protected void onInitServicesStarted(ServiceResolver<Service> resolver) {
		}

		protected void onRuntimeServicesStarted(ServiceResolver<Service> resolver) {
		}

		/**
		 * This hook gets the SDK registry's resolver instead of the application one.
		 */
		protected void onSDKServicesStarted(ServiceResolver<SDKServices.Service> resolver) {
		}
	}

	private final Context mContext;
	private final List<ServiceTable.Entry> mEntries;
	/** interface (and implementation) class -> running instance */
	private final Map<Class<?>, ServiceImpl> mServices = new LinkedHashMap<>();
	/**
	 * Services in the order their start completed. A dependency pulled in during
	 * acquireDependencies finishes first, so it comes before the service that needed it.
	 */
	private final List<ServiceImpl> mStarted = new ArrayList<>();
	private final ServiceResolver<Service> mResolver = this::getService;

	ApplicationServices(Context context, List<ServiceTable.Entry> entries) {
		mContext = context;
		mEntries = entries;
	}

	/** Creates and starts every service, then tells them that each level is up. */
	void start() {
		// Within a level the table's order applies. An entry already created by an earlier
		// dependency request is returned as it is by obtain.
		for (RuntimeLevel level : RuntimeLevel.values()) {
			for (ServiceTable.Entry entry : mEntries) {
				if (entry.getLevel() == level) {
					obtain(entry);
				}
			}
		}
		// Iterates over a copy, because a hook may call getService and create a new service, which
		// adds to mStarted. A service created that way misses the hooks of this pass.
		List<ServiceImpl> started = new ArrayList<>(mStarted);
		for (ServiceImpl s : started) {
			s.onInitServicesStarted(mResolver);
		}
		for (ServiceImpl s : started) {
			s.onRuntimeServicesStarted(mResolver);
		}
		for (ServiceImpl s : started) {
			s.onSDKServicesStarted(SDKServices.RESOLVER);
		}
	}

	void stop() {
		List<ServiceImpl> started = new ArrayList<>(mStarted);
		// Stopping in reverse start order stops a service before the services it depended on.
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).onServiceStopped();
		}
	}

	/** The running service serving {@code cls}, created on first need; null when none serves it. */
	public synchronized <T> T getService(Class<T> cls) {
		ServiceImpl service = mServices.get(cls);
		// Example: asking for RecordingPlayer before it is started finds no map entry, so the
		// entry serving it is found and created. A class that no entry serves gives null.
		if (service == null) {
			for (ServiceTable.Entry entry : mEntries) {
				if (entry.serves(cls)) {
					service = obtain(entry);
					break;
				}
			}
		}
		return cls.cast(service);
	}

	public synchronized boolean isServiceReady(Class<?> cls) {
		ServiceImpl service = mServices.get(cls);
		// This is false while a service is still acquiring dependencies or running
		// onServiceStarted, because it is mapped before it is added to mStarted.
		return service != null && mStarted.contains(service);
	}

	private ServiceImpl obtain(ServiceTable.Entry entry) {
		ServiceImpl service = mServices.get(entry.getImplementation());
		if (service != null) {
			return service;
		}
		service = entry.create();
		service.attach(mContext);
		// The service is registered before acquireDependencies, so a dependency cycle gets this
		// instance back, not yet started, instead of recursing.
		mServices.put(entry.getImplementation(), service);
		for (Class<?> cls : entry.getInterfaces()) {
			mServices.put(cls, service);
		}
		service.acquireDependencies(mResolver);
		service.onServiceStarted();
		mStarted.add(service);
		LOG.debug("Started " + entry.getImplementation().getSimpleName());
		return service;
	}
}
