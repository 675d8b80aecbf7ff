package cz.dorvezo.softphone.call

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.softphone.functions.CallButtonServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    @Test
    fun showsThePartyTheStateAndTheButtonsInSlotOrderAndLeavesIntoPictureInPicture() {
        Instance.Settings.setValue(CallButtonServiceImpl.SETTING, "Custom3=park:Park,Custom9=x:Unknown,Custom1=hold:Hold,Custom2=rec:Record")
        val call = CallEvent(5, "acc", RemoteUser("sip:bob@example.com", "Bob"), CallEvent.DIRECTION_OUTGOING)
        Instance.Calls.add(call, Call.State.Established)

        val intent = Intent(ApplicationProvider.getApplicationContext(), CallActivity::class.java).putExtra("eventId", 5L)
        val controller = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val root = activity.window.decorView

        assertEquals("Bob", root.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.call_party).text)
        assertEquals("Established", root.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.call_state).text)
        val buttons = root.findViewById<android.view.ViewGroup>(cz.dorvezo.gui.R.id.call_buttons)
        assertEquals(listOf("Hold", "Record", "Park"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })

        Instance.Calls.changeState(call, Call.State.Terminated)
        assertEquals("Terminated", root.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.call_state).text)

        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }
}
