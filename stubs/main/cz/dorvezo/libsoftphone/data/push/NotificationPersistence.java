package cz.dorvezo.libsoftphone.data.push;

/**
 * Stands in for the SDK's server notification request data: whether the request stays as a
 * notification (Persistent) or is only flashed (Transient).
 */
public enum NotificationPersistence {
	Transient,
	Persistent
}
