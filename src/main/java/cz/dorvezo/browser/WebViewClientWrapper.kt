/*
 * Lets several clients share one web view. Each wrapper overrides only the page events it needs.
 * The base versions do nothing, return false, or leave SSL errors and certificate requests to
 * another party.
 */
package cz.dorvezo.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.ClientCertRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * One of the clients of a [cz.dorvezo.widget.DorvezoWebView]: the view hands every page event to
 * each wrapper added to it. A wrapper with a [jsInterfaceName] is also given to the page as a
 * JavaScript interface under that name.
 *
 * The defaults do nothing; in particular an SSL error is neither cancelled nor proceeded, so that
 * whoever receives it may decide later.
 */
abstract class WebViewClientWrapper {
    /**
     * Null means the wrapper is not exposed to the page's JavaScript.
     */
    abstract val jsInterfaceName: String?

    /** True stops the WebView from loading the URL; the first wrapper returning true wins. */
    open fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false

    /**
     * handler and error are nullable here, so an override must check them before it proceeds or
     * cancels.
     */
    open fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {}

    open fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {}

    open fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}

    open fun onPageFinished(view: WebView, url: String) {}

    /** True when the wrapper answers the request (it then proceeds, ignores or cancels it). */
    open fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest): Boolean = false
}
