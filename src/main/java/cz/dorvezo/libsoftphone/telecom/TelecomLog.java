/*
 * Builds a Log for a class, for the Telecom integration's classes.
 */
package cz.dorvezo.libsoftphone.telecom;

import cz.dorvezo.ali.Log;

/**
 * Logs of the Telecom integration.
 */
public final class TelecomLog {
	private TelecomLog() {
	}

	public static Log createLog(Class<?> cls) {
		return new Log(cls);
	}
}
