/*
 * Declares what a search bar client offers: an observable search state and three user inputs that
 * change it.
 */
package cz.dorvezo.softphone.widget.search

import androidx.lifecycle.LiveData

interface SearchClient {

    sealed interface SearchState {
        data class TextSearch(val query: String) : SearchState
        data object VoiceSearch : SearchState

        data object Idle : SearchState
        data object Disabled : SearchState

        /**
         * Only the two search kinds count as active; Idle and Disabled do not, and Disabled is the
         * only state not enabled.
         */
        val isActive: Boolean
            get() = isVoiceSearch || isTextSearch

        val isVoiceSearch: Boolean
            get() = this is VoiceSearch

        val isTextSearch: Boolean
            get() = this is TextSearch

        val isIdle: Boolean
            get() = this is Idle

        val isEnabled: Boolean
            get() = this !is Disabled

        val isDisabled: Boolean
            get() = this is Disabled
    }

    val state: LiveData<SearchState>

    fun onTextQuery(query: String)

    fun onVoiceQuery()

    fun onNavigateBack()
}
