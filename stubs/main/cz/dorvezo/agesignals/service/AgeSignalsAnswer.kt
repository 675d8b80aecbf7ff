// Stand-in for Google Play's answer to the age check, which this machine (no Play Store) can't
// give: when the system property "agesignals.answer" is set, the check is answered by the age
// signals library's own FakeAgeSignalsManager; otherwise it goes to the library's real
// AgeSignalsManagerFactory. Answers: "adult" (verified adult), "minor" (supervised, approval
// denied), "supervised:<lower age>", "unknown" (unknown status), or an AgeSignalsErrorCode number
// (e.g. -3, no network), which fails the check with an AgeSignalsException of that code.
package cz.dorvezo.agesignals.service

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager

object AgeSignalsAnswer {
    const val PROPERTY = "agesignals.answer"

    /** The age signals service the app registers, asking the manager chosen for each check. */
    @JvmStatic
    fun newService(): AgeSignalsService = GuiAgeSignalsServiceImpl(ageSignalsManagerFactory = { manager(this) })

    private fun manager(context: Context): AgeSignalsManager {
        val answer = System.getProperty(PROPERTY)?.trim()
        if (answer.isNullOrEmpty()) return AgeSignalsManagerFactory.create(context)
        return FakeAgeSignalsManager().apply {
            when {
                answer == "adult" -> setNextAgeSignalsResult(result(AgeSignalsVerificationStatus.VERIFIED))
                answer == "minor" -> setNextAgeSignalsResult(result(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED))
                answer == "unknown" -> setNextAgeSignalsResult(result(AgeSignalsVerificationStatus.UNKNOWN))
                answer.startsWith("supervised:") -> setNextAgeSignalsResult(
                    result(AgeSignalsVerificationStatus.SUPERVISED, answer.substringAfter(':').toInt())
                )
                else -> setNextAgeSignalsException(AgeSignalsException(answer.toInt()))
            }
        }
    }

    private fun result(status: Int, ageLower: Int? = null): AgeSignalsResult =
        AgeSignalsResult.builder().setUserStatus(status).setAgeLower(ageLower).build()
}
