package cz.dorvezo.softphone.message;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.preferences.GuiSoftphonePreferences;

/**
 * Messaging helpers.
 */
public final class MessageUtil {
	private MessageUtil() {
	}

	// h3: the messaging entry points of other apps (activity-aliases of the deep-link router).

	/** Media shared from other apps can be sent once there is an account to send from. */
	public static boolean isMediaMessagingSupported() {
		return Instance.isInitialized() && Instance.Registration.getDefaultAccountId() != null;
	}

	/** The app takes "send to" intents when the provisioning enables it and there is an account. */
	public static boolean isMessagingAliasSupported() {
		return isMediaMessagingSupported() && Boolean.TRUE.equals(GuiSoftphonePreferences.instance().smsAliasEnabled.get());
	}
}
