/*
 * Tests the deeplink service and the RouterActivity that other apps reach, end to end under
 * Robolectric. The route helper creates the router with an intent, drains the main looper so that
 * posted work runs, and returns whatever activity was started, or null when none was. Tests cover
 * call links that place a call through the engine, provisioning links fetched from a local HTTP
 * server, and SMS and command links that open their screens. They also cover refused links, the
 * dial alias that follows the accounts, and smart-link navigation handed on to the home screen.
 */
package cz.dorvezo.softphone.deeplink

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.ali.Xml
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.RouterActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.softphone.message.MessageDetailActivity
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinkServiceImplTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val deeplinks = Embryo.getService(DeeplinkService::class.java)

    /** The intent goes through RouterActivity, as from another app; returns what it started. */
    private fun route(intent: Intent): Intent? {
        Robolectric.buildActivity(RouterActivity::class.java, intent).setup()
        // Idling first lets work that the router posts to the main looper start its target before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // This consumes the started intent, so each call of route sees only what that routing
        // started.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun callLinkPlacesTheCallAndOpensTheCallScreen() {
        val intent = deeplinks.getCallDeeplinkIntent(Uri.parse("tel:+420123456"), DialAction.VOICE_CALL)
        assertEquals(RouterActivity::class.java.name, intent.component!!.className)
        // The dial action travels as a query parameter on the link, so the call type survives the
        // trip through another app.
        assertEquals("tel:+420123456?dialAction=VOICE_CALL", intent.data.toString())

        // the engine places the call; it tells the call handler, which opens the call screen
        assertEquals(CallActivity::class.java.name, route(intent)!!.component!!.className)
        // single() also checks that the link placed exactly one call.
        val call = Instance.Calls.getCalls().single()
        assertEquals("+420123456", call.remoteUser.transportUri)
        assertEquals(Call.State.Trying, Instance.Calls.getState(call))

        // the app's own call action, which the manifest routes to the router
        assertEquals(CallActivity::class.java.name, route(Intent("cz.dorvezo.softphone.ACTION_CALL", Uri.parse("tel:123")))!!.component!!.className)
        // Calls accumulate across the test, so the second link's call is the last one rather than
        // the only one.
        assertEquals("123", Instance.Calls.getCalls().last().remoteUser.transportUri)
    }

    @Test
    fun provisioningLinkAppliesTheFetchedDocument() {
        val requests = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back later through
        // server.address.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets a provisioning document with provCode cloud7, except /page.html, which
        // gets an HTML page, and /gone.xml, which is answered with 404.
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val doc = (if (exchange.requestURI.path == "/page.html") "<html><body><p>Welcome</p></body></html>"
                else "<provisioning><provCode>cloud7</provCode></provisioning>").toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/gone.xml") 404 else 200, doc.size.toLong())
            exchange.responseBody.use { it.write(doc) }
        }
        server.start()
        val host = "127.0.0.1:${server.address.port}"
        // The cscprov link names the host, path and query. The single recorded request shows the
        // path and query were fetched once, exactly as given.
        route(Intent(Intent.ACTION_VIEW, Uri.parse("cscprov://$host/prov.xml?user=x")))
        assertEquals(listOf("/prov.xml?user=x"), requests)
        val provisioning = Embryo.getService(cz.dorvezo.provisioning.ProvisioningService::class.java)
        assertEquals("cloud7", provisioning.currentCloudId)

        // an error answer, a page that is no provisioning, a server that is down: not taken, nothing changes
        Instance.Provisioning.apply(Xml.parse("<provisioning><provCode>c2</provCode></provisioning>"))
        val prefs = cz.dorvezo.preferences.GuiSoftphonePreferences.instance()
        assertFalse(prefs.processUrl("http://$host/gone.xml", false))
        assertFalse(prefs.processUrl("http://$host/page.html", false))
        // The elements of the HTML page must not have been stored as a setting either.
        assertFalse(Instance.Settings.hasValue("body"))
        // With the server stopped, the next fetch has its connection refused.
        server.stop(0)
        assertFalse(prefs.processUrl("http://$host/prov.xml", false))
        assertEquals("c2", provisioning.currentCloudId)
    }

    @Test
    fun sendToOpensTheConversationWithTheBody() {
        // The body parameter is percent-decoded, %20 becoming a space, before it reaches the
        // message screen.
        val started = route(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:777123?body=Hello%20there")))!!
        assertEquals(MessageDetailActivity::class.java.name, started.component!!.className)

        val screen = Robolectric.buildActivity(MessageDetailActivity::class.java, started).setup().get()
        assertEquals("777123", screen.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.message_party).text.toString())
        assertEquals("Hello there", screen.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.message_body).text.toString())
    }

    @Test
    fun commandLinkOpensTheSettingsForm() {
        val started = route(Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftphone:settings/prefs")))!!
        // The settings command opens the preferences form, which is named by the FORM_NAME extra.
        assertEquals("cz.dorvezo.forms.activity.PreferencesActivity", started.component!!.className)
        assertEquals("preferences", started.getStringExtra("FORM_NAME"))
    }

    @Test
    fun linksWithoutAnActionAreNotHandled() {
        // an unknown scheme, a provisioning (CSC) link, which this app rejects, a call link without
        // a number, an action the router does not take
        for (intent in listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("foo:bar")),
            Intent(Intent.ACTION_VIEW, Uri.parse("csc:abc")),
            Intent(Intent.ACTION_CALL, Uri.parse("tel:")),
            Intent(Intent.ACTION_ANSWER, Uri.parse("tel:123")),
        )) {
            // The intent's own text is the assertion message, so a failure names the link that was
            // wrongly handled.
            assertFalse(intent.toString(), deeplinks.tryHandleDeeplink(app, intent))
        }
        // Through the router, an unhandled link starts nothing at all.
        assertNull(route(Intent(Intent.ACTION_VIEW, Uri.parse("foo:bar"))))
    }

    @Test
    fun dialAliasFollowsTheEnabledAccounts() {
        val dialAlias = ComponentName(app, "cz.dorvezo.softphone.DialAlias")
        val pm = app.packageManager
        // With no account saved, the alias starts disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dialAlias))

        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>acc1</id></account>")))
        // The test sends the accounts change notice and drains the looper before checking the
        // alias.
        Instance.Settings.onChanged("accounts")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dialAlias))
    }

    @Test
    fun smartLinkNavigationBringsHomeForwardWithTheAction() {
        // The command is URI-encoded into the _cmd parameter so that its own ? and = do not split
        // the outer link.
        val first = route(Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftphone:?_cmd=" + Uri.encode("app:navigate/history?reload=1"))))!!
        assertEquals(HomeActivity::class.java.name, first.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, first).setup()
        shadowOf(Looper.getMainLooper()).idle()

        // Once set up, HomeActivity starts itself again with the smart-link action, and the
        // command rides in an encoded extra that the smart-link service decodes.
        val again = shadowOf(home.get()).nextStartedActivity
        assertEquals("cz.dorvezo.softphone.SMART_LINK", again.action)
        val action = Embryo.getService(SmartLinkService::class.java)
            .decodeSmartLinkAction(again.getStringExtra("cz.dorvezo.softphone.EXTRA_SMART_LINK_ENCODED")!!)
        // reload=1 in the command becomes reload = true in the decoded browser options.
        assertEquals(SmartLink.NavigateAction("history", SmartLink.NavigateAction.BrowserOptions(reload = true)), action)
    }
}
