/*
 * Carries out a notification action without a visible screen: onCreate dispatches the intent's
 * action and finishes at once. Call actions look up the call by its eventId extra among the
 * current calls, then answer, reject or close it; answering also opens the call screen. Message
 * actions cancel the notification of each listed stream key, the missed-call action cancels one
 * notification type, and exit cancels everything and kills the process. Any action can carry a
 * follow-up intent, which is started after the action.
 */
package cz.dorvezo.softphone.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.IntentCompat
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.notification.GuiNotificationService
import cz.dorvezo.reset.Terminator
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import cz.dorvezo.startup.Embryo

/**
 * Carries out a notification's action (answer, decline, hang up, mark read, ...) and finishes.
 */
class NotificationActionsDispatcherActivity : Activity() {

    /** What to open once the action is done. */
    sealed class ActionIntent {
        /**
         * Stores the follow-up in a notification intent under EXTRA_THEN_INTENT, which dispatch
         * starts once the action is done.
         */
        abstract fun putInto(intent: Intent)

        data class ActivityIntent(val intent: Intent) : ActionIntent() {
            override fun putInto(intent: Intent) {
                intent.putExtra(EXTRA_THEN_INTENT, this.intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatch(intent)
        finish()
    }

    private fun dispatch(intent: Intent) {
        // -1 when the extra is absent, and then findCall matches no call unless one has event id
        // -1.
        val eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1)
        // IntentCompat reads the typed parcelable on every API level. It is null when the extra is
        // absent, which makes the missed-call action do nothing.
        val type = IntentCompat.getParcelableExtra(intent, EXTRA_NOTIFICATION_TYPE, NotificationEmitter.Type::class.java)
        val notifications = Embryo.getService(SoftphoneNotificationService::class.java)
        when (intent.action) {
            ACTION_ANSWER, ACTION_ANSWER_VIDEO, ACTION_ANSWER_NO_VIDEO -> findCall(eventId)?.let {
                // Video is used only for ACTION_ANSWER_VIDEO; ACTION_ANSWER and
                // ACTION_ANSWER_NO_VIDEO both answer without it.
                Instance.Calls.answerIncoming(it, intent.action == ACTION_ANSWER_VIDEO)
                // The call screen gets the same event id so it shows this call. NEW_TASK is added
                // because the activity that starts it is finishing.
                startActivity(Intent(this, CallActivity::class.java)
                    .putExtra(CallActivity.EXTRA_EVENT_ID, eventId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            ACTION_DISMISS -> findCall(eventId)?.let { Instance.Calls.rejectIncoming(it) }
            ACTION_HANGUP -> findCall(eventId)?.let { Instance.Calls.close(it) }
            // Reply is handled the same as mark-read: each listed stream's message notification is
            // cancelled. A missing list does nothing.
            ACTION_MARK_READ, ACTION_REPLY -> intent.getStringArrayListExtra(EXTRA_STREAM_KEYS)?.forEach {
                Embryo.getService(GuiNotificationService::class.java).cancelMessageNotification(it)
            }
            ACTION_READ_MISSED_CALL -> type?.let { notifications.cancelNotificationType(it) }
            ACTION_EXIT -> {
                // Notifications are cancelled before the kill, since nothing in this process runs
                // after it.
                notifications.cancelAllNotifications()
                Embryo.getService(Terminator::class.java).killProcess()
            }
        }
        // Started after every action, even when no call was found.
        IntentCompat.getParcelableExtra(intent, EXTRA_THEN_INTENT, Intent::class.java)?.let { startActivity(it) }
    }

    /**
     * The first current call with that event id, or null.
     */
    private fun findCall(eventId: Long) = Instance.Calls.getCalls().firstOrNull { it.eventId == eventId }

    companion object {
        const val ACTION_ANSWER = "cz.dorvezo.softphone.action.ANSWER"
        const val ACTION_ANSWER_VIDEO = "cz.dorvezo.softphone.action.ANSWER_VIDEO"
        const val ACTION_ANSWER_NO_VIDEO = "cz.dorvezo.softphone.action.ANSWER_NO_VIDEO"
        const val ACTION_DISMISS = "cz.dorvezo.softphone.action.DISMISS"
        const val ACTION_HANGUP = "cz.dorvezo.softphone.action.HANGUP"
        const val ACTION_READ_MISSED_CALL = "cz.dorvezo.softphone.action.READ_MISSED_CALL"
        const val ACTION_MARK_READ = "cz.dorvezo.softphone.action.MARK_READ"
        const val ACTION_REPLY = "cz.dorvezo.softphone.action.REPLY"
        const val ACTION_EXIT = "cz.dorvezo.softphone.action.EXIT"

        const val EXTRA_EVENT_ID = "eventId"
        const val EXTRA_NOTIFICATION_TYPE = "notificationType"
        const val EXTRA_ACCOUNT_ID = "accountId"
        const val EXTRA_STREAM_KEYS = "streamKeys"
        const val EXTRA_THEN_INTENT = "thenIntent"

        /**
         * NEW_TASK allows starting the activity from a context that is not an activity, such as a
         * notification. NO_HISTORY keeps it off the back stack.
         */
        @JvmStatic
        fun createIntent(context: Context, action: String): Intent =
            Intent(context, NotificationActionsDispatcherActivity::class.java)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
    }
}
