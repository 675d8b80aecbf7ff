/*
 * Drives IPCMediatorImpl end to end on a Robolectric WebView: the page's side is simulated by
 * calling the JavaScript interface registered under dorvezoNative, and the native side is observed
 * through the last script the shadow web view evaluated. The mediator is built with device-info
 * and conferencing capabilities, the latter counting entries in entered. The single test depends
 * on call order: installTo first, then onPageStarted before any message is answered, then a
 * conferencing enter before a leave request goes out, and close last.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.softphone.browser.ipc.capability.DefaultConferencingCapability
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The JavaScript bridge of one web view; the page's side is driven through its JS interface. */
@RunWith(RobolectricTestRunner::class)
class IPCMediatorImplTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val webView = WebView(app)
    private var entered = 0
    /**
     * The webview token contacts reappears in the exported log name webview-contacts.txt asserted
     * below.
     */
    private val mediator = IPCMediatorImpl(
        IPCMediatorScope.Builder(app)
            .withWebViewToken("contacts")
            .withManagerUsecase(ManagerUsecase.General)
            .withIPCCapability(DefaultDeviceInfo(app))
            .withIPCCapability(DefaultConferencingCapability({ entered++ }))
            .withBadgeAddress(BadgeChannel.Contacts().address)
            .build()
    )

    /** What the page's script does: window.dorvezo.send(text). */
    private fun pageSends(message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("dorvezoNative")
        // getJavascriptInterface yields the bridge only as an untyped object, so postMessage is
        // found and called reflectively with the raw message text.
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
        // Idling the main looper runs any work the bridge posted there before the reply is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * orEmpty makes a web view that has evaluated nothing compare as an empty string, so contains
     * checks fail instead of throwing.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    @Test
    fun pageAndNativeMediatorTalkOnceThePageHasStarted() {
        mediator.installTo(webView, IPCScope.Dorvezo)
        // before the first page start there is no native mediator: the message is dropped
        pageSends("""{"id":1,"capability":"deviceInfo","method":"get"}""")
        assertFalse(lastScript().contains("\"id\":1"))

        mediator.onPageStarted(webView)
        assertTrue(lastScript().startsWith("window.dorvezo = window.dorvezo || {};"))
        pageSends("""{"id":2,"capability":"deviceInfo","method":"get"}""")
        // The reply sits in the script as a quoted string, so its JSON quotes are escaped: id 2 is
        // matched as \"id\":2; the script itself is passed as the failure message.
        assertTrue(lastScript(), lastScript().contains("\\\"id\\\":2") && lastScript().contains("\\\"platform\\\":\\\"android\\\""))
        pageSends("""{"id":3,"capability":"nothing","method":"get"}""")
        // An unregistered capability is answered with an error naming capability.method, here
        // nothing.get.
        assertTrue(lastScript().contains("unknown method nothing.get"))

        // leaving a conference is asked only while the page is in one
        mediator.sendLeaveConferencingRoomRequest()
        assertFalse(lastScript().contains("leaveConferencingRoom"))
        pageSends("""{"id":4,"capability":"conferencing","method":"enter"}""")
        assertEquals(1, entered)
        mediator.sendLeaveConferencingRoomRequest()
        // The leave request reaches the page only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript().contains("leaveConferencingRoom"))

        var exported: Uri? = null
        mediator.exportLogs { exported = it }
        // a content Uri of the app's file provider, which other apps may read
        assertEquals("content://cz.dorvezo.cloudsoftphone.files/shared/webview-contacts.txt", exported.toString())

        // closed: the page has no bridge any more
        mediator.close()
        // After close no interface is registered under dorvezoNative.
        assertNull(shadowOf(webView).getJavascriptInterface("dorvezoNative"))
    }
}
