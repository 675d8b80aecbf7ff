package cz.dorvezo.softphone.call;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.startup.ApplicationServices;

/**
 * Takes the engine's call events to the GUI: the call screen and the call notifications.
 */
public interface GuiCallHandler extends ApplicationServices.Service {
	/** Shows the call: opens the call screen for a call the user placed, notifies its state. */
	void onNewCall(CallEvent callEvent);
}
