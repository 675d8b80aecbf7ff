/*
 * Gives the app's launcher label, from a given context or from the application context.
 */
package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.startup.Embryo;

/**
 * Facts about the app itself.
 */
public final class ApplicationUtil {
	private ApplicationUtil() {
	}

	/** The app's label as the launcher shows it. */
	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Uses the application context held by Embryo.
	 */
	public static String getApplicationName() {
		return getApplicationName(Embryo.getApplicationCtx());
	}
}
