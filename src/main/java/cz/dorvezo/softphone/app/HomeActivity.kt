/*
 * Builds the home screen. There is one fragment per tab name from the tabOrder preference, all
 * stacked in one container and shown one at a time, plus a draggable tab row whose swaps are
 * written back to tabOrder. selectTab is the single place where the selection changes: it shows
 * the chosen fragment, hides the rest, restyles the labels, sends onDeselected and onSelected, and
 * rebuilds the action items. Those items are published through getActionMenu, while the options
 * menu is drawn from the list HomeActionBarAdapter emits. Start and new intents select tabs, open
 * voicemail details or follow smart links.
 */
package cz.dorvezo.softphone.app

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import cz.dorvezo.cloudsoftphone.chime.ChimeRecordingsActivity
import cz.dorvezo.libsoftphone.glide.asImageAsset
import cz.dorvezo.gui.R
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.gui.databinding.ActivityHomeBinding
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService
import cz.dorvezo.placeholder.service.PlaceholderService
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.usecase.HomeScreenAccountDisplayUseCase
import cz.dorvezo.softphone.app.usecase.HomeScreenConfigUseCase
import cz.dorvezo.softphone.browser.WebTabFragment
import cz.dorvezo.softphone.contact.ContactsFragment
import cz.dorvezo.softphone.functions.CallButtonService
import cz.dorvezo.softphone.functions.usecase.FunctionButtonsUseCase
import cz.dorvezo.softphone.history.calllog.view.RemoteCallLogVoiceMailDetailFragment
import cz.dorvezo.softphone.history.fragment.HistoryFragment
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.softphone.widget.HomeActionBarAdapter
import cz.dorvezo.startup.Embryo
import cz.dorvezo.wizard.WizardActivity
import kotlinx.coroutines.launch

/**
 * The program's main screen: the tabs in the order of `tabOrder` (reordered by dragging), the
 * action bar with search, the account button and the home bar.
 */
