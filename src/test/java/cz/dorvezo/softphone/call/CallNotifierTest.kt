/*
 * Checks the notifications and side effects that follow call state changes in Instance.Calls,
 * reading the notification state Robolectric keeps. Tags join a kind, a bracketed number and the
 * call id: CallIncoming[302]_7 for call 7 while ringing is replaced by CallInProgress[300]_7 once
 * the call is established. The tests also cover the answer action routed through
 * NotificationActionsDispatcherActivity, the answered-elsewhere toast, starting the call screen,
 * rejection while another call is in progress, and grouped missed-call notifications.
 */
package cz.dorvezo.softphone.call

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallNotifierTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Falls back to the numeric id for untagged notifications and sorts, so assertions can compare
     * fixed lists regardless of posting order.
     */
    private fun shown() = manager.activeNotifications.map { it.tag ?: it.id.toString() }.sorted()

    /**
     * Every call made here has the same remote party, Alice, and is incoming unless a direction is
     * given.
     */
    private fun call(id: Long, direction: Int = CallEvent.DIRECTION_INCOMING) =
        CallEvent(id, "acc", RemoteUser("sip:alice@example.com", "Alice"), direction)

    @Test
    fun incomingCallRingsThenRunsThenEnds() {
        val call = call(7)
        Instance.Calls.add(call, Call.State.IncomingRinging)
        shadowOf(Looper.getMainLooper()).idle()

        val ringing = manager.activeNotifications.single()
        assertEquals("CallIncoming[302]_7", ringing.tag)
        val n = ringing.notification
        assertEquals(Notification.CATEGORY_CALL, n.category)
        // A full-screen intent is required so the ringing call can take over the screen.
        assertTrue(n.fullScreenIntent != null)
        // CallStyle's own decline and answer
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })

        Instance.Calls.changeState(call, Call.State.Established)
        // Establishing the call replaces the ringing notification instead of adding a second one.
        assertEquals(listOf("CallInProgress[300]_7"), shown())

        Instance.Calls.changeState(call, Call.State.Terminated)
        // Terminating the call removes every notification it had.
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun callsWithoutANameShowTheirUri() {
        val call = CallEvent(9, "acc", RemoteUser("sip:anon@example.com", ""), CallEvent.DIRECTION_INCOMING)
        Instance.Calls.add(call, Call.State.IncomingRinging)
        Instance.Calls.answerIncoming(call, false)
        // EXTRA_CALL_PERSON holds the Person that CallStyle shows. An empty display name must fall
        // back to the URI.
        val person = manager.activeNotifications.single().notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person::class.java)
        assertEquals("sip:anon@example.com", person!!.name)
        Instance.Calls.close(call)
        // A null name combined with the autoAnswered attribute, added directly as Established,
        // must still produce an in-progress notification.
        Instance.Calls.add(CallEvent(10, "acc", RemoteUser("sip:x@example.com", null), CallEvent.DIRECTION_INCOMING).apply { setAttribute("autoAnswered", "1") }, Call.State.Established)
        assertTrue(shown().toString(), "CallInProgress[300]_10" in shown())
    }

    @Test
    fun answerButtonAnswersTheCall() {
        val call = call(6)
        Instance.Calls.add(call, Call.State.IncomingRinging)
        val answer = manager.activeNotifications.single().notification.actions.single { it.title.toString() == "Answer" }
        // savedIntent is the intent inside the action's PendingIntent. Launching the dispatcher
        // activity with it is how the press is delivered.
        val intent = shadowOf(answer.actionIntent).savedIntent
        org.robolectric.Robolectric.buildActivity(cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity::class.java, intent).setup()

        assertEquals(Call.State.Established, Instance.Calls.getState(call))
        assertEquals(listOf("CallInProgress[300]_6"), shown())
    }

    @Test
    fun answeredElsewhereIsAToastInTheForegroundAndAutoAnsweredOpensTheCallScreen() {
        val elsewhere = call(13)
        Instance.Calls.add(elsewhere, Call.State.IncomingRinging)
        Instance.Calls.changeState(elsewhere, Call.State.IncomingAnsweredElsewhere)
        // The toast names the caller by SIP URI even though the display name is Alice.
        assertEquals("Call from sip:alice@example.com was answered elsewhere", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), shown())

        val auto = call(14).apply { setAttribute("autoAnswered", "1") }
        Instance.Calls.add(auto, Call.State.Established)
        assertEquals(CallActivity::class.java.name, shadowOf(context as android.app.Application).nextStartedActivity.component!!.className)
        assertTrue(shown().toString(), "CallInProgress[300]_14" in shown())
    }

    @Test
    fun videoOfferAddsAnswerWithoutVideo() {
        val call = call(8)
        // The video offer is set before add, so the ringing notification is built with it.
        Instance.Calls.setOffersIncomingVideo(call, true)
        Instance.Calls.add(call, Call.State.IncomingRinging)
        val titles = manager.activeNotifications.single().notification.actions.map { it.title.toString() }
        assertTrue(titles.toString(), "Answer without video" in titles)
    }

    @Test
    fun newOutgoingCallOpensCallScreenAndIncomingDoesNot() {
        Instance.Calls.add(call(9), Call.State.IncomingRinging)
        // An incoming call starts no activity; only the outgoing one below does.
        assertEquals(null, shadowOf(context as android.app.Application).nextStartedActivity)

        Instance.Calls.add(call(10, CallEvent.DIRECTION_OUTGOING), Call.State.Trying)
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        assertEquals(10L, started.getLongExtra(CallActivity.EXTRA_EVENT_ID, -1))
        // Sorting puts CallInProgress before CallIncoming, so the ringing call 9 is still shown
        // next to outgoing call 10.
        assertEquals(listOf("CallInProgress[300]_10", "CallIncoming[302]_9"), shown())
    }

    @Test
    fun incomingCallDuringAnotherIsRejectedWhenInterruptionsAre() {
        cz.dorvezo.preferences.GuiSoftphonePreferences.instance().sipCallInterruptionBehavior.set("reject")
        // The reject setting applies only while TelecomManager reports the device as already in a
        // call.
        shadowOf(context.getSystemService(android.telecom.TelecomManager::class.java)).setIsInCall(true)
        val call = call(15)
        // The new call is rejected on arrival and never gets a notification.
        Instance.Calls.add(call, Call.State.IncomingRinging)
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(call))
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun missedCallsGiveSummaryAndOneEach() {
        val a = call(11)
        val b = call(12)
        Instance.Calls.add(a, Call.State.IncomingRinging)
        Instance.Calls.add(b, Call.State.IncomingRinging)
        Instance.Calls.changeState(a, Call.State.IncomingMissed)
        Instance.Calls.changeState(b, Call.State.IncomingMissed)

        val missed = manager.activeNotifications.filter { it.notification.group == "missed_calls" }
        // Two missed calls give one group summary plus one child each, all in the missed_calls
        // group.
        assertEquals(1, missed.count { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
        assertEquals(2, missed.count { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 })
        // ringing notifications are gone
        assertTrue(shown().none { it.startsWith("CallIncoming") })

        // The handler is fetched from the Embryo service registry, and cancelling removes the
        // summary and both children.
        cz.dorvezo.startup.Embryo.getService(GuiCallHandler::class.java).cancelMissedCallNotifications()
        assertEquals(emptyList<String>(), shown())
    }
}
