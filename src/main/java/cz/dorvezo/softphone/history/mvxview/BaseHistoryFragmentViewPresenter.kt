/*
 * Keeps the model's rows current and signals the view through LiveData. Filter, query and reload
 * requests, and engine history changes, all run reload on the main thread. dispose stops the
 * engine listener and drops pending reloads.
 */
package cz.dorvezo.softphone.history.mvxview

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.event.NativeCallHistory
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel

/**
 * Loads the history into [model] and tells the view when the rows changed: on the engine's
 * history changes, a filter or query change, a reload or a delete.
 */
open class BaseHistoryFragmentViewPresenter(val model: CallLogModel) : Disposable {
    /** The history fragment's side of the presenter. */
    interface Listener

    private val mainHandler = Handler(Looper.getMainLooper())
    private val eventsChanged = MutableLiveData<Boolean>()
    private val loading = MutableLiveData(false)
    /**
     * Posted to the main looper because reload sets LiveData values, which must happen on the main
     * thread. fullReload is false here, so the list isn't sent back to the top.
     */
    private val historyListener = NativeCallHistory.addListener {
        mainHandler.post { reload(fullReload = false) }
    }

    /** Emits after each change of the rows; true for a full reload (list back to the top). */
    val eventsChangeUpdate: LiveData<Boolean>
        get() = eventsChanged

    fun isLoadingInProgress(): LiveData<Boolean> = loading

    fun reloadAllEvents() = reload(fullReload = true)

    fun onFilterChanged(filter: Int) {
        model.filter = EventHistoryFilter.fromId(filter)
        reload(fullReload = true)
    }

    fun updateQueryString(query: String) {
        // Compares the raw text, so going from "bob" to "bob " still reloads although the trimmed
        // query is the same.
        if (query == model.query) return
        model.query = query
        reload(fullReload = true)
    }

    fun deleteSelectedItems(positions: Collection<Int>) {
        // Positions are mapped to ids through the current rows, so they must come from the latest
        // reload. Only the engine is asked to delete; no reload runs here.
        NativeCallHistory.delete(model.getIds(positions))
    }

    private fun reload(fullReload: Boolean) {
        loading.value = true
        model.reload()
        eventsChanged.value = fullReload
        loading.value = false
    }

    override fun dispose() {
        historyListener.dispose()
        // Drops reloads that were already posted, so none of them runs after dispose.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
