/*
 * Drives a cloud logout from start to finish under Robolectric. A new account goes to the cloud
 * reset service, the reset screen is built from the intent that service recorded, its logout
 * question is confirmed, and the test then inspects the restart request left for ProcessPhoenix.
 * The setting written first limits the allowed modes, so the screen asks one question instead of
 * offering a choice.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.forms.activity.ResetActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CloudTerminatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aNewAccountLogsOutAsResetModesAllowAndRestartsIntoTheEnabledLoginAliasWithItsLink() {
        // With resetModes set to logout alone there is no reset option to offer, which is why the
        // latest dialog must be the logout question.
        Instance.Settings.setValue("resetModes", "logout")
        Embryo.getService(CloudNecromancer::class.java)
            .startResetOrLogoutFlowWithNewAccount(ThemedCloudAccount("acme", "alice", "s3cret/1"))
        // Robolectric records started activities without launching them, so the reset screen is
        // built from the recorded intent.
        Robolectric.buildActivity(ResetActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // the only mode allowed: the user confirms the logout
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.logout_question), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so any work queued by the confirmation has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val alias = ComponentName(app, "cz.dorvezo.cloudsoftphone.LoginAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        val phoenix = shadowOf(app).nextStartedActivity
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", app.packageManager.resolveActivity(phoenix, 0)?.activityInfo?.name)
        // ProcessPhoenix carries its restart intents as a parcelable list extra, and exactly one
        // is expected here.
        val intent = IntentCompat.getParcelableArrayListExtra(phoenix, "phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(alias, intent.component)
        // The account's three fields make up the link: the second and third come before the @ and
        // the first after it, and the slash in s3cret/1 is percent-encoded to give s3cret%2F1.
        assertEquals("csc:alice:s3cret%2F1@acme", intent.dataString)
    }
}
