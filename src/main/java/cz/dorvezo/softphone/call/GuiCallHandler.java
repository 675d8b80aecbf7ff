package cz.dorvezo.softphone.call;

import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.event.CallEvent;

import cz.dorvezo.startup.ApplicationServices;

/**
 * Takes the engine's call events to the GUI: the call screen and the call notifications.
 */
public interface GuiCallHandler extends ApplicationServices.Service {
	/** Shows the call: opens the call screen for a call the user placed, notifies its state. */
	void onNewCall(CallEvent callEvent);

	/** Removes the missed-call notifications (the user has seen the calls). */
	void cancelMissedCallNotifications();

	/** The call the user controls now: the latest call not yet ended, null when there is none. */
	LiveData<CallEvent> getControlledCallLiveData();
}
