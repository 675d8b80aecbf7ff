/*
 * Immutable wrapper of the number part of a link, built only through parse.
 */
package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The number (or SIP address) a call or message link points at, e.g. "tel:+420123",
 * "sip:alice@example.org", "smsto:123?body=hi" or "scheme://123".
 */
public final class TelecomNumber {
	private final String mNumber;

	private TelecomNumber(String number) {
		mNumber = number;
	}

	/**
	 * Reads the number from the scheme-specific part of the uri: a leading "//" is dropped, and so
	 * are the query and the fragment. Returns null for a null uri or when no number is left.
	 */
	@Nullable
	public static TelecomNumber parse(@Nullable Uri uri) {
		if (uri == null) {
			return null;
		}
		String ssp = uri.getSchemeSpecificPart();
		if (ssp == null) {
			return null;
		}
		if (ssp.startsWith("//")) {
			ssp = ssp.substring(2);
		}
		int query = ssp.indexOf('?');
		if (query >= 0) {
			ssp = ssp.substring(0, query);
		}
		// Trailing slashes are removed before the trim, so a slash followed by a space stays in
		// the number.
		while (ssp.endsWith("/")) {
			ssp = ssp.substring(0, ssp.length() - 1);
		}
		ssp = ssp.trim();
		if (TextUtils.isEmpty(ssp)) {
			return null;
		}
		return new TelecomNumber(ssp);
	}

	@NonNull
	public String getNumber() {
		return mNumber;
	}

	@NonNull
	@Override
	public String toString() {
		return mNumber;
	}
}
