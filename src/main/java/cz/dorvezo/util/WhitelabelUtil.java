/*
 * Holds a fixed, unmodifiable set of resource names that branded builds own at the Android level,
 * currently only app_name. Callers get the same set instance on every call.
 */
package cz.dorvezo.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Resources a branded build sets at the Android level (the launcher's name, ...), which the
 * provisioned strings never replace.
 */
public final class WhitelabelUtil {
	private static final Collection<String> ANDROID_RESOURCE_NAMES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("app_name")));

	private WhitelabelUtil() {
	}

	public static Collection<String> getAllAndroidResourceNames() {
		return ANDROID_RESOURCE_NAMES;
	}
}
