/*
 * Creates Android notification channels from ChannelIntent values, on Android O and later only.
 * Earlier versions have no channels, so there every method returns early or just hands back the
 * id. All channels of both enums are created at registration, getChannelId creates any that are
 * missing, and the messaging channels are deleted and made again when their settings must change.
 */
package cz.dorvezo.softphone.notification.channel.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cz.dorvezo.notification.NotificationsChannelsService;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.startup.ApplicationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the app's notification channels, one per {@link ChannelIntent}, plus the persistent ones.
 */
public class NotificationChannelsServiceImpl extends ApplicationServices.ServiceImpl
		implements ChannelManager, NotificationsChannelsService {

	private static List<ChannelIntent> allIntents() {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
		// addAll on it would throw.
		List<ChannelIntent> intents = new ArrayList<>(Arrays.asList(SoftphoneChannelIntent.values()));
		intents.addAll(Arrays.asList(LinkupMessagingChannelIntent.values()));
		return intents;
	}

	@Override
	public void addPersistentChannel(String channelId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		// Named after the app's label, not after a string resource.
		getManager().createNotificationChannel(
				new NotificationChannel(channelId, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public String getChannelId(ChannelIntent intent) {
		// Below O the id is still returned, though no channel exists there or is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getManager().getNotificationChannel(intent.getChannelId()) == null) {
			createChannel(intent);
		}
		return intent.getChannelId();
	}

	@Override
	public void registerNotificationChannels() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		for (ChannelIntent intent : allIntents()) {
			// Creating a channel whose id already exists keeps its importance and sound, so
			// repeated registration does no harm.
			createChannel(intent);
		}
	}

	@Override
	public void updateMessagingNotificationChannels() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		// A channel's sound can't change once created: drop and create the messaging channels anew.
		for (ChannelIntent intent : Arrays.asList(SoftphoneChannelIntent.Message,
				LinkupMessagingChannelIntent.Message, LinkupMessagingChannelIntent.HighPriorityMessage)) {
			getManager().deleteNotificationChannel(intent.getChannelId());
			createChannel(intent);
		}
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private void createChannel(ChannelIntent intent) {
		getManager().createNotificationChannel(
				new NotificationChannel(intent.getChannelId(), getString(intent.getChannelNameRes()), intent.getImportance()));
	}

	private NotificationManager getManager() {
		return getSystemService(NotificationManager.class);
	}
}
