/*
 * Adds custom keys to Crashlytics reports when the service starts, and records handled exceptions
 * there. Subclasses can override initFirebaseCustomKeys to add more keys through
 * setFirebaseCustomKey, calling super to keep the library version key.
 */
package cz.dorvezo.softphone.tracking

import com.google.firebase.crashlytics.FirebaseCrashlytics
import cz.dorvezo.config.GuiSoftphoneBuildConfig
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.startup.ApplicationServices

/**
 * Crash reporting through Firebase Crashlytics: the reports carry the custom keys set in
 * [initFirebaseCustomKeys], and [submitException] records handled exceptions.
 */
open class SoftphoneTrackingImpl : ApplicationServices.ServiceImpl(), TrackingService {

    override fun onServiceStarted() {
        super.onServiceStarted()
        // The keys are set after the base start hook, so reports recorded from then on carry them.
        initFirebaseCustomKeys()
    }

    protected open fun initFirebaseCustomKeys() {
        setFirebaseCustomKey(LIBRARY_VERSION_KEY, GuiSoftphoneBuildConfig.getLibraryVersion())
    }

    protected fun setFirebaseCustomKey(key: String, value: String) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun submitException(t: Throwable) {
        // Crashlytics records this as a non-fatal report; the app keeps running.
        FirebaseCrashlytics.getInstance().recordException(t)
    }

    companion object {
        private const val LIBRARY_VERSION_KEY = "library_version"
    }
}
