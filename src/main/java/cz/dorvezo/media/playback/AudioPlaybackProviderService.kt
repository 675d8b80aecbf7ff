/*
 * An application service at the Runtime level that hands out independent playback sessions. Each
 * session plays one recording at a time, reports its state both as a value and as a stream, and is
 * released by dispose.
 */
package cz.dorvezo.media.playback

import android.net.Uri
import androidx.media3.datasource.DataSource
import cz.dorvezo.softphone.history.calllog.service.PlaybackCacheService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

/**
 * Audio playback sessions (Media3) for recordings.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface AudioPlaybackProviderService : ApplicationServices.Service {

    /**
     * A session that reads its source through the data sources [dataSourceFactory] makes for it;
     * [playbackCache] holds what they download.
     */
    fun createPlayback(
        dataSourceFactory: (Uri) -> DataSource.Factory,
        playbackCache: PlaybackCacheService.PlaybackCache,
    ): Playback

    /**
     * A single session; once dispose has been called, the session is not used again.
     */
    interface Playback {
        val state: PlaybackState
        /**
         * Emits the current state first and then each change to it.
         */
        fun observeState(): Flow<PlaybackState>

        /** The recording to play (null: none); a new one stops the current. */
        fun setSource(url: String?)
        /**
         * Plays the source set last; with no source it does nothing.
         */
        fun play()
        fun pause()
        fun seekToPosition(position: Duration)
        fun dispose()
    }

    /** isPlaying: playback was asked for and has not ended or failed. */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val isLoading: Boolean = false,
        val error: PlaybackError? = null,
        val duration: Duration = Duration.ZERO,
        val progress: Duration = Duration.ZERO,
    )

    /** [exception] is the player's error; its cause tells the kind (HTTP, parser, ...). */
    data class PlaybackError(val exception: Throwable)
}
