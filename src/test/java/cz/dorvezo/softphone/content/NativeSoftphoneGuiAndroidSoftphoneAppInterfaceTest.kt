package cz.dorvezo.softphone.content

import android.app.Application
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.forms.activity.LocationAlertActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.message.MessageDetailActivity
import cz.dorvezo.softphone.app.WebCallbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeSoftphoneGuiAndroidSoftphoneAppInterfaceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gui = Instance.getAppInterface()

    @Test
    fun webCallbackShowsItsScreenInTheForegroundElseAToast() {
        gui.alertWebCallbackComplete("acc", true, null)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.alert_web_callback_complete), ShadowToast.getTextOfLatestToast())

        // some screen of the app in the foreground
        Robolectric.buildActivity(MessageDetailActivity::class.java).setup()
        gui.alertWebCallbackComplete("acc", true, null)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebCallbackActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        gui.alertWebCallbackComplete("acc", false, "busy")
        assertEquals("Web callback failed. busy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationAlertFollowsTheEngine() {
        gui.showLocationFetchingAlert()
        val alert = Robolectric.buildActivity(LocationAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(View.VISIBLE, alert.get().findViewById<View>(R.id.location_alert_progress).visibility)

        gui.updateLocationFetchingAlertForNoLocationFound(true)
        alert.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, alert.get().findViewById<View>(R.id.location_alert_progress).visibility)
        assertEquals(View.VISIBLE, alert.get().findViewById<View>(R.id.location_alert_ok).visibility)

        gui.dismissLocationFetchingAlert()
        alert.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(alert.get().isFinishing)
    }
}
