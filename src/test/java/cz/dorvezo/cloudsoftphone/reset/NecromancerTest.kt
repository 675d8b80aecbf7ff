/*
 * Exercises the reset, logout, backup and process-ending paths of the shared reset services. Each
 * test gets the services from Embryo, writes marker preference files, triggers a flow and drains
 * the main looper. It then checks files on disk, listener calls, engine state and the intents
 * ProcessPhoenix received. Flows that show the reset screen are followed by building ResetActivity
 * from the recorded intent, because Robolectric does not launch it.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.core.os.LocaleListCompat
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.util.LocaleUtil
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import cz.dorvezo.forms.activity.ResetActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NecromancerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks Embryo again instead of holding one instance for the life of the
     * test object.
     */
    private val necromancer get() = Embryo.getService(Necromancer::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Preferences are committed to this XML path under the data directory, so the file's presence
     * shows whether a reset removed that store.
     */
    private fun prefsFile(name: String) = File(app.dataDir, "shared_prefs/$name.xml")

    /**
     * commit() writes synchronously, so the file exists before any reset runs.
     */
    private fun writePrefs(name: String) = app.getSharedPreferences(name, 0).edit().putString("k", "v").commit()

    /** The intents ProcessPhoenix was asked to start in the new process. */
    private fun rebirthIntents(): List<Intent> {
        // Reads and consumes the next recorded start, so calling this twice would return a later
        // activity.
        val phoenix = shadowOf(app).nextStartedActivity
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", phoenix.component?.className)
        // declared in the app's manifest, in ProcessPhoenix's own process
        assertEquals(":phoenix", app.packageManager.resolveActivity(phoenix, 0)?.activityInfo?.processName?.removePrefix(app.packageName))
        return IntentCompat.getParcelableArrayListExtra(phoenix, "phoenix_restart_intents", Intent::class.java)!!
    }

    @Test
    fun resetDeletesPreferencesCallsListenersOnceAndRestartsIntoTheLauncher() {
        writePrefs("user_settings")
        // A store under a Google package name is written as a control: the reset must leave it in
        // place while removing user_settings.
        writePrefs("com.google.android.keep")
        val modes = mutableListOf<ResetMode>()
        necromancer.addBeforeResetListener { modes += it }
        // Listeners registered before the call receive the reset mode, and the single Reset entry
        // shows they run once per reset.
        necromancer.resetAndRestart(true)
        idle()
        assertFalse(prefsFile("user_settings").exists())
        assertTrue(prefsFile("com.google.android.keep").exists())
        assertEquals(listOf(ResetMode.Reset), modes)
        // the engine finished its reset
        assertFalse(Instance.isInitialized())
        assertEquals(HomeActivity::class.java.name, rebirthIntents().single().component?.className)
    }

    @Test
    fun theResetScreenAsksBeforeResetting() {
        val cloudNecromancer = Embryo.getService(CloudNecromancer::class.java)
        writePrefs("user_settings")
        // The flow only opens the screen, so the preference file must survive until the dialog is
        // confirmed.
        cloudNecromancer.startResetFlow(true)
        val screen = Robolectric.buildActivity(ResetActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(prefsFile("user_settings").exists())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming both finishes the reset screen and deletes the stores.
        assertTrue(screen.isFinishing)
        assertFalse(prefsFile("user_settings").exists())
    }

    @Test
    fun theLogoutScreenWithoutQuestionsLogsOutAtOnce() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Embryo.getService(CloudNecromancer::class.java).startLogoutFlow(false)
        Robolectric.buildActivity(ResetActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle()
        // A null latest dialog shows that no confirmation was created when questions are off.
        assertNull(ShadowDialog.getLatestDialog())
        // not the user's own logout: the logged-out notification tells of it
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun theUsersBackupHoldsTheLocaleWhichComesBackAtTheNextStart() {
        // The locale is set before the backup so the backup captures it. Clearing it afterwards
        // and starting Embryo again shows the value came back from the backup and not from memory.
        LocaleUtil.set(LocaleListCompat.forLanguageTags("cs"))
        var backedUp: Boolean? = null
        Embryo.getService(CloudNecromancer::class.java).backupCurrentUser(object : CloudNecromancer.OnBackupComplete {
            override fun onBackupComplete(success: Boolean) {
                backedUp = success
            }
        })
        // The callback may be posted, so the looper is drained before backedUp is read.
        idle()
        assertEquals(true, backedUp)
        LocaleUtil.set(LocaleListCompat.getEmptyLocaleList())
        Embryo.start(app)
        assertEquals("cs", LocaleUtil.get().toLanguageTags())
    }

    @Test
    fun stopEndsTheSdkAndKillsTheProcessAndFullWipeClearsUserData() {
        // Robolectric records the kill instead of ending the test process, so the lines after it
        // still run.
        necromancer.stopSDKAndKillProcess()
        assertFalse(Instance.isInitialized())
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // The full wipe is checked through the ActivityManager shadow, which records that user
        // data was cleared.
        necromancer.fullyWipeEverythingAndKillProcess()
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}
