/*
 * Wires the history list widgets of the binding to the adapter, and fans each adapter callback out
 * to every registered listener as a fragment-level event. initialize must run before any member
 * that reads mHistoryAdapter; it also hooks up the reload button and the back-to-top button.
 */
package cz.dorvezo.softphone.history.mvxview

import android.content.Context
import android.view.View
import android.widget.TextView
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.history.HistoryAdapter
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The history list's view over [FragmentHistoryBinding]; the subclass makes the adapter and calls
 * [initialize] once its own fields are set.
 */
abstract class BaseHistoryFragmentViewMvxImpl<L : BaseHistoryFragmentViewMvx.Listener>(
    val historyFragmentBinding: FragmentHistoryBinding,
    private val filterTextView: TextView?,
) : BaseHistoryFragmentViewMvx, HistoryAdapter.Listener {

    /**
     * Set only by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var mHistoryAdapter: HistoryAdapter
    /**
     * It is a set, so a listener registered twice still gets each event once. Iteration walks a
     * snapshot, so a listener added during dispatch doesn't break the loop.
     */
    private val mListeners = CopyOnWriteArraySet<L>()

    protected val listeners: Iterable<L>
        get() = mListeners

    val context: Context
        get() = historyFragmentBinding.root.context

    val rootView: View
        get() = historyFragmentBinding.root

    protected fun initialize() {
        mHistoryAdapter = createAdapter()
        historyFragmentBinding.historyList.adapter = mHistoryAdapter
        // While the adapter has no rows, the list shows historyEmpty in its place.
        historyFragmentBinding.historyList.emptyView = historyFragmentBinding.historyEmpty
        historyFragmentBinding.historyReload.setOnClickListener {
            mListeners.forEach { it.onReloadHistoryClicked() }
        }
        historyFragmentBinding.fabToStartHistory.setOnClickListener { smoothScrollToPosition(0) }
    }

    abstract fun createAdapter(): HistoryAdapter

    fun registerListener(listener: L) {
        mListeners += listener
    }

    /**
     * Copied into a list, so later selection changes in the adapter don't show in the returned
     * collection.
     */
    override val selectedEventPositions: Collection<Int>
        get() = mHistoryAdapter.selectedEvents.toList()

    override val historyAdapter: HistoryAdapter
        get() = mHistoryAdapter

    override fun updateFilterViewVisibility(visible: Boolean) {
        // Does nothing when the layout has no filter text view.
        filterTextView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showLoadInProgress(inProgress: Boolean) {
        historyFragmentBinding.swipeRefreshLayout.isRefreshing = inProgress
    }

    override fun refreshData() {
        mHistoryAdapter.notifyDataSetChanged()
    }

    override fun smoothScrollToPosition(position: Int) {
        historyFragmentBinding.historyList.smoothScrollToPosition(position)
    }

    override fun onRowClicked(position: Int) {
        mListeners.forEach { it.onInfoClicked(position) }
    }

    override fun onCallClicked(position: Int) {
        mListeners.forEach { it.onInitiateCall(position, DialActionSet(DialAction.VOICE_CALL)) }
    }

    override fun onSelectionChanged(allChecked: Boolean) {
        mListeners.forEach { it.onCheckedChanged(allChecked) }
    }
}
