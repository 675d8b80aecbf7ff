/*
 * Verifies WebTabFragment inside HomeActivity. It covers page loading and the error view, link
 * routing, the options menu, smart-link navigation, periodic refresh, the page's script messages,
 * and the way a web conference and SIP calls end each other. Each test begins with a fresh
 * HttpServer whose answered paths collect in requests. Settings go through Instance.Settings with
 * a change notice and a drained looper, so the tabs see them before the activity is built. openTab
 * then selects the tab and returns both the controller and the WebView found as the first child of
 * the tab's container.
 */
package cz.dorvezo.softphone.browser

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.browser.service.urlcommand.UrlCommandService
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.startup.Embryo
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.message.data.Participant
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.widget.ShadowPageLoadingWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Web tabs inside HomeActivity. Pages come from a small HTTP server on 127.0.0.1 whose address the
 * tab's base URL setting holds; the WebView's renderer stand-in fetches them and reports the page's
 * events. A click on a link and the page's script messages are driven through the WebViewClient and
 * the JavaScript interface the tab installed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageLoadingWebView::class])
class WebTabFragmentTest {
    /**
     * The test reads activities started on this application context when it checks links and smart
     * links.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String

    /** Paths of the requests the server has answered. */
    private val requests = mutableListOf<String>()

    /**
     * Port 0 lets the system choose a free port, and baseUrl is built from the port it chose.
     */
    @Before
    fun startServer() = startServer(0)

