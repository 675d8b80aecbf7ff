/*
 * Checks which command URIs the URL command service accepts and what each one starts. Settings
 * commands open a form named in an intent extra. Other commands are passed on to the engine. A
 * smart link turned into an intent comes back as a navigation action. The service is taken from
 * the Embryo registry, and results are read from Robolectric's record of started activities.
 */
package cz.dorvezo.browser.service.urlcommand

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.deeplink.RouterActivity
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuiUrlCommandServiceImplTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val commands = Embryo.getService(UrlCommandService::class.java)

    /**
     * Runs a command and asserts it was reported as handled exactly when an activity was started.
     * Returns that activity's form name, or null when nothing started. The URI is the assertion
     * message, so a failure names the command.
     */
    private fun formOpenedBy(uri: String): String? {
        val handled = commands.tryHandleCommand(Uri.parse(uri))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(uri, handled, started != null)
        return started?.getStringExtra("FORM_NAME")
    }

    @Test
    fun settingsCommandsOpenTheirForms() {
        assertEquals("settings", formOpenedBy("app:settings"))
        assertEquals("preferences", formOpenedBy("app://settings/prefs"))
        // A command can also arrive encoded in the _cmd query parameter of another scheme.
        assertEquals("addons", formOpenedBy("cloudsoftphone:?_cmd=" + Uri.encode("app:settings/addons")))
        // unknown sub-pages, ports and schemes that are no command schemes are refused
        assertNull(formOpenedBy("app:settings/unknown"))
        assertNull(formOpenedBy("app://settings:8080/prefs"))
        assertNull(formOpenedBy("https://example.org/settings"))
    }

    @Test
    fun otherCommandsGoToTheEngine() {
        // A tab command is handled by starting an activity that carries the action and tab id
        // checked below.
        assertTrue(commands.tryHandleCommand(Uri.parse("app:tab/history")))
        val home = shadowOf(app).nextStartedActivity
        assertEquals("cz.dorvezo.softphone.SHOW_TAB", home.action)
        assertEquals("history", home.getStringExtra("cz.dorvezo.softphone.EXTRA_TAB_ID"))
        // An unknown command is reported as not handled.
        assertFalse(commands.tryHandleCommand(Uri.parse("app:nosuchcommand")))
    }

    @Test
    fun smartLinkIntentForNotificationsComesBackAsTheSmartLink() {
        val link = "app:navigate/conferencing?path=/room&id=7#x"
        // The intent targets the router activity with ACTION_VIEW, and its data is the command URI
        // that is fed back in below.
        val intent = commands.createCommandURIIntentForSmartLink(link)!!
        assertEquals(RouterActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)

        val received = mutableListOf<SmartLink.NavigateAction>()
        // The listener is registered before the intent's URI is handled, so the action is not
        // missed.
        Embryo.getService(SmartLinkService::class.java).onNavigateAction { received.add(it) }
        assertTrue(commands.tryHandleCommand(intent.data!!))
        // The navigation action is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("conferencing", received.single().tabId)
        // The path and query of the link become browser options, and the fragment does not appear
        // in them.
        assertEquals(
            SmartLink.NavigateAction.BrowserOptions(path = "/room", query = mapOf("id" to "7")),
            received.single().options,
        )
    }
}
