package cz.dorvezo.cloudsoftphone.reset

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTerminatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun resetWithANewAccountRestartsIntoTheEnabledLoginAliasWithItsLink() {
        val alias = ComponentName(app, "cz.dorvezo.cloudsoftphone.LoginAlias")
        Embryo.getService(CloudNecromancer::class.java).resetWithNewAccount(ThemedCloudAccount("acme", "alice", "s3cret/1"), true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        val phoenix = shadowOf(app).nextStartedActivity
        val intent = IntentCompat.getParcelableArrayListExtra(phoenix, "phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(alias, intent.component)
        assertEquals("csc:alice:s3cret%2F1@acme", intent.dataString)
    }
}
