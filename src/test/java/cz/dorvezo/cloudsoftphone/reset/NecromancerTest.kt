package cz.dorvezo.cloudsoftphone.reset

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.core.os.LocaleListCompat
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.backup.NativeBackupService
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.util.LocaleUtil
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NecromancerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val necromancer get() = Embryo.getService(Necromancer::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun prefsFile(name: String) = File(app.dataDir, "shared_prefs/$name.xml")

    private fun writePrefs(name: String) = app.getSharedPreferences(name, 0).edit().putString("k", "v").commit()

    /** The intents ProcessPhoenix was asked to start in the new process. */
    private fun rebirthIntents(): List<Intent> {
        val phoenix = shadowOf(app).nextStartedActivity
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", phoenix.component?.className)
        return IntentCompat.getParcelableArrayListExtra(phoenix, "phoenix_restart_intents", Intent::class.java)!!
    }

    @Test
    fun resetDeletesPreferencesCallsListenersOnceAndRestartsIntoTheLauncher() {
        writePrefs("user_settings")
        writePrefs("com.google.android.keep")
        val modes = mutableListOf<ResetMode>()
        necromancer.addBeforeResetListener { modes += it }
        necromancer.resetAndRestart(true)
        idle()
        assertFalse(prefsFile("user_settings").exists())
        assertTrue(prefsFile("com.google.android.keep").exists())
        assertEquals(listOf(ResetMode.Reset), modes)
        // the engine finished its reset
        assertFalse(Instance.isInitialized())
        assertEquals(HomeActivity::class.java.name, rebirthIntents().single().component?.className)
        necromancer.logoutAndKillProcess(true)
        idle()
        assertEquals(listOf(ResetMode.Reset), modes)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun theLocaleGoesIntoTheBackupAndComesBackFromItAtTheNextStart() {
        LocaleUtil.set(LocaleListCompat.forLanguageTags("cs"))
        assertTrue(NativeBackupService.backupNow())
        LocaleUtil.set(LocaleListCompat.getEmptyLocaleList())
        Embryo.start(app)
        assertEquals("cs", LocaleUtil.get().toLanguageTags())
    }

    @Test
    fun stopEndsTheSdkAndKillsTheProcessAndFullWipeClearsUserData() {
        necromancer.stopSDKAndKillProcess()
        assertFalse(Instance.isInitialized())
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        necromancer.fullyWipeEverythingAndKillProcess()
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}
