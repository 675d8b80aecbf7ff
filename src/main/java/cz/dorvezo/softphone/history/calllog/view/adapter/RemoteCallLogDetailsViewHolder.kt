/*
 * Inflates and binds every row kind of the call-log details, and all details adapters use it. bind
 * dispatches on the item type and casts viewBinding to the matching generated binding, so an item
 * must only reach a holder created for its ViewType. The playback row renders by collecting the
 * item's state flow in the lifecycle scope of the screen that hosts the view. The job handle is
 * cancelled on every rebind, so a recycled holder never shows the previous item's player state.
 */
package cz.dorvezo.softphone.history.calllog.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.doOnAttach
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogCallItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogCallerInfoItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogDateHeaderItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogLoadingFooterItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogPlaybackConrolsItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogTranscriptionItemBinding
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem.PlaybackControls.State
import cz.dorvezo.softphone.history.calllog.viewmodel.RemoteCallLogDecoration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One row of the call-log details; the playback row follows its state flow while bound.
 */
class RemoteCallLogDetailsViewHolder private constructor(val viewBinding: ViewBinding) :
    RecyclerView.ViewHolder(viewBinding.root) {

    /**
     * value is the RecyclerView view type; adapters map it back through ViewType.entries and
     * fromViewType.
     */
    enum class ViewType(val value: Int) {
        CallerInfoHeader(1), DateHeader(2), Call(3), LoadingFooter(4), PlaybackControls(5), Transcription(6)
    }

    /**
     * Collection of the current playback row's state; null until a playback row has been attached.
     */
    private var stateJob: Job? = null

    fun bind(item: RemoteCallLogDetailItem) {
        // Cancelled for every item kind, so a holder reused for another row stops rendering
        // playback.
        stateJob?.cancel()
        when (item) {
            is RemoteCallLogDetailItem.CallerInfoHeader -> (viewBinding as ViewRemoteCallLogCallerInfoItemBinding).apply {
                callerName.text = item.displayName
                callerNumber.text = item.number
                callerSim.text = item.sim.orEmpty()
                // Both null and empty sim hide the label, so no blank row takes space.
                callerSim.visibility = if (item.sim.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            is RemoteCallLogDetailItem.DateHeader ->
                (viewBinding as ViewRemoteCallLogDateHeaderItemBinding).dateHeader.text =
                    RemoteCallLogDecoration.toDateLabel(item.timestamp)
            is RemoteCallLogDetailItem.Call -> (viewBinding as ViewRemoteCallLogCallItemBinding).apply {
                callTime.text = item.time
                callResult.text = item.result
                callResult.setTextColor(item.resultTint)
                // A null duration becomes empty text instead of the string "null".
                callDuration.text = item.duration.orEmpty()
            }
            is RemoteCallLogDetailItem.LoadingFooter -> (viewBinding as ViewRemoteCallLogLoadingFooterItemBinding).apply {
                // Exactly one of the progress indicator and the retry button is visible at a time.
                callLogLoadingProgress.visibility = if (item.isLoading) View.VISIBLE else View.GONE
                callLogRetryButton.visibility = if (item.isLoading) View.GONE else View.VISIBLE
            }
            is RemoteCallLogDetailItem.PlaybackControls -> bindPlayback(item)
            is RemoteCallLogDetailItem.Transcription ->
                (viewBinding as ViewRemoteCallLogTranscriptionItemBinding).transcription.apply {
                    // A null transcription shows the placeholder string. Collapsed text is limited
                    // to two lines, and expanded text is not limited.
                    text = item.text ?: context.getString(R.string.call_log_no_transcription)
                    maxLines = if (item.expanded) Int.MAX_VALUE else 2
                }
        }
    }

    private fun bindPlayback(item: RemoteCallLogDetailItem.PlaybackControls) {
        val binding = viewBinding as ViewRemoteCallLogPlaybackConrolsItemBinding
        // No recording means no controls; the state is still followed so the row stays current
        // once attached.
        itemView.visibility = if (item.recordingUrl == null) View.GONE else View.VISIBLE
        // A holder is bound before it is attached; the state is followed in the lifecycle of the
        // screen it is attached to.
        itemView.doOnAttach { view ->
            val owner = view.findViewTreeLifecycleOwner() ?: return@doOnAttach
            // If bind ran twice before attaching, both attach actions fire; this cancel leaves
            // only the job of the latest one.
            stateJob?.cancel()
            // The collection ends when the owner's lifecycle is destroyed or when a rebind cancels
            // the job.
            stateJob = owner.lifecycleScope.launch { item.state.collect { render(binding, it) } }
        }
    }

    private fun render(binding: ViewRemoteCallLogPlaybackConrolsItemBinding, state: State) {
        // The spinner shows only while loading, and the slider reacts only when the player is
        // ready.
        binding.playbackLoading.visibility = if (state is State.Loading) View.VISIBLE else View.GONE
        binding.playbackSlider.isEnabled = state is State.Ready
        binding.playButton.isActivated = state is State.Ready && state.isPlaying
        // The description names the action a tap performs: pause while playing, play otherwise.
        binding.playButton.contentDescription = binding.root.context.getString(
            if (state is State.Ready && state.isPlaying) R.string.call_log_pause else R.string.call_log_play
        )
        when (state) {
            is State.Ready -> {
                // The maximum is set before the progress because SeekBar clamps progress to the
                // current maximum. Example: with an old max of 0, setting progress 5200 first
                // would leave it at 0.
                binding.playbackSlider.max = state.maxDuration
                binding.playbackSlider.progress = state.progress
                // For example "0:05 / 1:23".
                binding.playbackProgress.text = "${state.currentProgress} / ${state.maximumProgress}"
            }
            is State.Error -> binding.playbackProgress.setText(
                when (state) {
                    State.Error.ResourceUnavailable -> R.string.call_log_recording_unavailable
                    State.Error.ResourceFetching -> R.string.call_log_recording_fetching
                    State.Error.NetworkError -> R.string.call_log_network_error
                    State.Error.UnsupportedFormat -> R.string.call_log_unsupported_format
                    State.Error.Unknown -> R.string.call_log_playback_error
                }
            )
            // Clears any earlier error or time text while loading.
            State.Loading -> binding.playbackProgress.text = ""
        }
    }

    companion object {
        /**
         * Bindings are inflated without attaching to the parent, as RecyclerView requires.
         */
        fun fromViewType(type: ViewType, parent: ViewGroup): RemoteCallLogDetailsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding: ViewBinding = when (type) {
                ViewType.CallerInfoHeader -> ViewRemoteCallLogCallerInfoItemBinding.inflate(inflater, parent, false)
                ViewType.DateHeader -> ViewRemoteCallLogDateHeaderItemBinding.inflate(inflater, parent, false)
                ViewType.Call -> ViewRemoteCallLogCallItemBinding.inflate(inflater, parent, false)
                ViewType.LoadingFooter -> ViewRemoteCallLogLoadingFooterItemBinding.inflate(inflater, parent, false)
                ViewType.PlaybackControls -> ViewRemoteCallLogPlaybackConrolsItemBinding.inflate(inflater, parent, false)
                ViewType.Transcription -> ViewRemoteCallLogTranscriptionItemBinding.inflate(inflater, parent, false)
            }
            return RemoteCallLogDetailsViewHolder(binding)
        }
    }
}
