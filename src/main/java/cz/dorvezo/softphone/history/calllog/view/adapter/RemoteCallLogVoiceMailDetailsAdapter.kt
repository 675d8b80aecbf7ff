/*
 * Shows the voicemail details as three fixed rows: caller header, playback controls and
 * transcription. It reuses the call details' diff callback and the shared view holder. Click and
 * seek listeners are set once in onCreateViewHolder and forward to the Callback with no position,
 * because each action concerns the one voicemail shown. Any row kind other than these three throws
 * in getItemViewType.
 */
package cz.dorvezo.softphone.history.calllog.view.adapter

import android.view.ViewGroup
import android.widget.SeekBar
import androidx.paging.PagingDataAdapter
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogPlaybackConrolsItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogTranscriptionItemBinding

/**
 * The voicemail details: caller header, playback controls and the transcription.
 */
class RemoteCallLogVoiceMailDetailsAdapter(
    private val callback: Callback
) : PagingDataAdapter<RemoteCallLogDetailItem, RemoteCallLogDetailsViewHolder>(
    RemoteCallLogCallDetailsAdapter.ItemDiffCallback
) {
    /**
     * Implemented by the screen, which forwards the events to the view model.
     */
    interface Callback {
        fun onPlayButtonClicked()
        fun onPlaybackSeek(progress: Int)
        fun onTranscriptionClicked()
    }

    override fun onBindViewHolder(holder: RemoteCallLogDetailsViewHolder, position: Int) {
        // A null placeholder throws here; static PagingData.from lists have none.
        holder.bind(requireNotNull(getItem(position)))
    }

    /**
     * Each row kind maps to the ViewType value that onCreateViewHolder maps back.
     */
    override fun getItemViewType(position: Int): Int = when (requireNotNull(getItem(position))) {
        is RemoteCallLogDetailItem.CallerInfoHeader -> RemoteCallLogDetailsViewHolder.ViewType.CallerInfoHeader.value
        is RemoteCallLogDetailItem.PlaybackControls -> RemoteCallLogDetailsViewHolder.ViewType.PlaybackControls.value
        is RemoteCallLogDetailItem.Transcription -> RemoteCallLogDetailsViewHolder.ViewType.Transcription.value
        else -> throw IllegalStateException("wrong item")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteCallLogDetailsViewHolder {
        // An unknown view type makes first() throw NoSuchElementException.
        val type = RemoteCallLogDetailsViewHolder.ViewType.entries.first { it.value == viewType }
        // Listeners are attached once per holder, not per bind, so rebinding never stacks them.
        return RemoteCallLogDetailsViewHolder.fromViewType(type, parent).apply {
            when (type) {
                RemoteCallLogDetailsViewHolder.ViewType.PlaybackControls ->
                    (viewBinding as ViewRemoteCallLogPlaybackConrolsItemBinding).apply {
                        playButton.setOnClickListener { callback.onPlayButtonClicked() }
                        // The playback option and the play button trigger the same toggle.
                        playbackOption.setOnClickListener { callback.onPlayButtonClicked() }
                        playbackSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                // render sets progress from code, which also calls this listener.
                                // Without the fromUser check, every state update would send a seek
                                // back to the player.
                                if (fromUser) callback.onPlaybackSeek(progress)
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                        })
                    }
                // A tap anywhere on the transcription row toggles its expansion.
                RemoteCallLogDetailsViewHolder.ViewType.Transcription ->
                    (viewBinding as ViewRemoteCallLogTranscriptionItemBinding).root
                        .setOnClickListener { callback.onTranscriptionClicked() }
                else -> {}
            }
        }
    }
}
