package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.data.NotificationGroup;

/**
 * The intents the notifications open.
 */
public class NotificationIntentFactory {
	/** HomeActivity action that shows a conversation (extras "uri" or "streamKey"). */
	public static final String ACTION_SHOW_CONVERSATION = "cz.dorvezo.softphone.SHOW_CONVERSATION";
	/** HomeActivity action that shows the list of conversations. */
	public static final String ACTION_SHOW_CONVERSATIONS = "cz.dorvezo.softphone.SHOW_CONVERSATIONS";

	public static Intent getIntentForActivity(Context context, Class<?> activity, String action) {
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
		return !TextUtils.isEmpty(user.getDisplayName()) ? user.getDisplayName() : user.getTransportUri();
	}

	/** The conversation with the call's remote party. */
	public static Intent getConversationIntent(Context context, CallEvent event) {
		Intent intent = getIntentForActivity(context, HomeActivity.class, ACTION_SHOW_CONVERSATION);
		RemoteUser user = event.getRemoteUser();
		if (user != null) {
			intent.putExtra("uri", user.getTransportUri());
		}
		return intent;
	}

	/** The unread conversation when it is the only one, else the list of conversations. */
	public static Intent getConversationIntent(Context context, boolean onlyOneConversationUnread) {
		return getIntentForActivity(context, HomeActivity.class,
				onlyOneConversationUnread ? ACTION_SHOW_CONVERSATION : ACTION_SHOW_CONVERSATIONS);
	}

	public static Intent getConversationIntent(Context context, NotificationGroup group) {
		return getIntentForActivity(context, HomeActivity.class, ACTION_SHOW_CONVERSATION)
				.putExtra("streamKey", group.getStreamKey());
	}

	/** What tapping, the full-screen launch and the removal of a notification start. */
	public static class Intents {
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
