// Stand-in for Google Play services' availability check (GoogleApiAvailability), which this
// machine does not have: it answers whether the Play services package is installed.
package cz.dorvezo.util

import android.content.Context
import android.content.pm.PackageManager
import cz.dorvezo.ali.AndroidUtil

private const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"

fun isGooglePlayServicesAvailable(context: Context? = null): Boolean {
    val ctx = context ?: AndroidUtil.getContext()
    return try {
        ctx.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
