/*
 * Makes the Intents that notifications start, and the titles of call notifications. Every activity
 * intent here carries FLAG_ACTIVITY_NEW_TASK, since it is started from a notification rather than
 * from an activity already on screen. Conversation intents come from MessageDetailActivity's
 * contract and are keyed by the call's remote party or by the notification group. Intents bundles
 * the three intents that NotificationFactory puts on a notification.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.data.NotificationGroup;

/**
 * The intents the notifications open.
 */
public class NotificationIntentFactory {
	public static Intent getIntentForActivity(Context context, Class<?> activity, String action) {
		// With SINGLE_TOP, an instance of the activity already on top receives the intent instead
		// of a new instance being stacked on it.
		Intent intent = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (action != null) {
			intent.setAction(action);
		}
		return intent;
	}

	/** The remote party's name, else its address. */
	public static String getCallNotificationTitle(CallEvent event) {
		RemoteUser user = event.getRemoteUser();
		if (user == null) {
			return "";
		}
		// A null or empty display name falls back to the transport URI. An event without a remote
		// user gives an empty title.
		return !TextUtils.isEmpty(user.getDisplayName()) ? user.getDisplayName() : user.getTransportUri();
	}

	/** The conversation with the call's remote party. */
	public static Intent getConversationIntent(Context context, CallEvent event) {
		// The event must have a remote user; unlike the title, there is no fallback for null here.
		return MessageDetailActivity.Contract.displayConversation(event.getRemoteUser().toStreamParty())
				.build(context)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * The messages: the home screen, told the stream ("streamKey" extra, added by the caller) when
	 * only one conversation is unread.
	 */
	public static Intent getConversationIntent(Context context, boolean onlyOneConversationUnread) {
		return getIntentForActivity(context, HomeActivity.class, null);
	}

	public static Intent getConversationIntent(Context context, NotificationGroup group) {
		// The conversation is chosen by the group's stream party.
		return MessageDetailActivity.Contract.displayConversation(group.getStreamParty())
				.build(context)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** What tapping, the full-screen launch and the removal of a notification start. */
	public static class Intents {
		/**
		 * A plain Intent that NotificationFactory wraps into a PendingIntent, while the other two
		 * are used as they are. Any of the three may be null.
		 */
		public final Intent contentIntent;
		public final PendingIntent fullScreenIntent;
		public final PendingIntent deleteIntent;

		public Intents(Intent contentIntent, PendingIntent fullScreenIntent, PendingIntent deleteIntent) {
			this.contentIntent = contentIntent;
			this.fullScreenIntent = fullScreenIntent;
			this.deleteIntent = deleteIntent;
		}
	}
}