class HomeActivity : IntentDispatchingActivity(), HomeActionBarAdapter.HomeActionBarActivity,
    HomeActionMenuProvider {

    private lateinit var binding: ActivityHomeBinding
    private lateinit var actionBarAdapter: HomeActionBarAdapter
    private lateinit var accountDisplay: HomeScreenAccountDisplayUseCase
    /**
     * Holds the Edit or Delete item plus the recordings item built by updateActionMenu, published
     * to getActionMenu callers.
     */
    private val actionMenu = MutableLiveData<List<HomeActionMenuProvider.HomeActionMenuItem>>(emptyList())
    /**
     * The last list emitted by the action bar adapter. onCreateOptionsMenu draws it, and
     * onOptionsItemSelected matches clicks against it by id.
     */
    private var shownMenu: List<HomeActionMenuProvider.HomeActionMenuItem> = emptyList()

    /** Tab names in the shown order (the names `tabOrder` uses). */
    private val tabNames = mutableListOf<String>()
    /**
     * Name of the selected tab. It is saved under STATE_SELECTED so that a re-created activity
     * selects the same tab again.
     */
    private var selectedTab: String? = null
    /**
     * Looked up on every access rather than held in a field.
     */
    private val preferences get() = GuiSoftphonePreferences.instance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // first run: the wizard's steps come first, and it comes back here when done
        if (savedInstanceState == null && WizardActivity.startIfNeeded(this)) finish()
        actionBarAdapter = HomeActionBarAdapter(this, binding.toolbar, this)
        // Each new list replaces shownMenu and invalidates the options menu, so
        // onCreateOptionsMenu rebuilds it from that list.
        actionBarAdapter.observeActionMenu().observe(this) {
            shownMenu = it
            invalidateOptionsMenu()
        }
        // Back goes through onBack: first the fragment back stack, then the selected tab, then
        // finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
        // Tabs are set up before handleIntent runs below, because it selects tabs by name and
        // selectTab ignores names that have no fragment yet.
        setUpTabs(savedInstanceState?.getString(STATE_SELECTED))
        setUpAccountButton()
        setUpHomeBar()
        // a re-created activity keeps what it restored; its start intent was acted on already
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // The tabs' views exist from here on, so the edit actions can be offered.
        updateActionMenu()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that started the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SELECTED, selectedTab)
    }

    override fun getHomeActionBarAdapter(): HomeActionBarAdapter = actionBarAdapter

    override fun getActionMenu(): LiveData<List<HomeActionMenuProvider.HomeActionMenuItem>> = actionMenu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each item's index in shownMenu becomes its menu order, so the menu keeps the list's
        // order.
        shownMenu.forEachIndexed { i, item ->
            menu.add(Menu.NONE, item.id, i, item.title).setIcon(item.icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items not found in shownMenu go to the default handling.
        val menuItem = shownMenu.firstOrNull { it.id == item.itemId } ?: return super.onOptionsItemSelected(item)
        menuItem.action()
        return true
    }

    //------------------------------------------------------------------------------ tabs

    /** The tab fragment of that name, or null when it is not shown. */
    fun findTab(name: String): HomeFragment? = supportFragmentManager.findFragmentByTag(TAG_PREFIX + name) as? HomeFragment

    /**
     * Null before any tab is selected, or when the selected name has no fragment.
     */
    val selectedFragment: HomeFragment?
        get() = selectedTab?.let(::findTab)

    /**
     * For each name from tabOrder, this reuses a fragment already present under "tab:" plus the
     * name, or else adds a new hidden one. Names that createTab cannot map are dropped, so
     * tabNames holds exactly the tabs that have fragments, in tabOrder's order. One label per tab
     * is then added to the row. The restored selection is reselected only if that tab is still
     * present; otherwise the first tab is selected, and with no tabs nothing is.
     */
    private fun setUpTabs(restoredSelection: String?) {
        val names = parseTabOrder(preferences.tabOrder.get())
        val transaction = supportFragmentManager.beginTransaction()
        for (name in names) {
            // A re-created activity gets its tab fragments back from the fragment manager, so
            // adding them again would put a second fragment under the same tag.
            if (findTab(name) != null) {
                tabNames += name
                continue
            }
            val fragment = createTab(name) ?: continue
            tabNames += name
            // Added hidden so that only selectTab decides which tab is visible.
            transaction.add(binding.homeContent.id, fragment, TAG_PREFIX + name).hide(fragment)
        }
        // commitNow makes the fragments findable by tag right away, before selectTab runs below.
        transaction.commitNow()

        // Keeps tabNames and tabOrder in step with drags in the row.
        binding.homeTabs.onTabsSwapped = { from, to -> onTabsSwapped(from, to) }
        for (name in tabNames) {
            val tab = TextView(this).apply {
                text = tabTitle(name)
                gravity = android.view.Gravity.CENTER
                tag = name
                // Width 0 with weight 1 splits the row equally among the tabs.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener { selectTab(name) }
            }
            binding.homeTabs.addDragView(tab, tab)
        }
        (restoredSelection?.takeIf { it in tabNames } ?: tabNames.firstOrNull())?.let(::selectTab)
    }

    /**
     * The fragment of a tab name: the native history and contacts tabs, else the web tab the
     * name stands for (web tabs are the browser area's: [WebTabFragment]).
     */
    private fun createTab(name: String): HomeFragment? = when (name) {
        // Names for which webTabId gives null produce no fragment, and setUpTabs skips them.
        TAB_HISTORY -> HistoryFragment()
        TAB_CONTACTS -> ContactsFragment()
        else -> webTabId(name)?.let { WebTabFragment.create(it) }
    }

    /**
     * Web tabs show their AndroidTabId's enum name, so "webcontacts" is titled "Contacts". A name
     * with no id is shown as it is.
     */
    private fun tabTitle(name: String): String = when (name) {
        TAB_HISTORY -> getString(R.string.home_tab_history)
        TAB_CONTACTS -> getString(R.string.home_tab_contacts)
        else -> webTabId(name)?.name ?: name
    }

    /**
     * The web Contacts tab has its own name, "webcontacts", so it does not clash with the native
     * "contacts" tab. Every other name is looked up as a web tab id.
     */
    private fun webTabId(name: String): AndroidTabId? =
        if (name == TAB_WEB_CONTACTS) AndroidTabId.Contacts else AndroidTabId.fromTabId(name)

    /** Selects the tab: it is shown, the others hidden, and each told of the change. */
    fun selectTab(name: String) {
        // An unknown name is ignored and the selection stays as it was.
        val fragment = findTab(name) ?: return
        // Captured before selectedTab changes, so it is the fragment being left.
        val previous = selectedFragment
        selectedTab = name
        val transaction = supportFragmentManager.beginTransaction()
        // All tabs are shown or hidden in one transaction. commitNow applies it before the
        // callbacks below run.
        tabNames.mapNotNull(::findTab).forEach { if (it === fragment) transaction.show(it) else transaction.hide(it) }
        transaction.commitNow()
        for (i in 0 until binding.homeTabs.childCount) {
            val tab = binding.homeTabs.getChildAt(i) as TextView
            // Each label's tag is its tab name, so exactly the chosen label is marked selected and
            // made bold.
            tab.isSelected = tab.tag == name
            tab.setTypeface(null, if (tab.isSelected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        // Reselecting the current tab sends no callbacks. Each fragment's own isSelected flag also
        // stops onSelected and onDeselected from being sent twice.
        if (previous !== fragment && previous?.isSelected == true) previous.onDeselected()
        if (!fragment.isSelected) fragment.onSelected()
        actionBarAdapter.onFragmentSelected(fragment)
        // The menu follows the new tab: Edit and Delete appear only for an EditModeFragment.
        updateActionMenu()
    }

    /**
     * Keeps tabNames in the row's order and saves it. For example, dragging index 0 to 2 in
     * [calls, contacts, x] removes "calls", inserts it at 2, and stores "contacts;x;calls".
     */
    private fun onTabsSwapped(from: Int, to: Int) {
        val moved = tabNames.removeAt(from)
        tabNames.add(to, moved)
        preferences.tabOrder.set(tabNames.joinToString(";"))
    }

    /**
     * The fragment back stack is popped first. Next, the selected tab may consume the press, for
     * example by leaving edit mode, and the menu is then rebuilt so Delete turns back into Edit.
     * Otherwise the activity finishes.
     */
    private fun onBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }
        if (selectedFragment?.onBackPressed() == true) {
            updateActionMenu()
            return
        }
        finish()
    }

    //------------------------------------------------------------------------------ intents

    private fun handleIntent(intent: Intent?) {
        // A null intent or an unknown action does nothing.
        when (intent?.action) {
            ACTION_SHOW_TAB -> intent.getStringExtra(EXTRA_TAB_ID)?.let { showTab(it) }
            ACTION_MISSED_CALL -> selectTab(TAB_HISTORY)
            ACTION_UNREAD_VOICEMAIL -> {
                selectTab(TAB_HISTORY)
                // -1 is the default for a missing extra, so only ids of 0 and above open a
                // voicemail detail.
                val entryId = intent.getLongExtra(EXTRA_CALL_LOG_ENTRY_ID, -1)
                if (entryId >= 0) RemoteCallLogVoiceMailDetailFragment.show(this, entryId)
            }
            ACTION_SMART_LINK -> intent.getStringExtra(EXTRA_SMART_LINK_ENCODED)?.let { onSmartLink(it) }
        }
    }

    /**
     * Selects the tab with that id ("history" and "contacts" name the web tabs, else the native
     * ones when their web tabs are not shown); the tab, or null when it is not shown.
     */
    private fun showTab(tabId: String): HomeFragment? {
        // A Contacts tab id is sent to the web Contacts tab when that tab is shown, because it is
        // stored under its own name.
        val id = if (tabId.equals(AndroidTabId.Contacts.tabId, true) && TAB_WEB_CONTACTS in tabNames) TAB_WEB_CONTACTS else tabId
        // Names match ignoring case. A History tab id with no matching tab falls back to the
        // native history tab. Any other id without a match returns null and leaves the selection
        // unchanged.
        val name = tabNames.firstOrNull { it.equals(id, ignoreCase = true) }
            ?: if (tabId.equals(AndroidTabId.History.tabId, true)) TAB_HISTORY else return null
        selectTab(name)
        // Looked up again, so a name that selectTab ignored still gives null.
        return findTab(name)
    }

    /**
     * Only navigate actions are followed; any other decoded result is dropped. The action goes to
     * the tab's navigateSmartLink, which applies it at once or keeps it until the tab's view
     * exists.
     */
    private fun onSmartLink(encoded: String) {
        val action = Embryo.getService(SmartLinkService::class.java).decodeSmartLinkAction(encoded)
            as? SmartLink.NavigateAction ?: return
        showTab(action.tabId)?.navigateSmartLink(action)
    }

    //------------------------------------------------------------------------------ action menu

    /** Edit for a tab with an edit mode; Delete while it is in edit mode. */
    private fun updateActionMenu() {
        // Tabs without edit mode, and edit-mode tabs whose view does not exist yet, get no edit
        // item. The recordings item is appended in every case, but only while conferencingEnabled
        // is on, read at each rebuild.
        val tab = selectedFragment as? EditModeFragment
        actionMenu.value = when {
            tab == null || tab.view == null -> emptyList()
            tab.isInEditMode -> listOf(
                HomeActionMenuProvider.HomeActionMenuItem(MENU_DELETE, getString(R.string.home_delete), null) {
                    // Deleting comes before stopEditMode, which clears the adapter's selection.
                    tab.deleteSelectedItems()
                    tab.stopEditMode()
                    // Rebuilt so Delete turns back into Edit.
                    updateActionMenu()
                }
            )
            else -> listOf(
                HomeActionMenuProvider.HomeActionMenuItem(MENU_EDIT, getString(R.string.home_edit), null) {
                    tab.startEditMode()
                    // Rebuilt so Edit turns into Delete.
                    updateActionMenu()
                }
            )
        } + recordingsMenuItems()
    }

    /** The meeting recordings, while conferencing is on. */
    private fun recordingsMenuItems(): List<HomeActionMenuProvider.HomeActionMenuItem> =
        if (!CloudphonePreferences.instance().conferencingEnabled.get()) emptyList() else listOf(
            HomeActionMenuProvider.HomeActionMenuItem(MENU_RECORDINGS, getString(R.string.chime_meeting_recordings), null) {
                startActivity(Intent(this, ChimeRecordingsActivity::class.java))
            }
        )

    //------------------------------------------------------------------------------ account, home bar

    private fun setUpAccountButton() {
        accountDisplay = HomeScreenAccountDisplayUseCase(
            this, this,
            Embryo.getService(SDKListenersService::class.java),
            Embryo.getService(PreferenceKeyService::class.java),
            Embryo.getService(PlaceholderService::class.java),
            Embryo.getService(ProvisioningService::class.java),
            preferences,
        )
        // Each update rewrites the whole account area. The state shows only while an account is
        // selected, and the balance only when it is available.
        accountDisplay.accountDisplayLiveData.observe(this) { data ->
            binding.accountLabel.text = data.displayLabel
            binding.accountState.text = data.registrationState.name
            binding.accountState.visibility = if (data.isAccountSelected) View.VISIBLE else View.GONE
            binding.accountBalance.text = getString(R.string.home_balance, data.balanceString)
            binding.accountBalance.visibility = if (data.isBalanceAvailable) View.VISIBLE else View.GONE
            // A missing voicemail status counts as 0 new messages, which hides the voicemail line.
            val newMessages = data.voicemail?.newMessages ?: 0
            binding.accountVoicemail.text = getString(R.string.home_voicemail, newMessages)
            binding.accountVoicemail.visibility = if (newMessages > 0) View.VISIBLE else View.GONE
        }
    }

    private fun setUpHomeBar() {
        val config = HomeScreenConfigUseCase(Embryo.getService(CallButtonService::class.java), FunctionButtonsUseCase())
        // Collected in lifecycleScope, so collection stops when the activity is destroyed. Each
        // emitted list replaces every home bar button.
        lifecycleScope.launch {
            config.getCustomActionButtons().collect { buttons ->
                binding.homeBar.removeAllViews()
                for (info in buttons) {
                    binding.homeBar.addView(Button(this@HomeActivity).apply {
                        text = info.title
                        isEnabled = info.enabled
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        info.icon?.let { icon ->
                            Glide.with(this).asImageAsset().load(icon).into(object : CustomTarget<Drawable>(ICON_SIZE, ICON_SIZE) {
                                // The loaded icon is placed above the button's text.
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) =
                                    setCompoundDrawablesWithIntrinsicBounds(null, resource, null, null)

                                // When Glide clears the load, the placeholder, which may be null,
                                // takes the icon's place.
                                override fun onLoadCleared(placeholder: Drawable?) =
                                    setCompoundDrawablesWithIntrinsicBounds(null, placeholder, null, null)
                            })
                        }
                    })
                }
            }
        }
    }

    companion object {
        /**
         * Intent actions and extras that handleIntent acts on.
         */
        const val ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB"
        const val EXTRA_TAB_ID = "cz.dorvezo.softphone.EXTRA_TAB_ID"
        const val ACTION_SMART_LINK = "cz.dorvezo.softphone.SMART_LINK"
        const val EXTRA_SMART_LINK_ENCODED = "cz.dorvezo.softphone.EXTRA_SMART_LINK_ENCODED"
        const val ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL"
        const val ACTION_UNREAD_VOICEMAIL = "cz.dorvezo.softphone.UNREAD_VOICEMAIL"
        const val EXTRA_CALL_LOG_ENTRY_ID = "cz.dorvezo.softphone.EXTRA_CALL_LOG_ENTRY_ID"

        /**
         * `tabOrder` names of the native tabs and of the web Contacts tab; the other web tabs go by
         * their [AndroidTabId.tabId].
         */
        const val TAB_HISTORY = "calls"
        const val TAB_CONTACTS = "contacts"
        const val TAB_WEB_CONTACTS = "webcontacts"

        /**
         * Used by parseTabOrder when tabOrder is null or blank. Otherwise " A; ,b;a" parses to [a,
         * b] after trimming, lowercasing, and dropping empty names and duplicates.
         */
        private const val DEFAULT_TAB_ORDER = "calls;contacts"
        /**
         * Prefix of the fragment tags, which keeps tab tags apart from other fragments' tags.
         */
        private const val TAG_PREFIX = "tab:"
        private const val STATE_SELECTED = "selected_tab"
        /**
         * Ids that onOptionsItemSelected matches against shownMenu.
         */
        private const val MENU_EDIT = 10002
        private const val MENU_DELETE = 10003
        private const val MENU_RECORDINGS = 10004
        /**
         * Target width and height in pixels for Glide's icon load.
         */
        private const val ICON_SIZE = 48

        /** The newly imported account has been shown to the user (its form was opened). */
        @Volatile
        @JvmStatic
        var newAccountShown = false
            private set

        @JvmStatic
        fun setNewAccountShown() {
            newAccountShown = true
        }

        /** Tab names from `tabOrder` ("a;b;c", also comma-separated), each once. */
        fun parseTabOrder(order: String?): List<String> =
            (order?.takeIf { it.isNotBlank() } ?: DEFAULT_TAB_ORDER)
                .split(';', ',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
    }
}
