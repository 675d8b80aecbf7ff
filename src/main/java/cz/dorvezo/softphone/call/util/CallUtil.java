package cz.dorvezo.softphone.call.util;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Facts about calls.
 */
public final class CallUtil {
	private CallUtil() {
	}

	/** The engine answered the call by itself (its "autoAnswered" attribute is 1). */
	public static boolean isAutoAnswered(CallEvent callEvent) {
		return "1".equals(callEvent.getAttribute("autoAnswered"));
	}
}
