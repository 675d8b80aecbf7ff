/*
 * Checks how the browser client routes URLs and handles load errors once it is attached to a web
 * view through a client wrapper. The tests call the view's WebViewClient directly with hand-built
 * requests and errors. They read the results from Robolectric's shadows: started activities, calls
 * created by the engine, the last loaded data and the latest toast.
 */
package cz.dorvezo.browser

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.widget.DorvezoWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The browser client as the wizard's EULA page installs it; page events are driven through the
 * WebViewClient of the view (Robolectric's WebView loads nothing).
 */
@RunWith(RobolectricTestRunner::class)
class BrowserClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The client is attached through the wrapper, and the tests then read back the client the view
     * holds, so they drive whatever the wrapper installs.
     */
    private val webView = DorvezoWebView(app).apply { addWebViewClientWrapper(BrowserClient(app)) }
    private val client = shadowOf(webView).webViewClient

    /**
     * A minimal request in which only the URL and the main-frame flag vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = description
    }

    @Test
    fun deepLinksFirstThenOtherAppsThenTheWebView() {
        // A telephone link is consumed by the app. The call is placed through the main looper,
        // hence the idle before the calls list is read.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+420777")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+420777", Instance.Calls.getCalls().single().remoteUser.transportUri)

        // A link the app does not handle itself is passed on to another app by starting an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@example.org")))
        assertEquals("mailto:a@example.org", shadowOf(app).nextStartedActivity.dataString)
        // An ordinary web address returns false, leaving the load to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/eula")))
    }

    @Test
    fun mainFrameErrorsShowTheLocalErrorPage() {
        // a sub-resource error and a cache miss with the default cache mode are ignored
        client.onReceivedError(webView, request("https://example.org/x.png", mainFrame = false), error("net::ERR_FAILED"))
        // With the default cache mode set, a cache miss counts as an error to ignore.
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        client.onReceivedError(webView, request("https://example.org/eula"), error("net::ERR_CACHE_MISS"))
        // After the two ignored errors, no error page has been loaded yet.
        assertNull(shadowOf(webView).lastLoadData)

        client.onReceivedError(webView, request("https://example.org/eula"), error("net::ERR_CONNECTION_REFUSED"))
        // The error page is loaded as Base64 data, so it is decoded before its text is searched.
        val page = String(Base64.decode(shadowOf(webView).lastLoadData.data, Base64.DEFAULT))
        assertTrue(page, page.contains("<p id=\"message\">${app.getString(R.string.login_registration_error_message)}</p>"))
        // The main-frame error also shows a toast with the page-loading error text.
        assertEquals(app.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast())
    }
}
