/*
 * An application service through which the app shows and cancels its notifications for message
 * conversations, server notification requests, push alerts and voicemail.
 */
package cz.dorvezo.notification;

import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.voicemail.VoicemailService;
import cz.dorvezo.startup.ApplicationServices;

import java.util.List;

/**
 * Notifications of messages, server requests, push alerts and voicemail.
 */
public interface GuiNotificationService extends ApplicationServices.Service {
	/** A persistent request becomes a notification, any other a toast. */
	void showNotificationRequest(NotificationRequest notificationRequest);

	/** One notification per unread conversation, and a summary when there are several. */
	void showMessageEventNotification(MessageEvent msgEvent, UnreadMessagesInfo unreadMessagesInfo, NotificationEmitter.Type notificationType);

	/**
	 * Cancels one conversation's notification, named by its stream key.
	 */
	void cancelMessageNotification(String streamKey);

	/**
	 * Cancels the notifications of every conversation.
	 */
	void cancelAllMessageNotifications();

	void tryShowNotificationForPushAlert(PushAlert alert);

	/**
	 * Takes the current unread voicemail records as one whole list.
	 */
	void updateVoicemailNotification(List<VoicemailService.VoicemailRecord> unreadRecords);
}
