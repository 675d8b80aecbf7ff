/*
 * Reports whether the user may be treated as an adult, as a Flow of signals built on the Google
 * Play Age Signals API. When the preference switch is off, the flow emits a single Verified(null).
 * Otherwise it emits VerificationPending, then the outcome of one check or of repeated checks.
 * Each check wraps a Play task in a cancellable coroutine and turns success, known error codes and
 * task cancellation into an AgeSignal. Other failures stay failed Results, and those are the only
 * ones the retry loop repeats. The manager factory and the preference lookup are constructor
 * lambdas, so both can be replaced.
 */
package cz.dorvezo.agesignals.service

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.startup.ApplicationServices
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Age signals service backed by the Google Play Age Signals API.
 */
internal open class GuiAgeSignalsServiceImpl(
    private val ageSignalsManagerFactory: Context.() -> AgeSignalsManager = AgeSignalsManagerFactory::create,
    private val isVerificationPrefKeyEnabled: () -> Boolean = {
        GuiPreferences.instance().enableAgeVerification.get()
    }
) : ApplicationServices.ServiceImpl(), AgeSignalsService {

    // The preference is read on every call, so a change takes effect the next time a flow is
    // built.
    override fun shouldVerifyAgeSignals(): Boolean {
        return isVerificationPrefKeyEnabled()
    }

    // The enabled check runs when the flow is created, not when it is collected.
    override fun verifyUserAgeSignals(retry: AgeSignalsService.RetryStrategy): Flow<AgeSignalsService.AgeSignal> {
        return if (shouldVerifyAgeSignals()) {
            flow {
                // The check may take several attempts, so emit pending first.
                emit(AgeSignalsService.AgeSignal.VerificationPending)
                // This second value is always a signal, because checkAgeSignals turns any
                // remaining failure into TimeOut.
                emit(checkAgeSignals(retry))
            }.cancellable()
        } else {
            // Verification is disabled, report verified with unknown adulthood.
            flowOf(AgeSignalsService.AgeSignal.Verified(null))
        }
    }

    /**
     * Check age signals by given [retry] strategy.
     *
     * @see [verifyUserAgeSignals].
     */
    private suspend fun checkAgeSignals(retry: AgeSignalsService.RetryStrategy): AgeSignalsService.AgeSignal = when (retry) {
        is AgeSignalsService.RetryStrategy.OneShot -> checkAgeSignalsOnce()
        is AgeSignalsService.RetryStrategy.Retry -> {
            // Start from a failure, so that the loop makes the first attempt.
            var result: Result<AgeSignalsService.AgeSignal> = Result.failure(Throwable())
            // Attempts count down, and if attempts is zero or less the loop never runs, so the
            // initial failure ends as TimeOut.
            var attempt = retry.attempts

            // Example: with attempts = 3, the first call runs at once and the calls at attempt 2
            // and attempt 1 each wait one interval. If a call succeeds, the loop stops early; if
            // all three fail, the result is TimeOut.
            while (attempt > 0 && result.isFailure) {
                // Wait between attempts, not before the first one.
                if (attempt < retry.attempts) {
                    delay(retry.interval)
                }

                // Mapped errors such as NoNetwork, and task cancellation, come back as success, so
                // they end the loop without another attempt.
                result = checkAgeSignalsOnce()
                attempt--
            }

            result
        }
    }.getOrElse {
        // All attempts failed.
        AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.TimeOut)
    }

    /** Adapter function for [AgeSignalsManager.checkAgeSignals] to get suspending cancellable function. */
    private suspend fun checkAgeSignalsOnce(): Result<AgeSignalsService.AgeSignal> {
        // A manager is obtained from the factory on each attempt, and each attempt sends a default
        // request.
        return suspendCancellableCoroutine { continuation ->
            val checkAgeSignalsTask =
                ageSignalsManagerFactory().checkAgeSignals(AgeSignalsRequest.builder().build())

            checkAgeSignalsTask
                .addOnSuccessListener { result ->
                    continuation.resume(Result.success(result.asAgeSignal()))
                }
                .addOnFailureListener { exception ->
                    // Known error codes become a signal, other failures are passed on.
                    continuation.resume(exception.asAgeSignal()?.let {
                        Result.success(it)
                    } ?: Result.failure(exception))
                }
                .addOnCanceledListener {
                    // A cancelled Play task becomes a Cancelled signal rather than a failure, so
                    // it is not retried.
                    continuation.resume(Result.success(AgeSignalsService.AgeSignal.VerificationFailed(
                        AgeSignalsService.VerificationError.Cancelled
                    )))
                }

            continuation.invokeOnCancellation {
                // Nothing to clean up.
            }
        }
    }

    // A fully verified user counts as an adult, and denied approval counts as not adult.
    // Supervised users depend on the reported lower age bound, and any other status fails with
    // UnknownUserStatus.
    private fun AgeSignalsResult.asAgeSignal(): AgeSignalsService.AgeSignal {
        return when (userStatus()) {
            AgeSignalsVerificationStatus.VERIFIED ->
                AgeSignalsService.AgeSignal.Verified(true)
            AgeSignalsVerificationStatus.SUPERVISED,
            AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING ->
                AgeSignalsService.AgeSignal.Verified(isUserAdult(this))
            AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED ->
                AgeSignalsService.AgeSignal.Verified(false)
            else ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.UnknownUserStatus)
        }
    }

    private fun Exception.asAgeSignal(): AgeSignalsService.AgeSignal? {
        // Exceptions that are not AgeSignalsException default to NO_ERROR, so they become
        // VerificationFailed(NoError) and are not retried.
        val errorCode = (this as? AgeSignalsException)?.errorCode ?: AgeSignalsErrorCode.NO_ERROR
        // Returning null leaves the Result failed, which is what makes the Retry strategy try
        // again on an internal error.
        if (errorCode == AgeSignalsErrorCode.INTERNAL_ERROR) {
            return null
        }

        return when (errorCode) {
            AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED,
            AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE,
            AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.GooglePlayStoreOutdated)
            AgeSignalsErrorCode.NETWORK_ERROR ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.NoNetwork)
            AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED,
            AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.GooglePlayServicesOutdated)
            AgeSignalsErrorCode.APP_NOT_OWNED ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.UnauthorizedAppInstallation)
            AgeSignalsErrorCode.NO_ERROR,
            AgeSignalsErrorCode.API_NOT_AVAILABLE ->
                AgeSignalsService.AgeSignal.VerificationFailed(AgeSignalsService.VerificationError.NoError)
            else -> null
        }
    }

    // Example: a lower bound of 13 gives false and 18 gives true, while a missing bound gives
    // null, so adulthood stays unknown.
    private fun isUserAdult(ageSignalsResult: AgeSignalsResult): Boolean? {
        return when (val ageLower = ageSignalsResult.ageLower()) {
            null -> null
            else -> ageLower >= 18
        }
    }

}
