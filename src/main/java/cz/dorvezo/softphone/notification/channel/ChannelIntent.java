/*
 * Describes one notification channel by its id, the string resource of its name and its
 * importance, for the channel manager to create.
 */
package cz.dorvezo.softphone.notification.channel;

/**
 * What a notification is for; the channel manager turns it into an Android notification channel.
 */
public interface ChannelIntent {
	String getChannelId();

	int getChannelNameRes();

	/** NotificationManager importance of the channel. */
	int getImportance();
}
