/*
 * Holds a fixed set of supported integration modes. Static helpers answer membership questions and
 * take the instance explicitly.
 */
package cz.dorvezo.libsoftphone.internal.oem;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The call integration modes ("managed", "bestEffort", "off") a device supports.
 */
public final class CallIntegrationSupport {
	private final Set<String> mModes;

	public CallIntegrationSupport(String... modes) {
		// Copying into a LinkedHashSet drops duplicates, keeps the given order and detaches the
		// set from the caller's array. The unmodifiable wrapper makes it read-only.
		mModes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(modes)));
	}

	public static boolean isStringModeSupported(CallIntegrationSupport support, String mode) {
		// Exact, case-sensitive match, so "BestEffort" is not found.
		return support.mModes.contains(mode);
	}

	public static boolean isBestEffortSupported(CallIntegrationSupport support) {
		return support.mModes.contains("bestEffort");
	}
}
