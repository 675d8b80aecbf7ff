/*
 * Counts which ContactSource values are usable right now, so the UI can decide whether to offer a
 * filter by source.
 */
package cz.dorvezo.contact;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.startup.Embryo;

/**
 * Which contact sources the user can choose between.
 */
public final class ContactFilterHelper {
	private ContactFilterHelper() {
	}

	/** True when more than one contact source is available, so a source filter makes sense. */
	public static boolean isMultipleContactSources() {
		int count = 0;
		for (ContactSource source : ContactSource.values()) {
			if (isAvailable(source)) {
				count++;
			}
		}
		return count > 1;
	}

	private static boolean isAvailable(ContactSource source) {
		// The address book counts only while READ_CONTACTS is granted, and every other source
		// counts as unavailable, so the count here reaches at most one.
		if (source == ContactSource.ADDRESS_BOOK) {
			return ContextCompat.checkSelfPermission(Embryo.getApplicationCtx(), Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED;
		}
		// The other sources are directories the engine serves; the engine stand-in has none.
		return false;
	}
}
