/*
 * Binds meeting recordings to list rows and sends taps on a row to a listener that plays or
 * downloads the recording. The download state comes from getDownloadState, keyed by URL and file
 * name, and progress comes from getDownloadProgress, keyed by URL alone, so both functions must
 * use the URL as the same identifier. The recording's server-side state sets the download
 * control's icon, label, color and clickability. The local download state decides which of the
 * download, progress and play views are visible.
 */
package cz.dorvezo.cloudsoftphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.cloudsoftphone.chime.data.ChimeRecording
import cz.dorvezo.cloudsoftphone.chime.data.DownloadState
import cz.dorvezo.cloudsoftphone.chime.data.RecordingState
import cz.dorvezo.cloudsoftphone.databinding.ChimeRecordingItemBinding
import cz.dorvezo.gui.softphone.R
import java.text.SimpleDateFormat
import java.util.Locale

class ChimeRecordingsAdapter(
    private val context: Context,
    private val listener: Listener,
    private val getDownloadState: (recordingIdentifier: String, name: String) -> DownloadState,
    private val getDownloadProgress: (recordingIdentifier: String) -> Int,
    dateFormat: String,
) : ChimeBaseMeetingAdapter<ChimeRecording>(context, listener, dateFormat) {

    interface Listener : ChimeBaseMeetingAdapter.Listener {
        fun onDownloadRecordingClicked(url: String, filename: String)
        fun onPlayRecordingClicked(title: String, filename: String)
    }

    /**
     * Built once with the locale that is the default when the adapter is constructed, so a later
     * locale change does not reach this formatter.
     */
    private val expiryDateFormat =
        SimpleDateFormat("dd MMM - HH:mm", Locale.getDefault())


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
        return ChimeBaseMeetingViewHolder(
            ChimeRecordingItemBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
        )
    }

    override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        val data = items[position]
        // If the name is empty, the meeting id as text becomes the title, and the play callback
        // receives this same title.
        val title = data.meetingName.ifEmpty { data.meetingId.toString() }
        val binding = holder.viewBinding as ChimeRecordingItemBinding

        var dateFormatted = getDateTimeFormat().format(data.createdAt.toDate())
        val downloadState = getDownloadState(data.url, data.fileName)

        binding.apply {
            mainTextView.text = title
            expiryDateView.text = context.getString(R.string.chime_meeting_recordings_expire_at_1, expiryDateFormat.format(data.expiresAt.toDate()))
            // Recordings not yet downloaded get an extra suffix after the date
            if (downloadState == DownloadState.NOT_STARTED) {
                dateFormatted += context.getString(R.string.chime_meeting_recording_date_format_concat)
            }
            secondaryTextView.text = dateFormatted
            playRecordingView.setOnClickListener {
                listener.onPlayRecordingClicked(title, data.fileName)
            }
            // The text download view and the icon download view start the same download.
            // updateRecordState runs after these listeners are set, and that order matters because
            // setting a click listener makes a view clickable again.
            downloadView.setOnClickListener {
                listener.onDownloadRecordingClicked(data.url, data.fileName)
            }
            downloadRecordingView.setOnClickListener {
                listener.onDownloadRecordingClicked(data.url, data.fileName)
            }

        }

        binding.updateRecordState(data.state)
        binding.updateViewsVisibility(downloadState)

        // Progress is read only in the DOWNLOADING state, which is the only state in which the
        // indicator is visible.
        if (downloadState == DownloadState.DOWNLOADING) {
            binding.downloadProgress.apply {
                setProgressCompat(getDownloadProgress(data.url), true)
            }
        }
    }

    /**
     * Exactly one group is shown for each state: NOT_STARTED shows both download views,
     * DOWNLOADING shows the progress bar and COMPLETE shows the play view. Any other state hides
     * all four.
     */
    private fun ChimeRecordingItemBinding.updateViewsVisibility(state: DownloadState) {
        downloadView.updateViewVisibility(state == DownloadState.NOT_STARTED)
        downloadRecordingView.updateViewVisibility(state == DownloadState.NOT_STARTED)
        downloadProgress.updateViewVisibility(state == DownloadState.DOWNLOADING)
        playRecordingView.updateViewVisibility(state == DownloadState.COMPLETE)
    }

    private fun View.updateViewVisibility(showView: Boolean) {
        this.visibility = if (showView) View.VISIBLE else View.GONE
    }

    /**
     * Starts from the ready-to-download look and overrides it per state. For example, Processing
     * keeps the download icon and color, shows the processing label, disables clicks and fades the
     * icon to 25% opacity. Error and Unknown both use the error icon, label and color at full
     * opacity, and states in the else branch keep the defaults.
     */
    private fun ChimeRecordingItemBinding.updateRecordState(state: RecordingState) {
        var icon = AndroidUtil.getDrawable(R.drawable.ic_file_recording_download)
        var opacity = 1f
        var text = AndroidUtil.getResources().getString(R.string.download)
        var color = AndroidUtil.getColor(R.color.chime_meeting_recording_download_color)
        var isClickable = true

        when (state) {
            RecordingState.Error -> {
                icon = AndroidUtil.getDrawable(cz.dorvezo.gui.R.drawable.ic_error_image)
                text = AndroidUtil.getResources().getString(cz.dorvezo.libsoftphone.R.string.error)
                color = AndroidUtil.getColor(R.color.chime_meeting_recording_download_error_color)
                isClickable = false
            }
            RecordingState.Starting,
            RecordingState.Started,
            RecordingState.Processing -> {
                text = AndroidUtil.getResources().getString(R.string.chime_meeting_recording_download_processing)
                isClickable = false
                opacity = .25f
            }
            RecordingState.Unknown -> {
                icon = AndroidUtil.getDrawable(cz.dorvezo.gui.R.drawable.ic_error_image)
                text = AndroidUtil.getResources().getString(cz.dorvezo.libsoftphone.R.string.error)
                color = AndroidUtil.getColor(R.color.chime_meeting_recording_download_error_color)
                isClickable = false
            }
            else -> {}
        }

        // Only the text view takes the label and color, and only the icon view takes the icon and
        // opacity.
        downloadView.apply {
            this.text = text
            this.isClickable = isClickable
            setTextColor(color)
        }

        downloadRecordingView.apply {
            alpha = opacity
            this.isClickable = isClickable
            setImageDrawable(icon)
        }
    }
}
