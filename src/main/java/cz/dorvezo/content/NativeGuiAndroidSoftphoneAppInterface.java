/*
 * Base of the GUI callbacks the engine makes. Every method here does nothing or returns null or
 * false, so a subclass overrides only what its GUI handles.
 */
package cz.dorvezo.content;

/**
 * The engine's entry into the GUI: what the engine asks the app's screens to do.
 */
public class NativeGuiAndroidSoftphoneAppInterface {

	// What the engine calls; each flavour overrides what its GUI does.
	public void composeMessageTo(cz.dorvezo.libsoftphone.event.CallEvent event) {
	}

	/**
	 * Returns null here, so callers get no call activity class unless a subclass overrides this.
	 */
	protected Class<? extends cz.dorvezo.app.Activity> getCallActivity() {
		return null;
	}

	public void showCallWithId(cz.dorvezo.libsoftphone.event.CallEvent event) {
	}

	protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
		return null;
	}

	public void messageSendingComplete(String messageId, boolean success) {
	}

	public void alertWebCallbackComplete(String accountId, boolean success, String errorMessage) {
	}

	public void showLocationFetchingAlert() {
	}

	public void updateLocationFetchingAlertForNoLocationFound(boolean add) {
	}

	public void dismissLocationFetchingAlert() {
	}

	public void alertCallThroughComplete(String accountId, boolean success, String errorMessage, String destinationNumber) {
	}

	public void clearWebCache() {
	}

	/**
	 * Returns false for every event unless a subclass overrides this to handle the message.
	 */
	public boolean composeMessage(cz.dorvezo.libsoftphone.event.MessageEvent event) {
		return false;
	}
}
