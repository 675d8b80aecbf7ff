/*
 * Builds the app's notifications on NotificationCompat builders, taking the application context
 * from Embryo when none is passed in. buildNotificationFromArgumentList is the general path, and
 * the Home-activity notification calls it with fixed values. The status notification builds its
 * own builder on a fixed channel. The intents come from NotificationIntentFactory: the plain
 * content intent is wrapped into a PendingIntent here through NotificationActionFactory, and the
 * other two are used as given. buildContentStringForMessage prepares the text lines of message
 * notifications, and updateNotificationImage swaps the large icon on a notification that is
 * already built.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.startup.Embryo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's notifications.
 */
public class NotificationFactory {
	/** The channel of the SDK's foreground service, which shows the status notification. */
	public static final String STATUS_CHANNEL_ID = "SDKForegroundServiceRepository";

	/**
	 * {@code priority} -1 leaves the priority to {@code headsUpFlags}; {@code numberOfUnreadMessages}
	 * -1 shows no count.
	 */
	public static Notification buildNotificationFromArgumentList(
			ChannelManager channelManager,
			NotificationIntentFactory.Intents intents,
			String title,
			String text,
			String ticker,
			NotificationCompat.Style style,
			List<NotificationCompat.Action> actions,
			int priority,
			Uri sound,
			Bitmap largeIcon,
			@DrawableRes int icon,
			boolean fullScreenIntent,
			boolean autoCancel,
			int headsUpFlags,
			String category,
			ChannelIntent channelIntent,
			int numberOfUnreadMessages,
			GroupParams groupParams,
			Person person,
			Instant timestamp) {
		// The context comes from Embryo, so Embryo.start must have run. The channel id is whatever
		// channelManager maps channelIntent to. The priority is the higher of priority and
		// headsUpFlags, or headsUpFlags alone when priority is -1: priority 0 with headsUpFlags 1
		// gives 1, and priority -1 with headsUpFlags 0 gives 0.
		Context context = Embryo.getApplicationCtx();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelManager.getChannelId(channelIntent))
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setAutoCancel(autoCancel)
				.setPriority(priority != -1 ? Math.max(priority, headsUpFlags) : headsUpFlags);
		// Each intent is optional, and a null Intents leaves the notification with no tap,
		// full-screen or delete action.
		if (intents != null) {
			if (intents.contentIntent != null) {
				// Only the content intent is a plain Intent, so it is wrapped into a PendingIntent
				// here; the other two are already pending.
				builder.setContentIntent(NotificationActionFactory.pending(context, intents.contentIntent));
			}
			// The full-screen intent needs both the flag and an intent, so with the flag false a
			// present intent is ignored. The true argument marks it as high priority.
			if (fullScreenIntent && intents.fullScreenIntent != null) {
				builder.setFullScreenIntent(intents.fullScreenIntent, true);
			}
			if (intents.deleteIntent != null) {
				builder.setDeleteIntent(intents.deleteIntent);
			}
		}
		if (style != null) {
			builder.setStyle(style);
		}
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}
		if (sound != null) {
			builder.setSound(sound);
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (category != null) {
			builder.setCategory(category);
		}
		// Any value other than -1 is set, including 0.
		if (numberOfUnreadMessages != -1) {
			builder.setNumber(numberOfUnreadMessages);
		}
		if (groupParams != null) {
			// The summary flag goes together with the group name. A null sortKey leaves the order
			// within the group to the system.
			builder.setGroup(groupParams.groupName).setGroupSummary(groupParams.isSummary);
			if (groupParams.sortKey != null) {
				builder.setSortKey(groupParams.sortKey);
			}
		}
		if (person != null) {
			builder.addPerson(person);
		}
		// The time is set only when a timestamp is given, and showWhen is switched on with it so
		// the time is displayed.
		if (timestamp != null) {
			builder.setWhen(timestamp.toEpochMilli()).setShowWhen(true);
		}
		return builder.build();
	}

	/**
	 * The lines of a message: its text and one line per attachment, or all in one line when
	 * {@code stackContent} is false. Never empty.
	 */
	public static List<String> buildContentStringForMessage(String msgText, ArrayList<EventAttachment> attachments, boolean stackContent) {
		// parts gets the text first, then one formatted entry per attachment in list order. Null
		// or empty text adds nothing.
		List<String> parts = new ArrayList<>();
		if (!TextUtils.isEmpty(msgText)) {
			parts.add(msgText);
		}
		if (attachments != null) {
			Context context = Embryo.getApplicationCtx();
			for (EventAttachment attachment : attachments) {
				parts.add(context.getString(R.string.notification_attachment, attachment.getName()));
			}
		}
		List<String> lines = new ArrayList<>();
		if (stackContent) {
			lines.addAll(parts);
		} else {
			// Example: the text "Hi" with two attachments gives three parts. Stacked, they stay
			// three lines; otherwise they become one line joined by single spaces.
			lines.add(TextUtils.join(" ", parts));
		}
		// Only the stacked case can reach this empty, because joining zero parts already yields
		// one empty line.
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	public static Notification buildNotificationPointingToHomeActivity(Context context, ChannelManager channelManager, String text, int icon) {
		// Tapping opens HomeActivity, and there is no full-screen or delete intent.
		NotificationIntentFactory.Intents intents = new NotificationIntentFactory.Intents(
				NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, null), null, null);
		// The app's label is the title, and the text serves as content, ticker and expanded big
		// text. Priority -1 with PRIORITY_DEFAULT gives default priority. The notification goes to
		// the Info channel and cancels itself when tapped.
		return buildNotificationFromArgumentList(channelManager, intents, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
				text, text, new NotificationCompat.BigTextStyle().bigText(text), null, -1, null, null, icon,
				false, true, NotificationCompat.PRIORITY_DEFAULT, null, SoftphoneChannelIntent.Info, -1, null, null, null);
	}

	/** The SDK foreground service's notification: ongoing, opens the home screen. */
	public static Notification createStatusNotification(Context context, String text, int icon, int largeIcon, List<NotificationCompat.Action> actions) {
		// The channel id is this class's constant rather than one from a ChannelManager. The
		// notification is ongoing, shows no time and has low priority.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STATUS_CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setOngoing(true)
				.setShowWhen(false)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setContentIntent(NotificationActionFactory.pending(context,
						NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, null)));
		// -1 means no large icon. Any other value is decoded as a drawable resource id into a
		// Bitmap.
		if (largeIcon != -1) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}
		// actions must not be null; an empty list gives a notification without buttons.
		for (NotificationCompat.Action action : actions) {
			builder.addAction(action);
		}
		return builder.build();
	}

	/** A copy of {@code base} with {@code largeIcon}. */
	public static Notification updateNotificationImage(Context context, Notification base, Bitmap largeIcon) {
		// recoverBuilder rebuilds a framework builder from base's extras, so its other settings
		// carry over and only the large icon changes.
		return Notification.Builder.recoverBuilder(context, base).setLargeIcon(largeIcon).build();
	}

	/**
	 * Grouping settings, read only by buildNotificationFromArgumentList. A null sortKey is allowed
	 * there.
	 */
	public static class GroupParams {
		final String groupName;
		final String sortKey;
		final boolean isSummary;

		public GroupParams(String groupName, String sortKey, boolean isSummary) {
			this.groupName = groupName;
			this.sortKey = sortKey;
			this.isSummary = isSummary;
		}
	}
}
