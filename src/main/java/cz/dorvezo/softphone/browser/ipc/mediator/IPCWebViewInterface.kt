package cz.dorvezo.softphone.browser.ipc.mediator

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * The JavaScript side of a mediator: the page sends with `window.<scope>.send(text)` and receives
 * through `window.<scope>.onMessage = function (text) {...}`. Page messages arrive on the main
 * thread.
 */
@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
class IPCWebViewInterface(
    private val webView: WebView,
    private val scope: String,
    private val onReceive: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bridgeName = scope + "Native"
    private var closed = false

    private val bridge = object {
        @JavascriptInterface
        fun postMessage(message: String) {
            mainHandler.post { if (!closed) onReceive(message) }
        }
    }

    init {
        webView.addJavascriptInterface(bridge, bridgeName)
    }

    /** Defines `window.<scope>` in the current page. */
    fun setupChannel() {
        webView.evaluateJavascript(
            "window.$scope = window.$scope || {};" +
                "window.$scope.send = function (m) { $bridgeName.postMessage(String(m)); };",
            null,
        )
    }

    /** Sent at once on the main thread (so a message sent just before [close] still goes), else posted there. */
    fun sendMessage(message: String) {
        val literal = JSONObject.quote(message)
        val send = Runnable {
            if (!closed) {
                webView.evaluateJavascript(
                    "window.$scope && window.$scope.onMessage && window.$scope.onMessage($literal);",
                    null,
                )
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) send.run() else mainHandler.post(send)
    }

    fun close() {
        closed = true
        webView.removeJavascriptInterface(bridgeName)
    }
}
