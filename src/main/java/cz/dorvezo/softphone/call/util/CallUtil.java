/*
 * Static helpers over the engine's call list. The non-terminal filter is shared with
 * terminateAllSipCalls, which logs the reason once and then closes each call still running.
 */
package cz.dorvezo.softphone.call.util;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.stream.Stream;

/**
 * Facts about calls.
 */
public final class CallUtil {
	private CallUtil() {
	}

	/** The engine answered the call by itself (its "autoAnswered" attribute is 1). */
	public static boolean isAutoAnswered(CallEvent callEvent) {
		// A missing attribute gives false rather than an exception, since equals is called on the
		// literal.
		return "1".equals(callEvent.getAttribute("autoAnswered"));
	}

	/** The calls the engine knows of that are not over yet. */
	public static Stream<CallEvent> getNonTerminalCalls() {
		return Instance.Calls.getCalls().stream()
				.filter(call -> !Instance.Calls.getState(call).isTerminal());
	}

	/** Hangs up every SIP call that is not over (e.g. a web conference starts). */
	public static void terminateAllSipCalls(String reason) {
		new Log(CallUtil.class).info("Terminating all SIP calls: %s", reason);
		getNonTerminalCalls().forEach(Instance.Calls::close);
	}
}
