/*
 * Returns a MessageDigest for SHA-1 or SHA-256 and turns a missing algorithm provider into an
 * IllegalStateException, so callers need not handle a checked exception.
 */
package cz.dorvezo.commons.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests by name.
 */
public final class HashUtil {
	private HashUtil() {
	}

	public enum Algorithm {
		SHA1("SHA-1"),
		SHA256("SHA-256");

		private final String mName;

		Algorithm(String name) {
			mName = name;
		}
	}

	public static MessageDigest getDigest(Algorithm algorithm) {
		try {
			return MessageDigest.getInstance(algorithm.mName);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm.mName + " missing", e);
		}
	}
}