    /**
     * Every path gets the same small page holding a tel: link. The path is recorded before the
     * response is sent, so requests lists each hit in order.
     */
    private fun startServer(port: Int) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val page = "<html><body><a href='tel:123'>call</a></body></html>".toByteArray()
            // The declared length equals the byte count, and use closes the body, which ends the
            // exchange.
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        // Restarting on an earlier port gives the same baseUrl, so tabs configured with it reach
        // the new server.
        baseUrl = "http://127.0.0.1:${server.address.port}/portal"
    }

    private companion object {
        /**
         * Fragments are tagged with this prefix followed by the tab id.
         */
        const val TAG = "tab:"
        /**
         * A script message that enters the web conference; as the contact-pick test shows, a reply
         * carries the request's id.
         */
        const val ENTER_CONFERENCE = """{"id":1,"capability":"conferencing","method":"enter"}"""
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Sets the value, announces the change and drains the looper, so listeners have applied it
     * before the next step.
     */
    private fun setting(name: String, value: Any) {
        Instance.Settings.setValue(name, value)
        Instance.Settings.onChanged(name)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** HomeActivity with the web tabs browser, quickdial and conferencing, showing [tab] (its URL from [urlSetting]). */
    private fun openTab(tab: AndroidTabId, urlSetting: String): Pair<ActivityController<HomeActivity>, WebView> {
        // The URL setting is written before the activity is built, so the tab loads baseUrl when
        // it is created.
        setting("tabOrder", "browser;quickdial;conferencing")
        setting(urlSetting, baseUrl)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().selectTab(tab.tabId)
        shadowOf(Looper.getMainLooper()).idle()
        val view = home.get().findTab(tab.tabId)!!.requireView()
        // The WebView is the first child of the tab's web_view_container.
        return home to view.findViewById<android.view.ViewGroup>(R.id.web_view_container).getChildAt(0) as WebView
    }

    /** The device's network: with internet access, or none. */
    private fun network(internet: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A script message from the page in [webView] to the app. */
    private fun pageSends(webView: WebView, message: String) {
        // The bridge's class is not known to the test, so postMessage is found by name and called
        // reflectively; the drain then completes the app's reaction.
        val bridge = shadowOf(webView).getJavascriptInterface("dorvezoNative")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A main-frame GET with a user gesture, as a tapped link would produce.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun homeShowsTheWebTabWithThePageOfTheLocalServer() {
        val (home, webView) = openTab(AndroidTabId.Browser, "customTabUrl")
        // Exactly one request for /portal: the tab loaded its base URL once.
        assertEquals(listOf("/portal"), requests)

        val activity = home.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_view_loading_indicator).visibility)
        // Once the page has finished, the URL bar shows the loaded address and the loading
        // indicator is hidden.
        assertEquals(baseUrl, activity.findViewById<android.widget.TextView>(R.id.url).text.toString())
        // the injected snippet tells the page its tab
        assertEquals("window.dorvezoTabId = 'browser';", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun linksOfTheAppsSchemesGoToTheDeeplinkService() {
        val (_, webView) = openTab(AndroidTabId.Browser, "customTabUrl")
        val client = shadowOf(webView).webViewClient

        // The tel: link is consumed and places a call whose remote transport URI is 123.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("123", Instance.Calls.getCalls().single().remoteUser.transportUri)
        // An http link under the base URL is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$baseUrl/next")))

        // an "app" link is a command only from the tab's own pages
        fun appLinkStarts(): String? {
            // Drains activities started earlier, so the last one seen afterwards comes from this
            // link.
            generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
            assertTrue(client.shouldOverrideUrlLoading(webView, request("app:navigate/browser?path=/inbox")))
            shadowOf(Looper.getMainLooper()).idle()
            return generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()?.action
        }
        // From the tab's own page the app link becomes a smart-link intent. After the WebView
        // loads a page under another host name for the same server, the same link only starts an
        // ordinary view intent.
        assertEquals(HomeActivity.ACTION_SMART_LINK, appLinkStarts())
        webView.loadUrl("http://localhost:${server.address.port}/elsewhere")
        assertEquals(Intent.ACTION_VIEW, appLinkStarts())
    }

    @Test
    fun stoppedServerShowsTheErrorAndRetryReloads() {
        // The port is kept so the server can return at the same address for the retry.
        val port = server.address.port
        server.stop(0)
        // With internet reported, the failure shows the error view in place of the page, and the
        // SSL continue button stays hidden.
        network(internet = true)
        val (home, webView) = openTab(AndroidTabId.Browser, "customTabUrl")
        val activity = home.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_view_error_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_view_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_view_ssl_error_continue_button).visibility)

        // requests is shared across servers, and the stopped one recorded nothing, so the single
        // /portal entry comes from the retry, which also swaps the error view back for the page.
        startServer(port)
        activity.findViewById<View>(R.id.web_view_error_retry_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("/portal"), requests)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_view_error_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_view_container).visibility)

        // with no internet the error says so, whatever the WebView's code
        server.stop(0)
        network(internet = false)
        webView.reload()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.web_tab_error_no_internet), activity.findViewById<android.widget.TextView>(R.id.web_view_error_message).text)
    }

    @Test
    fun shareLogsShowsOnlyWhenLogExportIsAllowed() {
        val (home, _) = openTab(AndroidTabId.QuickDial, "quickdialTabUrl")
        // The fragment is found under TAG plus its tab id.
        val fragment = home.get().supportFragmentManager.findFragmentByTag(TAG + AndroidTabId.QuickDial.tabId) as WebTabFragment
        // A PopupMenu supplies an empty Menu for the fragment to inflate its options into.
        val menu = android.widget.PopupMenu(home.get(), fragment.requireView()).menu
        @Suppress("DEPRECATION")
        fragment.onCreateOptionsMenu(menu, home.get().menuInflater)
        // onPrepareOptionsMenu recomputes visibility from the current settings each time it is
        // called.
        fun shareLogsVisible(): Boolean {
            fragment.onPrepareOptionsMenu(menu)
            return menu.findItem(R.id.menu_browser_share_logs).isVisible
        }
        assertFalse(shareLogsVisible())
        // With neither setting on, the share-logs item is hidden; with both IPC in the custom tab
        // and SIP traffic logging on, it becomes visible.
        setting("allowIPCInCustomTab", true)
        setting("sipTrafficLogging", true)
        assertTrue(shareLogsVisible())
    }

    @Test
    fun smartLinkOptionsNavigateTheTab() {
        val (home, webView) = openTab(AndroidTabId.Browser, "customTabUrl")
        // Hands the link to UrlCommandService, takes the smart-link intent it started and delivers
        // that intent to HomeActivity as a new intent.
        fun smartLink(link: String) {
            assertTrue(Embryo.getService(UrlCommandService::class.java).tryHandleCommand(Uri.parse(link)))
            shadowOf(Looper.getMainLooper()).idle()
            val smartLink = generateSequence { shadowOf(app).nextStartedActivity }.last()
            assertEquals(HomeActivity.ACTION_SMART_LINK, smartLink.action)
            home.newIntent(smartLink)
            shadowOf(Looper.getMainLooper()).idle()
        }
        smartLink("app:navigate/browser?path=/inbox&id=7")
        // path replaces the base URL's path and the other parameters become the query: /portal
        // turns into /inbox?id=7 on the same host and port.
        assertEquals("http://127.0.0.1:${server.address.port}/inbox?id=7", shadowOf(webView).lastLoadedUrl)
        // a link for a tab that is not shown changes nothing
        smartLink("app:navigate/contacts?path=/zzz")
        assertEquals("http://127.0.0.1:${server.address.port}/inbox?id=7", shadowOf(webView).lastLoadedUrl)
        // The browser tab also stays selected.
        assertEquals(home.get().findTab("browser"), home.get().selectedFragment)
        // the menu's home item goes back to the tab's base URL
        home.get().findTab("browser")!!.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_browser_home))
        assertEquals(baseUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webContactsTabLoadsItsUrlAndRefreshesOnlyWhileSelected() {
        // A 5 second interval, applied before the activity is built so the web contacts tab is
        // created with it.
        setting("customTabRefreshIntervalSeconds", 5)
        setting("tabOrder", "calls;contacts;webcontacts")
        setting("contactsTabUrl", baseUrl)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        assertTrue(home.findTab("contacts") is cz.dorvezo.softphone.contact.ContactsFragment)
        assertTrue(home.findTab("webcontacts") is WebTabFragment)
        // For eleven seconds the web tab is not selected, so it makes only its first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf("/portal"), requests)
        // the engine's "contacts" names the web tab while it is shown
        controller.newIntent(Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "contacts"))
        assertEquals(home.findTab("webcontacts"), home.selectedFragment)
        // Eleven seconds while selected covers two 5 second intervals, which add two requests to
        // the first for three in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(3, requests.size)
    }

    @Test
    fun thePagesContactPickArrivesAsJson() {
        // IPC is allowed before the tab opens, as in every script-message test.
        setting("allowIPCInCustomTab", true)
        val (home, webView) = openTab(AndroidTabId.QuickDial, "quickdialTabUrl")
        // A contactSelect request with id 2 starts a picker activity for result.
        pageSends(webView, """{"id":2,"capability":"contactSelect","method":"select"}""")
        val request = shadowOf(home.get()).nextStartedActivityForResult
        // The picker result carries the participant list under picker_data. The participant comes
        // back to the page as a JSON reply with the same id, inside evaluated script.
        val picked = arrayListOf(Participant("Ann", "+420111"))
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("picker_data", bundleOf("extra_participant_list" to picked)))
        shadowOf(Looper.getMainLooper()).idle()
        // The expected text has escaped quotes, matching how the reply appears inside the
        // evaluated script.
        val reply = """{\"id\":2,\"result\":{\"displayName\":\"Ann\",\"uri\":\"+420111\"}}"""
        assertTrue(shadowOf(webView).lastEvaluatedJavascript, shadowOf(webView).lastEvaluatedJavascript.contains(reply))
    }

    @Test
    fun engineShowTabSelectsThatTab() {
        val (home, _) = openTab(AndroidTabId.Browser, "customTabUrl")
        // The processor does not select the tab itself; it starts an intent, which the test hands
        // to the activity.
        Instance.getUrlCommandProcessor().showTabWithId("quickdial")
        home.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(home.get().findTab("quickdial"), home.get().selectedFragment)
    }

    @Test
    fun webConferenceAndSipCallsEndEachOther() {
        setting("allowIPCInCustomTab", true)
        val (_, webView) = openTab(AndroidTabId.Conferencing, "conferencingUIHost")
        // The SIP call exists before the page enters the conference.
        val sipCall = Instance.Calls.newCall("200", DialAction.VOICE_CALL)
        // entering the web conference hangs up the SIP call ...
        pageSends(webView, ENTER_CONFERENCE)
        assertEquals(Call.State.Terminated, Instance.Calls.getState(sipCall))
        // ... and an established SIP call makes the page leave the conference
        Instance.Calls.changeState(Instance.Calls.newCall("201", DialAction.VOICE_CALL), Call.State.Established)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("leaveConferencingRoom"))
    }

    @Test
    fun closingTheTabLeavesTheWebConference() {
        setting("allowIPCInCustomTab", true)
        val (home, webView) = openTab(AndroidTabId.Conferencing, "conferencingUIHost")
        pageSends(webView, ENTER_CONFERENCE)
        // Destroying the activity takes the tab with it, and the page is told to leave the
        // conference first.
        home.pause().stop().destroy()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("leaveConferencingRoom"))
    }

    @Test
    fun theAppGoingToTheBackgroundLeavesTheWebConference() {
        setting("allowIPCInCustomTab", true)
        val (_, webView) = openTab(AndroidTabId.Conferencing, "conferencingUIHost")
        pageSends(webView, ENTER_CONFERENCE)
        // The process lifecycle is driven by hand: reaching started alone leaves the conference
        // alone, while stopping sends the page the leave call once the looper runs.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("leaveConferencingRoom"))
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("leaveConferencingRoom"))
    }
}
