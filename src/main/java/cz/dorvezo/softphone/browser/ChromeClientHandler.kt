package cz.dorvezo.softphone.browser

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.dorvezo.browser.WebViewLogProvider
import cz.dorvezo.util.FileChooserOwner

/**
 * The chrome client of a web tab: file choosing through the [fileChooserOwner], fullscreen video
 * through [CustomViewCallback], new windows through [CustomTabCallback].
 */
class ChromeClientHandler(
    private val tabId: String,
    private val fileChooserOwner: FileChooserOwner?,
    private val callbacks: ClientHandlerCallback,
) {
    interface CustomViewCallback {
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
    }

    interface CustomTabCallback {
        fun onOpenInNewWindow(url: Uri)
    }

    interface ClientHandlerCallback : CustomViewCallback, CustomTabCallback

    val webChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            val chooser = fileChooserOwner?.fileChooser ?: return false
            chooser.chooseFiles(
                fileChooserParams.acceptTypes.filter { it.isNotEmpty() },
                fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
            ) { uris -> filePathCallback.onReceiveValue(uris?.toTypedArray()) }
            return true
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            callbacks.onShowCustomView(view, callback)
        }

        override fun onHideCustomView() {
            callbacks.onHideCustomView()
        }

        /**
         * A page opening a window: a throw-away view catches the window's first URL, which goes to
         * [CustomTabCallback.onOpenInNewWindow].
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val catcher = WebView(view.context)
            catcher.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    callbacks.onOpenInNewWindow(request.url)
                    v.destroy()
                    return true
                }
            }
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = catcher
            resultMsg.sendToTarget()
            return true
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            LOG.debug("[%s] %s (%s:%d)", tabId, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber())
            return true
        }
    }

    companion object {
        private val LOG = WebViewLogProvider.createLog(ChromeClientHandler::class.java)
    }
}
