/*
 * Checks that strings delivered by provisioning replace packaged string resources. The override
 * must reach both the application context and an activity built afterwards, while the branded app
 * name and names without a provisioned value keep their packaged text. The document goes through
 * ProvisioningService.onProvisioned, and getString is read back after it.
 */
package cz.dorvezo.theme.res

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.ali.Xml
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun provisionedStringReplacesResourceTextInAppAndActivities() {
        assertEquals("Share", app.getString(R.string.share))
        Embryo.getService(ProvisioningService::class.java).onProvisioned(Xml.parse(
            "<prov><strings><string name=\"share\">Teilen</string><string name=\"app_name\">Other</string>" +
                "<string name=\"chime_meeting_recordings_expire_at_1\">Bis %1\$s</string></strings></prov>"))
        assertEquals("Teilen", app.getString(R.string.share))
        // The escaped \$ leaves a real %1$s in the XML, which getString still formats: "Bis %1$s"
        // with "morgen" gives "Bis morgen".
        assertEquals("Bis morgen", app.getString(R.string.chime_meeting_recordings_expire_at_1, "morgen"))
        // a name branded at the Android level keeps its packaged value
        assertEquals("Cloud Softphone", app.getString(R.string.app_name))
        // a string provisioning did not give comes from the resources
        assertEquals("Delete", app.getString(R.string.delete))
        val intent = Intent(app, PreferencesActivity::class.java)
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
        // An activity built after provisioning sees the same replacement, so activity resources
        // are covered too.
        assertEquals("Teilen", activity.getString(R.string.share))
    }

    @Test
    fun systemValuesAreNeverCustomised() {
        // Both a name starting with abc_ and one starting with config_ must count as system
        // values, while the app's own "share" must not.
        assertEquals(true, ResourcesProvider.isSystemValue("abc_action_bar_home_description"))
        assertEquals(true, ResourcesProvider.isSystemValue("config_x"))
        assertEquals(false, ResourcesProvider.isSystemValue("share"))
    }
}
