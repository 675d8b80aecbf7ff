/*
 * Each Session owns one ExoPlayer and a main-thread Handler. setSource only records the URL and
 * empties the player; play builds and prepares the media source lazily, then starts a ticker that
 * republishes state every TICK_MS while playback is wanted. Player events republish it too,
 * through onEvents, so update is the one place a PlaybackState is built. The service keeps live
 * sessions in a set so pauseAll can reach them, and dispose takes a session out and releases its
 * player.
 */
package cz.dorvezo.media.playback

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import cz.dorvezo.softphone.history.calllog.service.PlaybackCacheService
import cz.dorvezo.startup.ApplicationServices
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Playback sessions on ExoPlayer, made and used on the main thread.
 */
@OptIn(UnstableApi::class)
class AudioPlaybackProviderServiceImpl : ApplicationServices.ServiceImpl(), AudioPlaybackProviderService {

    /**
     * An unsynchronised set, touched by createPlayback, pauseAll and dispose on the main thread.
     */
    private val sessions = mutableSetOf<Session>()

    override fun createPlayback(
        dataSourceFactory: (Uri) -> DataSource.Factory,
        playbackCache: PlaybackCacheService.PlaybackCache,
    ): AudioPlaybackProviderService.Playback = Session(dataSourceFactory, playbackCache).also { sessions += it }

    /** Pauses every session not yet disposed of. */
    fun pauseAll() = sessions.toList().forEach { it.pause() }

    private inner class Session(
        private val dataSourceFactory: (Uri) -> DataSource.Factory,
        private val playbackCache: PlaybackCacheService.PlaybackCache,
    ) : AudioPlaybackProviderService.Playback, Player.Listener {
        private val player = ExoPlayer.Builder(this@AudioPlaybackProviderServiceImpl).build()
        private val handler = Handler(Looper.getMainLooper())
        private val mutableState = MutableStateFlow(AudioPlaybackProviderService.PlaybackState())
        private var source: String? = null
        /**
         * Whether the player holds a media source for the current source; setSource resets it so
         * the next play loads the new URL.
         */
        private var prepared = false
        /**
         * Reschedules itself only while playWhenReady holds, so after a pause it stops at its next
         * run.
         */
        private val ticker = object : Runnable {
            override fun run() {
                update()
                if (player.playWhenReady) handler.postDelayed(this, TICK_MS)
            }
        }

        init {
            player.addListener(this)
        }

        override val state get() = mutableState.value

        override fun observeState(): Flow<AudioPlaybackProviderService.PlaybackState> = mutableState.asStateFlow()

        override fun setSource(url: String?) {
            // Setting the same URL again, null included, changes nothing and keeps the position
            // and the preparation.
            if (url == source) return
            source = url
            prepared = false
            player.stop()
            player.clearMediaItems()
            update()
        }

        override fun play() {
            val url = source ?: return
            // Loads on the first play after setSource, and again after an error to retry; a
            // recording that is prepared and has ended instead seeks to 0 and starts over.
            if (!prepared || player.playerError != null) {
                val uri = Uri.parse(url)
                player.setMediaSource(
                    ProgressiveMediaSource.Factory(dataSourceFactory(uri)).createMediaSource(MediaItem.fromUri(uri))
                )
                player.prepare()
                prepared = true
            } else if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
            }
            player.play()
            // Removing before posting means repeated play calls leave one ticker chain, not
            // several.
            handler.removeCallbacks(ticker)
            handler.post(ticker)
        }

        override fun pause() {
            player.pause()
            update()
        }

        override fun seekToPosition(position: Duration) {
            player.seekTo(position.inWholeMilliseconds)
            update()
        }

        override fun dispose() {
            // The session leaves the set first, so pauseAll cannot reach a released player.
            sessions -= this
            handler.removeCallbacks(ticker)
            player.removeListener(this)
            player.release()
        }

        override fun onEvents(player: Player, events: Player.Events) = update()

        /**
         * Cache entries are keyed by the source URL; other errors, HTTP ones among them, leave the
         * cache as it is.
         */
        override fun onPlayerError(error: PlaybackException) {
            // A recording the player could not parse is not kept: a download for another app
            // starts from the server again.
            if (error.cause is ParserException) source?.let(playbackCache::remove)
        }

        private fun update() {
            val error = player.playerError
            val ended = player.playbackState == Player.STATE_ENDED
            // Examples: playWhenReady true together with STATE_ENDED gives isPlaying false; a
            // duration still at C.TIME_UNSET gives Duration.ZERO; negative positions clamp to
            // zero.
            mutableState.value = AudioPlaybackProviderService.PlaybackState(
                isPlaying = player.playWhenReady && !ended && error == null && source != null,
                isLoading = player.playbackState == Player.STATE_BUFFERING,
                error = error?.let { AudioPlaybackProviderService.PlaybackError(it) },
                duration = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0)?.milliseconds ?: Duration.ZERO,
                progress = player.currentPosition.coerceAtLeast(0).milliseconds,
            )
        }
    }

    private companion object {
        /**
         * 250 ms, so four progress updates a second while playing.
         */
        const val TICK_MS = 250L
    }
}
