/*
 * Builds the notification buttons and tap intents. Most of them start
 * NotificationActionsDispatcherActivity with an action string and extras (event id, account,
 * stream keys or notification type) that the activity reads to act. The call buttons share
 * callAction, and the mark-read and view buttons tag their extras with an action type. Every
 * PendingIntent goes through pending, so each one gets its own request code.
 * createMessageViewAction wraps the given intent as it is.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.call.CallUIService;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity.*;

/**
 * The buttons of the notifications. Each one runs through {@link NotificationActionsDispatcherActivity}.
 */
public class NotificationActionFactory {
	/**
	 * Static, so request codes stay distinct across every factory instance; the atomic increment
	 * keeps them distinct across threads too.
	 */
	private static final AtomicInteger sRequestCode = new AtomicInteger();
	private final CallUIService mCallUIService;

	public NotificationActionFactory(CallUIService callUIService) {
		mCallUIService = callUIService;
	}

	public NotificationCompat.Action createAnswerAction(Context context, long eventId) {
		// eventId travels as EXTRA_EVENT_ID so the dispatcher knows which call the button is for.
		// The answer, video and decline buttons differ only in their action string and label.
		return callAction(context, ACTION_ANSWER, eventId, R.drawable.ic_notification_call, R.string.answer);
	}

	public NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
		return callAction(context, ACTION_ANSWER_VIDEO, eventId, R.drawable.ic_notification_call, R.string.answer_video);
	}

	public NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
		return callAction(context, ACTION_ANSWER_NO_VIDEO, eventId, R.drawable.ic_notification_call, R.string.answer_audio_only);
	}

	public NotificationCompat.Action createDismissAction(Context context, long eventId) {
		return callAction(context, ACTION_DISMISS, eventId, R.drawable.ic_notification_call, R.string.decline);
	}

	public NotificationCompat.Action createHangupAction(Context context, long eventId) {
		return callAction(context, ACTION_HANGUP, eventId, R.drawable.ic_notification_call, R.string.hang_up);
	}

	/** Removing the missed-call notification marks it read. */
	public PendingIntent createReadMissedCallIntent(Context context, String accountId, NotificationEmitter.Type type) {
		// Returned as a bare PendingIntent instead of an action, so it can serve as a
		// notification's delete or content intent.
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, ACTION_READ_MISSED_CALL)
				.putExtra(EXTRA_ACCOUNT_ID, accountId)
				.putExtra(EXTRA_NOTIFICATION_TYPE, type);
		return pending(context, intent);
	}

	/** Marks the missed call read, then opens {@code then}. */
	public NotificationCompat.Action createReadMissedCallAction(Context context, String title, String accountId,
			NotificationEmitter.Type type, NotificationActionsDispatcherActivity.ActionIntent then) {
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, ACTION_READ_MISSED_CALL)
				.putExtra(EXTRA_ACCOUNT_ID, accountId)
				.putExtra(EXTRA_NOTIFICATION_TYPE, type);
		// The follow-up must be written into the intent before pending wraps it, because the
		// PendingIntent captures the intent when it is created.
		then.putInto(intent);
		return new NotificationCompat.Action.Builder(R.drawable.ic_notification_call_missed, title, pending(context, intent)).build();
	}

	public NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> streamKeys, NotificationEmitter.Type type) {
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, ACTION_MARK_READ)
				.putStringArrayListExtra(EXTRA_STREAM_KEYS, streamKeys)
				.putExtra(EXTRA_NOTIFICATION_TYPE, type);
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_notification_message,
				context.getString(R.string.mark_read), pending(context, intent)).build();
		// Marks the action as a read action under ACTION_TYPE_KEY in its extras, so code that
		// inspects the built notification can tell its buttons apart.
		action.getExtras().putString(CommonNotificationServiceImpl.ACTION_TYPE_KEY, CommonNotificationServiceImpl.ACTION_TYPE_READ);
		return action;
	}

	/** Opens the conversation to write a reply. */
	public NotificationCompat.Action createReplyAction(Context context, Intent conversationIntent, String streamKey, NotificationEmitter.Type type) {
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, ACTION_REPLY)
				.putStringArrayListExtra(EXTRA_STREAM_KEYS, new ArrayList<>(List.of(streamKey)))
				.putExtra(EXTRA_THEN_INTENT, new Intent(conversationIntent).putExtra("streamKey", streamKey));
		return new NotificationCompat.Action.Builder(R.drawable.ic_notification_message,
				context.getString(R.string.reply), pending(context, intent)).build();
	}

	public NotificationCompat.Action createMessageViewAction(Intent contentIntent) {
		// No context is passed in, so the application context supplies the label and the
		// PendingIntent.
		Context context = Embryo.getApplicationCtx();
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_notification_message,
				context.getString(R.string.view), pending(context, contentIntent)).build();
		// Tagged as a view action, in the same way as the read action.
		action.getExtras().putString(CommonNotificationServiceImpl.ACTION_TYPE_KEY, CommonNotificationServiceImpl.ACTION_TYPE_VIEW);
		return action;
	}

	public NotificationCompat.Action createExitRequestAction(Context context) {
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, ACTION_EXIT);
		return new NotificationCompat.Action.Builder(R.drawable.account_status_none, context.getString(R.string.exit), pending(context, intent)).build();
	}

	private NotificationCompat.Action callAction(Context context, String action, long eventId, int icon, int title) {
		Intent intent = NotificationActionsDispatcherActivity.createIntent(context, action).putExtra(EXTRA_EVENT_ID, eventId);
		return new NotificationCompat.Action.Builder(icon, context.getString(title), pending(context, intent)).build();
	}

	/** A PendingIntent of its own: a new request code each time, so extras never mix. */
	static PendingIntent pending(Context context, Intent intent) {
		// PendingIntents that differ only in extras count as the same one, so a shared request
		// code with FLAG_UPDATE_CURRENT would overwrite the extras of earlier buttons.
		// FLAG_IMMUTABLE stops the receiving side from filling in the intent.
		return PendingIntent.getActivity(context, sRequestCode.incrementAndGet(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
