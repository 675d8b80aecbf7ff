/*
 * Drives the detail screen for one call log entry and plays back its recording. The entry is
 * observed through CallLogService and feeds two pipelines in init. One sets the screen title. The
 * other merges the caller header, playback controls, paged calls and a fetching footer into one
 * PagingData stream. Both write to the shared _uiState, which the play handler and
 * onExternalPlaybackDismiss also change for the external-player flow. Each instance creates one
 * playback session, pauses it whenever a controlled call appears, and disposes it in onCleared.
 */
package cz.dorvezo.softphone.history.calllog.viewmodel

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.media3.common.ParserException
import androidx.media3.datasource.HttpDataSource
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.insertFooterItem
import androidx.paging.insertHeaderItem
import androidx.paging.insertSeparators
import androidx.paging.map
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.support.service.LocaleService
import cz.dorvezo.media.playback.AudioPlaybackProviderService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.softphone.call.GuiCallHandler
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import cz.dorvezo.softphone.history.calllog.service.CallLogService
import cz.dorvezo.softphone.history.calllog.service.PlaybackCacheService
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem
import cz.dorvezo.startup.Embryo
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * entryId is fixed for the instance, and every flow below re-reads the entry by this id, so
 * showing another entry needs a new ViewModel built through the nested factory.
 */
class CallLogCallDetailsViewModel(private val entryId: Long) : ViewModel() {

    private val callLogService: CallLogService = Embryo.getService(CallLogService::class.java)
    private val localeService: LocaleService = Embryo.getService(LocaleService::class.java)
    private val guiCallHandler: GuiCallHandler = Embryo.getService(GuiCallHandler::class.java)
    private val playbackCacheService: PlaybackCacheService = Embryo.getService(PlaybackCacheService::class.java)
    private val provisioningService: ProvisioningService = Embryo.getService(ProvisioningService::class.java)
    /**
     * The factory lambda ignores the uri it receives and builds a data source that creates
     * requests with the provisioning-based request builder and reads through the call recording
     * cache; the same cache is also passed to the session itself.
     */
    private val playbackSession = Embryo.getService(AudioPlaybackProviderService::class.java)
        .createPlayback(
            { uri ->
                RemoteCallLogPlaybackDataSourceFactory(
                    requestBuilder = RemoteCallLogRequestBuilder(provisioningService),
                    cache = playbackCacheService.getCache(PlaybackCacheService.Type.Call).getCache(),
                )
            },
            playbackCache = playbackCacheService.getCache(PlaybackCacheService.Type.Call)
        )

    /**
     * This is the single mutable source of screen state; every change goes through update, so the
     * collectors and handlers that change different fields don't overwrite each other.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // This collects its own subscription to the entry flow, so the title updates independently
        // of the paged list.
        viewModelScope.launch {
            getCallerDetails(entryId).collect(::updateCallerInfo)
        }

        viewModelScope.launch {
            // combine waits until each of the four flows has emitted once, so the list stays empty
            // until the entry, its recording URL, the first calls data and the fetching flag are
            // all known; cachedIn keeps the merged pages in viewModelScope.
            combine(
                flow = getCallerDetails(entryId),
                flow2 = getPlaybackControls(entryId),
                flow3 = getCalls(entryId),
                flow4 = getCallsFetchingState(),
            ) { header, controls, data, footer ->
                mapToDisplayData(header, controls, data, footer)
            }.cachedIn(viewModelScope).collect(::updateDetails)
        }

        // Pause recording playback when a controlled call shows up.
        guiCallHandler.controlledCallLiveData
            .asFlow()
            .filter { it != null }
            .onEach { playbackSession.pause() }
            .launchIn(viewModelScope)
    }

    fun onCallLogEntryClick(entry: RemoteCallLogDetailItem.Call) {
        // Intentionally does nothing.
    }

    fun onCallLogEntryLongClick(entry: RemoteCallLogDetailItem.Call) {
        // Intentionally does nothing.
    }

    /**
     * Returns Any because the branches yield different types: the result of pause or play, or the
     * Job of the download. It toggles between pause and play, and when the last error was a parse
     * failure it hands the recording to an external app instead of playing again.
     */
    fun onPlayClicked(): Any {
        val state = playbackSession.state
        val error = state.error
        return when {
            state.isPlaying -> playbackSession.pause()
            error != null && error.isUnsupportedFormat() -> playInExternalApp()
            else -> playbackSession.play()
        }
    }

