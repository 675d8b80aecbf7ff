/*
 * Shows short or long toasts with the application context, always on the main thread.
 */
package cz.dorvezo.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cz.dorvezo.startup.Embryo;

/**
 * Toasts from any thread.
 */
public final class ToastUtil {
	private ToastUtil() {
	}

	public static void shortToast(String text) {
		show(text, Toast.LENGTH_SHORT);
	}

	public static void longToast(String text) {
		show(text, Toast.LENGTH_LONG);
	}

	private static void show(String text, int duration) {
		Runnable r = () -> Toast.makeText(Embryo.getApplicationCtx(), text, duration).show();
		// On the main thread the toast shows at once. From any other thread it is posted to the
		// main looper and shows after this call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/** A long toast of a string resource. */
	public static void longToast(@androidx.annotation.StringRes int resId) {
		longToast(Embryo.getApplicationCtx().getString(resId));
	}
}
