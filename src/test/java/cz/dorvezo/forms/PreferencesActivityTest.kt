package cz.dorvezo.forms

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.forms.activity.PreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    private fun open(form: String): PreferencesActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PreferencesActivity::class.java)
            .putExtra(PreferencesActivity.EXTRA_FORM_NAME, form)
        return Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    }

    @Test
    fun settingsFormOpensItsSubForms() {
        val activity = open("settings")
        assertEquals("Settings", activity.title)
        val prefs = activity.form.items.first { it.title == "Preferences" }
        (prefs.getView(activity) as TextView).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("preferences", next.getStringExtra(PreferencesActivity.EXTRA_FORM_NAME))
    }
}
