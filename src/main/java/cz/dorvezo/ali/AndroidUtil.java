/*
 * Static helpers for code that has no Context of its own. Each call fetches the application
 * context from Embryo.getApplicationCtx at call time, and through it loads drawables, colors,
 * bitmaps and pixel dimensions or asks for a system service. Other helpers test call integration
 * through TelecomUtil, read the display density or check a permission. Nothing is cached except
 * the main-thread handler.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.startup.Embryo;

/**
 * The app's context and what hangs on it, for code that has no context of its own.
 */
public final class AndroidUtil {
	/** A handler on the main thread. */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Private because the class only has static members.
	 */
	private AndroidUtil() {
	}

	public static Context getContext() {
		return Embryo.getApplicationCtx();
	}

	public static Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	public static Drawable getDrawable(int resId) {
		return ContextCompat.getDrawable(getContext(), resId);
	}

	public static int getColor(int resId) {
		return ContextCompat.getColor(getContext(), resId);
	}

	public static Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	/**
	 * getDimensionPixelSize rounds the dimension to whole pixels, so 10dp at density 2.0 gives 20.
	 */
	public static int getDimension(int resId) {
		return getResources().getDimensionPixelSize(resId);
	}

	public static Object getSystemService(String name) {
		return getContext().getSystemService(name);
	}

	/** The app's phone account is registered with the system telecom (either kind). */
	public static boolean isCallIntegrationEnabled() {
		// Present means TelecomUtil found an applicable handle, and an empty Optional gives false.
		return TelecomUtil.findApplicablePhoneAccountHandle(getContext()).isPresent();
	}

	/** The app's phone account is a system-managed one: the system's call UI and log run calls. */
	public static boolean isSystemManagedCallIntegrationEnabled() {
		return TelecomUtil.findSystemManagedPhoneAccountHandle(getContext()).isPresent();
	}

	// home screen: the tab row's drag distance

	/** The display's metrics. */
	public static AndroidMetrics getAndroidMetrics() {
		// Returns a new wrapper on every call, built over the resources' display metrics.
		return new AndroidMetrics(getResources().getDisplayMetrics());
	}

	public static final class AndroidMetrics {
		private final android.util.DisplayMetrics mMetrics;

		AndroidMetrics(android.util.DisplayMetrics metrics) {
			mMetrics = metrics;
		}

		/** Pixels per dp (e.g. 2.0). */
		public float getScreenDensity() {
			return mMetrics.density;
		}
	}

	/** Whether the app holds the permission. */
	public static boolean checkPermission(cz.dorvezo.libsoftphone.permission.Permission permission) {
		// Only delegates, so the Permission object decides how it is checked.
		return permission.isGranted();
	}
}
