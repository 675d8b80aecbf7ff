@file:JvmName("GooglePlayServices")

package cz.dorvezo.util

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import cz.dorvezo.startup.Embryo

/**
 * Whether Google Play services are installed and usable on this device.
 */
fun isGooglePlayServicesAvailable(context: Context? = null): Boolean =
    GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context ?: Embryo.getApplicationCtx()) == ConnectionResult.SUCCESS
