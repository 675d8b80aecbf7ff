/*
 * Shows the history tab and opens the details of a chosen entry. A CallLogModel is shared by the
 * view and a presenter created once the view exists; the presenter loads all events and is
 * disposed with the view. A tap on a row's info button looks up the entry's kind through
 * CallLogService, then shows the voicemail or call details screen.
 */
package cz.dorvezo.softphone.history.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import cz.dorvezo.app.Activity
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import cz.dorvezo.softphone.history.calllog.service.CallLogService
import cz.dorvezo.softphone.history.calllog.view.RemoteCallLogCallDetailsFragment
import cz.dorvezo.softphone.history.calllog.view.RemoteCallLogVoiceMailDetailFragment
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.widget.HomeActionBarAdapter
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The history tab: the engine's call history in [HistoryFragmentViewMvxImpl]; a row opens the
 * call's or the voicemail's details.
 */
class HistoryFragment : BaseHistoryFragment(), HistoryFragmentViewMvx.Listener {
    /**
     * Created with the fragment and shared by the view and the presenter, so both see the same
     * entries.
     */
    private val model = CallLogModel()
    private var presenter: BaseHistoryFragmentViewPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Null when the activity is not a home action-bar activity; the view is then built without
        // the filter text.
        val filterView = (activity as? HomeActionBarAdapter.HomeActionBarActivity)
            ?.homeActionBarAdapter?.historyFilterTextView
        val view = HistoryFragmentViewMvxImpl(inflater, container, filterView, model)
        view.registerListener(this)
        setBaseView(view)
        // Shows or hides the filter text according to whether this tab is currently selected.
        view.updateFilterViewVisibility(isSelected)
        return view.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created only after the view exists, because the base class gets both the view and the
        // presenter.
        val viewPresenter = BaseHistoryFragmentViewPresenter(model)
        presenter = viewPresenter
        setBaseViewPresenter(viewPresenter)
        // Loads the whole history at once.
        viewPresenter.reloadAllEvents()
    }

    override fun onDestroyView() {
        // Disposed and cleared with the view, so a later view gets a fresh presenter.
        presenter?.dispose()
        presenter = null
        super.onDestroyView()
    }

    override fun onInfoClicked(position: Int) {
        // Without a host of that type, the tap does nothing.
        val host = activity as? Activity ?: return
        // The id is read at once, before the coroutine, so a later change of the list cannot
        // change which entry opens.
        val id = model.getEntry(position).id
        // The call-log entry tells a voicemail from a call (a call when the server can't say); the
        // details open once the app is in front again.
        val owner = viewLifecycleOwner
        // Tied to the view's lifecycle, so leaving the screen cancels a pending lookup.
        owner.lifecycleScope.launch {
            // first() takes the first emission only, null after any failure, and does not wait for
            // retries.
            val entry = Embryo.getService(CallLogService::class.java).observeCall(id).first()
            // Suspends until the view is at least STARTED, so no fragment is shown while the app
            // is in the background.
            owner.withStarted {
                if (entry is CallLogEntry.VoiceMail) {
                    RemoteCallLogVoiceMailDetailFragment.show(host, id)
                } else {
                    RemoteCallLogCallDetailsFragment.show(host, id)
                }
            }
        }
    }

    /** The whole history is loaded at once. */
    override fun onLoadStreams() {}
}
