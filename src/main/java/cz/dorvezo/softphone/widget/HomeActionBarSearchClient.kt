/*
 * Holds the home action bar's search state as LiveData and moves it between idle, text and voice
 * search. A voice query clears the stored query, launches speech recognition and feeds the outcome
 * back through onTextQuery, so a recognized phrase ends as an ordinary text search.
 * ActivityResultCaller is delegated to the given caller so the inherited getVoiceSearch can
 * register its result launcher.
 */
package cz.dorvezo.softphone.widget

import androidx.activity.result.ActivityResultCaller
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cz.dorvezo.softphone.widget.search.SearchClient
import cz.dorvezo.softphone.widget.search.VoiceSearchProvider

class HomeActionBarSearchClient(
    caller: ActivityResultCaller
) : SearchClient, VoiceSearchProvider,
    ActivityResultCaller by caller {

    private val mutableState = MutableLiveData<SearchClient.SearchState>(SearchClient.SearchState.Idle)
    override val state: LiveData<SearchClient.SearchState> = mutableState
    /**
     * Runs during construction, so the client must be created while the caller still allows
     * registerForActivityResult.
     */
    private val voiceSearch = getVoiceSearch()

    private var query: String = ""

    override fun onTextQuery(query: String) {
        this@HomeActionBarSearchClient.query = query
        updateState(SearchClient.SearchState.TextSearch(query))
    }

    override fun onVoiceQuery() {
        // A second voice request while one is in progress is ignored.
        if (currentState().isVoiceSearch) {
            return
        }

        updateState(SearchClient.SearchState.VoiceSearch)
        clearQuery()
        // Cancellation or failure becomes an empty query, leaving the state as TextSearch("")
        // rather than Idle.
        voiceSearch.startVoiceSearch { result ->
            onTextQuery(result?.getOrNull() ?: "")
        }

    }

    override fun onNavigateBack() {
        clearQuery()
        updateState(SearchClient.SearchState.Idle)
    }

    private fun updateState(newState: SearchClient.SearchState) {
        this.mutableState.value = newState
    }

    private fun clearQuery() {
        query = ""
    }

    private fun currentState(): SearchClient.SearchState {
        return state.value ?: SearchClient.SearchState.Idle
    }
}
