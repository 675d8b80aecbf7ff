/*
 * Shows one call log entry's details as a fragment placed in the activity's container, with the
 * entry id passed in through its arguments. onCreate reads the id, builds the view model through
 * its factory and registers the launcher for an external player. onCreateView sets up the toolbar
 * and list, then starts two collectors on the view model's uiState. One sets the toolbar title and
 * drives external playback: a progress dialog, launching the player, or an error toast. The other
 * passes the detail items to the adapter, while adapter events return to the view model through
 * the Callback overrides.
 */
package cz.dorvezo.softphone.history.calllog.view

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.R
import cz.dorvezo.gui.softphone.databinding.ViewRemoteCallLogCallDetailsBinding
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogCallDetailsAdapter
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem
import cz.dorvezo.softphone.history.calllog.viewmodel.CallLogCallDetailsViewModel
import cz.dorvezo.theme.Theme
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.ViewUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Fragment for the "call log entry details" screen, with the call log entry ID specifying which
 * entry is being displayed.
 */
class RemoteCallLogCallDetailsFragment : DialogFragment(),
    RemoteCallLogCallDetailsAdapter.Callback {

    private lateinit var viewModel: CallLogCallDetailsViewModel
    private lateinit var viewBinding: ViewRemoteCallLogCallDetailsBinding
    private lateinit var remotePlaybackLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds the progress dialog shown while a recording is downloading, and is null when no dialog
     * is shown.
     */
    private var externalPlaybackDialog: DialogInterface? = null

    /**
     * Built with this fragment as its callback, so clicks, seeks and retries in the list arrive
     * through the overrides below.
     */
    private val callDetailsAdapter = RemoteCallLogCallDetailsAdapter(this)


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Dialog without a title bar; has to be requested before view inflation
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Bundle.getLong returns 0 for a missing key, so this throws only when arguments itself is
        // null.
        val callLogEntryId = arguments?.getLong(CALL_LOG_CALL_DETAILS_EXTRA)
            ?: throw IllegalStateException("Missing call log entry id")

        // The delegate is lazy, so the view model is created when model is read on the next line,
        // using the id read above.
        val model: CallLogCallDetailsViewModel by viewModels {
            CallLogCallDetailsViewModel.CallLogCallDetailsViewModelFactory(callLogEntryId)
        }
        viewModel = model

        // The result is ignored; whenever the player activity returns, the playback flow is closed
        // and the view model is told.
        remotePlaybackLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onExternalPlaybackDismiss() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewBinding = ViewRemoteCallLogCallDetailsBinding.inflate(inflater)
        viewBinding.callLogDetailsToolbar.apply {
            setBackgroundColor(Theme.getColorInt("@toolbar_background"))
            setTitleTextColor(Theme.getColorInt("@toolbar"))
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            // Popping the back stack removes the transaction that show added.
            setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        }

        viewBinding.callLogDetails.adapter = callDetailsAdapter

        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is at least STARTED, and restarts each time it returns
            // to that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(::updateView)
            }
        }

        // This collector is not limited to STARTED; collectLatest stops handling an older
        // callDetails value once a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState
                .map { uiState -> uiState.callDetails }
                .collectLatest { detailItems -> callDetailsAdapter.submitData(detailItems) }
        }

        return viewBinding.root
    }

    /**
     * Returns Unit when the state carries a playback state and null otherwise; the collector above
     * ignores this result.
     */
    internal fun updateView(newState: CallLogCallDetailsViewModel.UiState): Unit? {
        viewBinding.callLogDetailsToolbar.title = newState.callerTitle
        return newState.externalPlayback?.let { showExternalPlayback(it) }
    }

    override fun onCallItemClick(entry: RemoteCallLogDetailItem.Call) {
        viewModel.onCallLogEntryClick(entry)
    }

    override fun onCallItemLongClick(entry: RemoteCallLogDetailItem.Call) {
        viewModel.onCallLogEntryLongClick(entry)
    }

    override fun onPlayButtonClicked() {
        viewModel.onPlayClicked()
    }

    override fun onPlaybackSeek(progress: Int) {
        viewModel.onPlaybackProgressSeek(progress)
    }

    override fun onLoadRetryClick() {
        // Retry reloads through the adapter itself, not through the view model.
        callDetailsAdapter.refresh()
    }

    private fun showExternalPlayback(state: CallLogCallDetailsViewModel.ExternalAppPlaybackUiState) {
        when (state) {
            is CallLogCallDetailsViewModel.ExternalAppPlaybackUiState.Downloading -> {
                // Any earlier dialog is closed first, so at most one progress dialog is referenced
                // at a time.
                onExternalPlaybackDismiss()
                externalPlaybackDialog = ViewUtil.createProgressDialog(
                        requireContext(),
                        getString(R.string.call_rec_start_loading),
                        null)
                    .setCancelable(false)
                    .show()
            }
            is CallLogCallDetailsViewModel.ExternalAppPlaybackUiState.Playing -> {
                remotePlaybackLauncher.launch(state.intent)
                // Closes the progress dialog once the player has been launched; the launcher
                // result later runs this again.
                onExternalPlaybackDismiss()
            }
            is CallLogCallDetailsViewModel.ExternalAppPlaybackUiState.Failed -> {
                ToastUtil.longToast(R.string.file_corrupted)
                onExternalPlaybackDismiss()
            }
            else -> {
                onExternalPlaybackDismiss()
            }
        }
    }

    /**
     * Works with no dialog shown: dismiss is skipped on null, and the view model is notified every
     * time.
     */
    private fun onExternalPlaybackDismiss() {
        externalPlaybackDialog?.dismiss()
        externalPlaybackDialog = null
        viewModel.onExternalPlaybackDismiss()
    }

    companion object {
        private const val CALL_LOG_CALL_DETAILS_EXTRA = "call_log_call_details_extra"

        /**
         * Shows the detailed information about a call log entry.
         * @param activity valid activity
         * @param callLogEntryId call log entry id
         */
        fun show(activity: Activity, callLogEntryId: Long) {
            val fragment = RemoteCallLogCallDetailsFragment().apply {
                // Keeping the id in arguments lets it be restored with the fragment after
                // recreation, and onCreate reads it back from there.
                arguments = Bundle().apply { putLong(CALL_LOG_CALL_DETAILS_EXTRA, callLogEntryId) }
            }

            // Added to the container inside a back-stack transaction, so Back or the toolbar's pop
            // removes it again.
            activity.supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        }
    }
}
