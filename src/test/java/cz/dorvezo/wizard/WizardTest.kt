/*
 * Runs the first-start wizard under Robolectric: HomeActivity hands off to WizardActivity, which
 * walks the steps named in the initialWizardSteps preference. Age verification is enabled and
 * answered through the AgeSignalsAnswer system property, so the age step completes without input.
 * The tests then check the exit button of the Google Play step, the return to HomeActivity after
 * the last step, how WizardFragmentService turns the step list into fragments, and when the EULA
 * step is used.
 */
package cz.dorvezo.wizard

import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.widget.Button
import cz.dorvezo.agesignals.service.AgeSignalsAnswer
import cz.dorvezo.cloudsoftphone.wizard.CalendarPermissionFragment
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.startup.Embryo
import cz.dorvezo.wizard.fragment.OEMFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    @Before
    fun enable() {
        GuiPreferences.instance().enableAgeVerification.set(true)
        // "adult" makes the age check report a verified adult. The @After method clears the
        // property so later tests get no fixed answer.
        System.setProperty(AgeSignalsAnswer.PROPERTY, "adult")
    }

    @After
    fun clearAnswer() {
        System.clearProperty(AgeSignalsAnswer.PROPERTY)
    }

    private fun startWizardFromHome(): WizardActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // While wizard steps remain, HomeActivity finishes at once and starts the wizard; its
        // intent is replayed into a real WizardActivity.
        assertTrue(home.isFinishing)
        val intent = shadowOf(home).nextStartedActivity
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, intent).setup().get()
        // Idling lets the age check answer and the wizard move past the age step.
        shadowOf(Looper.getMainLooper()).idle()
        return wizard
    }

    @Test
    fun firstStartShowsTheAgeThenTheGooglePlayStepWhoseNextExits() {
        Instance.preferences.initialWizardSteps.set("AgeVerification, GooglePlaySupport")
        val wizard = startWizardFromHome()
        // verified: the wizard moved on to the Google Play step, as this machine has no Play services
        val step = wizard.supportFragmentManager.findFragmentById(R.id.wizard_content)
        assertTrue(step is GooglePlaySupportFragment)
        val next = wizard.findViewById<Button>(R.id.wizard_next)
        assertEquals(wizard.getString(R.string.exit), next.text.toString())
        assertTrue(next.isEnabled)
        // Clicking Exit kills the process, which ShadowProcess records instead of ending the test
        // run.
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun afterTheLastStepTheWizardOpensHome() {
        Instance.preferences.initialWizardSteps.set("AgeVerification")
        val wizard = startWizardFromHome()
        // With only the age step listed, completing it ends the wizard and starts HomeActivity.
        assertTrue(wizard.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(wizard).nextStartedActivity.component?.className)
        // done steps are not shown again
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A second HomeActivity must stay open, because the completed step no longer sends it to
        // the wizard.
        assertTrue(!home.isFinishing)
    }

    @Test
    fun stepsFollowThePreferenceOnceEachAndTheCloudEulaRule() {
        val service = Embryo.getService(WizardFragmentService::class.java)
        Instance.preferences.initialWizardSteps.set("EULA, CalendarPermission;Bogus OEM,EULA")
        // "EULA, CalendarPermission;Bogus OEM,EULA" is split at commas, semicolons and spaces. The
        // unknown "Bogus" is dropped, and both EULA entries drop out because no EULA address is
        // set, which leaves CalendarPermission, then OEM.
        val steps = service.buildFragmentCollection().toList()
        assertEquals(listOf(CalendarPermissionFragment::class.java, OEMFragment::class.java), steps.map { it.javaClass })
        // no EULA address: agreed and skipped
        assertEquals(true, GuiPreferences.instance().eulaAgreed.get())
        // A second build returns the very same first fragment object, so built fragments are
        // reused rather than recreated.
        assertSame(steps[0], service.buildFragmentCollection().first())
    }

    @Test
    fun eulaStepWithAnAddressAndAWebView() {
        GuiPreferences.instance().eulaUrl.set("https://eula.example/")
        // The cloud EULA step needs a WebView package as well as an address.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        Instance.preferences.initialWizardSteps.set("EULA")
        val steps = Embryo.getService(WizardFragmentService::class.java).buildFragmentCollection()
        assertTrue(steps.single() is CloudEulaFragment)
    }
}
