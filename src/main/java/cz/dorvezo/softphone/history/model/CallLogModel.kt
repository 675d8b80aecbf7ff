/*
 * Holds the rows behind the call-history list. reload rebuilds them from the engine's entries, and
 * the getters read them by position. Changing filter or query shows no effect until reload runs,
 * and there are no rows before the first reload.
 */
package cz.dorvezo.softphone.history.model

import cz.dorvezo.libsoftphone.event.NativeCallHistory
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.softphone.history.data.EventHistoryFilter

/**
 * The rows of the history list: the engine's call history, newest first, narrowed by the filter
 * and the search query (name or number contains it, case ignored).
 */
class CallLogModel {
    var filter: EventHistoryFilter = EventHistoryFilter.ALL
    var query: String = ""
    /**
     * Replaced whole on each reload, so a position taken before a reload may point to another
     * entry after it.
     */
    private var rows: List<NativeCallHistory.Entry> = emptyList()

    val count: Int
        get() = rows.size

    fun reload() {
        // Example: query " bob " is trimmed to "bob" and matches a name "Bobby" or a uri holding
        // "BOB"; a blank query keeps every row.
        val trimmedQuery = query.trim()
        rows = NativeCallHistory.entries()
            .filter {
                when (filter) {
                    EventHistoryFilter.MISSED -> it.missed
                    EventHistoryFilter.RECORDED -> it.recorded
                    EventHistoryFilter.ALL, EventHistoryFilter.NONE -> true
                }
            }
            .filter { trimmedQuery.isEmpty() || it.displayName.contains(trimmedQuery, true) || it.uri.contains(trimmedQuery, true) }
            .sortedByDescending { it.timestamp }
    }

    fun getEntry(position: Int): NativeCallHistory.Entry = rows[position]

    fun getStreamParty(position: Int): StreamParty = StreamParty(rows[position].uri)

    fun getLastDialAccount(position: Int): String? = rows[position].accountId

    /**
     * Unlike getEntry, a position outside the rows gives null instead of an exception.
     */
    fun getRemoteUserAtPosition(position: Int): RemoteUser? =
        rows.getOrNull(position)?.let { RemoteUser(it.displayName, it.uri) }

    /**
     * Positions outside the rows are dropped, so the result can be shorter than positions.
     */
    fun getIds(positions: Collection<Int>): List<Long> = positions.mapNotNull { rows.getOrNull(it)?.id }
}
