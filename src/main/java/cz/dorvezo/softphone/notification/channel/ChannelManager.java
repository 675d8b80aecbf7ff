package cz.dorvezo.softphone.notification.channel;

import cz.dorvezo.startup.ApplicationServices;

/**
 * Owns the app's notification channels.
 */
public interface ChannelManager extends ApplicationServices.Service {
	/** Creates a low-importance channel that channel clean-ups never remove. */
	void addPersistentChannel(String channelId);

	/** The id of the channel for {@code intent}, created when missing. */
	String getChannelId(ChannelIntent intent);
}
