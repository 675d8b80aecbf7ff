/*
 * Builds the string form of a contact's lookup URI by appending the lookup key as a path segment
 * to ContactsContract's content lookup URI.
 */
package cz.dorvezo.libsoftphone.internal.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's address book.
 */
public final class ContactsUtil {
	private ContactsUtil() {
	}

	/** The contact's lookup URI, from its lookup key. */
	public static String getLookupUri(String lookupKey) {
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey).toString();
	}
}
