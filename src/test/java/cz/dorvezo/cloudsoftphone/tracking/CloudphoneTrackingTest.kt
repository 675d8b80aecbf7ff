/*
 * Checks that the tracking service is the Crashlytics-backed implementation, that its cloud_id key
 * follows the provCode setting, and that submitted exceptions are recorded. Setting the value
 * alone is not enough: onChanged must be called and the main looper drained before the key
 * updates.
 */
package cz.dorvezo.cloudsoftphone.tracking

import android.os.Looper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudphoneTrackingTest {
    @Test
    fun cloudIdFollowsProvCodeAndExceptionsAreRecorded() {
        val service = Embryo.getService(TrackingService::class.java)
        assertTrue(service is CloudphoneTrackingImpl)
        val crashlytics = FirebaseCrashlytics.getInstance()
        // With no provCode set yet, the key holds an empty string.
        assertEquals("", crashlytics.customKeys["cloud_id"])
        assertEquals("25.3.79", crashlytics.customKeys["library_version"])
        Instance.Settings.setValue("provCode", "acme")
        Instance.Settings.onChanged("provCode")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("acme", crashlytics.customKeys["cloud_id"])
        val error = IllegalStateException("boom")
        service.submitException(error)
        // assertSame proves the very throwable passed in was recorded, not an equal one.
        assertSame(error, crashlytics.recordedExceptions.last())
    }
}
