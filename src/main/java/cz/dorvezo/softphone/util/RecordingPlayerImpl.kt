/*
 * Stops recording playback by pausing every session of the audio playback provider, which it looks
 * up when its dependencies are acquired.
 */
package cz.dorvezo.softphone.util

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.media.playback.AudioPlaybackProviderServiceImpl
import cz.dorvezo.startup.ApplicationServices

/**
 * Recordings play in the playback sessions of [AudioPlaybackProviderServiceImpl]; stopping pauses
 * every live session.
 */
class RecordingPlayerImpl : ApplicationServices.ServiceImpl(), RecordingPlayer {
    /**
     * Set in acquireDependencies; calling stopRecording before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playback: AudioPlaybackProviderServiceImpl

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        // Looked up by implementation class, which the registry also serves. If that service is
        // not started yet, it is created and started here first.
        playback = resolver.getService(AudioPlaybackProviderServiceImpl::class.java)
    }

    override fun stopRecording() = playback.pauseAll()
}
