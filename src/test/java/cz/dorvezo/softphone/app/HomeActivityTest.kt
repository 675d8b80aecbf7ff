/*
 * Tests HomeActivity: the tab bar built from the tabOrder preference, and tab selection from
 * show-tab, smart-link and missed-call intents. It also covers the action bar and search,
 * drag-to-reorder in HomeTabBar, and the account and home-bar widgets fed by the engine. Every
 * test calls start, which writes tabOrder before building the activity. start keeps the controller
 * in a field so tearDown can take the same activity through pause, stop and destroy. Engine-side
 * changes made through Instance show up only after the main looper drains, so assertions follow an
 * idle call.
 */
package cz.dorvezo.softphone.app

import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cz.dorvezo.ali.Xml
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.data.Balance
import cz.dorvezo.libsoftphone.data.RegistrationState
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.data.Voicemail
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.softphone.contact.ContactsFragment
import cz.dorvezo.softphone.history.fragment.HistoryFragment
import cz.dorvezo.softphone.widget.search.SearchClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Set by start; every test must call start, or tearDown fails on the uninitialised field.
     */
    private lateinit var controller: ActivityController<HomeActivity>

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * tabOrder is a semicolon-separated list of tab ids, and the first id becomes the selected
     * tab, as the first test shows with contacts.
     */
    private fun start(order: String, intent: Intent? = null): HomeActivity {
        GuiSoftphonePreferences.instance().tabOrder.set(order)
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    private fun HomeActivity.tabBar() = findViewById<HomeTabBar>(R.id.home_tabs)

    @Test
    fun tabsFollowTabOrderAndShowTabIntentSelects() {
        val home = start("contacts;calls")
        // Each tab view's tag is its id, so the children read back in the written order.
        assertEquals(listOf("contacts", "calls"), (0 until home.tabBar().childCount).map { home.tabBar().getChildAt(it).tag })
        assertTrue(home.selectedFragment is ContactsFragment)

        // The history id selects the HistoryFragment, which the calls tab also shows in these
        // tests, and the contacts tab then reports itself unselected.
        controller.newIntent(Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "history"))
        idle()
        assertTrue(home.selectedFragment is HistoryFragment)
        assertTrue(home.selectedFragment!!.isSelected)
        assertTrue(!home.findTab("contacts")!!.isSelected)

        // The link is encoded by SmartLinkService itself, so the activity decodes exactly what the
        // service produces.
        val link = Embryo.getService(SmartLinkService::class.java).encodeSmartLinkAction(SmartLink.NavigateAction("contacts"))
        controller.newIntent(Intent(HomeActivity.ACTION_SMART_LINK).putExtra(HomeActivity.EXTRA_SMART_LINK_ENCODED, link))
        idle()
        assertTrue(home.selectedFragment is ContactsFragment)
        // A missed-call intent carries no tab id but still lands on history.
        controller.newIntent(Intent(HomeActivity.ACTION_MISSED_CALL))
        idle()
        assertTrue(home.selectedFragment is HistoryFragment)
    }

    @Test
    fun aRecreatedHomeKeepsItsRestoredTabAndDoesNotRepeatTheStartIntent() {
        // Starts with a missed-call intent, which selects history, then selects contacts by hand
        // before recreating.
        start("calls;contacts", Intent(HomeActivity.ACTION_MISSED_CALL)).selectTab("contacts")
        // After recreation the saved selection must win; replaying the start intent would switch
        // back to history.
        controller.recreate()
        idle()
        assertTrue(controller.get().selectedFragment is ContactsFragment)
    }

    @Test
    fun actionBarShowsHistoryFilterAndSearchOnlyForSearchableTab() {
        val home = start("calls;contacts")
        val filter = home.findViewById<TextView>(R.id.button_history_filter)
        assertEquals(View.VISIBLE, filter.visibility)
        // Both action-menu entries with these ids must be present while the calls tab is shown;
        // the search test below runs the one with id 10001.
        assertTrue(home.homeActionBarAdapter.actionMenu.any { it.id == 10001 })
        assertTrue(home.homeActionBarAdapter.actionMenu.any { it.id == 10002 })

        home.selectTab("contacts")
        idle()
        // Selecting contacts hides the history filter.
        assertEquals(View.GONE, filter.visibility)
        // No other contact source than the address book: no contact filter.
        assertEquals(View.GONE, home.findViewById<TextView>(R.id.button_contact_filter).visibility)
    }

    @Test
    fun searchSendsTypedQueryAfterDebounceAndCancelledVoiceGivesEmptyQuery() {
        val home = start("calls")
        // The fragment's search client is read directly, so its state can be compared after each
        // step.
        val client = (home.selectedFragment as HistoryFragment).getSearchClient()
        // Running the menu action opens text search with an empty query.
        home.homeActionBarAdapter.actionMenu.first { it.id == 10001 }.action()
        idle()
        assertEquals(SearchClient.SearchState.TextSearch(""), client.state.value)

        home.findViewById<EditText>(R.id.search_input).setText("ann")
        // After 100 ms the query is still empty, and after 300 ms in total it holds the typed
        // text, so the debounce ends between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(SearchClient.SearchState.TextSearch(""), client.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(SearchClient.SearchState.TextSearch("ann"), client.state.value)

        // Voice search switches state at once and starts a speech activity for result. Returning
        // RESULT_CANCELED with no data puts the client back in text search with an empty query.
        home.findViewById<View>(R.id.voice_search).performClick()
        assertEquals(SearchClient.SearchState.VoiceSearch, client.state.value)
        val speech = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(speech.intent, RESULT_CANCELED, null)
        idle()
        assertEquals(SearchClient.SearchState.TextSearch(""), client.state.value)

        // The back icon closes search entirely and returns the client to Idle.
        home.findViewById<View>(R.id.back_icon).performClick()
        idle()
        assertEquals(SearchClient.SearchState.Idle, client.state.value)
    }

    @Test
    fun draggingSecondTabBeforeFirstWritesTheNewOrder() {
        val home = start("calls;contacts")
        val bar = home.tabBar()
        val second = bar.getChildAt(1)
        // Coordinates are relative to the bar: the vertical middle of the bar row and the
        // horizontal middle of the second tab.
        val y = second.height / 2f
        val x = second.left + second.width / 2f
        fun event(action: Int, at: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at, y, 0)
        // The down event passes through interception first, as a real touch would; the long click
        // then starts the drag, after which the bar claims the next move.
        bar.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, x))
        assertTrue(second.performLongClick())
        assertTrue(bar.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, x - 10)))
        // A move of one tab width followed by release puts the second tab first, and the bar
        // writes the new order back into tabOrder.
        bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, x - second.width))
        bar.onTouchEvent(event(MotionEvent.ACTION_UP, x - second.width))
        idle()
        assertEquals("contacts;calls", GuiSoftphonePreferences.instance().tabOrder.get())
    }

    @Test
    fun aPlainChildBetweenDraggableOnesStaysPutAsOthersAreRemovedAndInserted() {
        val home = start("calls")
        // A fresh bar that is not attached to the window, so the test alone controls its children
        // and layout.
        val bar = HomeTabBar(home)
        // Four views 100 px wide; b is added with plain addView, so it is not draggable.
        val (a, b, c, d) = List(4) { View(home).apply { layoutParams = android.widget.LinearLayout.LayoutParams(100, 50) } }
        bar.addDragView(a, a); bar.addView(b); bar.addDragView(c, c); bar.addDragView(d, d)
        // Removing a and reinserting it at index 0 must leave b at index 1, between draggable
        // neighbours.
        bar.removeDragView(a)
        bar.addDragView(a, a, 0)
        fun drag(v: View, dx: Float) {
            // Measured at 400 by 50 and laid out before each drag, so every child's left edge is
            // current; x is the view's horizontal middle.
            bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
            bar.layout(0, 0, 400, 50)
            val x = v.left + 50f
            fun event(action: Int, at: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at, 25f, 0)
            bar.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, x))
            assertTrue(v.performLongClick())
            bar.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, x))
            bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx))
            bar.onTouchEvent(event(MotionEvent.ACTION_UP, x + dx))
        }
        drag(c, -100f) // b is not draggable and a's middle is not reached: no swap
        assertEquals(listOf(a, b, c, d), (0 until bar.childCount).map(bar::getChildAt))
        // Moving c right by one width crosses d's middle, so c and d swap while b stays in place.
        drag(c, 100f)
        assertEquals(listOf(a, b, d, c), (0 until bar.childCount).map(bar::getChildAt))
    }

    @Test
    fun accountLabelFollowsRegistrationChanges() {
        // With Username as the bubble text source, the label shows the account's username; the
        // state text is the RegistrationState name.
        Instance.Settings.setValue("accountBubbleTextSource", "Username")
        Instance.Registration.saveAccount(AccountXml(Xml.toXml("account", mapOf("id" to "a1", "username" to "alice"))))
        val home = start("calls")
        assertEquals("alice", home.findViewById<TextView>(R.id.account_label).text.toString())
        assertEquals(RegistrationState.None.name, home.findViewById<TextView>(R.id.account_state).text.toString())

        Instance.Registration.setRegistrationState("a1", RegistrationState.Registered)
        // The voicemail record's count of 3 appears as "Voicemail: 3" once the looper runs.
        Instance.Registration.setVoicemail("a1", Voicemail.Record("alice", true, 3, 0))
        idle()
        assertEquals(RegistrationState.Registered.name, home.findViewById<TextView>(R.id.account_state).text.toString())
        assertEquals("Voicemail: 3", home.findViewById<TextView>(R.id.account_voicemail).text.toString())

        // the balance shows only while showBalance is on
        Instance.Registration.setBalance("a1", Balance.Record("12.50 EUR"))
        idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.account_balance).visibility)
        // onChanged follows setValue so the change is announced; the balance then becomes visible
        // with its text.
        Instance.Settings.setValue("showBalance", true)
        Instance.Settings.onChanged("showBalance")
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.account_balance).visibility)
        assertEquals("Balance: 12.50 EUR", home.findViewById<TextView>(R.id.account_balance).text.toString())
    }

    @Test
    fun homeBarShowsTheEnginesButtonsInSlotOrder() {
        // Custom2 is written first, yet the buttons appear in slot order, Custom1 then Custom2,
        // each labelled with the text after the colon.
        Instance.Settings.setValue("homeBarButtons", "Custom2=b:Second,Custom1=a:First")
        val home = start("calls")
        val bar = home.findViewById<android.view.ViewGroup>(R.id.home_bar)
        assertEquals(listOf("First", "Second"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() })
    }
}
