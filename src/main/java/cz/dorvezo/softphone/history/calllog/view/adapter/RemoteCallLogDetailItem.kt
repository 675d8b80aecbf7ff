/*
 * Models the rows of the call-log details list as one sealed type, so adapters and the shared view
 * holder can branch on the row kind exhaustively. Rows carry text that is already formatted,
 * except the date header, which keeps its raw timestamp. The playback row carries a flow of player
 * states instead of a snapshot, and the holder renders it for as long as the row is attached.
 */
package cz.dorvezo.softphone.history.calllog.view.adapter

import cz.dorvezo.libsoftphone.event.StreamParty
import kotlinx.coroutines.flow.Flow

/**
 * The rows of the call-log details list.
 */
sealed interface RemoteCallLogDetailItem {
    data class CallerInfoHeader(
        val contactInfo: StreamParty,
        val displayName: String,
        val number: String,
        val countryFlag: Int?,
        val sim: String?,
        val avatar: Int?,
    ) : RemoteCallLogDetailItem

    /**
     * A null recordingUrl hides the row. Equality compares the state flow instance, so a row built
     * with a new flow is a different item.
     */
    data class PlaybackControls(
        val recordingUrl: String?,
        val state: Flow<State>,
    ) : RemoteCallLogDetailItem {
        sealed interface State {
            data object Loading : State

            /**
             * currentProgress and maximumProgress are labels such as "0:05" and "1:23";
             * maxDuration is the slider's maximum, in ms.
             */
            data class Ready(
                val isPlaying: Boolean,
                val currentProgress: String,
                val maximumProgress: String,
                /** The current position, in ms (the slider's progress). */
                val progress: Int,
                val maxDuration: Int,
            ) : State

            /**
             * Each kind maps to its own message in the view holder.
             */
            sealed interface Error : State {
                data object ResourceUnavailable : Error
                data object ResourceFetching : Error
                data object NetworkError : Error
                data object UnsupportedFormat : Error
                data object Unknown : Error
            }
        }
    }

    /**
     * Epoch milliseconds, formatted on bind with RemoteCallLogDecoration.toDateLabel.
     */
    data class DateHeader(val timestamp: Long) : RemoteCallLogDetailItem

    /**
     * Strings and tint arrive ready to show; a null duration shows as empty text.
     */
    data class Call(
        val id: Long,
        val timestamp: Long,
        val time: String,
        val result: String,
        val resultTint: Int,
        val duration: String?,
    ) : RemoteCallLogDetailItem

    /**
     * true shows the progress indicator; false shows the retry button in its place.
     */
    data class LoadingFooter(val isLoading: Boolean) : RemoteCallLogDetailItem

    /** The voicemail's transcription (voicemail details). */
    data class Transcription(val text: String?, val expanded: Boolean) : RemoteCallLogDetailItem
}
