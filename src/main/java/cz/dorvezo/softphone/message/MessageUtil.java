/*
 * Static helpers that check whether messaging can be used, and that turn call, conversation and
 * message events into the short labels notifications show. The checks read engine state on every
 * call, so their results follow engine start-up and account changes. The label helpers fall back
 * from a display name to an address or key.
 */
package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.preferences.GuiSoftphonePreferences;

/**
 * Messaging helpers.
 */
public final class MessageUtil {
	private MessageUtil() {
	}

	// The messaging entry points of other apps (activity-aliases of the deep-link router).

	/** Media shared from other apps can be sent once there is an account to send from. */
	public static boolean isMediaMessagingSupported() {
		// The initialization check comes first, so the default account is queried only on an
		// initialized engine.
		return Instance.isInitialized() && Instance.Registration.getDefaultAccountId() != null;
	}

	/** The app takes "send to" intents when the provisioning enables it and there is an account. */
	public static boolean isMessagingAliasSupported() {
		// Boolean.TRUE.equals treats an unset (null) preference as false.
		return isMediaMessagingSupported() && Boolean.TRUE.equals(GuiSoftphonePreferences.instance().smsAliasEnabled.get());
	}

	// Notifications

	private static final int ABBREVIATED_LENGTH = 100;

	/** The call's remote party: its name, else its address. */
	public static String getEventAddress(CallEvent event) {
		RemoteUser user = event.getRemoteUser();
		if (user == null) {
			// An event with no remote user gives an empty string, never null.
			return "";
		}
		return !TextUtils.isEmpty(user.getDisplayName()) ? user.getDisplayName() : user.getTransportUri();
	}

	/** Messages can be sent once there is an account to send them from. */
	public static boolean isReadyForMessaging() {
		return Instance.isInitialized() && Instance.Registration.getDefaultAccountId() != null;
	}

	/** The conversation's "name" attribute, else its key. */
	public static String getChatName(EventStream stream) {
		Object name = stream.getAttribute("name");
		// A missing name attribute falls back to the stream key, and so does a name whose text is
		// empty.
		return name != null && !TextUtils.isEmpty(name.toString()) ? name.toString() : stream.getKey();
	}

	/** The message text cut to a preview length, after the sender's name when {@code withSender}. */
	public static String getAbbreviatedMessage(MessageEvent message, boolean withSender) {
		String text = message.getText() != null ? message.getText() : "";
		if (text.length() > ABBREVIATED_LENGTH) {
			// Example: a 150-character text becomes its first 99 characters plus one ellipsis
			// character, 100 in all; a text of 100 characters is kept whole.
			text = text.substring(0, ABBREVIATED_LENGTH - 1) + "\u2026";
		}
		if (withSender) {
			// The sender is the event's first remote user, shown by display name or else by
			// transport URI.
			RemoteUser sender = message.getRemoteUser(0);
			String name = !TextUtils.isEmpty(sender.getDisplayName()) ? sender.getDisplayName() : sender.getTransportUri();
			return name + ": " + text;
		}
		return text;
	}
}
