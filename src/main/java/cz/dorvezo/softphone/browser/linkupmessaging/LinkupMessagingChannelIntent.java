package cz.dorvezo.softphone.browser.linkupmessaging;

import android.app.NotificationManager;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;

/**
 * Channels of the server's (Linkup messaging) notification requests.
 */
public enum LinkupMessagingChannelIntent implements ChannelIntent {
	HighPriorityMessage("linkup_message_high", R.string.channel_linkup_message_high, NotificationManager.IMPORTANCE_HIGH),
	Message("linkup_message", R.string.channel_linkup_message, NotificationManager.IMPORTANCE_DEFAULT);

	private final String mChannelId;
	private final int mNameRes;
	private final int mImportance;

	LinkupMessagingChannelIntent(String channelId, int nameRes, int importance) {
		mChannelId = channelId;
		mNameRes = nameRes;
		mImportance = importance;
	}

	@Override
	public String getChannelId() {
		return mChannelId;
	}

	@Override
	public int getChannelNameRes() {
		return mNameRes;
	}

	@Override
	public int getImportance() {
		return mImportance;
	}
}
