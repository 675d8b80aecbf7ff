package cz.dorvezo.softphone.util

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Playback of call recordings shown in the history.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface RecordingPlayer : ApplicationServices.Service {
    /** Stops any recording that is playing. */
    fun stopRecording()
}
