/*
 * Builds the call-history screen from the history layout and acts as the history list's scroll
 * listener. It keeps pull-to-refresh off, and can turn an optional filter label into a popup menu
 * of history filters. Filter choices and stream-load requests are passed on to every registered
 * listener, in the order they are held in `listeners`. Item lookup checks the position against the
 * call log model's count before it asks the adapter. The adapter itself comes from createAdapter
 * and shares that same call log model.
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryListView
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.ViewUtil
import android.widget.PopupMenu

class HistoryFragmentViewMvxImpl(private val inflater: LayoutInflater,
                                 container: ViewGroup?,
                                 filterTextView: TextView?,
                                 private val callLogModel: CallLogModel) :
    BaseHistoryFragmentViewMvxImpl<HistoryFragmentViewMvx.Listener>(FragmentHistoryBinding.inflate(inflater, container, false), filterTextView), HistoryFragmentViewMvx, HistoryListView.HistoryViewListener {

    init {
        initialize()
        historyFragmentBinding.historyList.setHistoryViewListener(this)
        // Turning off the swipe gesture and clearing the refreshing flag together means the list
        // shows no refresh spinner and the user can't start one.
        historyFragmentBinding.swipeRefreshLayout.isEnabled = false
        historyFragmentBinding.swipeRefreshLayout.isRefreshing = false
       if(filterTextView!=null) {
           // The accessibility text is built from the current label text, so it starts out
           // matching whatever filter the label shows.
           filterTextView.contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, filterTextView.text)
           filterTextView.setOnClickListener { anchor: View? ->
               if (mHistoryAdapter.isEditMode) {
                   return@setOnClickListener
               }
               val menu = PopupMenu(context, anchor)
               // The sources string is split on commas into entries of the form "key:filter", and
               // only the part after the first colon is used. For example, "a:MISSED,b:ALL" yields
               // "MISSED" and then "ALL", and menu items appear in that order. A null sources
               // string makes requireNotNull throw, and an entry with no colon has no index 1 and
               // throws.
               for (s in requireNotNull(HistoryUtil.getHistorySources()).split(",")) {
                   when (EventHistoryFilter.from(s.split(":".toRegex()).toTypedArray()[1])) {
                       EventHistoryFilter.ALL -> menu.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.ALL), 0, R.string.all_calls)
                       EventHistoryFilter.MISSED -> menu.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.MISSED), 0, R.string.missed_calls)
                       // The recorded-only choice is offered only while recording is not disabled
                       // in preferences.
                       EventHistoryFilter.RECORDED -> if (!GuiSoftphonePreferences.instance().recordingDisabled.get()) {
                           menu.menu.add(0, EventHistoryFilter.getId(EventHistoryFilter.RECORDED), 0, R.string.recorded_only)
                       }

                       EventHistoryFilter.NONE -> {}
                   }
               }
               // The item id comes from EventHistoryFilter.getId, so listeners receive that id.
               // The accessibility text is rebuilt after the listeners run, using the new label.
               menu.setOnMenuItemClickListener { item: MenuItem ->
                   filterTextView.text = item.title
                   for (listener in listeners) {
                       listener.onFilterChanged(item.itemId)
                   }
                   filterTextView.contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, filterTextView.text)
                   true
               }
               ViewUtil.API.applyFontToMenu(menu.menu, true)
               menu.show()
           }
       }
    }

    override fun getAdapterItem(position: Int): Any? {
        // Bounds come from the model's count, not the adapter's. With a count of 5, positions 0 to
        // 4 reach the adapter, while -1 or 5 return null.
        return if (position < 0 || position >= callLogModel.count) {
            null
        } else mHistoryAdapter.getItem(position)
    }

    override fun loadStreams() {
        for ( listener in listeners ) {
            listener.onLoadStreams()
        }
    }

    override fun getFirstVisibleItem(): Int {
        return historyFragmentBinding.historyList.firstVisibleItem
    }

    override fun getVisibleItemCount(): Int {
        return historyFragmentBinding.historyList.visibleItemCount
    }

    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(context, inflater, callLogModel, this, false, true)
    }

    override fun onHistoryScrolling(reverse: Boolean) {
        // Scrolling in reverse shows the back-to-start button and scrolling the other way hides
        // it. The isShown checks stop repeated show or hide calls on each scroll event.
        if (reverse) {
            if (!historyFragmentBinding.fabToStartHistory.isShown) {
                historyFragmentBinding.fabToStartHistory.show()
            }
        } else if (historyFragmentBinding.fabToStartHistory.isShown) {
            historyFragmentBinding.fabToStartHistory.hide()
        }
    }
}
