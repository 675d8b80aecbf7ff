package cz.dorvezo.libsoftphone.data.push;

/**
 * Stands in for the SDK's server notification request data: its priority.
 */
public enum NotificationRequestPriority {
	Normal,
	High
}
