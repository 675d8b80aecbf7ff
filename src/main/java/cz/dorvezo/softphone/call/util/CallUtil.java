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

	/** The calls the engine knows of that are not over yet. */
	public static java.util.stream.Stream<CallEvent> getNonTerminalCalls() {
		return cz.dorvezo.libsoftphone.Instance.Calls.getCalls().stream()
				.filter(call -> !cz.dorvezo.libsoftphone.Instance.Calls.getState(call).isTerminal());
	}

	/** Hangs up every SIP call that is not over (e.g. a web conference starts). */
	public static void terminateAllSipCalls(String reason) {
		new cz.dorvezo.ali.Log(CallUtil.class).info("Terminating all SIP calls: %s", reason);
		getNonTerminalCalls().forEach(cz.dorvezo.libsoftphone.Instance.Calls::close);
	}
}
