/*
 * Exercises CallActivity against calls registered directly in Instance.Calls, launched with or
 * without an eventId extra. The first test checks the party name, the state text, the button row
 * built from the call-screen setting and picture-in-picture when the user leaves. The second
 * checks that decline, answer and hang-up change the call's state in Instance.Calls and finish the
 * activity.
 */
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
import android.widget.TextView
import cz.dorvezo.gui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // Entries read Slot=action:Label. The expected row Hold, Record, Park follows the Custom
        // slot numbers 1, 2, 3 rather than their order in the string, and the Custom9 entry
        // labelled Unknown must not appear.
        Instance.Settings.setValue(CallButtonServiceImpl.CALL_SCREEN_SETTING, "Custom3=park:Park,Custom9=x:Unknown,Custom1=hold:Hold,Custom2=rec:Record")
        val call = CallEvent(5, "acc", RemoteUser("sip:bob@example.com", "Bob"), CallEvent.DIRECTION_OUTGOING)
        Instance.Calls.add(call, Call.State.Established)

        // The eventId 5L selects the CallEvent created with id 5.
        val intent = Intent(ApplicationProvider.getApplicationContext(), CallActivity::class.java).putExtra("eventId", 5L)
        val controller = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        // The looper is idled so UI work posted during setup has run before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val root = activity.window.decorView

        assertEquals("Bob", root.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.call_party).text)
        assertEquals("Established", root.findViewById<android.widget.TextView>(cz.dorvezo.gui.R.id.call_state).text)
        val buttons = root.findViewById<android.view.ViewGroup>(cz.dorvezo.gui.R.id.call_buttons)
        assertEquals(listOf("Hold", "Record", "Park"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })

        // userLeaving stands for the user pressing home, which must put the activity into
        // picture-in-picture mode.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun declinesAnswersAndHangsUpTheCallItShowsAndClosesWhenItEnds() {
        // parties without a display name
        val a = CallEvent(1, "acc", RemoteUser("sip:a@example.com", null), CallEvent.DIRECTION_INCOMING)
        val b = CallEvent(2, "acc", RemoteUser("sip:b@example.com", null), CallEvent.DIRECTION_INCOMING)
        Instance.Calls.add(a, Call.State.IncomingRinging)
        Instance.Calls.add(b, Call.State.IncomingRinging)
        val intent = Intent(ApplicationProvider.getApplicationContext(), CallActivity::class.java)

        // Intent(intent) copies the base intent, so the later launch of screen carries no eventId.
        val forB = Robolectric.buildActivity(CallActivity::class.java, Intent(intent).putExtra("eventId", 2L)).setup().get()
        // While b is still ringing, the hang-up button is not shown.
        assertFalse(forB.findViewById<Button>(R.id.call_hangup).isShown)
        forB.findViewById<Button>(R.id.call_decline).performClick()
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(b))
        assertTrue(forB.isFinishing)

        // Without an event id: the latest call that has not ended
        val screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        // Once b is rejected, a is the only call that has not ended. With no display name, the
        // party view shows its SIP URI.
        assertEquals("sip:a@example.com", screen.findViewById<TextView>(R.id.call_party).text)
        screen.findViewById<Button>(R.id.call_answer).performClick()
        assertEquals(Call.State.Established, Instance.Calls.getState(a))
        // After answering, the answer button is hidden and hang-up becomes usable.
        assertFalse(screen.findViewById<Button>(R.id.call_answer).isShown)
        screen.findViewById<Button>(R.id.call_hangup).performClick()
        assertEquals(Call.State.Terminated, Instance.Calls.getState(a))
        assertTrue(screen.isFinishing)
    }
}
