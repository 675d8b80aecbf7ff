package cz.dorvezo.softphone.browser.ipc.mediator;

import android.webkit.WebView;

import cz.dorvezo.softphone.browser.ipc.jni.NativeExportLogsResultCallback;

/**
 * Joins the JavaScript of one web view with the native side.
 */
public interface IPCMediator {
	void installTo(WebView webView, IPCScope scope);

	/** Called on every page start: the page gets its channel again. */
	void onPageStarted(WebView webView);

	void sendLeaveConferencingRoomRequest();

	void exportLogs(NativeExportLogsResultCallback callback);

	void close();
}
