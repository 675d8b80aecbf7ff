/*
 * Feeds a paged list of call log detail rows (caller header, date headers, calls, playback
 * controls, loading footer) into a RecyclerView and forwards user actions from those rows to a
 * Callback. Paging supplies the items. getItemViewType maps each item's subtype to a ViewType
 * number, and onCreateViewHolder maps that number back to build the holder. Click and seek
 * listeners are attached once, when a holder is created, so binding only pushes data.
 * ItemDiffCallback tells the paging diff which rows are the same item across refreshes.
 */
package cz.dorvezo.softphone.history.calllog.view.adapter

import android.view.ViewGroup
import android.widget.SeekBar
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogLoadingFooterItemBinding
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogPlaybackConrolsItemBinding

class RemoteCallLogCallDetailsAdapter(
    private val callback: Callback
) : PagingDataAdapter<RemoteCallLogDetailItem, RemoteCallLogDetailsViewHolder>(ItemDiffCallback) {

    /**
     * Receives every user action from the rows; the adapter keeps no playback or selection state
     * of its own.
     */
    interface Callback {
        fun onCallItemClick(entry: RemoteCallLogDetailItem.Call)
        fun onCallItemLongClick(entry: RemoteCallLogDetailItem.Call)
        fun onPlayButtonClicked()
        fun onPlaybackSeek(progress: Int)
        fun onLoadRetryClick()
    }

    override fun onBindViewHolder(
        holder: RemoteCallLogDetailsViewHolder,
        position: Int
    ) {
        // getItem returns null for a placeholder, so this only works when the paging source
        // delivers no placeholders; a null throws IllegalArgumentException.
        holder.bind(requireNotNull(getItem(position)))
    }

    override fun getItemViewType(position: Int): Int {
        // Each subtype gets its own ViewType value, and onCreateViewHolder reverses the mapping,
        // so the two must stay in step; any subtype not listed here throws.
        return when (requireNotNull(getItem(position))) {
            is RemoteCallLogDetailItem.CallerInfoHeader ->
                RemoteCallLogDetailsViewHolder.ViewType.CallerInfoHeader.value

            is RemoteCallLogDetailItem.DateHeader ->
                RemoteCallLogDetailsViewHolder.ViewType.DateHeader.value

            is RemoteCallLogDetailItem.Call ->
                RemoteCallLogDetailsViewHolder.ViewType.Call.value

            is RemoteCallLogDetailItem.LoadingFooter ->
                RemoteCallLogDetailsViewHolder.ViewType.LoadingFooter.value

            is RemoteCallLogDetailItem.PlaybackControls ->
                RemoteCallLogDetailsViewHolder.ViewType.PlaybackControls.value

            else -> throw IllegalStateException("wrong item")
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RemoteCallLogDetailsViewHolder {
        // A viewType with no matching entry leaves firstOrNull with null, and the !! turns that
        // into a NullPointerException.
        val curViewType = RemoteCallLogDetailsViewHolder.ViewType.entries.firstOrNull { it.value == viewType }!!
        // Listeners are set here rather than in bind, so a recycled holder keeps its listeners and
        // none are added twice.
        return RemoteCallLogDetailsViewHolder.fromViewType(curViewType, parent).apply {
            when (curViewType) {
                RemoteCallLogDetailsViewHolder.ViewType.PlaybackControls -> {
                    (viewBinding as ViewRemoteCallLogPlaybackConrolsItemBinding).apply {
                        playButton.setOnClickListener { callback.onPlayButtonClicked() }
                        // The play button and the playback option raise the same callback, so both
                        // toggle playback the same way.
                        playbackOption.setOnClickListener { callback.onPlayButtonClicked() }
                        playbackSlider.setOnSeekBarChangeListener(object :
                            SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                seekBar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                // Progress set from code while audio plays also fires this
                                // listener; only drags by the user are reported as seeks, so
                                // playback updates don't echo back as seek requests.
                                if (fromUser) {
                                    callback.onPlaybackSeek(progress)
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                        })

                    }
                }

                RemoteCallLogDetailsViewHolder.ViewType.Call -> {
                    // Listeners are attached once per holder. The item is read at click time
                    // through bindingAdapterPosition so a recycled holder reports its current
                    // call; anything that is not a Call, or a row without a position, is ignored.
                    itemView.setOnClickListener {
                        if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        ((getItem(bindingAdapterPosition) as? RemoteCallLogDetailItem.Call)?.let { entry: RemoteCallLogDetailItem.Call ->
                            callback.onCallItemClick(entry)
                        })
                    }
                    itemView.setOnLongClickListener {
                        // The long press is consumed even when the row has no position, so it
                        // never falls through to a plain click.
                        if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener true
                        (getItem(bindingAdapterPosition) as? RemoteCallLogDetailItem.Call)?.let { entry: RemoteCallLogDetailItem.Call ->
                            callback.onCallItemLongClick(entry)
                        }
                        true
                    }
                }

                RemoteCallLogDetailsViewHolder.ViewType.LoadingFooter -> {
                    (viewBinding as ViewRemoteCallLogLoadingFooterItemBinding).apply {
                        callLogRetryButton.setOnClickListener { callback.onLoadRetryClick() }
                    }
                }

                else -> {
                    // nothing
                }
            }
        }
    }

    object ItemDiffCallback : DiffUtil.ItemCallback<RemoteCallLogDetailItem>() {

        override fun areItemsTheSame(
            oldItem: RemoteCallLogDetailItem,
            newItem: RemoteCallLogDetailItem
        ): Boolean {
            // Calls match by id, so an edited call counts as changed, not removed and re-added.
            // Every other row matches only on full equality, so a date header whose text changes
            // is swapped out rather than updated in place.
            return when (oldItem) {
                is RemoteCallLogDetailItem.Call if newItem is RemoteCallLogDetailItem.Call ->
                    oldItem.id == newItem.id

                else -> areContentsTheSame(oldItem, newItem)
            }
        }

        override fun areContentsTheSame(
            oldItem: RemoteCallLogDetailItem,
            newItem: RemoteCallLogDetailItem
        ): Boolean = oldItem == newItem
    }
}
