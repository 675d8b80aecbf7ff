/*
 * Parses a dial action from text and returns null, or an empty Optional, for a missing or unknown
 * value.
 */
package cz.dorvezo.libsoftphone.data;

import java.util.Optional;

/**
 * What a dial does (a preference value, a deep link's "dialAction" parameter).
 */
public enum DialAction {
	VOICE_CALL;

	/** The action of that name (case ignored), or null. */
	public static DialAction from(String value) {
		if (value != null) {
			for (DialAction a : values()) {
				// Trims and ignores case, so " voice_call " yields VOICE_CALL, while null and
				// "video" yield null.
				if (a.name().equalsIgnoreCase(value.trim())) {
					return a;
				}
			}
		}
		return null;
	}

	public static Optional<DialAction> fromOptional(String value) {
		return Optional.ofNullable(from(value));
	}

	public static boolean isEmpty(DialAction action) {
		return action == null;
	}
}
