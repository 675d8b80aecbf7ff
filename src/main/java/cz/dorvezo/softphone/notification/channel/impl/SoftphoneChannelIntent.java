/*
 * Lists the app's own notification channels with their ids, name resources and importance.
 * NotificationChannelsServiceImpl creates all of them at registration.
 */
package cz.dorvezo.softphone.notification.channel.impl;

import android.app.NotificationManager;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;

/**
 * The system keeps channels by id, so changing an id here leaves the old channel in place and
 * creates a new one.
 */
public enum SoftphoneChannelIntent implements ChannelIntent {
	Info("info", R.string.channel_info, NotificationManager.IMPORTANCE_DEFAULT),
	/**
	 * High importance lets ringing calls make a sound and appear as heads-up notifications.
	 */
	CallIncoming("call_incoming", R.string.channel_call_incoming, NotificationManager.IMPORTANCE_HIGH),
	/**
	 * Low importance keeps the ongoing-call notification silent.
	 */
	CallInProgress("call_in_progress", R.string.channel_call_in_progress, NotificationManager.IMPORTANCE_LOW),
	CallMissed("call_missed", R.string.channel_call_missed, NotificationManager.IMPORTANCE_DEFAULT),
	Message("message", R.string.channel_message, NotificationManager.IMPORTANCE_HIGH),
	CallPush("call_push", R.string.channel_call_push, NotificationManager.IMPORTANCE_DEFAULT),
	VoiceMail("voicemail", R.string.channel_voicemail, NotificationManager.IMPORTANCE_DEFAULT);

	private final String mChannelId;
	private final int mNameRes;
	private final int mImportance;

	SoftphoneChannelIntent(String channelId, int nameRes, int importance) {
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
