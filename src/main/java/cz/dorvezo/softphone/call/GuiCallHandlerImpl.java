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

	// history (h5): the controlled call and the missed-call notifications

	private final androidx.lifecycle.MutableLiveData<CallEvent> mControlledCall = new androidx.lifecycle.MutableLiveData<>(null);

	@Override
	protected void onSDKServicesStarted(ServiceResolver<cz.dorvezo.libsoftphone.support.SDKServices.Service> resolver) {
		super.onSDKServicesStarted(resolver);
		SDKListenersService listeners = Embryo.getService(SDKListenersService.class);
		// The newest call is the one the call screen controls, until it ends.
		disposeWhenStopped(listeners.register((Listeners.OnNewCall) mControlledCall::postValue));
		disposeWhenStopped(listeners.register((Listeners.OnCallStateChanged) (call, state) -> {
			CallEvent controlled = mControlledCall.getValue();
			if (state.isTerminal() && controlled != null && controlled.getEventId() == call.getEventId()) {
				mControlledCall.postValue(null);
			}
		}));
	}

	@Override
	public void cancelMissedCallNotifications() {
		// Without a running notification service no notification was shown.
		cz.dorvezo.softphone.notification.SoftphoneNotificationService notifications =
				Embryo.getService(cz.dorvezo.softphone.notification.SoftphoneNotificationService.class);
		if (notifications != null) {
			notifications.cancelNotificationType(cz.dorvezo.softphone.notification.NotificationType.MissedCall);
		}
	}

	@Override
	public androidx.lifecycle.LiveData<CallEvent> getControlledCallLiveData() {
		return mControlledCall;
	}
}
