/*
 * Checks the user's age through the age-signals service and turns each signal it emits into UI
 * state for a dialog. The flow runs in a job that is cancelled and restarted on retry, so only the
 * latest run updates the shared state flow. Each failure maps to a dialog with button actions
 * bound to this object: retry restarts verification, exit ends the process through the
 * necromancer, and link buttons publish an intent factory for the UI to launch. A
 * verified-underage result also triggers a full wipe when the object is cleared.
 */
package cz.dorvezo.softphone.ageverification

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.dorvezo.agesignals.service.AgeSignalsService
import cz.dorvezo.gui.R
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

/**
 * Class for verifying user age.
 *
 * @param retryStrategy AgeSignals service retry strategy.
 */
internal class AgeVerificationViewModel(
    private val retryStrategy: AgeSignalsService.RetryStrategy,
    private val ageSignalsService: AgeSignalsService = Embryo.getService(AgeSignalsService::class.java),
    private val necromancer: Necromancer = Embryo.getService(Necromancer::class.java),
) : ViewModel() {

    /**
     * Starts as a fresh, unstarted job so that the first cancel in verifyUserAge has no effect;
     * after that it always holds the job of the current collection.
     */
    private var verification: Job = Job()

    internal sealed interface DialogUiState {

        // onCancel pairs a string resource for the button label with the action it runs.
        data class VerificationInProgress(
            @StringRes val title: Int,
            val onCancel: Pair<Int, () -> Unit>,
        ) : DialogUiState
        // Each button is a label resource paired with its handler, and a null pair means that
        // button has no action.
        data class VerificationFailure(
            @StringRes val title: Int,
            @StringRes val errorMessage: Int,
            val positive: Pair<Int, () -> Unit>? = null,
            val negative: Pair<Int, () -> Unit>? = null,
            val neutral: Pair<Int, () -> Unit>? = null,
        ) : DialogUiState
        data object VerificationSuccess : DialogUiState
    }

    /**
     * intentFactory gets a Context so the intent can be built with the package name; onResult
     * clears this reference from the state once the UI has handled it.
     */
    internal data class ReferenceUiState(
        val intentFactory: (Context) -> Intent,
        val onResult: () -> Unit,
    )

    /**
     * The default dialog shows progress with a no-op cancel until the first signal replaces it,
     * and isUserAdult stays null until a Verified signal arrives.
     */
    internal data class UiState(
        val dialogState: DialogUiState = DialogUiState.VerificationInProgress(
            title = R.string.age_verification_title,
            onCancel = Pair(R.string.cancel) { },
        ),
        val reference: ReferenceUiState? = null,
        val isUserAdult: Boolean? = null,
    )

    /**
     * Ignores modelClass and casts unchecked, so it only works when the requested class is
     * AgeVerificationViewModel.
     */
    class AgeVerificationViewModelFactory(private val retryStrategy: AgeSignalsService.RetryStrategy) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AgeVerificationViewModel(retryStrategy) as T
        }
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Verification starts as soon as the object is built, so the progress dialog is live from the
     * first state.
     */
    init {
        verifyUserAge()
    }

    /**
     * Cancels any earlier run before starting a new one, so two collections never write the state
     * at the same time.
     */
    internal fun verifyUserAge() {
        verification.cancel()
        verification = ageSignalsService.verifyUserAgeSignals(retryStrategy)
            .onEach { updateAgeSignal(it) }
            .onCancellation {
                // Cancelling the job turns into a Cancelled failure, so stopping a run shows the
                // retry/exit dialog.
                updateAgeSignal(
                    ageSignal = AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.Cancelled)
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * isUserAdult is rewritten on every signal: any signal that is not Verified sets it back to
     * null. For example, a Pending signal after Verified(false) clears the flag.
     */
    private fun updateAgeSignal(ageSignal: AgeSignalsService.AgeSignal) {
        _uiState.update {
            it.copy(
                dialogState = ageSignal.asDialogUiState(),
                isUserAdult = (ageSignal as? AgeSignalsService.AgeSignal.Verified)?.isUserAdult,
            )
        }
    }

    /**
     * Maps each signal to a dialog. Errors the user can act on get retry and exit, plus a link
     * where there is a fix outside the app.
     */
    private fun AgeSignalsService.AgeSignal.asDialogUiState(): DialogUiState {
        return when (this) {
            is AgeSignalsService.AgeSignal.VerificationFailed -> {
                when (error) {
                    AgeSignalsService.VerificationError.NoNetwork -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_no_network_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                        )
                    }
                    AgeSignalsService.VerificationError.TimeOut -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_timeout_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                        )
                    }
                    // No retry here, only exit and a link to this app's store page, since retrying
                    // would not change the installation.
                    AgeSignalsService.VerificationError.UnauthorizedAppInstallation -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_unauthorized_installation_message,
                            positive = Pair(R.string.exit) { onVerificationDeclined() },
                            neutral = Pair(R.string.google_play_store_label) { referToPlayStore(app = true) },
                        )
                    }
                    AgeSignalsService.VerificationError.GooglePlayStoreOutdated -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_play_store_outdated_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                            neutral = Pair(R.string.google_play_store_label) { referToPlayStore() },
                        )
                    }
                    AgeSignalsService.VerificationError.GooglePlayServicesOutdated -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_play_services_outdated_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                            neutral = Pair(R.string.google_play_services_label) { referToGooglePlayServices() },
                        )
                    }
                    AgeSignalsService.VerificationError.UnknownUserStatus -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_unknown_status_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                            neutral = Pair(R.string.google_account_setup_label) { referToGoogleAccountManagement() },
                        )
                    }
                    AgeSignalsService.VerificationError.Cancelled -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_cancelled_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                        )
                    }
                    // NoError counts as success, but isUserAdult stays null because the signal is
                    // not Verified.
                    AgeSignalsService.VerificationError.NoError -> {
                        DialogUiState.VerificationSuccess
                    }
                }
            }
            is AgeSignalsService.AgeSignal.Verified -> {
                // Verified(true) closes with success. Verified(false) offers only exit, which
                // wipes data. Verified(null) gets the same dialog as UnknownUserStatus.
                when (isUserAdult) {
                    true -> DialogUiState.VerificationSuccess
                    false -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_underage_message,
                            positive = Pair(R.string.exit) { onVerificationNotPassed() },
                        )
                    }
                    null -> {
                        DialogUiState.VerificationFailure(
                            title = R.string.age_verification_title,
                            errorMessage = R.string.age_verification_unknown_status_message,
                            positive = Pair(R.string.retry) { verifyUserAge() },
                            negative = Pair(R.string.exit) { onVerificationDeclined() },
                            neutral = Pair(R.string.google_account_setup_label) { referToGoogleAccountManagement() }
                        )
                    }
                }
            }
            is AgeSignalsService.AgeSignal.VerificationPending -> {
                // While pending, cancel really cancels the job, unlike the default no-op in
                // UiState.
                DialogUiState.VerificationInProgress(
                    title = R.string.age_verification_title,
                    onCancel = Pair(R.string.cancel) { onVerificationCancelled() },
                )
            }
        }
    }

    /**
     * With app = true, the package name from the Context is appended as a details path. With app =
     * false, the string is empty and the store's root page opens.
     */
    private fun referToPlayStore(app: Boolean = false) {
        openReference {
            // takeIf gives null when app is false, and orEmpty turns that null into "".
            val appDetails = "/apps/details?id=${it.packageName}".takeIf { app }.orEmpty()
            Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://play.google.com/store$appDetails") }
        }

    }

    /**
     * Opens the store details page of the Play services package, whichever app is running.
     */
    internal fun referToGooglePlayServices() {
        openReference {
            val googlePlayServices = "com.google.android.gms"
            Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://play.google.com/store/apps/details?id=$googlePlayServices") }
        }
    }

    /**
     * Opens a fixed account page where the user can set a birthday, for the unknown-status case.
     */
    internal fun referToGoogleAccountManagement() {
        openReference {
            val googleAccountLink = "https://myaccount.google.com/u/1/birthday/edit"
            Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(googleAccountLink) }
        }
    }

    /**
     * Publishes a single pending reference. A later call overwrites an earlier one that was not
     * handled, and onResult sets it back to null.
     */
    private fun openReference(intentFactory: (Context) -> Intent) {
        val onResult: () -> Unit = {
            _uiState.update {
                it.copy(reference = null)
            }
        }
        _uiState.update {
            it.copy(reference = ReferenceUiState(intentFactory, onResult))
        }
    }

    /**
     * Cancelling goes through the job, so the Cancelled dialog comes from onCancellation rather
     * than being set here.
     */
    internal fun onVerificationCancelled() {
        verification.cancel()
    }

    /**
     * If there's an error, we will not allow user to proceed.
     */
    internal fun onVerificationDeclined() {
        necromancer.stopSDKAndKillProcess()
    }

    /**
     * Called from the underage exit button and from onCleared, so a confirmed minor ends up here
     * either way.
     */
    internal fun onVerificationNotPassed() {
        necromancer.fullyWipeEverythingAndKillProcess()
    }

    /**
     * If the last signal was Verified(false), the wipe still runs when the object is destroyed,
     * even if the user never pressed exit.
     */
    override fun onCleared() {
        if (_uiState.value.isUserAdult == false) {
            onVerificationNotPassed()
        }
    }

    /**
     * Runs [action] when the flow completes because its job was cancelled.
     */
    private fun <T> Flow<T>.onCancellation(action: suspend FlowCollector<T>.() -> Unit): Flow<T> =
        onCompletion {
            // onCompletion also runs on normal completion and on failure; checking the job's
            // cancelled flag limits the action to cancellation.
            if (currentCoroutineContext().job.isCancelled) {
                action()
            }
        }
}
