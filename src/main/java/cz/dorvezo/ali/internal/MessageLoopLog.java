/*
 * Creates the loggers of the message-loop classes as plain Log instances.
 */
package cz.dorvezo.ali.internal;

import cz.dorvezo.ali.Log;

/**
 * Loggers of the ali message loop.
 */
final class MessageLoopLog {
	private MessageLoopLog() {
	}

	static Log createLog(Class<?> cls) {
		return new Log(cls);
	}
}
