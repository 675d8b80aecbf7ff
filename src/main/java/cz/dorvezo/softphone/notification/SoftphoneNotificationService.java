/*
 * Declares the service the app calls to post, update and cancel its notifications, with one method
 * for each situation: ringing, ongoing, held, auto-answered and missed calls, pushes, logout and
 * plain text. A NotificationListener registered through addListener sees each notification the
 * service shows, together with its type. The three group-name constants name the missed-call,
 * message and voicemail groups.
 */
package cz.dorvezo.softphone.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.startup.ApplicationServices;

import java.util.List;

/**
 * Posts the app's notifications: calls, missed calls, pushes, logout and the status notification.
 * Messaging, server requests, push alerts and voicemail are in
 * {@link cz.dorvezo.notification.GuiNotificationService}.
 */
public interface SoftphoneNotificationService extends ApplicationServices.Service {
	String MISSED_CALLS_GROUP_NAME = "missed_calls";
	String MESSAGE_GROUP_NAME = "messages";
	String VOICEMAILS_GROUP_NAME = "voicemails";

	/** Told of every notification the service shows. */
	interface NotificationListener {
		/**
		 * type is the NotificationEmitter type the notification was shown under.
		 */
		void onShown(NotificationEmitter.Type type, Notification notification);
	}

	void addListener(NotificationListener l);

	void removeListener(NotificationListener l);

	void showGenericNotificationPointingHome(Context context, NotificationEmitter.Type notificationType, String title, String message);

	void showRingingCallNotification(CallEvent event);

	void showCallInProgressNotification(CallEvent callEvent, Call.State callState);

	void showCallAutoAnsweredNotification(CallEvent callEvent);

	void showCallAnsweredElseWhereNotification(CallEvent callEvent);

	void showMissedCallsNotification(Context context, List<CallEvent> callEvents);

	void showPushCallNotification(String text);

	void showPushCallNotificationWithStyle(String text, NotificationCompat.Style style);

	void showYouHaveBeenLoggedOutNotification();

	void showSimpleNotificationWithText(Context context, NotificationEmitter.Type notificationType, String text, int icon);

	void showCallOnHoldNotification();

	/** Rebuilds the status notification from the SDK state and hands it to the SDK. */
	void updateStatusNotification();

	Notification createStatusNotification(Context context, String text, int icon, int largeIcon, List<NotificationCompat.Action> actions);

	void cancelNotificationType(NotificationEmitter.Type type);

	void cancelAllNotifications();
}
