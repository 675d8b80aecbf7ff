/*
 * Models remote call-log items as a sealed pair, calls and voicemails, sharing id, URI, name and
 * timestamp, so a when over them needs no else branch.
 */
package cz.dorvezo.softphone.history.calllog.data

import java.time.Duration

/**
 * An entry of the remote call log: a call or a voicemail with the peer's URI; timestamps are
 * milliseconds since the epoch.
 */
sealed interface CallLogEntry {
    val id: Long
    val uri: String
    val displayName: String
    val timestamp: Long

    /**
     * How a call ended; voicemails carry no result.
     */
    enum class Result { Answered, Missed, Rejected, Busy, Failed }

    data class Call(
        override val id: Long,
        override val uri: String,
        override val displayName: String,
        override val timestamp: Long,
        val result: Result,
        val duration: Duration?,
        val recordingUrl: String?,
        val sim: String?,
    ) : CallLogEntry

    data class VoiceMail(
        override val id: Long,
        override val uri: String,
        override val displayName: String,
        override val timestamp: Long,
        val duration: Duration?,
        val recordingUrl: String?,
        val transcription: String?,
    ) : CallLogEntry
}
