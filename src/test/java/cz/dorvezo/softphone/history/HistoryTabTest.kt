/*
 * Tests the call history tab of HomeActivity over the engine's native call history. start sets the
 * tab order before building the activity, registers its controller so tearDown can destroy every
 * activity a test opened, and drains the main looper. rows reads display names straight from the
 * list adapter, in the order shown. The tests cover filtering, searching and deleting rows, the
 * calls badge that selecting the tab clears, and calling back from a row. They also cover ended
 * engine calls joining the history and the jump-to-start button.
 */
package cz.dorvezo.softphone.history

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import java.time.Duration
import android.widget.TextView
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.libsoftphone.badge.BadgeService
import cz.dorvezo.libsoftphone.event.NativeCallHistory
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import cz.dorvezo.softphone.history.calllog.view.RemoteCallLogCallDetailsFragment
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HistoryTabTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The timestamp is 1000 ms times the id, so higher ids are newer. The SIP user is the
     * lowercased name.
     */
    private fun call(id: Long, name: String, missed: Boolean = false) = NativeCallHistory.add(
        NativeCallHistory.Entry(id, "sip:${name.lowercase()}@pbx", name, 1_000L * id, NativeCallHistory.Direction.Incoming, missed)
    )

    private fun start(order: String): HomeActivity {
        GuiSoftphonePreferences.instance().tabOrder.set(order)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().also { controllers += it }.get().also { idle() }
    }

    private fun HomeActivity.rows(): List<String> {
        val list = findViewById<ListView>(R.id.history_list)
        // Adapter items are history entries, and only their display names are compared.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as NativeCallHistory.Entry).displayName }
    }

    @Test
    fun historyListsFiltersSearchesAndDeletesTheEngineHistory() {
        call(1, "Ann", missed = true); call(2, "Bob"); call(3, "Annette")
        GuiSoftphonePreferences.instance().recordingDisabled.set(true)
        val home = start("calls")
        // Rows are newest first: ids 3, 2 and 1 give Annette, Bob and Ann.
        assertEquals(listOf("Annette", "Bob", "Ann"), home.rows())

        val filter = home.findViewById<TextView>(R.id.button_history_filter)
        filter.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // With recording disabled, the recorded filter is left out of the menu.
        assertNull("recording is disabled", popup.menu.findItem(EventHistoryFilter.getId(EventHistoryFilter.RECORDED)))
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(EventHistoryFilter.getId(EventHistoryFilter.MISSED)))
        idle()
        // Only Ann was added as missed, and the filter button then shows that filter's name.
        assertEquals(listOf("Ann"), home.rows())
        assertEquals("Missed calls", filter.text.toString())
        // Switching back to all calls makes the search below start from the full list.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(EventHistoryFilter.getId(EventHistoryFilter.ALL)))

        // The action with id 10001 brings up the search input used next.
        home.homeActionBarAdapter.actionMenu.first { it.id == 10001 }.action()
        idle()
        home.findViewById<EditText>(R.id.search_input).setText("ann")
        // The clock moves 300 ms so that delayed work runs. "ann" matches both Ann and Annette
        // regardless of case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("Annette", "Ann"), home.rows())
        // Leaving the search restores all three rows.
        home.findViewById<View>(R.id.back_icon).performClick()
        idle()
        assertEquals(3, home.rows().size)

        home.homeActionBarAdapter.actionMenu.first { it.id == 10002 }.action()
        val list = home.findViewById<ListView>(R.id.history_list)
        // After action 10002, the tap picks row 1 (Bob), and action 10003 is expected to remove
        // him from both the list and the engine history.
        list.adapter.getView(1, null, list).performClick()
        home.homeActionBarAdapter.actionMenu.first { it.id == 10003 }.action()
        idle()
        assertEquals(listOf("Annette", "Ann"), home.rows())
        // The engine history keeps ids 1 and 3, so the deletion reached it too.
        assertEquals(listOf(1L, 3L), NativeCallHistory.entries().map { it.id })
    }

    @Test
    fun selectingTheTabClearsTheCallsBadgeAndARowCallsBack() {
        call(1, "Ann", missed = true)
        val badges = Embryo.getService(BadgeService::class.java)
        // The badge is set directly to 1. With contacts as the first tab, it stays at 1 until the
        // calls tab is selected.
        badges.setCount(BadgeChannel.Calls().address, 1)
        val home = start("contacts;calls")
        assertEquals(1, badges.getBadgeCountLiveData(BadgeChannel.Calls().address).value)
        home.selectTab("calls")
        idle()
        assertEquals(0, badges.getBadgeCountLiveData(BadgeChannel.Calls().address).value)

        val list = home.findViewById<ListView>(R.id.history_list)
        list.adapter.getView(0, null, list).performClick()
        // the row asks the call-log service whether the entry is a voicemail (no server: a call)
        repeat(50) { if (home.supportFragmentManager.fragments.none { it is RemoteCallLogCallDetailsFragment }) { Thread.sleep(20); idle() } }
        // The row consults the call-log service before opening details, so the test sleeps and
        // idles for up to 50 rounds of 20 ms until the fragment shows.
        assertTrue(home.supportFragmentManager.fragments.any { it is RemoteCallLogCallDetailsFragment })
        // The row's own call button, not the row itself, calls the entry back.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.history_call).performClick()
        val started = shadowOf(home.application).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // the call goes through the engine, whose new-call report opened the call screen
        assertEquals(Call.State.Trying, Instance.Calls.getState(Instance.Calls.getCalls().last()))
    }

    @Test
    fun endedCallsJoinTheHistoryAndAMissedOneCountsOnTheBadge() {
        val home = start("contacts;calls")
        // Two outgoing calls are placed and closed at once, and they join the history with their
        // numbers as names.
        listOf("101", "102").forEach { Instance.Calls.close(Instance.Calls.newCall(it, DialAction.VOICE_CALL)) }
        val missed = CallEvent(100, "acc", RemoteUser("sip:ann@pbx", "Ann"), CallEvent.DIRECTION_INCOMING)
        Instance.Calls.add(missed, Call.State.IncomingRinging)
        // A call going from ringing to missed is what raises the badge to 1.
        Instance.Calls.changeState(missed, Call.State.IncomingMissed)
        idle()
        val badge = Embryo.getService(BadgeService::class.java).getBadgeCountLiveData(BadgeChannel.Calls().address)
        assertEquals(1, badge.value)
        assertEquals("Ann", NativeCallHistory.entries().single { it.missed }.displayName)

        home.selectTab("calls")
        idle()
        // The rows are sorted before comparing, so the check ignores their display order.
        assertEquals(listOf("101", "102", "Ann"), home.rows().sorted())
        assertEquals(0, badge.value)
    }

    @Test
    fun theJumpToStartButtonShowsWhileScrollingBack() {
        (1L..40L).forEach { call(it, "Caller $it") }
        // Forty rows give enough length to scroll away from the top.
        val home = start("calls")
        val list = home.findViewById<ListView>(R.id.history_list)
        val toStart = home.findViewById<View>(R.id.fab_to_start_history)
        fun scrollTo(position: Int) {
            list.setSelection(position)
            // One second of looper time lets the scroll handling settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        scrollTo(30)
        // Scrolling forward to position 30 does not show the button.
        assertEquals(View.GONE, toStart.visibility)
        scrollTo(10)
        // Scrolling back towards the start shows it.
        assertEquals(View.VISIBLE, toStart.visibility)
        scrollTo(20)
        // Scrolling forward again to 20 hides it.
        assertTrue(toStart.visibility != View.VISIBLE)
    }
}
