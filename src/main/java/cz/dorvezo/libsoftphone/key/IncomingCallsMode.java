/*
 * Resolves incoming-call modes from the global preference and each account's "icm" override.
 * Incoming calls count as enabled unless the global mode is "off". An account keeps the app awake
 * when its effective mode is "keepAwake".
 */
package cz.dorvezo.libsoftphone.key;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * How incoming calls reach the app: the global "incomingCallsMode" ("push", "keepAwake", "off")
 * and each account's "icm" ("auto" or empty follows the global mode).
 */
public final class IncomingCallsMode {
	public static final String OFF = "off";
	public static final String KEEP_AWAKE = "keepAwake";
	public static final String AUTO = "auto";

	private IncomingCallsMode() {
	}

	public static boolean isIncomingCallsEnabled() {
		return !OFF.equals(globalMode());
	}

	/** Some enabled account keeps the app awake to receive its calls. */
	public static boolean isAnyAccountKeepAwake() {
		// Returns false before the instance is initialized, without reading any account.
		if (!Instance.isInitialized()) {
			return false;
		}
		String global = globalMode();
		String[] ids = Instance.Registration.getAccounts();
		// The enabled indexes point into the ids array fetched just above.
		for (int index : Instance.Registration.getEnabledAccountIndexes()) {
			AccountXml account = Instance.Registration.getAccount(ids[index]);
			String icm = account != null ? account.getString("icm") : null;
			// A null, empty or "auto" icm falls back to the global mode. With global "keepAwake",
			// icm "" resolves to keepAwake and returns true, while icm "push" resolves to push.
			String mode = icm == null || icm.isEmpty() || AUTO.equals(icm) ? global : icm;
			if (KEEP_AWAKE.equals(mode)) {
				return true;
			}
		}
		return false;
	}

	private static String globalMode() {
		// Without preferences the global mode is null, which counts as enabled in
		// isIncomingCallsEnabled and never as keepAwake.
		return Instance.preferences != null ? Instance.preferences.incomingCallsMode.get() : null;
	}
}
