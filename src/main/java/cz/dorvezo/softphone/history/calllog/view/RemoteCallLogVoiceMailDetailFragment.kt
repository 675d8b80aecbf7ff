/*
 * Shows one call log entry's voice mail details in a title-less dialog fragment that `show` adds
 * to the activity's container and back stack. The entry id travels in the arguments, and
 * `onCreate` reads it to build the view model through its factory. `onCreateView` styles the
 * toolbar, attaches the adapter and starts two collections of the view model's `uiState` on the
 * view lifecycle. One collection sets the toolbar title and the other feeds the adapter. Play,
 * seek and transcription events from the adapter go straight to the view model.
 */
package cz.dorvezo.softphone.history.calllog.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogCallDetailsBinding
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogVoiceMailDetailsAdapter
import cz.dorvezo.softphone.history.calllog.viewmodel.CallLogVoiceMailDetailsViewModel
import cz.dorvezo.softphone.history.calllog.viewmodel.CallLogVoiceMailDetailsViewModel.UiState
import cz.dorvezo.theme.Theme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Fragment for viewing remote call log voice mail details.
 * Shows a list of voice mail details as a dialog fragment without a title.
 *
 * Requires call log entry id passed as argument for ViewModel creation
 * and forwards actions defined by [RemoteCallLogVoiceMailDetailsAdapter.Callback]
 * to [viewModel].
 */
class RemoteCallLogVoiceMailDetailFragment : DialogFragment(),
    RemoteCallLogVoiceMailDetailsAdapter.Callback {

    private lateinit var viewBinding: ViewRemoteCallLogCallDetailsBinding

    private lateinit var viewModel: CallLogVoiceMailDetailsViewModel

    /**
     * Created once with the fragment as its callback, so it lives as long as the fragment rather
     * than its view.
     */
    private val voiceMailDetailsAdapter = RemoteCallLogVoiceMailDetailsAdapter(this)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The error fires only when the arguments are null; a present bundle without the key
        // yields 0 from `getLong`.
        val callLogEntryId = arguments?.getLong(CALL_LOG_VOICEMAIL_DETAILS_EXTRA)
            ?: error("Missing call log entry id")
        // The view model is scoped to this fragment, and the factory is only used when no instance
        // exists yet. Reading `.value` here creates it at once, so later callbacks can use the
        // `lateinit` field.
        viewModel = viewModels<CallLogVoiceMailDetailsViewModel> {
            CallLogVoiceMailDetailsViewModel.CallLogVoiceMailDetailsViewModelFactory(callLogEntryId)
        }.value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = ViewRemoteCallLogCallDetailsBinding.inflate(inflater).apply {
            callLogDetailsToolbar.apply {
                setBackgroundColor(Theme.getColorInt("@toolbar_background"))
                setTitleTextColor(Theme.getColorInt("@toolbar"))
                setNavigationIcon(cz.dorvezo.gui.R.drawable.ic_arrow_back_24dp)
                // Popping the back stack reverses the transaction that `show` recorded with
                // `addToBackStack`.
                setNavigationOnClickListener { parentFragmentManager.popBackStack() }
            }
            callLogDetails.adapter = voiceMailDetailsAdapter
        }

        with(viewLifecycleOwner) {
            lifecycleScope.launch {
                // Collection stops when the view drops below STARTED and restarts when it comes
                // back, so the title is only touched while visible.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.uiState.collect(::updateView)
                }
            }

            lifecycleScope.launch {
                // Not bound to STARTED, so it runs until the view is destroyed; `collectLatest`
                // cancels a still-running `submitData` when a newer state arrives.
                viewModel.uiState
                    .map(UiState::voiceMailDetails)
                    .collectLatest { voiceMailDetailsAdapter.submitData(it) }
            }
        }

        return viewBinding.root
    }

    private fun updateView(uiState: UiState) {
        viewBinding.callLogDetailsToolbar.title = uiState.callerTitle
    }

    override fun onPlayButtonClicked() {
        viewModel.onPlayClicked()
    }

    override fun onPlaybackSeek(progress: Int) {
        viewModel.onPlaybackProgressSeek(progress)
    }

    override fun onTranscriptionClicked() {
        viewModel.onTranscriptClicked()
    }

    companion object {

        fun show(activity: Activity, callLogEntryId: Long) {
            // The entry id goes in the arguments, which the FragmentManager keeps when it
            // re-creates the fragment (public constructor).
            val fragment = RemoteCallLogVoiceMailDetailFragment()
            val bundle = Bundle()
            bundle.putLong(CALL_LOG_VOICEMAIL_DETAILS_EXTRA, callLogEntryId)
            fragment.arguments = bundle
            // The fragment is added into the activity's container as a normal fragment, not
            // through `DialogFragment.show`.
            activity.supportFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(cz.dorvezo.gui.R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        }
        /**
         * Shared key between `show` and `onCreate`; both must use it for the id to arrive.
         */
        private const val CALL_LOG_VOICEMAIL_DETAILS_EXTRA = "call_log_voicemail_details_extra"

    }
}
