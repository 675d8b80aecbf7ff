/*
 * A process-wide map from interface to service object, guarded by the class lock; RESOLVER exposes
 * the same lookup as a ServiceResolver.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.sm.ServiceResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's service registry: the services the SDK offers to the app, by interface.
 */
public final class SDKServices {
	/** Marker of an SDK-side service. */
	public interface Service {
	}

	private static final Map<Class<?>, Service> sServices = new LinkedHashMap<>();

	public static final ServiceResolver<Service> RESOLVER = SDKServices::get;

	private SDKServices() {
	}

	public static synchronized void register(Class<? extends Service> cls, Service service) {
		// A second registration under the same class replaces the first.
		sServices.put(cls, service);
	}

	public static synchronized void clear() {
		sServices.clear();
	}

	public static synchronized <T> T get(Class<T> cls) {
		Object service = sServices.get(cls);
		// With no entry under cls itself, the lookup falls back to the first registered service
		// implementing cls, in insertion order; if there is none, the result is null.
		if (service == null) {
			for (Service s : sServices.values()) {
				if (cls.isInstance(s)) {
					service = s;
					break;
				}
			}
		}
		return cls.cast(service);
	}
}
