/*
 * Fetches single call-log entries and pages of calls from an HTTP server and exposes them as
 * flows. Every request goes through the shared get helper. It resolves a relative path against the
 * stored server URL, runs the blocking OkHttp call on the IO dispatcher and decodes the JSON into
 * private DTOs, which are turned into CallLogEntry values. Each invalidation of a paging source
 * bumps refreshes, which restarts every observeCall flow, and every page load toggles fetching.
 * acquireDependencies must run before any request, because it sets the request builder.
 */
package cz.dorvezo.softphone.history.calllog.service

import android.content.Context
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import cz.dorvezo.softphone.history.calllog.viewmodel.RemoteCallLogRequestBuilder
import cz.dorvezo.startup.ApplicationServices
import java.io.IOException
import java.net.ConnectException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Reads the call-log server: `GET entries/{id}` gives one entry, `GET calls?uri=&offset=&limit=`
 * a page of the calls with a peer. Requests carry the account's credentials
 * ([RemoteCallLogRequestBuilder]).
 */
class CallLogServiceImpl : ApplicationServices.ServiceImpl(), CallLogService {
    /**
     * One client is reused for every request, so all calls share its connection pool.
     */
    private val client = OkHttpClient()
    /**
     * Unknown server fields are skipped instead of failing the decode; EntryDto fields that have
     * defaults take them when the server leaves them out.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * True while a page load is running: CallsPagingSource.load sets it and clears it, and
     * observeIsFetchingCalls exposes it.
     */
    private val fetching = MutableStateFlow(false)
    /** Counts the refreshes of the calls (a new generation of their pages). */
    private val refreshes = MutableStateFlow(0)
    /**
     * Set in acquireDependencies; any request made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestBuilder: RemoteCallLogRequestBuilder

    /**
     * The super call comes first so the base class can take its own dependencies before the
     * request builder is made.
     */
    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        requestBuilder = RemoteCallLogRequestBuilder(resolver.getService(ProvisioningService::class.java))
    }

    /**
     * Kept in private shared preferences; when no value is stored, the getter yields an empty
     * string, which get rejects with an IOException.
     */
    override var serverUrl: String
        get() = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, "").orEmpty()
        set(value) = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER_URL, value).apply()

    /**
     * Asked for again after each refresh of the calls, and every few seconds while the server
     * can't be reached.
     */
    override fun observeCall(entryId: Long): Flow<CallLogEntry?> = refreshes.transformLatest {
        // transformLatest starts this loop once for the current refresh count (0 at first) and
        // cancels a running fetch or retry wait when the count changes.
        do {
            // Any failure is caught here, whether HTTP status, decode, URL or I/O, so the flow
            // itself never fails.
            val entry = runCatching { get<EntryDto>("entries/$entryId").toEntry() }
            // On failure null is emitted, so collectors see "no entry" rather than an exception.
            emit(entry.getOrNull())
            // Only a ConnectException counts as unreachable; a failure such as a 404 emits null
            // once and waits for the next refresh.
            val unreachable = entry.exceptionOrNull() is ConnectException
            if (unreachable) delay(RETRY_MS)
        } while (unreachable)
    }.flowOn(Dispatchers.IO)

    /**
     * The pages are cached while collected, so that the same PagingData can be transformed again
     * (the details screen maps it anew whenever its other parts change).
     */
    override fun observeCalls(call: CallLogEntry.Call, config: PagingConfig): Flow<PagingData<CallLogEntry.Call>> = flow {
        // The coroutineScope belongs to the collector, so the cachedIn cache lives exactly as long
        // as this flow is collected; every new collection builds a fresh Pager.
        coroutineScope {
            emitAll(Pager(config) { CallsPagingSource(call.uri) }.flow.cachedIn(this))
        }
    }

    /**
     * A read-only view that emits the current value at once and skips repeats.
     */
    override fun observeIsFetchingCalls(): Flow<Boolean> = fetching.asStateFlow()

    /**
     * The IO dispatcher is needed because execute() blocks the thread until the response arrives.
     */
    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        // resolve follows standard relative-URL rules. With a server path ending in /api/,
        // "entries/5" becomes /api/entries/5; with /api and no trailing slash, the last segment is
        // replaced and the result is /entries/5.
        val url = serverUrl.ifEmpty { throw IOException("No call-log server set") }.toHttpUrl().resolve(path)
            ?: throw IOException("Bad call-log path $path")
        // use closes the response even when the status check below throws.
        client.newCall(requestBuilder.newBuilder(url.toString()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Call log server answered ${response.code}")
            // A missing required field (id, uri, timestamp, calls, total) makes decoding throw,
            // which callers turn into null or LoadResult.Error.
            json.decodeFromString<T>(response.body!!.string())
        }
    }

    /**
     * An inner class, so it can update the service's fetching and refreshes flows.
     */
    private inner class CallsPagingSource(private val uri: String) : PagingSource<Int, CallLogEntry.Call>() {
        init {
            // Any invalidation of this source, such as a refresh of the list, also makes every
            // observeCall flow fetch its entry again.
            registerInvalidatedCallback { refreshes.update { it + 1 } }
        }

        /**
         * Returning null makes every refresh start again from offset 0.
         */
        override fun getRefreshKey(state: PagingState<Int, CallLogEntry.Call>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CallLogEntry.Call> {
            // The first load and every refresh have a null key; later loads get the nextKey of the
            // previous page.
            val offset = params.key ?: 0
            fetching.value = true
            return try {
                // The uri is form-encoded so characters such as ':' and '@' cannot break the
                // query.
                val page = get<CallsPageDto>(
                    "calls?uri=${java.net.URLEncoder.encode(uri, "UTF-8")}&offset=$offset&limit=${params.loadSize}"
                )
                // Only Call entries reach the list; voicemail rows in the page are dropped.
                val calls = page.calls.mapNotNull { it.toEntry() as? CallLogEntry.Call }
                // The offset advances by the raw page size, voicemails included, so it stays
                // aligned with the server's numbering. Example: offset 40, 20 rows, total 55 gives
                // next 60, which ends paging; with total 100, loading continues at 60.
                val next = offset + page.calls.size
                LoadResult.Page(calls, prevKey = null, nextKey = if (page.calls.isEmpty() || next >= page.total) null else next)
            } catch (e: Exception) {
                // Every exception becomes an error page, which the paging library reports to the
                // UI rather than throwing.
                LoadResult.Error(e)
            } finally {
                // Runs on success, error and cancellation, so the indicator never stays on after a
                // load ends.
                fetching.value = false
            }
        }
    }

    /**
     * The defaults let sparse server rows decode; without a type, a row is read as a call.
     */
    @Serializable
    private data class EntryDto(
        val id: Long,
        val type: String = "call",
        val uri: String,
        val displayName: String = "",
        val timestamp: Long,
        val result: String = "Answered",
        val durationSec: Long? = null,
        val recordingUrl: String? = null,
        val sim: String? = null,
        val transcription: String? = null,
    ) {
        /**
         * type "voicemail" makes a VoiceMail and any other type a Call. The result is matched to
         * the Result names ignoring case, so "missed" gives Missed and an unknown value such as
         * "timeout" gives Failed; a null durationSec stays null.
         */
        fun toEntry(): CallLogEntry = when (type) {
            "voicemail" -> CallLogEntry.VoiceMail(
                id, uri, displayName, timestamp, durationSec?.let(Duration::ofSeconds), recordingUrl, transcription
            )
            else -> CallLogEntry.Call(
                id, uri, displayName, timestamp,
                CallLogEntry.Result.entries.firstOrNull { it.name.equals(result, true) } ?: CallLogEntry.Result.Failed,
                durationSec?.let(Duration::ofSeconds), recordingUrl, sim
            )
        }
    }

    /**
     * total is the server's count over all pages and ends paging once the offset reaches it.
     */
    @Serializable
    private data class CallsPageDto(val calls: List<EntryDto>, val total: Int)

    private companion object {
        const val PREFS = "remote_call_log"
        const val KEY_SERVER_URL = "server_url"
        /**
         * Delay in milliseconds between attempts while the server refuses connections.
         */
        const val RETRY_MS = 3000L
    }
}
