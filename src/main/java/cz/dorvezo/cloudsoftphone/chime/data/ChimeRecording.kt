package cz.dorvezo.cloudsoftphone.chime.data

import com.google.firebase.Timestamp

/** A meeting recording as the cloud meeting service lists it. */
data class ChimeRecording(
    val meetingId: Any,
    val meetingName: String,
    val createdAt: Timestamp,
    val expiresAt: Timestamp,
    val url: String,
    val fileName: String,
    val state: RecordingState,
)
