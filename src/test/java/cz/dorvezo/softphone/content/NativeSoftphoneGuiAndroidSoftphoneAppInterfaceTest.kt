/*
 * Checks how the softphone engine's alert callbacks reach the user through the app interface,
 * under Robolectric with the application context. The web-callback test shows that a result
 * becomes a toast when no screen is open, and a new-task screen once one is. The call-through test
 * installs a recording contacts provider and expects a contact to be written to it. The location
 * test drives one alert screen through its states by passing each intent the engine starts back
 * into that same activity.
 */
package cz.dorvezo.softphone.content

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.forms.activity.LocationAlertActivity
import cz.dorvezo.ali.Xml
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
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
        // No activity exists yet, so success is only reported as a toast with the stock text, and
        // nothing is started.
        gui.alertWebCallbackComplete("acc", true, null)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.alert_web_callback_complete), ShadowToast.getTextOfLatestToast())

        // some screen of the app in the foreground
        Robolectric.buildActivity(MessageDetailActivity::class.java).setup()
        // Now that a screen is resumed, the same success call starts WebCallbackActivity instead
        // of showing a toast.
        gui.alertWebCallbackComplete("acc", true, null)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebCallbackActivity::class.java.name, started.component!!.className)
        // The intent is started from the application context rather than an activity, and Android
        // requires such an intent to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A failure with a reason gives a toast whose text ends with that reason, here "busy".
        gui.alertWebCallbackComplete("acc", false, "busy")
        assertEquals("Web callback failed. busy", ShadowToast.getTextOfLatestToast())
    }

    /** The device's contacts provider: the names of the contacts written to it. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Only the DATA1 column is kept, so a name row followed by a phone row leaves the
            // display name and then the number in written.
            values?.getAsString(ContactsContract.Data.DATA1)?.let { written += it }
            // Every insert answers with row id 1, so the caller always sees a successful insert.
            return ContentUris.withAppendedId(uri, 1)
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The list lives in the companion, so it is shared by every provider instance and the test
         * can read it without a handle to the provider.
         */
        companion object { val written = mutableListOf<String>() }
    }

    @Test
    fun callThroughWithoutAnAccountTitleMakesTheContactWithTheThemeTitle() {
        // Registers the recording provider under the contacts authority, so inserts made through
        // the content resolver land in Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The account sets createCallthroughContact to 1 and has no title, so the contact name
        // falls back to the call_through_contact string.
        Instance.Registration.saveAccount(AccountXml(Xml.toXml("account", mapOf("id" to "a1", "createCallthroughContact" to "1"))))
        gui.alertCallThroughComplete("a1", true, null, "+420555")
        assertEquals(listOf(app.getString(R.string.call_through_contact), "+420555"), Contacts.written)
    }

    @Test
    fun locationAlertFollowsTheEngine() {
        gui.showLocationFetchingAlert()
        // The intent that the engine call started is used to create the alert screen, which first
        // shows its progress view.
        val alert = Robolectric.buildActivity(LocationAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(View.VISIBLE, alert.get().findViewById<View>(R.id.location_alert_progress).visibility)

        gui.updateLocationFetchingAlertForNoLocationFound(true)
        // Each later engine call starts a new intent, and delivering it to the same activity
        // through newIntent is how the screen changes state.
        alert.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, alert.get().findViewById<View>(R.id.location_alert_progress).visibility)
        assertEquals(View.VISIBLE, alert.get().findViewById<View>(R.id.location_alert_ok).visibility)

        gui.dismissLocationFetchingAlert()
        alert.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(alert.get().isFinishing)
    }
}
