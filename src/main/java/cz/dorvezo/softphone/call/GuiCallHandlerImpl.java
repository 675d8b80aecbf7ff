package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;

/**
 * Listens to the engine's calls and hands each event on to the {@link CallNotifier}.
 */
public class GuiCallHandlerImpl extends ApplicationServices.ServiceImpl implements GuiCallHandler {
	private CallNotifier mCallNotifier;

	@Override
	public void acquireDependencies(ServiceResolver<ApplicationServices.Service> resolver) {
		super.acquireDependencies(resolver);
		mCallNotifier = Embryo.getService(CallNotifier.class);
	}

	@Override
	protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> resolver) {
		SDKListenersService listeners = resolver.getService(SDKListenersService.class);
		disposeWhenStopped(listeners.register((Listeners.OnNewCall) this::onNewCall));
		disposeWhenStopped(listeners.register((Listeners.OnCallStateChanged) mCallNotifier::notifyCallState));
		disposeWhenStopped(listeners.register((Listeners.OnMissedCalls) mCallNotifier::notifyMissedCalls));
	}

	@Override
	public void onNewCall(CallEvent callEvent) {
		mCallNotifier.onNewCall(callEvent);
		mCallNotifier.notifyCallState(callEvent, Instance.Calls.getState(callEvent));
	}
}
