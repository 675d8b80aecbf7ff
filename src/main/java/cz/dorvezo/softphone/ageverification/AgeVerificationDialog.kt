/*
 * Runs age verification through a view model and mirrors its UI state in a dialog that the user
 * cannot cancel. onCreate gets the view model, built with the default retry strategy, and
 * registers an activity launcher. onCreateView collects uiState while the view is started and
 * passes each state to updateView. That method shows progress, or failure text and buttons, or on
 * success posts an empty result under RESULT_KEY and dismisses. The show() helper wires an
 * optional callback to that result.
 */
package cz.dorvezo.softphone.ageverification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.dorvezo.agesignals.service.AgeSignalsService
import cz.dorvezo.gui.softphone.databinding.ViewAgeverificationDialogBinding
import kotlinx.coroutines.launch

/**
 * Show it with show(), which reuses a dialog already shown under TAG. The constructor is public
 * because the FragmentManager re-creates the dialog through it when its activity is re-created.
 */
class AgeVerificationDialog : DialogFragment() {

    init {
        // Back presses and outside taps do not close the dialog; in this code only a success state
        // dismisses it.
        isCancelable = false
    }

    private lateinit var viewModel: AgeVerificationViewModel
    private lateinit var viewBinding: ViewAgeverificationDialogBinding
    private lateinit var referenceLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs only when no view model exists yet for this fragment, so state held
        // there outlives view re-creation.
        viewModel = viewModels<AgeVerificationViewModel> {
            AgeVerificationViewModel.AgeVerificationViewModelFactory(AgeSignalsService.RetryStrategy.defaultStrategy())
        }.value
        // Registration has to happen before the fragment starts, which is why it sits in onCreate.
        // The result callback is empty because the launcher only opens the activity.
        referenceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = ViewAgeverificationDialogBinding.inflate(inflater)

        with(viewLifecycleOwner) {
            lifecycleScope.launch {
                // Collection stops when the view drops below STARTED and starts again when it
                // returns there, so no view updates happen while the dialog is stopped.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.uiState.collect {
                        updateView(it)
                    }
                }
            }
        }
        return viewBinding.root
    }

    private fun updateView(uiState: AgeVerificationViewModel.UiState) = uiState.run {
        when (dialogState) {
            is AgeVerificationViewModel.DialogUiState.VerificationSuccess -> {
                // The bundle stays empty because the listener set in show() ignores its contents.
                parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
                dismiss()
            }
            is AgeVerificationViewModel.DialogUiState.VerificationFailure -> {
                viewBinding.ageVerificationTitle.setText(getString(dialogState.title))
                viewBinding.ageVerificationMessage.setText(getString(dialogState.errorMessage))
                viewBinding.linearProgressIndicator.visibility = View.GONE
                viewBinding.ageVerificationPositiveButton.apply {
                    // A null pair hides its button. Its old click listener is left in place but
                    // cannot be reached while the button is hidden.
                    visibility = if (dialogState.positive != null) View.VISIBLE else View.GONE
                    dialogState.positive?.let {
                        setText(getString(it.first))
                        setOnClickListener { _ -> it.second() }
                    }
                }
                viewBinding.ageVerificationNeutralButton.apply {
                    visibility = if (dialogState.neutral != null) View.VISIBLE else View.GONE
                    dialogState.neutral?.let {
                        setText(getString(it.first))
                        setOnClickListener { _ -> it.second() }
                    }
                }
                viewBinding.ageVerificationNegativeButton.apply {
                    visibility = if (dialogState.negative != null) View.VISIBLE else View.GONE
                    dialogState.negative?.let {
                        setText(getString(it.first))
                        setOnClickListener { _ -> it.second() }
                    }
                }
            }
            is AgeVerificationViewModel.DialogUiState.VerificationInProgress -> {
                viewBinding.ageVerificationTitle.setText(getString(dialogState.title))
                // This clears any error message left over from an earlier failure state.
                viewBinding.ageVerificationMessage.text = ""
                viewBinding.linearProgressIndicator.visibility = View.VISIBLE
                viewBinding.ageVerificationPositiveButton.visibility = View.GONE
                viewBinding.ageVerificationNeutralButton.visibility = View.GONE
                viewBinding.ageVerificationNegativeButton.apply {
                    visibility = View.VISIBLE
                    setText(getString(dialogState.onCancel.first))
                    setOnClickListener {
                        dialogState.onCancel.second()
                    }
                }
            }
        }
        // The reference is handled after every state branch. onResult runs right after the launch,
        // not when the opened activity returns.
        reference?.let {
            referenceLauncher.launch(it.intentFactory(requireContext()))
            it.onResult()
        }
    }

    companion object {
        const val TAG = "AgeVerificationDialog"
        const val RESULT_KEY = "age_verification_result"

        fun show(fragmentManager: FragmentManager, onVerified: Runnable? = null) {
            // The dialog is looked up first so that repeated calls reuse the one already in place
            // and do not stack a second dialog.
            var existingFragment = (fragmentManager.findFragmentByTag(TAG) as? AgeVerificationDialog)
            val dialogFragment = existingFragment ?: AgeVerificationDialog()
            onVerified?.let {
                // The dialog is the lifecycle owner of the listener, so the listener goes away
                // when the dialog is destroyed.
                fragmentManager.setFragmentResultListener(RESULT_KEY, dialogFragment) { _, _ -> it.run() }
            }
            // A reused dialog is already added, so it is only shown again when it is not yet
            // attached.
            if (!dialogFragment.isAdded) {
                dialogFragment.show(fragmentManager, TAG)
            }
        }
    }
}
