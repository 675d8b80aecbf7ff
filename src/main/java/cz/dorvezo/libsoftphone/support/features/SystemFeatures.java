/*
 * Static lookups that hand out the telephony or telecom manager only when the package manager
 * reports the matching system feature, and null otherwise.
 */
package cz.dorvezo.libsoftphone.support.features;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * What the device offers.
 */
public final class SystemFeatures {
	private SystemFeatures() {
	}

	/** The telephony manager, or null on a device without telephony. */
	public static TelephonyManager getTelephonyManager(Context context) {
		// The feature is checked first, so a device lacking it yields null whatever
		// getSystemService would return.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return null;
		}
		return context.getSystemService(TelephonyManager.class);
	}

	public static boolean hasTelephonyManager(Context context) {
		// True only when the feature is present and the manager was obtained.
		return getTelephonyManager(context) != null;
	}

	/** The telecom manager, or null on a device without Telecom (no connection services). */
	public static android.telecom.TelecomManager getTelecomManager(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)) {
			return null;
		}
		return context.getSystemService(android.telecom.TelecomManager.class);
	}
}
