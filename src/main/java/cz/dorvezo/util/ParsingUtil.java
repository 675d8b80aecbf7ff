/*
 * Bridges a Kotlin Optional helper to Java.
 */
package cz.dorvezo.util;

import android.net.Uri;

import cz.dorvezo.android.commonsKt.DataExtKtKt;

/**
 * Parsing helpers of the Java code.
 */
public final class ParsingUtil {
	private ParsingUtil() {
	}

	/** The uri in its RFC 2396 form ("scheme://..."); see {@code Uri.convertToRFC2396()}. */
	public static Uri convertToRFC2396(Uri uri) {
		// An empty result becomes null.
		return DataExtKtKt.convertToRFC2396(uri).orElse(null);
	}
}
