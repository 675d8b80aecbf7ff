/*
 * Bridges the engine's call events to the call notifier and keeps a live value of the call the
 * user controls. Once runtime services start, three engine listeners are registered, and each is
 * disposed when the service stops. New calls and state changes go to the notifier and then
 * recompute the controlled call. Missed calls are both remembered and notified, so
 * cancelMissedCallNotifications can remove each per-call notification before the group summary.
 * acquireDependencies must run before any event arrives, because every handler uses the notifier
 * it resolves.
 */
package cz.dorvezo.softphone.call;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the engine's calls and hands each event on to the {@link CallNotifier}.
 */
public class GuiCallHandlerImpl extends ApplicationServices.ServiceImpl implements GuiCallHandler {
	/**
	 * Missed calls notified since the last cancel; every batch is appended, duplicates included,
	 * and only cancelMissedCallNotifications empties it.
	 */
	private final List<CallEvent> mMissedCalls = new ArrayList<>();
	private final MutableLiveData<CallEvent> mControlledCall = new MutableLiveData<>(null);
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
		disposeWhenStopped(listeners.register((Listeners.OnCallStateChanged) this::onCallStateChanged));
		disposeWhenStopped(listeners.register((Listeners.OnMissedCalls) this::onMissedCalls));
	}

	@Override
	public void onNewCall(CallEvent callEvent) {
		mCallNotifier.onNewCall(callEvent);
		// The state is read from the engine here because the new-call event carries none, while
		// the state-change listener receives it directly.
		mCallNotifier.notifyCallState(callEvent, Instance.Calls.getState(callEvent));
		updateControlledCall();
	}

	private void onCallStateChanged(CallEvent callEvent, Call.State state) {
		mCallNotifier.notifyCallState(callEvent, state);
		updateControlledCall();
	}

	private void onMissedCalls(List<CallEvent> calls) {
		mMissedCalls.addAll(calls);
		mCallNotifier.notifyMissedCalls(calls);
	}

	@Override
	public void cancelMissedCallNotifications() {
		// each missed call has its own type, named by its event id, beside the group's summary
		for (CallEvent call : mMissedCalls) {
			mCallNotifier.cancelNotification(NotificationType.createDynamic(String.valueOf(call.getEventId())));
		}
		mMissedCalls.clear();
		mCallNotifier.cancelNotification(NotificationType.MissedCall);
	}

	@Override
	public LiveData<CallEvent> getControlledCallLiveData() {
		return mControlledCall;
	}

	private void updateControlledCall() {
		CallEvent controlled = null;
		// Walks all engine calls in order and keeps the last non-terminal one. With calls A
		// (ended) and B (ringing), B is controlled; with nothing still running, the value becomes
		// null.
		for (CallEvent call : Instance.Calls.getCalls()) {
			if (!Instance.Calls.getState(call).isTerminal()) {
				controlled = call;
			}
		}
		CallEvent value = controlled;
		// The result is posted through AndroidUtil.handler rather than set directly, since
		// LiveData.setValue must run on the main thread; the final copy lets the lambda capture
		// it.
		AndroidUtil.handler.post(() -> mControlledCall.setValue(value));
	}
}
