/*
 * Maps the process importance the system reports onto four coarse levels, ordered from most to
 * least important, and compares levels by that order.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.ActivityManager;

/**
 * How important the app's process is to the system, most important first.
 */
public enum ProcessImportance {
	Foreground,
	Visible,
	Service,
	Background;

	public static ProcessImportance getCurrent() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Smaller importance values mean more important, so the thresholds are tried in rising
		// order. For example, a foreground service (125) passes 100 but not 200 and counts as
		// Visible.
		if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			return Foreground;
		} else if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
			return Visible;
		} else if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
			return Service;
		}
		return Background;
	}

	/** At least as important as {@code other}. */
	public boolean isAtLeast(ProcessImportance other) {
		// Relies on declaration order: Visible.isAtLeast(Service) is true because ordinal 1 <= 2.
		// Reordering the constants changes every comparison.
		return ordinal() <= other.ordinal();
	}
}
