/*
 * A ListView that watches its own scroll callbacks to report changes of scroll direction and
 * reaching the end of the list.
 */
package cz.dorvezo.softphone.history

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView

/**
 * The history list: tells its listener which way the user scrolls, and when the end is reached.
 */
class HistoryListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    interface HistoryViewListener {
        /** reverse: the list moves back towards its start. */
        fun onHistoryScrolling(reverse: Boolean)

        /** The end of the list is shown: more rows may be loaded. */
        fun loadStreams()
    }

    private var listener: HistoryViewListener? = null

    var firstVisibleItem: Int = 0
        private set
    var visibleItemCount: Int = 0
        private set

    init {
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                val previous = firstVisibleItem
                firstVisibleItem = first
                visibleItemCount = visible
                // Only changes of the first visible row count: going from 10 to 8 reports reverse
                // true, and 8 to 10 reports false; scrolling within a row reports nothing.
                if (first != previous) {
                    listener?.onHistoryScrolling(first < previous)
                }
                // Fires on every scroll callback while the last row is visible, not just once, so
                // loadStreams may be called repeatedly; an empty list never triggers it.
                if (total > 0 && first + visible >= total) {
                    listener?.loadStreams()
                }
            }
        })
    }

    fun setHistoryViewListener(listener: HistoryViewListener) {
        this.listener = listener
    }
}
