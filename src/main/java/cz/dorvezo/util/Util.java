package cz.dorvezo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Small helpers over the app's context.
 */
public final class Util {
	private Util() {
	}

	/** Switches one of the app's manifest components on or off. */
	public static void enableComponent(Class<?> component, boolean enabled) {
		Context context = AndroidUtil.getContext();
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
