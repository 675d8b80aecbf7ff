package cz.dorvezo.softphone.browser.data

import android.net.http.SslError
import android.webkit.SslErrorHandler

/**
 * Why a web tab could not show its page.
 */
sealed class BrowserError {
    /** The native side refused the JavaScript snippet for the page, so the page is not loaded. */
    class JavaScriptInjectionError(val title: String?, val description: String?) : BrowserError()

    object NoInternet : BrowserError()

    class Other(val description: String?) : BrowserError()

    /** [handler] lets the user go on past the error ([SslErrorHandler.proceed]). */
    class SSLError(val handler: SslErrorHandler?, val error: SslError?) : BrowserError()
}
