package cz.dorvezo.libsoftphone.contacts;

/**
 * Stands in for the native engine's contact sources: where a party's contact comes from.
 */
public enum ContactSource {
	ADDRESS_BOOK,
	WEB_SERVICE
}
