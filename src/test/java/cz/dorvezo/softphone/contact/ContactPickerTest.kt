/*
 * Checks the contact-picking round trip from HomeActivity: pickContact starts
 * ContactPickerActivity for a result, the picker filters a fake contacts provider by search text,
 * and the chosen row comes back to the callback as a Participant. A cancelled result calls the
 * callback with null.
 */
package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.widget.EditText
import android.widget.ListView
import cz.dorvezo.gui.R
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.message.data.Participant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactPickerTest {
    /** The device's contacts provider, as the test fills it. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Selection and order are ignored and every row has two values placed in the projection's
         * columns, so the picker must ask for exactly two columns, name then number, or addRow
         * throws.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(p).apply {
                addRow(arrayOf("Bob Brown", "+420222"))
                addRow(arrayOf("Ann Smith", "+420111"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun pickerReturnsTheChosenContactAndNothingOnCancel() {
        // The fake provider is registered under the real contacts authority, so the picker's
        // queries reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        var picked: Participant? = null
        home.contactPicker.pickContact { picked = it }
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(ContactPickerActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(ContactPickerActivity::class.java, request.intent).setup().get()
        // Both rows always come back, so a count of 1 for the lowercase search ann shows the list
        // keeps only Ann Smith.
        picker.findViewById<EditText>(R.id.contact_picker_search).setText("ann")
        shadowOf(Looper.getMainLooper()).idle()
        val list = picker.findViewById<ListView>(R.id.contact_picker_list)
        assertEquals(1, list.adapter.count)
        shadowOf(list).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // receiveResult hands the picker's result intent back to the home activity, which converts
        // it for the callback.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals(Participant("Ann Smith", "+420111"), picked)

        home.contactPicker.pickContact { picked = it }
        val again = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        // picked still held Ann, so null here proves the callback ran with null on cancel.
        assertNull(picked)
        controller.pause().stop().destroy()
    }
}
