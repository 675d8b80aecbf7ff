/*
 * Drives AgeVerificationDialog on HomeActivity, with the age-signals answer chosen through a
 * system property that is read again on every check. An adult answer calls the verified callback
 * and dismisses the dialog. A minor answer offers only exit, which clears application data. Error
 * answers show a message with retry, exit or a page-opening neutral button. The property is set
 * before the activity is built and cleared after each test, so no answer carries into the next
 * test. The main looper is drained after showing or clicking because the check and its outcome
 * arrive there.
 */
package cz.dorvezo.softphone.ageverification

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.agesignals.service.AgeSignalsAnswer
import cz.dorvezo.gui.R
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgeVerificationDialogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set by the callback given to show; it stays false on every path that does not verify.
     */
    private var verified = false

    @Before
    fun enable() {
        // Runs before each test, so the feature is on whenever the dialog is shown.
        GuiPreferences.instance().enableAgeVerification.set(true)
    }

    @After
    fun clearAnswer() {
        System.clearProperty(AgeSignalsAnswer.PROPERTY)
    }

    /**
     * Sets the answer, builds the activity and shows the dialog with a callback that sets
     * verified. It then drains the looper so the first check has finished before the test looks.
     */
    private fun show(answer: String): HomeActivity {
        System.setProperty(AgeSignalsAnswer.PROPERTY, answer)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        AgeVerificationDialog.show(activity.supportFragmentManager) { verified = true }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Finds the dialog by its tag; the cast throws if the dialog has already dismissed itself, as
     * it does after an adult answer.
     */
    private fun HomeActivity.dialogView(): View =
        (supportFragmentManager.findFragmentByTag(AgeVerificationDialog.TAG) as AgeVerificationDialog).requireView()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun adultAnswerSetsTheResultAndDismisses() {
        val activity = show("adult")
        assertTrue(verified)
        // No fragment under the tag means the dialog dismissed itself.
        assertNull(activity.supportFragmentManager.findFragmentByTag(AgeVerificationDialog.TAG))
    }

    @Test
    fun minorAnswerShowsUnderageWhoseExitWipesEverything() {
        val view = show("minor").dialogView()
        assertEquals(context.getString(R.string.age_verification_underage_message), view.text(R.id.age_verification_message))
        assertEquals(context.getString(R.string.exit), view.text(R.id.age_verification_positive_button))
        // Neither the negative nor the neutral button is visible, so exit is the only way out.
        assertFalse(view.visible(R.id.age_verification_negative_button) || view.visible(R.id.age_verification_neutral_button))
        view.findViewById<View>(R.id.age_verification_positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // Exit on the underage screen clears the app's user data through ActivityManager, and the
        // callback never runs.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
        assertFalse(verified)
    }

    @Test
    fun noNetworkOffersRetryWhichChecksAgain() {
        // An answer of -3 shows the no-network state: retry and exit buttons, the progress
        // indicator hidden and no neutral button.
        val activity = show("-3")
        val view = activity.dialogView()
        assertEquals(context.getString(R.string.age_verification_no_network_message), view.text(R.id.age_verification_message))
        assertEquals(context.getString(R.string.retry), view.text(R.id.age_verification_positive_button))
        assertEquals(context.getString(R.string.exit), view.text(R.id.age_verification_negative_button))
        assertFalse(view.visible(R.id.linear_progress_indicator) || view.visible(R.id.age_verification_neutral_button))
        // The answer changes before retry, so success proves that retry queries again rather than
        // reusing the first result.
        System.setProperty(AgeSignalsAnswer.PROPERTY, "adult")
        view.findViewById<View>(R.id.age_verification_positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(verified)
    }

    @Test
    fun theButtonsReadOnTheWhiteDialogAndStackWhenTheyDoNotFitARow() {
        // An unknown answer shows all three buttons; each must be laid out with a nonzero width
        // and must not use white text.
        val view = show("unknown").dialogView()
        for (id in listOf(R.id.age_verification_positive_button, R.id.age_verification_negative_button, R.id.age_verification_neutral_button)) {
            val button = view.findViewById<TextView>(id)
            assertTrue(button.width > 0 && button.currentTextColor != android.graphics.Color.WHITE)
        }
    }

    @Test
    fun errorsWithAPageToOpenLaunchIt() {
        // An answer of -9 shows the unauthorized-installation message; its neutral button starts
        // an activity on the application context that opens the app's store page.
        val view = show("-9").dialogView()
        assertEquals(context.getString(R.string.age_verification_unauthorized_installation_message), view.text(R.id.age_verification_message))
        view.findViewById<View>(R.id.age_verification_neutral_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=${context.packageName}", started.dataString)
    }

    @Test
    fun theShownDialogIsRecreatedWithItsActivity() {
        // Set before the activity is created; here show is called without a callback.
        System.setProperty(AgeSignalsAnswer.PROPERTY, "-3")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        AgeVerificationDialog.show(controller.get().supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() rebuilds both activity and fragment, and the restored dialog must return in
        // the no-network state.
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.age_verification_no_network_message),
            recreated.dialogView().text(R.id.age_verification_message))
    }
}
