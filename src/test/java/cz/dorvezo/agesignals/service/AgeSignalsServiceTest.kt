/*
 * Robolectric tests of the age signals service through its flow. Each case puts the answer in a
 * system property, collects the signals on the main dispatcher while advancing the main looper's
 * fake clock, and then compares the collected list. The cases cover the pending-then-final order,
 * the disabled case, the mapping of answers to signals, and the retry timing.
 */
package cz.dorvezo.agesignals.service

import android.os.Looper
import cz.dorvezo.agesignals.service.AgeSignalsService.AgeSignal
import cz.dorvezo.agesignals.service.AgeSignalsService.RetryStrategy
import cz.dorvezo.agesignals.service.AgeSignalsService.VerificationError
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class AgeSignalsServiceTest {
    /**
     * A getter rather than a stored value, so every use asks the registry again.
     */
    private val service get() = Embryo.getService(AgeSignalsService::class.java)

    @After
    fun clearAnswer() {
        // The answer is a JVM-wide system property, so it is cleared after each test to keep it
        // from leaking into the next one.
        System.clearProperty(AgeSignalsAnswer.PROPERTY)
    }

    private fun verify(answer: String, retry: RetryStrategy = RetryStrategy.OneShot): List<AgeSignal> {
        System.setProperty(AgeSignalsAnswer.PROPERTY, answer)
        val signals = mutableListOf<AgeSignal>()
        val scope = MainScope()
        // Runs on the main dispatcher, whose work Robolectric executes only as the main looper is
        // advanced.
        scope.launch(Dispatchers.Main) { service.verifyUserAgeSignals(retry).toList(signals) }
        // One minute of fake time covers every delay these tests configure. The cancel ends any
        // collection still waiting, so the list is final when returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        scope.cancel()
        return signals
    }

    @Test
    fun registeredServiceGivesPendingThenTheFinalSignal() {
        // Each test sets the flag itself rather than relying on whatever value the preference
        // holds.
        GuiPreferences.instance().enableAgeVerification.set(true)
        assertEquals(true, service.shouldVerifyAgeSignals())
        // With verification enabled, Pending comes before the result. The next test shows that the
        // disabled case emits only Verified(null).
        assertEquals(listOf(AgeSignal.VerificationPending, AgeSignal.Verified(true)), verify("adult"))
    }

    @Test
    fun disabledVerificationGivesVerifiedUnknown() {
        GuiPreferences.instance().enableAgeVerification.set(false)
        assertEquals(listOf(AgeSignal.Verified(null)), verify("minor"))
    }

    @Test
    fun statusesAndErrorCodesMapToSignals() {
        GuiPreferences.instance().enableAgeVerification.set(true)
        val expected = mapOf(
            "minor" to AgeSignal.Verified(false),
            "supervised:13" to AgeSignal.Verified(false),
            "supervised:18" to AgeSignal.Verified(true),
            "unknown" to AgeSignal.VerificationFailed(VerificationError.UnknownUserStatus),
            "-3" to AgeSignal.VerificationFailed(VerificationError.NoNetwork),
            "-5" to AgeSignal.VerificationFailed(VerificationError.GooglePlayStoreOutdated),
            "-7" to AgeSignal.VerificationFailed(VerificationError.GooglePlayServicesOutdated),
            "-9" to AgeSignal.VerificationFailed(VerificationError.UnauthorizedAppInstallation),
            "-1" to AgeSignal.VerificationFailed(VerificationError.NoError),
        )
        // Only the last signal is compared, so a Pending emitted before it does not matter. The
        // answer string is the assertion message, which names the failing entry.
        expected.forEach { (answer, signal) -> assertEquals(answer, signal, verify(answer).last()) }
    }

    @Test
    fun failuresAreRetriedUntilTimeOut() {
        GuiPreferences.instance().enableAgeVerification.set(true)
        assertEquals(
            AgeSignal.VerificationFailed(VerificationError.TimeOut),
            verify("-100", RetryStrategy.Retry(3, 5.seconds)).last(),
        )
        // no attempt at all is a timeout
        assertEquals(AgeSignal.VerificationFailed(VerificationError.TimeOut), verify("adult", RetryStrategy.Retry(0, 1.seconds)).last())
    }

    @Test
    fun aRetryAfterAFailureCanSucceed() {
        GuiPreferences.instance().enableAgeVerification.set(true)
        System.setProperty(AgeSignalsAnswer.PROPERTY, "-8")
        val signals = mutableListOf<AgeSignal>()
        val scope = MainScope()
        scope.launch(Dispatchers.Main) { service.verifyUserAgeSignals(RetryStrategy.Retry(5, 5.seconds)).toList(signals) }
        // Six seconds leave the flow still retrying with only Pending emitted. The next five
        // seconds give it room for another attempt, which reads the new answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(AgeSignal.VerificationPending), signals)
        System.setProperty(AgeSignalsAnswer.PROPERTY, "adult")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        scope.cancel()
        assertEquals(listOf(AgeSignal.VerificationPending, AgeSignal.Verified(true)), signals)
    }
}