    fun onPlaybackProgressSeek(progress: Int) {
        // progress is in milliseconds, matching the progress and maxDuration ints of the Ready
        // state, so 90000 seeks to 1:30.
        playbackSession.seekToPosition(progress.toDuration(DurationUnit.MILLISECONDS))
    }

    fun onExternalPlaybackDismiss() {
        // Sets the external-player state back to null, the same value UiState starts with.
        _uiState.update { it.copy(externalPlayback = null) }
    }

    override fun onCleared() {
        // Releases the session created in the field initializer, which would otherwise outlive the
        // ViewModel.
        playbackSession.dispose()
    }

    private fun updateCallerInfo(info: RemoteCallLogDetailItem.CallerInfoHeader) {
        _uiState.update { it.copy(callerTitle = info.displayName) }
    }

    private fun updateDetails(details: PagingData<RemoteCallLogDetailItem>) {
        _uiState.update { it.copy(callDetails = details) }
    }

    /**
     * This runs in viewModelScope, so leaving the screen cancels the download, and that cancels
     * the OkHttp call through invokeOnCancellation.
     */
    private fun playInExternalApp(): Job = viewModelScope.launch {

        // first() takes only the current entry; Downloading is set inside map, so it appears only
        // once an entry has been emitted.
        val intent = getCall(entryId)
            .map { call ->
                _uiState.update { it.copy(externalPlayback = ExternalAppPlaybackUiState.Downloading) }
                // A missing recordingUrl, a failed download and a null Uri all collapse to null,
                // which becomes Failed below.
                call.recordingUrl
                    ?.let { downloadRecording(it) }
                    ?.let(::getExternalPlaybackIntent)
            }
            .first()
        when (intent) {
            null -> _uiState.update { it.copy(externalPlayback = ExternalAppPlaybackUiState.Failed) }
            else -> _uiState.update { it.copy(externalPlayback = ExternalAppPlaybackUiState.Playing(intent)) }
        }
    }

    /**
     * Downloading covers the fetch, Failed means no Uri was obtained, and Playing carries the VIEW
     * intent ready to launch.
     */
    sealed interface ExternalAppPlaybackUiState {
        data object Downloading : ExternalAppPlaybackUiState
        data object Failed : ExternalAppPlaybackUiState

        data class Playing(
            val intent: Intent,
        ) : ExternalAppPlaybackUiState
    }

    /**
     * The defaults give an empty title, an empty list and no external-player flow until the first
     * emissions arrive.
     */
    data class UiState(
        val callerTitle: String = "",
        val callDetails: PagingData<RemoteCallLogDetailItem> = PagingData.empty(),
        val externalPlayback: ExternalAppPlaybackUiState? = null,
    )

    private fun getCallerDetails(entryId: Long): Flow<RemoteCallLogDetailItem.CallerInfoHeader> {
        return getCall(entryId).map { it.toDisplayData() }
    }

    /**
     * flatMapLatest cancels the paging observation for the previous version of the entry whenever
     * the entry changes, so only one page source stays active.
     */
    private fun getCalls(entryId: Long): Flow<PagingData<RemoteCallLogDetailItem.Call>> {
        return getCall(entryId)
            .flatMapLatest { call ->
                callLogService.observeCalls(call, PAGE_CONFIG)
                    .map { it.toDisplayData() }
            }
    }

    private fun getCallsFetchingState(): Flow<RemoteCallLogDetailItem.LoadingFooter> {
        return callLogService.observeIsFetchingCalls()
            .map { RemoteCallLogDetailItem.LoadingFooter(it) }
    }

    // Inserts a date header before each call that starts a new day.
    private fun getCallDateHeader(): suspend (
        RemoteCallLogDetailItem?,
        RemoteCallLogDetailItem?
    ) -> RemoteCallLogDetailItem? = { before, after ->
        if (after is RemoteCallLogDetailItem.Call &&
            (before !is RemoteCallLogDetailItem.Call ||
                !RemoteCallLogDecoration.isSameDay(before.timestamp, after.timestamp))
        ) {
            // Take three calls where only the first two share a day: a header goes before the
            // first call, because its predecessor is the playback controls item rather than a
            // Call, and another goes before the third call; the second call gets none.
            RemoteCallLogDetailItem.DateHeader(after.timestamp)
        } else {
            // Returning null inserts nothing; the footer is added only after separators run, so it
            // never takes part in this check.
            null
        }
    }

