/*
 * Declares what the history fragment asks of its list view, and, through Listener, the events the
 * view reports back to the fragment: row and call taps, selection changes, and reload and filter
 * requests.
 */
package cz.dorvezo.softphone.history.mvxview

import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.history.HistoryAdapter

/**
 * The history list's view as the history fragment drives it.
 */
interface BaseHistoryFragmentViewMvx {
    interface Listener {
        fun onCheckedChanged(checked: Boolean)
        fun onInfoClicked(position: Int)
        /**
         * das names the kind of call to place; the base view always passes a voice call.
         */
        fun onInitiateCall(position: Int, das: DialActionSet)
        fun onReloadHistoryClicked()
        fun onFilterChanged(filter: Int)
    }

    val selectedEventPositions: Collection<Int>
    val historyAdapter: HistoryAdapter

    fun updateFilterViewVisibility(visible: Boolean)
    fun showLoadInProgress(inProgress: Boolean)
    fun refreshData()
    fun smoothScrollToPosition(position: Int)
}
