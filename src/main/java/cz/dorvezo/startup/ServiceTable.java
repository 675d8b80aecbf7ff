/*
 * Lists every application service with its implementation class, how to create it and the
 * interfaces it serves. ApplicationServices walks the list level by level, so the order here is
 * the start order within a level, unless a dependency is requested earlier. Entry answers whether
 * it serves a class, takes its level from its interfaces' annotations and makes a new instance on
 * every create call. ApplicationServices keeps that instance, so it asks each entry for only one.
 */
package cz.dorvezo.startup;

import cz.dorvezo.cloudsoftphone.provisioning.CloudProvisioningServiceImpl;
import cz.dorvezo.provisioning.PreferenceKeyService;
import cz.dorvezo.provisioning.PreferenceKeyServiceImpl;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.provisioning.SDKListenersServiceImpl;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.call.NativeCallLogProvider;

import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.SupportedSchemesService;
import cz.dorvezo.deeplink.SupportedSchemesServiceImpl;
import cz.dorvezo.softphone.deeplink.DeeplinkDispatcherServiceImpl;
import cz.dorvezo.softphone.browser.UrlBuilderService;
import cz.dorvezo.softphone.browser.UrlBuilderServiceImpl;
import cz.dorvezo.softphone.browser.WebviewSettingsService;
import cz.dorvezo.cloudsoftphone.browser.CloudphoneWebviewSettingsServiceImpl;
import cz.dorvezo.cloudsoftphone.tracking.CloudphoneTrackingImpl;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.placeholder.service.CloudphoneInitialPlaceholderServiveImpl;
import cz.dorvezo.placeholder.service.GuiPlaceholderServiceImpl;
import cz.dorvezo.placeholder.service.InitialPlaceholderService;
import cz.dorvezo.placeholder.service.PlaceholderService;
import cz.dorvezo.providers.ProvidersInfoService;
import cz.dorvezo.providers.ProvidersInfoServiceGuiImpl;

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
		// Builds a new list on each call, and ApplicationServices keeps the list it is given.
		List<Entry> e = new ArrayList<>();
		// SDK layer, preferences, provisioning
		e.add(new Entry(SDKListenersServiceImpl.class, SDKListenersServiceImpl::new, SDKListenersService.class));
		// Each entry with one interface puts two keys into the registry: the implementation class
		// and that interface.
		e.add(new Entry(PreferenceKeyServiceImpl.class, PreferenceKeyServiceImpl::new, PreferenceKeyService.class));
		// This entry has no interfaces, so it is found only by its own class and starts at the
		// default Runtime level.
		e.add(new Entry(NativeCallLogProvider.class, NativeCallLogProvider::new));
		// Code that asks for ProvisioningService gets this cloud implementation.
		e.add(new Entry(CloudProvisioningServiceImpl.class, CloudProvisioningServiceImpl::new, ProvisioningService.class));
		// age verification, wizard, reset
		e.add(new Entry(cz.dorvezo.agesignals.service.GuiAgeSignalsServiceImpl.class,
				() -> (cz.dorvezo.agesignals.service.GuiAgeSignalsServiceImpl) cz.dorvezo.agesignals.service.AgeSignalsAnswer.newService(),
				cz.dorvezo.agesignals.service.AgeSignalsService.class));
		// The cloud wizard implementation answers requests for WizardFragmentService.
		e.add(new Entry(cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentServiceImpl.class,
				cz.dorvezo.cloudsoftphone.wizard.CloudphoneWizardFragmentServiceImpl::new, cz.dorvezo.wizard.WizardFragmentService.class));
		// One instance serves both Terminator and CloudTerminator. Its level comes from the first
		// of the two that carries ServiceRuntimeLevel.
		e.add(new Entry(cz.dorvezo.cloudsoftphone.reset.CloudTerminatorImpl.class, cz.dorvezo.cloudsoftphone.reset.CloudTerminatorImpl::new,
				cz.dorvezo.reset.Terminator.class, cz.dorvezo.cloudsoftphone.reset.CloudTerminator.class));
		// Necromancer and CloudNecromancer are paired the same way, so both resolve to one
		// instance.
		e.add(new Entry(cz.dorvezo.cloudsoftphone.reset.CloudNecromancerImpl.class, cz.dorvezo.cloudsoftphone.reset.CloudNecromancerImpl::new,
				cz.dorvezo.reset.Necromancer.class, cz.dorvezo.cloudsoftphone.reset.CloudNecromancer.class));
		// web tabs, deep links, URL commands
		e.add(new Entry(SupportedSchemesServiceImpl.class, SupportedSchemesServiceImpl::new, SupportedSchemesService.class));
		// Code that asks for the shared DeeplinkDispatcherService interface gets this softphone
		// implementation.
		e.add(new Entry(DeeplinkDispatcherServiceImpl.class, DeeplinkDispatcherServiceImpl::new, DeeplinkDispatcherService.class));
		e.add(new Entry(cz.dorvezo.softphone.deeplink.DeeplinkServiceImpl.class, cz.dorvezo.softphone.deeplink.DeeplinkServiceImpl::new,
				cz.dorvezo.deeplink.DeeplinkService.class));
		// GuiUrlCommandServiceImpl answers requests for UrlCommandService.
		e.add(new Entry(cz.dorvezo.browser.service.urlcommand.GuiUrlCommandServiceImpl.class,
				cz.dorvezo.browser.service.urlcommand.GuiUrlCommandServiceImpl::new, cz.dorvezo.browser.service.urlcommand.UrlCommandService.class));
		e.add(new Entry(UrlBuilderServiceImpl.class, UrlBuilderServiceImpl::new, UrlBuilderService.class));
		// The cloud WebView settings answer requests for the shared WebviewSettingsService.
		e.add(new Entry(CloudphoneWebviewSettingsServiceImpl.class, CloudphoneWebviewSettingsServiceImpl::new, WebviewSettingsService.class));
		// notifications, calls, telecom
		e.add(new Entry(cz.dorvezo.softphone.notification.impl.CommonNotificationServiceImpl.class,
				cz.dorvezo.softphone.notification.impl.CommonNotificationServiceImpl::new,
				cz.dorvezo.softphone.notification.SoftphoneNotificationService.class,
				cz.dorvezo.notification.GuiNotificationService.class));
		// One instance is both the ChannelManager that NotificationFactory reads channel ids from
		// and the NotificationsChannelsService.
		e.add(new Entry(cz.dorvezo.softphone.notification.channel.impl.NotificationChannelsServiceImpl.class,
				cz.dorvezo.softphone.notification.channel.impl.NotificationChannelsServiceImpl::new,
				cz.dorvezo.softphone.notification.channel.ChannelManager.class,
				cz.dorvezo.notification.NotificationsChannelsService.class));
		e.add(new Entry(cz.dorvezo.softphone.call.CallUIServiceImpl.class, cz.dorvezo.softphone.call.CallUIServiceImpl::new,
				cz.dorvezo.softphone.call.CallUIService.class));
		// The Supplier is a static create method rather than a constructor. Any method that
		// returns the implementation type fits.
		e.add(new Entry(cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl.class,
				cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl::create, cz.dorvezo.telecom.PhoneAccountService.class));
		// The factory resolves three services through Embryo while CallNotifier is being created,
		// so they start before it and come earlier in the start order. This relies on Embryo's
		// handler, which Embryo.start sets before starting it. The entry has no interfaces, so
		// CallNotifier is found only by its own class, at the Runtime level.
		e.add(new Entry(cz.dorvezo.softphone.call.CallNotifier.class, () -> new cz.dorvezo.softphone.call.CallNotifier(
				Embryo.getService(cz.dorvezo.softphone.notification.SoftphoneNotificationService.class),
				Embryo.getService(cz.dorvezo.telecom.PhoneAccountService.class),
				Embryo.getService(cz.dorvezo.softphone.call.CallUIService.class))));
		// GuiCallHandlerImpl answers requests for GuiCallHandler.
		e.add(new Entry(cz.dorvezo.softphone.call.GuiCallHandlerImpl.class, cz.dorvezo.softphone.call.GuiCallHandlerImpl::new,
				cz.dorvezo.softphone.call.GuiCallHandler.class));
		// CallButtonServiceImpl answers requests for CallButtonService.
		e.add(new Entry(cz.dorvezo.softphone.functions.CallButtonServiceImpl.class,
				cz.dorvezo.softphone.functions.CallButtonServiceImpl::new, cz.dorvezo.softphone.functions.CallButtonService.class));
		// history, voicemail, home screen
		e.add(new Entry(cz.dorvezo.softphone.voicemail.service.VoicemailServiceImpl.class,
				cz.dorvezo.softphone.voicemail.service.VoicemailServiceImpl::new,
				cz.dorvezo.softphone.voicemail.VoicemailService.class));
		e.add(new Entry(cz.dorvezo.softphone.history.calllog.service.CallLogServiceImpl.class,
				cz.dorvezo.softphone.history.calllog.service.CallLogServiceImpl::new,
				cz.dorvezo.softphone.history.calllog.service.CallLogService.class));
		e.add(new Entry(cz.dorvezo.softphone.history.calllog.service.PlaybackCacheServiceImpl.class,
				cz.dorvezo.softphone.history.calllog.service.PlaybackCacheServiceImpl::new,
				cz.dorvezo.softphone.history.calllog.service.PlaybackCacheService.class));
		// This entry sits before RecordingPlayerImpl, which also looks up this service by its
		// implementation class while acquiring dependencies.
		e.add(new Entry(cz.dorvezo.media.playback.AudioPlaybackProviderServiceImpl.class,
				cz.dorvezo.media.playback.AudioPlaybackProviderServiceImpl::new,
				cz.dorvezo.media.playback.AudioPlaybackProviderService.class));
		// RecordingPlayer is annotated with the Runtime level, so this entry starts in the Runtime
		// pass.
		e.add(new Entry(cz.dorvezo.softphone.util.RecordingPlayerImpl.class,
				cz.dorvezo.softphone.util.RecordingPlayerImpl::new,
				cz.dorvezo.softphone.util.RecordingPlayer.class));
		// forms, assets, placeholders, providers, tracking
		e.add(new Entry(CloudphoneTrackingImpl.class, CloudphoneTrackingImpl::new, TrackingService.class));
		e.add(new Entry(GuiPlaceholderServiceImpl.class, GuiPlaceholderServiceImpl::new, PlaceholderService.class));
		e.add(new Entry(CloudphoneInitialPlaceholderServiveImpl.class, CloudphoneInitialPlaceholderServiveImpl::new,
				InitialPlaceholderService.class));
		// The last entry, so it starts last within its level unless something requests it earlier.
		e.add(new Entry(ProvidersInfoServiceGuiImpl.class, ProvidersInfoServiceGuiImpl::new, ProvidersInfoService.class));
		return e;
	}

	/** One implementation and the interfaces it serves; its level is that of its first interface. */
	static final class Entry {
		/**
		 * The implementation class is also a registry key and is matched by serves, so it can be
		 * requested directly.
		 */
		private final Class<? extends ApplicationServices.ServiceImpl> mImplementation;
		/**
		 * Called by ApplicationServices.obtain only when the registry has no instance for this
		 * implementation yet.
		 */
		private final Supplier<? extends ApplicationServices.ServiceImpl> mFactory;
		private final List<Class<?>> mInterfaces;

		<T extends ApplicationServices.ServiceImpl> Entry(Class<T> implementation, Supplier<T> factory,
				Class<?>... interfaces) {
			// The type parameter ties the factory's result to the implementation class, so a
			// supplier of another type does not compile.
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
			// Compares classes exactly, so a superinterface of a served class does not match.
			// Example: serves(RecordingPlayer.class) is true for the RecordingPlayerImpl entry,
			// but serves(ApplicationServices.Service.class) is false.
			return cls == mImplementation || mInterfaces.contains(cls);
		}

		ApplicationServices.RuntimeLevel getLevel() {
			// Example: for Terminator and CloudTerminator, Terminator's annotation wins if it has
			// one. If neither has one, the level is Runtime.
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
