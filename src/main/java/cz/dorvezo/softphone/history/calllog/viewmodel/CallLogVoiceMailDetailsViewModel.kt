/*
 * Drives the voicemail details screen. It fetches the entry through CallLogService, feeds its
 * recording into an audio playback session backed by the voicemail disk cache, and publishes a
 * three-row list for the adapter. The entry flow and the expansion flag are combined, so fetching
 * the entry again or tapping the transcription rebuilds the whole list. The session's state is
 * mapped into the playback row's states, and the UI callbacks steer the session. onCleared
 * disposes the session.
 */
package cz.dorvezo.softphone.history.calllog.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.media.playback.AudioPlaybackProviderService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import cz.dorvezo.softphone.history.calllog.service.CallLogService
import cz.dorvezo.softphone.history.calllog.service.PlaybackCacheService
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem.PlaybackControls.State
import cz.dorvezo.startup.Embryo
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The voicemail details: the caller, the message's playback and its transcription (tap expands).
 */
class CallLogVoiceMailDetailsViewModel(entryId: Long) : ViewModel() {
    /**
     * Services come from the global registry when the view model is created, so they must already
     * be running.
     */
    private val callLogService = Embryo.getService(CallLogService::class.java)
    private val playbackCacheService = Embryo.getService(PlaybackCacheService::class.java)
    private val requestBuilder = RemoteCallLogRequestBuilder(Embryo.getService(ProvisioningService::class.java))
    /**
     * The lambda builds data sources on demand; they read through the voicemail cache and send the
     * account's headers, and the same cache is handed to the session.
     */
    private val playbackSession = Embryo.getService(AudioPlaybackProviderService::class.java).createPlayback(
        {
            RemoteCallLogPlaybackDataSourceFactory(
                requestBuilder = requestBuilder,
                cache = playbackCacheService.getCache(PlaybackCacheService.Type.VoiceMail).getCache(),
            )
        },
        playbackCache = playbackCacheService.getCache(PlaybackCacheService.Type.VoiceMail)
    )
    /**
     * Whether the transcription is expanded; starts collapsed.
     */
    private val expanded = MutableStateFlow(false)

    /**
     * Defaults give a blank title and an empty list until the first voicemail arrives.
     */
    data class UiState(
        val callerTitle: String = "",
        private val details: PagingData<RemoteCallLogDetailItem> = PagingData.empty(),
    ) {
        /** A function, so that its reference serves as a suspending mapper of the state flow. */
        fun voiceMailDetails(): PagingData<RemoteCallLogDetailItem> = details
    }

    /**
     * Only the combine below writes it.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // The collection lives in viewModelScope and ends when the view model is cleared.
        viewModelScope.launch {
            // filterIsInstance drops nulls (failed fetches) and Call entries, so the state changes
            // only when a VoiceMail arrives. A toggle before the first voicemail has no visible
            // effect.
            combine(
                callLogService.observeCall(entryId = entryId).filterIsInstance<CallLogEntry.VoiceMail>(),
                expanded,
            ) { voiceMail, isExpanded ->
                playbackSession.setSource(voiceMail.recordingUrl)
                // The number and the flag both come from the voicemail's uri; voicemails carry no
                // SIM label and no avatar.
                val header = RemoteCallLogDetailItem.CallerInfoHeader(
                    contactInfo = StreamParty(voiceMail.uri),
                    displayName = RemoteCallLogDecoration.getDisplayName(voiceMail),
                    number = ResolvedPeerAddress(voiceMail.uri).humanReadable,
                    countryFlag = RemoteCallLogDecoration.getCountryImage(ResolvedPeerAddress(voiceMail.uri)),
                    sim = null,
                    avatar = null,
                )
                // Each rebuild makes a new mapped flow, which the view holder starts collecting on
                // attach.
                val controls = RemoteCallLogDetailItem.PlaybackControls(
                    recordingUrl = voiceMail.recordingUrl,
                    state = playbackSession.observeState().map { it.toState() },
                )
                // The row order is the position order the adapter shows: header, controls, then
                // transcription.
                UiState(
                    callerTitle = header.displayName,
                    details = PagingData.from(
                        listOf(header, controls, RemoteCallLogDetailItem.Transcription(voiceMail.transcription, isExpanded))
                    ),
                )
            }.collect { state -> _uiState.update { state } }
        }
    }

    fun onPlayClicked() {
        // Chooses the action from the session's current state, so one button both plays and
        // pauses.
        if (playbackSession.state.isPlaying) playbackSession.pause() else playbackSession.play()
    }

    fun onPlaybackProgressSeek(progress: Int) {
        // The slider works in milliseconds, as in State.Ready.progress.
        playbackSession.seekToPosition(progress.toDuration(DurationUnit.MILLISECONDS))
    }

    fun onTranscriptClicked() {
        // Changing this flow re-runs the combine with the last voicemail, rebuilding the rows with
        // the new flag.
        expanded.update { !it }
    }

    override fun onCleared() {
        // Releases the player when the screen's view model goes away; the session must not be used
        // afterwards.
        playbackSession.dispose()
    }

    /**
     * Loading wins only while the duration is not yet known; buffering with a known duration stays
     * Ready. Any error maps to Unknown. Example: progress 5.2 s of 83 s gives "0:05", "1:23",
     * progress 5200 and max 83000.
     */
    private fun AudioPlaybackProviderService.PlaybackState.toState(): State = when {
        isLoading && !duration.isPositive() -> State.Loading
        error != null -> State.Error.Unknown
        else -> State.Ready(
            isPlaying = isPlaying,
            currentProgress = RemoteCallLogDecoration.toDurationLabel(progress.toJavaDuration()),
            maximumProgress = RemoteCallLogDecoration.toDurationLabel(duration.toJavaDuration()),
            progress = progress.toInt(DurationUnit.MILLISECONDS),
            maxDuration = duration.toInt(DurationUnit.MILLISECONDS),
        )
    }

    /**
     * Passes the entry id that the view model's constructor needs, since the default factory
     * cannot.
     */
    class CallLogVoiceMailDetailsViewModelFactory(private val entryId: Long) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CallLogVoiceMailDetailsViewModel(entryId) as T
        }
    }
}
