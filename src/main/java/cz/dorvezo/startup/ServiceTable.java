package cz.dorvezo.startup;

import cz.dorvezo.cloudsoftphone.provisioning.CloudProvisioningServiceImpl;
import cz.dorvezo.provisioning.PreferenceKeyService;
import cz.dorvezo.provisioning.PreferenceKeyServiceImpl;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.provisioning.SDKListenersServiceImpl;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.call.NativeCallLogProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The one table that says which implementation serves which service interfaces in this app.
 */
public final class ServiceTable {
	private ServiceTable() {
	}

	static List<Entry> entries() {
		List<Entry> e = new ArrayList<>();
		// SDK layer, preferences, provisioning
		e.add(new Entry(SDKListenersServiceImpl.class, SDKListenersServiceImpl::new, SDKListenersService.class));
		e.add(new Entry(PreferenceKeyServiceImpl.class, PreferenceKeyServiceImpl::new, PreferenceKeyService.class));
		e.add(new Entry(NativeCallLogProvider.class, NativeCallLogProvider::new));
		e.add(new Entry(CloudProvisioningServiceImpl.class, CloudProvisioningServiceImpl::new, ProvisioningService.class));
		// age verification, wizard, reset
		// web tabs, deep links, URL commands
		// notifications, calls, telecom
		e.add(new Entry(cz.dorvezo.softphone.notification.channel.impl.NotificationChannelsServiceImpl.class,
				cz.dorvezo.softphone.notification.channel.impl.NotificationChannelsServiceImpl::new,
				cz.dorvezo.softphone.notification.channel.ChannelManager.class,
				cz.dorvezo.notification.NotificationsChannelsService.class));
		e.add(new Entry(cz.dorvezo.softphone.call.CallUIServiceImpl.class, cz.dorvezo.softphone.call.CallUIServiceImpl::new,
				cz.dorvezo.softphone.call.CallUIService.class));
		e.add(new Entry(cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl.class,
				cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl::create, cz.dorvezo.telecom.PhoneAccountService.class));
		e.add(new Entry(cz.dorvezo.softphone.functions.CallButtonServiceImpl.class,
				cz.dorvezo.softphone.functions.CallButtonServiceImpl::new, cz.dorvezo.softphone.functions.CallButtonService.class));
		// history, voicemail, home screen
		// forms, assets, placeholders, providers, tracking
		return e;
	}

	/** One implementation and the interfaces it serves; its level is that of its first interface. */
	static final class Entry {
		private final Class<? extends ApplicationServices.ServiceImpl> mImplementation;
		private final Supplier<? extends ApplicationServices.ServiceImpl> mFactory;
		private final List<Class<?>> mInterfaces;

		<T extends ApplicationServices.ServiceImpl> Entry(Class<T> implementation, Supplier<T> factory,
				Class<?>... interfaces) {
			mImplementation = implementation;
			mFactory = factory;
			mInterfaces = Collections.unmodifiableList(Arrays.asList(interfaces));
		}

		Class<? extends ApplicationServices.ServiceImpl> getImplementation() {
			return mImplementation;
		}

		List<Class<?>> getInterfaces() {
			return mInterfaces;
		}

		boolean serves(Class<?> cls) {
			return cls == mImplementation || mInterfaces.contains(cls);
		}

		ApplicationServices.RuntimeLevel getLevel() {
			for (Class<?> cls : mInterfaces) {
				ServiceRuntimeLevel level = cls.getAnnotation(ServiceRuntimeLevel.class);
				if (level != null) {
					return level.value();
				}
			}
			return ApplicationServices.RuntimeLevel.Runtime;
		}

		ApplicationServices.ServiceImpl create() {
			return mFactory.get();
		}
	}
}
