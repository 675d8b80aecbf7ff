/*
 * Adds stream loading, adapter item lookup and the visible window of the list to the base history
 * view.
 */
package cz.dorvezo.softphone.history.mvxview

interface HistoryFragmentViewMvx : BaseHistoryFragmentViewMvx {
    interface Listener : BaseHistoryFragmentViewMvx.Listener {
        fun onLoadStreams()
    }

    fun getAdapterItem(position: Int): Any?
    fun getFirstVisibleItem(): Int
    fun getVisibleItemCount(): Int
}
