package cz.dorvezo.softphone.history.calllog.service

import androidx.paging.PagingConfig
import androidx.paging.PagingData
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow

/**
 * The remote call log: entries and the pages of calls with a peer, from the call-log server.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface CallLogService : ApplicationServices.Service {
    /** The entry, or null when the server has none; emits again after each refresh of the calls. */
    fun observeCall(entryId: Long): Flow<CallLogEntry?>

    /** The calls with the peer of [call], newest first, page by page. */
    fun observeCalls(call: CallLogEntry.Call, config: PagingConfig): Flow<PagingData<CallLogEntry.Call>>

    /** True while a page of calls is being fetched. */
    fun observeIsFetchingCalls(): Flow<Boolean>

    /** The server's base URL (a setting), e.g. http://127.0.0.1:8080/ */
    var serverUrl: String
}
