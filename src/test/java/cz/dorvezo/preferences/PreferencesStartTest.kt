/*
 * Checks application start-up. After the main looper drains, the engine Instance is initialized,
 * and its preferences object is the one CloudphonePreferences that
 * CloudphonePreferences.instance() and GuiPreferences.peekInstance() both return. It then looks
 * for the results of the start-up hooks named in the comments.
 */
package cz.dorvezo.preferences

import android.os.Looper
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.content.NativeSoftphoneGuiAndroidSoftphoneAppInterface
import cz.dorvezo.softphone.content.SoftphoneUrlCommandProcessorJavaAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreferencesStartTest {
    @Test
    fun appStartsWithCloudphonePreferencesPublishedAndInitialized() {
        // Drained first so that every start-up step posted to the main looper has run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Instance.isInitialized())
        val prefs = Instance.preferences
        assertTrue(prefs is CloudphonePreferences)
        assertSame(prefs, CloudphonePreferences.instance())
        assertSame(prefs, GuiPreferences.peekInstance())
        // overrideDefaults ran: the cloud app holds one account at most, GSP shows flags
        assertEquals(1, CloudphonePreferences.instance().maxAccounts.get())
        assertEquals(false, CloudphonePreferences.instance().noFlags.get())
        // onInitialized ran: the storages exist; the engine holds the GUI interfaces
        CloudphonePreferences.instance().getQuickDialStorage()
        assertTrue(Instance.getUrlCommandProcessor() is SoftphoneUrlCommandProcessorJavaAppInterface)
        assertTrue(Instance.getAppInterface() is NativeSoftphoneGuiAndroidSoftphoneAppInterface)
    }
}
