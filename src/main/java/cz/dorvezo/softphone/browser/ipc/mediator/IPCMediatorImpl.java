/*
 * Connects JavaScript running in a WebView with a native mediator object: messages from JS arrive
 * through the IPCWebViewInterface callback and go to the native mediator, and messages from the
 * native side go out through that interface. installTo must run first to create the interface.
 * onPageStarted then sets up its channel and creates the native mediator through the registry,
 * passing onSend as the outbound path. Until both objects exist, a message in either direction is
 * logged as a warning and dropped. Conference leave and log export are forwarded only while the
 * native mediator exists.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.webkit.WebView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.WebViewLogProvider;
import cz.dorvezo.softphone.browser.ipc.jni.NativeExportLogsResultCallback;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;

import kotlin.Unit;

public class IPCMediatorImpl implements IPCMediator {
    static final Log LOG = WebViewLogProvider.createLog(IPCMediatorImpl.class);
    private final IPCMediatorScope mScope;
    /**
     * Created lazily in onPageStarted and cleared in close, so null means no native side is
     * available.
     */
    private NativeIPCMediator mNative;
    /**
     * Set by installTo; stays null if installTo is never called.
     */
    private IPCWebViewInterface mIPCWebViewInterface;

    public IPCMediatorImpl(IPCMediatorScope scope) {
        mScope = scope;
    }

    @Override
    public void close() {
        if (mNative != null) {
            LOG.info("Closing NativeIPCMediator");
            // Cleared before the registry call so that any later receive, send or export sees no
            // native side and logs or skips instead of calling it.
            mNative = null;
            // The WebView token from the scope tells the registry which native mediator to close.
            NativeIPCMediatorRegistry.INSTANCE.close(mScope.getWebViewToken());
        }

        if (mIPCWebViewInterface != null) {
            LOG.info("Closing IPCWebViewInterface");
            mIPCWebViewInterface.close();
        }
    }

    private void onSend(String message) {
        // Null messages from the native side are dropped silently, without a warning.
        if (message == null) {
            return;
        }

        // Reads the field once so that the null check and the send use the same reference.
        final IPCWebViewInterface ipcWebViewInterface = mIPCWebViewInterface;
        if (ipcWebViewInterface == null) {
            LOG.warning("IPCMediator sent message before JS was ready");
        } else {
            ipcWebViewInterface.sendMessage(message);
        }
    }

    private void onReceive(String message) {
        if (mNative == null) {
            LOG.warning("JS sent message before IPCMediator was ready");
        } else {
            mNative.onReceive(message);
        }
    }

    private boolean isInConference() {
        if (mNative == null) {
            return false;
        }
        // Only the first Conferencing capability in the scope decides. With no such capability, or
        // no native mediator, the result is false.
        return mScope.getIPCCapabilities().stream()
                .filter(IPCCapability.Conferencing.class::isInstance)
                .findFirst()
                .map(capability -> ((IPCCapability.Conferencing) capability).isInConference())
                .orElse(false);
    }

    @Override
    public void installTo(WebView webView, IPCScope scope) {
        mIPCWebViewInterface = new IPCWebViewInterface(webView, scope.getScope(), message -> {
            onReceive(message);
            // The callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onPageStarted(WebView webView) {
        if (mIPCWebViewInterface != null) {
            LOG.info("Setting up IPCWebViewInterface");
            // Runs on every page start, so each newly loaded page gets its channel set up again.
            mIPCWebViewInterface.setupChannel();
        }
        // The native mediator is created once and reused by later page loads until close clears
        // it.
        if (mNative == null) {
            LOG.info("Creating NativeIPCMediator");
            mNative = NativeIPCMediatorRegistry.INSTANCE.createNew(mScope, this::onSend);
        }
    }

    @Override
    public void sendLeaveConferencingRoomRequest() {
        // isInConference also checks mNative; the explicit check here avoids reading capabilities
        // when there is no native side.
        if (mNative != null && isInConference()) {
            LOG.info("Sending leave conferencing room request");
            mNative.onLeaveConferencingRoom();
        }
    }

    @Override
    public void exportLogs(NativeExportLogsResultCallback callback) {
        // Without a native mediator the callback is never invoked.
        if (mNative != null) {
            LOG.info("Exporting logs");
            mNative.onExportLogs(callback);
        }
    }
}