    private fun getPlaybackControls(entryId: Long): Flow<RemoteCallLogDetailItem.PlaybackControls> {
        // distinctUntilChanged on the URL means setSource runs only when the recording URL
        // changes, not on other updates of the entry. The state is a nested flow, so progress
        // updates reach the controls without re-emitting the PagingData.
        return getCall(entryId)
            .map { it.recordingUrl }
            .distinctUntilChanged()
            .onEach { playbackSession.setSource(it) }
            .map { recordingUrl ->
                RemoteCallLogDetailItem.PlaybackControls(
                    recordingUrl = recordingUrl,
                    state = playbackSession.observeState().map { it.toDisplayData() },
                )
            }
    }

    private fun getCall(entryId: Long): Flow<CallLogEntry.Call> {
        // Only values that are CallLogEntry.Call pass; for any other value nothing downstream
        // emits, and the title and list keep their defaults.
        return callLogService.observeCall(entryId = entryId)
            .distinctUntilChanged()
            .filterIsInstance()
    }

    private fun mapToDisplayData(
        callerDetails: RemoteCallLogDetailItem.CallerInfoHeader,
        playbackControls: RemoteCallLogDetailItem.PlaybackControls,
        calls: PagingData<RemoteCallLogDetailItem.Call>,
        callsFetchingState: RemoteCallLogDetailItem.LoadingFooter
    ): PagingData<RemoteCallLogDetailItem> {
        // Order matters here. Headers go in first so the first call sees a non-Call predecessor
        // and gets a date header. The footer goes in last so it stays after every separator.
        return calls
            .insertHeaderItems(callerDetails, playbackControls)
            .insertSeparators(generator = getCallDateHeader())
            .insertFooterItem(item = callsFetchingState)
    }

    private fun PagingData<CallLogEntry.Call>.toDisplayData(): PagingData<RemoteCallLogDetailItem.Call> {
        // is24HourFormat is read per item while each page is mapped, so items mapped later follow
        // the locale setting of that moment.
        return map {
            RemoteCallLogDetailItem.Call(
                id = it.id,
                timestamp = it.timestamp,
                time = RemoteCallLogDecoration.toTimeOfDayLabel(
                    timestamp = it.timestamp,
                    is24HourFormat = localeService.is24HourFormat(),
                ),
                result = RemoteCallLogDecoration.toLabel(it.result),
                resultTint = RemoteCallLogDecoration.toTint(it.result),
                duration = it.duration?.let(RemoteCallLogDecoration::toDurationLabel),
            )
        }
    }

    /**
     * This runs once per emission of the entry. ResolvedPeerAddress is built twice from the same
     * uri, once for the number and once for the flag, and avatar is always null here.
     */
    private fun CallLogEntry.Call.toDisplayData() = RemoteCallLogDetailItem.CallerInfoHeader(
        contactInfo = StreamParty(uri).apply { match(Instance.Registration.getDefaultAccountId()) },
        displayName = RemoteCallLogDecoration.getDisplayName(this),
        number = ResolvedPeerAddress(uri).humanReadable,
        countryFlag = RemoteCallLogDecoration.getCountryImage(
            ResolvedPeerAddress(uri)
        ),
        sim = RemoteCallLogDecoration.getLabel(this),
        avatar = null,
    )

    /**
     * Durations become millisecond Ints for the seek bar and formatted labels for display; a
     * progress of 65 s gives progress 65000.
     */
    private fun AudioPlaybackProviderService.PlaybackState.toDisplayData(): RemoteCallLogDetailItem.PlaybackControls.State {
        return when {
            // Loading is shown only until the recording length is known.
            isLoading && !duration.isPositive() -> RemoteCallLogDetailItem.PlaybackControls.State.Loading
            error != null -> error!!.asErrorState()
            else -> RemoteCallLogDetailItem.PlaybackControls.State.Ready(
                isPlaying = isPlaying,
                currentProgress = RemoteCallLogDecoration.toDurationLabel(progress.toJavaDuration()),
                maximumProgress = RemoteCallLogDecoration.toDurationLabel(duration.toJavaDuration()),
                progress = progress.toInt(DurationUnit.MILLISECONDS),
                maxDuration = duration.toInt(DurationUnit.MILLISECONDS),
            )
        }
    }

