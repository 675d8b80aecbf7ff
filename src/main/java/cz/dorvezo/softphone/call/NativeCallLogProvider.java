/*
 * Keeps a volatile on/off flag that can be true only if the WRITE_CALL_LOG permission was granted
 * when it was set.
 */
package cz.dorvezo.softphone.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import cz.dorvezo.startup.ApplicationServices;

/**
 * Writes the app's calls into the device's call log while it is active.
 */
public class NativeCallLogProvider extends ApplicationServices.ServiceImpl {
	private volatile boolean mActive;

	/** The app may write the device's call log. */
	public static boolean isAvailable(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
	}

	public void setActive(Context context, boolean active) {
		// The permission is checked only here, so a later revoke leaves the flag true until
		// setActive runs again.
		mActive = active && isAvailable(context);
	}

	public boolean isActive() {
		return mActive;
	}
}
