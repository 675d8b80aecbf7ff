/*
 * Base for history screens that ties a view holder and a presenter, both supplied by the subclass,
 * to the fragment lifecycle, search and edit mode. Subclasses must call setBaseView and
 * setBaseViewPresenter. After that, the presenter's live data refresh the view and toggle its
 * loading indicator. View callbacks for filter, reload, call and delete are passed to the
 * presenter or its model. Search state from the action-bar client becomes a query string for the
 * presenter. Selecting the fragment clears the calls badge and missed-call notifications.
 * Deselecting it hides the filter view and stops recording playback.
 */
package cz.dorvezo.softphone.history.fragment

import android.os.Bundle

import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.libsoftphone.badge.BadgeService
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.EditModeFragment
import cz.dorvezo.softphone.call.GuiCallHandler
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter
import cz.dorvezo.softphone.util.RecordingPlayer
import cz.dorvezo.softphone.widget.HomeActionBarSearchClient
import cz.dorvezo.softphone.widget.search.SearchClient
import cz.dorvezo.softphone.widget.search.SearchSupport
import cz.dorvezo.startup.Embryo
import cz.dorvezo.widget.decor.InsetsBehavior

/**
 * Base handler for interacting in History view.
 * Subclasses must present mvx viewholder for history view
 * and a presenter for handling ui events.
 */
abstract class BaseHistoryFragment : EditModeFragment(), BaseHistoryFragmentViewMvx.Listener,
    BaseHistoryFragmentViewPresenter.Listener, SearchSupport{

    private lateinit var baseHistoryFragmentViewMvx: BaseHistoryFragmentViewMvx
    private lateinit var baseHistoryFragmentViewPresenter: BaseHistoryFragmentViewPresenter
    private val searchClient: HomeActionBarSearchClient = HomeActionBarSearchClient(this)

    override fun getEditModeType(): Int = 3

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setHasOptionsMenu(true)
        // The registration is disposed when the fragment is destroyed. A missed-calls event clears
        // the badge only while this fragment is selected, so the count stays visible while another
        // tab is shown.
        disposeWhenDestroyed(Embryo.getService(SDKListenersService::class.java).register(Listeners.OnMissedCalls {
            if (isSelected) readMissedCalls()
        }))
        // The observer is bound to the fragment itself, not its view, so search state is followed
        // for the fragment's whole life.
        searchClient.state.observe(this) {
            onSearchStateChanged(it)
        }
    }

    fun setBaseView(baseViewMvx: BaseHistoryFragmentViewMvx) {
        baseHistoryFragmentViewMvx = baseViewMvx
    }

    /**
     * Call this only once the view exists, because both observers use viewLifecycleOwner. Most
     * callbacks below use the presenter field without a check, so they throw if they run before
     * this assignment.
     */
    fun setBaseViewPresenter(presenter: BaseHistoryFragmentViewPresenter) {
        presenter.eventsChangeUpdate.observe(viewLifecycleOwner) {
            onEventListChanged(it)
        }
        presenter.isLoadingInProgress().observe(viewLifecycleOwner, {
            onLoadInProgress(it)
        })
        baseHistoryFragmentViewPresenter = presenter
    }

    override fun getSearchClient(): SearchClient {
        return searchClient
    }

    override fun onCheckedChanged(checked: Boolean) {
        onCheckedChangedListener.onGroupCheckedChanged(checked)
    }

    override fun onInfoClicked(position: Int) {
    }

    /**
     * The remote party and the last dial account are both read from the presenter's model at the
     * same position, then passed with the chosen dial action set.
     */
    override fun onInitiateCall(position: Int, das: DialActionSet) {
        HistoryUtil.performCallAction(
            baseHistoryFragmentViewPresenter.model.getStreamParty(position),
            baseHistoryFragmentViewPresenter.model.getLastDialAccount(position),
            das
        )
    }

    override fun onSelected() {
        super.onSelected()
        // This check lets selection happen before setBaseView without throwing.
        if(::baseHistoryFragmentViewMvx.isInitialized){
            baseHistoryFragmentViewMvx.updateFilterViewVisibility(true)
        }
        readMissedCalls()
    }

    override fun onDeselected() {
        super.onDeselected()
        if(::baseHistoryFragmentViewMvx.isInitialized){
            baseHistoryFragmentViewMvx.updateFilterViewVisibility(false)
        }
        Embryo.getService(RecordingPlayer::class.java).stopRecording()
    }

    private fun readMissedCalls() {
        Embryo.getService(BadgeService::class.java).clearCount(BadgeChannel.Calls().address)
        Embryo.getService(GuiCallHandler::class.java).cancelMissedCallNotifications()
    }

    override fun onBackPressed(): Boolean {
        // A null state counts as idle. While a search is active, back closes the search and
        // consumes the press instead of passing it to the parent.
        if ((searchClient.state.value ?: SearchClient.SearchState.Idle).isActive) {
            searchClient.onNavigateBack()
            return true
        }
        return super.onBackPressed()
    }

    override fun onReloadHistoryClicked(){
        baseHistoryFragmentViewPresenter.reloadAllEvents()
    }

    override fun onFilterChanged(filter: Int) {
        baseHistoryFragmentViewPresenter.onFilterChanged(filter)
    }

    /**
     * Unlike onEventListChanged, this has no initialization check, so the view must be set before
     * the presenter reports its loading state.
     */
    protected fun onLoadInProgress(inProgress: Boolean) {
        baseHistoryFragmentViewMvx.showLoadInProgress(inProgress)
    }

    protected fun onEventListChanged(fullReload: Boolean) {
        if (::baseHistoryFragmentViewMvx.isInitialized){
            baseHistoryFragmentViewMvx.refreshData()
            // A full reload scrolls back to the top. Other updates keep the current scroll
            // position.
            if (fullReload) baseHistoryFragmentViewMvx.smoothScrollToPosition(0)
        }
    }

    override fun deleteSelectedItems() {
        baseHistoryFragmentViewPresenter.deleteSelectedItems(baseHistoryFragmentViewMvx.selectedEventPositions)
    }

    override fun getAdapter(): EditModeAdapter {
        return baseHistoryFragmentViewMvx.historyAdapter
    }

    override fun getImeBehavior(): InsetsBehavior {
        return InsetsBehavior.SquishContent
    }

    override fun getEventForId(position: Int): RemoteUser? =
        baseHistoryFragmentViewPresenter.model.getRemoteUserAtPosition(position)

    internal fun onSearchStateChanged(state: SearchClient.SearchState) {
        // Any state other than TextSearch, such as Idle, yields an empty query.
        val query = (state as? SearchClient.SearchState.TextSearch)?.query.orEmpty()
        // Selections are cleared so that positions chosen in the previous result list are not
        // carried over to the new one.
        adapter.selectedEvents.clear()
        baseHistoryFragmentViewPresenter.updateQueryString(query)
    }
}
