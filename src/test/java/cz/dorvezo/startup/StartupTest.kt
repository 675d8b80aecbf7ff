/*
 * Verifies that startup has reached Ready before any activity exists, and that HomeActivity can
 * then be set up with an action bar.
 */
package cz.dorvezo.startup

import android.os.Looper
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun appStartsToHomeActivityWithLifecycleReady() {
        assertEquals(StartupLifecycle.State.Ready, Embryo.getStartupHandler().lifecycle.currentState)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Idling runs any work HomeActivity posted during setup before the action bar is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportActionBar)
    }
}