    /**
     * Order matters: InvalidResponseCodeException is a subclass of HttpDataSourceException, so the
     * 404 and 425 checks must run before isNetworkError, or those codes would be reported as
     * network errors. Other HTTP codes do end up as NetworkError.
     */
    private fun AudioPlaybackProviderService.PlaybackError.asErrorState() = when {
        isResourceNotFound() -> RemoteCallLogDetailItem.PlaybackControls.State.Error.ResourceUnavailable
        isResourceFetching() -> RemoteCallLogDetailItem.PlaybackControls.State.Error.ResourceFetching
        isNetworkError() -> RemoteCallLogDetailItem.PlaybackControls.State.Error.NetworkError
        isUnsupportedFormat() -> RemoteCallLogDetailItem.PlaybackControls.State.Error.UnsupportedFormat
        else -> RemoteCallLogDetailItem.PlaybackControls.State.Error.Unknown
    }

    private fun AudioPlaybackProviderService.PlaybackError.isResourceNotFound() =
        getHttpError()?.responseCode == HttpURLConnection.HTTP_NOT_FOUND

    /**
     * Status 425 from the recording server is shown as ResourceFetching rather than as a failure.
     */
    private fun AudioPlaybackProviderService.PlaybackError.isResourceFetching() =
        getHttpError()?.responseCode == 425

    private fun AudioPlaybackProviderService.PlaybackError.isNetworkError() =
        exception.cause is HttpDataSource.HttpDataSourceException

    private fun AudioPlaybackProviderService.PlaybackError.isUnsupportedFormat() =
        exception.cause is ParserException

    /**
     * Only the direct cause is inspected; an HTTP error wrapped deeper gives null here, and the
     * checks above fall through.
     */
    private fun AudioPlaybackProviderService.PlaybackError.getHttpError() =
        exception.cause as? HttpDataSource.InvalidResponseCodeException

    private fun PagingData<RemoteCallLogDetailItem.Call>.insertHeaderItems(
        vararg items: RemoteCallLogDetailItem
    ): PagingData<RemoteCallLogDetailItem> {
        // map { it } only widens the element type. foldRight visits the last item first, and each
        // insertHeaderItem prepends, so the items keep their argument order: caller header on top,
        // then playback controls, then calls.
        return items.foldRight(map { it }) { item, accumulator ->
            accumulator.insertHeaderItem(item = item)
        }
    }

    private fun getExternalPlaybackIntent(uri: Uri): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "audio/*")
        // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to the Uri, and
        // NEW_TASK lets it start from a non-Activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    suspend fun downloadRecording(url: String): Uri? {
        // The request goes through the same builder type as streaming playback, so the download is
        // set up the same way.
        val call = OkHttpClient()
            .newCall(RemoteCallLogRequestBuilder(provisioningService).newBuilder(url).build())
        // This wraps OkHttp's callback API: a response resumes with that response, any IOException
        // resumes with null, and coroutine cancellation cancels the HTTP call.
        val response = suspendCancellableCoroutine<Response?> { continuation ->
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resume(null)
                }
            })
            continuation.invokeOnCancellation { call.cancel() }
        } ?: return null
        // Responses outside the 2xx range are closed here and treated as having no recording.
        if (!response.isSuccessful) return null.also { response.close() }
        val body = response.body ?: return null
        // guessFileName combines the URL, the Content-Disposition header and the body's MIME type,
        // so the file can get a name and extension even when the URL lacks one.
        val fileName = URLUtil.guessFileName(
            url,
            response.header("Content-Disposition"),
            body.contentType()?.let { "${it.type}/${it.subtype}" }
        )
        // Reading the body and writing the file both block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // A later download that gets the same guessed name overwrites the earlier temporary
            // file.
            val file = File(System.getProperty("java.io.tmpdir"), fileName)
            try {
                body.byteStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: IOException) {
                // A dropped connection or a failed write gives null, like a failed download.
                return@withContext null
            }
            // The temporary file is handed to FileStorageManager, and its result is the Uri that
            // playInExternalApp turns into an intent.
            FileStorageManager.getInstance().saveToCache(file, fileName)
        }
    }

    class CallLogCallDetailsViewModelFactory(
        private val entryId: Long
    ) : ViewModelProvider.Factory {

        /**
         * modelClass is ignored and this ViewModel is always built, so the factory must only be
         * requested for CallLogCallDetailsViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CallLogCallDetailsViewModel(entryId) as T
        }
    }

    private companion object {
        /**
         * The first load takes 75 items (three pages), then 25 per page, and at most 250 stay in
         * memory, with far pages dropped; with placeholders off, unloaded items take no slots.
         */
        val PAGE_CONFIG = PagingConfig(
            pageSize = 25,
            enablePlaceholders = false,
            initialLoadSize = 75,
            maxSize = 250
        )
    }
}
