/*
 * Defines the age signals verification service, registered at the persistent runtime level, with
 * sealed types for outcomes, error reasons and retry behaviour. Implementations report progress
 * and results as a flow of AgeSignal values, and the LiveData variant wraps that flow. Both entry
 * points default to the shared retry strategy.
 */
package cz.dorvezo.agesignals.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface AgeSignalsService : ApplicationServices.Service {

    /**
     * Reasons carried by VerificationFailed, which also allows NoError as a reason.
     */
    sealed interface VerificationError {
        data object NoError : VerificationError

        data object NoNetwork : VerificationError
        data object GooglePlayStoreOutdated : VerificationError
        data object GooglePlayServicesOutdated : VerificationError
        data object Cancelled : VerificationError
        data object TimeOut : VerificationError
        data object UnauthorizedAppInstallation : VerificationError

        data object UnknownUserStatus : VerificationError
    }

    sealed interface AgeSignal {
        /**
         * isUserAdult is nullable, so a Verified result can come without an adult or minor answer.
         */
        data class Verified(
            val isUserAdult: Boolean?
        ) : AgeSignal
        data class VerificationFailed(val error: VerificationError) : AgeSignal
        /**
         * Emitted while verification is still running.
         */
        data object VerificationPending : AgeSignal
    }

    sealed interface RetryStrategy {
        data object OneShot : RetryStrategy
        /**
         * attempts and interval are not range-checked here.
         */
        data class Retry(val attempts: Int, val interval: Duration) : RetryStrategy

        companion object {
            /**
             * For example, five attempts spaced five seconds apart.
             */
            fun defaultStrategy(): RetryStrategy = Retry(5, 5.toDuration(DurationUnit.SECONDS))
        }
    }

    /**
     * Whether age signals verification should be performed.
     */
    fun shouldVerifyAgeSignals(): Boolean

    /**
     * Emits the verification states of the user's age signals.
     */
    fun verifyUserAgeSignals(retry: RetryStrategy = RetryStrategy.defaultStrategy()): Flow<AgeSignal>

    /**
     * asLiveData collects the flow only while observers are active, and each call builds a new
     * flow.
     */
    fun verifyUserAgeSignalsLiveData(retry: RetryStrategy = RetryStrategy.defaultStrategy()): LiveData<AgeSignal> {
        return verifyUserAgeSignals(retry).asLiveData()
    }
}
