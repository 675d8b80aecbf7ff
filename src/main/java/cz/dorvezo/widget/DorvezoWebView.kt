/*
 * A WebView subclass that fans every page event out to a list of wrappers and reports each shown
 * URL to listeners, all through one internal client set at construction. Each instance registers a
 * weak reference in a shared companion list. destroy() prunes that list, and
 * destroyAndWipeAllWebViews drains it to destroy every live view before clearing cookies and web
 * storage. Wrappers and listeners may be added or removed while events are being dispatched,
 * because both lists are copy-on-write.
 */
package cz.dorvezo.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.net.http.SslError
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.dorvezo.browser.WebViewClientWrapper
import cz.dorvezo.commons.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's WebView: page events go to every [WebViewClientWrapper] added to it, URL changes to
 * the URL listeners. Live instances are remembered so that a reset can wipe them all.
 */
@SuppressLint("JavascriptInterface")
open class DorvezoWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * A loop that is already dispatching keeps iterating the snapshot it started with, so adding
     * or removing an entry during a callback neither throws nor changes that round.
     */
    private val wrappers = CopyOnWriteArrayList<WebViewClientWrapper>()
    private val urlListeners = CopyOnWriteArrayList<(String) -> Unit>()

    init {
        // Set only here. Replacing webViewClient from outside would bypass every wrapper and URL
        // listener.
        webViewClient = DispatchingClient()
        // Weak references keep this list from holding views alive. The same lock guards destroy()
        // and the wipe, which also change the list.
        synchronized(instances) {
            instances.add(WeakReference(this))
        }
    }

    fun addWebViewClientWrapper(wrapper: WebViewClientWrapper) {
        wrappers.add(wrapper)
        // Page scripts see the interface only from the next page load on, so wrappers must be
        // added before loadUrl.
        wrapper.jsInterfaceName?.let { addJavascriptInterface(wrapper, it) }
    }

    /** The listener hears each URL the view shows (page starts and history updates). */
    fun addUrlListener(listener: (String) -> Unit): Disposable {
        urlListeners.add(listener)
        return Disposable.fromRunnable { urlListeners.remove(listener) }
    }

    override fun destroy() {
        synchronized(instances) {
            // Also drops references whose views were already collected, so dead entries do not
            // pile up.
            instances.removeAll { it.get() == null || it.get() === this }
        }
        // Cleared before the WebView tears down, so nothing fired during teardown reaches a
        // wrapper or listener.
        wrappers.clear()
        urlListeners.clear()
        super.destroy()
    }

    private fun notifyUrl(url: String?) {
        if (url != null) {
            urlListeners.forEach { it(url) }
        }
    }

    private inner class DispatchingClient : WebViewClient() {
        /**
         * The first wrapper returning true claims the URL, and the wrappers after it are not
         * asked. When none claims it, the WebView loads it itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            wrappers.any { it.shouldOverrideUrlLoading(view, request) }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            wrappers.forEach { it.onPageStarted(view, url, favicon) }
            notifyUrl(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            wrappers.forEach { it.onPageFinished(view, url) }
        }

        /**
         * Also catches URL changes that start no page, such as script-driven history updates.
         * During a normal load a listener may therefore hear the same URL twice.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            notifyUrl(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            wrappers.forEach { it.onReceivedError(view, request, error) }
        }

        // Not the default, which would cancel at once: the wrappers decide.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
            wrappers.forEach { it.onReceivedSslError(view, handler, error) }
        }

        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
            // none stops at the first wrapper that returns true. When no wrapper takes the
            // request, it is cancelled rather than left waiting.
            if (wrappers.none { it.onReceivedClientCertRequest(view, request) }) {
                request.cancel()
            }
        }
    }

    companion object {
        private val instances = mutableListOf<WeakReference<DorvezoWebView>>()

        /** Schemes the WebView loads itself; links of other schemes go to other apps. */
        @JvmField
        val KNOWN_SUPPORTED_SCHEMES_BY_WEBVIEW: Collection<String> =
            setOf("http", "https", "file", "data", "about", "javascript", "blob")

        /**
         * Destroys every live web view and wipes what pages left behind: cache, cookies and web
         * storage.
         */
        @JvmStatic
        fun destroyAndWipeAllWebViews() {
            // Live views are copied and the list is emptied under the lock. The views are
            // destroyed afterwards, and each destroy() then finds its own entry already gone.
            val live = synchronized(instances) {
                instances.mapNotNull { it.get() }.also { instances.clear() }
            }
            live.forEach {
                // true also deletes the disk cache, not only the in-memory one.
                it.clearCache(true)
                it.destroy()
            }
            // Cookies and web storage are shared across the process, so they are wiped once after
            // all views rather than per view. flush() persists the removal immediately.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
        }
    }
}
