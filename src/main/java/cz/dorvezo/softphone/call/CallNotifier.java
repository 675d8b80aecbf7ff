/*
 * Turns call events and call-state changes into notifications, and opens the call screen for
 * outgoing calls. The constructor picks one strategy object by SDK level, and the public methods
 * forward to it, supplying the application context where needed. On Android P and above, Api28
 * hides the ringing notification when the system call UI is used, and skips missed-call notices
 * when system-managed call integration is also enabled. Api23 maps each state to a set of
 * notifications to cancel or show: ringing, established, answered elsewhere, terminal, and any
 * other state.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.telecom.PhoneAccountService;

import java.util.List;

/**
 * This class handles notifications via the helper classes {@link SoftphoneNotificationService}
 */
public class CallNotifier extends ApplicationServices.ServiceImpl {
	private static final Log LOG = new Log(CallNotifier.class);

	/**
	 * Holds either Api23 or Api28, fixed for the lifetime of the notifier.
	 */
	private final Api23 mAPI;
	private final CallUIService mCallUIService;

	public CallNotifier(SoftphoneNotificationService notificationService,
	                    PhoneAccountService phoneAccountService,
	                    CallUIService callUIService) {
		super();
		mCallUIService = callUIService;
		// Example: SDK 28 or higher selects Api28, while SDK 27 selects Api23.
		mAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? new Api28(notificationService, phoneAccountService, callUIService)
			: new Api23(notificationService, phoneAccountService, callUIService);
	}

	/**
	 * Handles the UI correlating to the new call
	 */
	public void onNewCall(CallEvent callEvent) {
		Context context = Embryo.getApplicationCtx();
		// Only outgoing calls open the call activity here. Other directions get no UI
		// from this method.
		if(callEvent.getDirection() == CallEvent.DIRECTION_OUTGOING)
			mCallUIService.startCallActivity(context);
	}

	public void notifyMissedCalls(List<CallEvent> missedCalls) {
		mAPI.notifyMissedCalls(Embryo.getApplicationCtx(), missedCalls);
	}

	public void notifyMissedAnsweredElsewhereCalls(List<CallEvent> incomingAnsweredElsewhereCalls) {
		mAPI.notifyMissedAnsweredElseWhereCalls(Embryo.getApplicationCtx(), incomingAnsweredElsewhereCalls);
	}

	public void notifyCallState(CallEvent callEvent, Call.State state) {
		mAPI.notifyCallState(callEvent, state);
	}

	public void cancelNotification(NotificationEmitter.Type type) {
		mAPI.cancelNotification(type);
	}

	/**
	 * contains implementations of {@link Api23} where different or additional behaviour is required.
	 */
	private static class Api28 extends Api23 {
		public Api28(SoftphoneNotificationService notificationService,
		             PhoneAccountService phoneAccountService,
		             CallUIService callUIService) {
			super(notificationService, phoneAccountService, callUIService);
		}

		@Override
		public boolean shouldShowRingingCallNotification() {
			// Example: with the base returning true and shouldUseSystemCallUI true, the result is
			// false, so ringing falls back to the in-progress notification.
			return super.shouldShowRingingCallNotification() && !mPhoneAccountService.shouldUseSystemCallUI();
		}

		@Override
		public void notifyMissedCalls(Context context, List<CallEvent> missedCalls) {
			// Both conditions must hold to suppress the notice. With integration enabled but no
			// system call UI, missed calls are still shown.
			if (AndroidUtil.isSystemManagedCallIntegrationEnabled()
				&& mPhoneAccountService.shouldUseSystemCallUI()) {
				return;
			}

			mNotificationHandler.showMissedCallsNotification(context, missedCalls);
		}
	}

	private static class Api23 {
		protected final SoftphoneNotificationService mNotificationHandler;
		protected final PhoneAccountService mPhoneAccountService;
		protected final CallUIService mCallUIService;

		public Api23(SoftphoneNotificationService notificationService,
		             PhoneAccountService phoneAccountService,
		             CallUIService callUIService) {
			mNotificationHandler = notificationService;
			mPhoneAccountService = phoneAccountService;
			mCallUIService = callUIService;
		}

		public void notifyCallState(CallEvent callEvent, Call.State state) {
			switch (state) {
				case IncomingRinging: {
					// When ringing is not shown as its own notification, the call still gets an
					// in-progress notification carrying the ringing state.
					if(shouldShowRingingCallNotification()) {
						mNotificationHandler.showRingingCallNotification(callEvent);
					} else {
						mNotificationHandler.showCallInProgressNotification(callEvent, state);
					}
					break;
				}

				case Established: {
					// The incoming notification is cancelled first, so it does not remain next to
					// the in-progress one once the call connects.
					mNotificationHandler.cancelNotificationType(NotificationType.CallIncoming);
					mNotificationHandler.showCallInProgressNotification(callEvent, state);
					// The auto-answered notice is shown in addition to the in-progress
					// notification, not instead of it.
					if (CallUtil.isAutoAnswered(callEvent)) {
						mNotificationHandler.showCallAutoAnsweredNotification(callEvent);
					}
					break;
				}

				case IncomingAnsweredElsewhere: {
					// Only the incoming notification is removed. Any in-progress notification for
					// this call is left as it is.
					mNotificationHandler.cancelNotificationType(NotificationType.CallIncoming);
					mNotificationHandler.showCallAnsweredElseWhereNotification(callEvent);
					break;
				}

				default: {
					// A terminal state clears all four call notification types, whichever of them
					// were shown. Any other unmatched state refreshes the in-progress
					// notification.
					if (state.isTerminal()) {
						mNotificationHandler.cancelNotificationType(NotificationType.CallInProgress);
						mNotificationHandler.cancelNotificationType(NotificationType.CallIncoming);
						mNotificationHandler.cancelNotificationType(NotificationType.CallIncomingAnsweredElsewhere);
						mNotificationHandler.cancelNotificationType(NotificationType.CallIncomingAutoAnswered);
					} else {
						mNotificationHandler.showCallInProgressNotification(callEvent, state);
					}
					break;
				}
			}
		}

		public void notifyMissedCalls(Context context, List<CallEvent> missedCalls) {
			mNotificationHandler.showMissedCallsNotification(context, missedCalls);
		}

		public void notifyMissedAnsweredElseWhereCalls(Context context, List<CallEvent> incomingAnsweredElsewhereCalls) {
			// Each call gets its own answered-elsewhere notification; an empty list shows nothing.
			// The context parameter is not used.
			incomingAnsweredElsewhereCalls.forEach(mNotificationHandler::showCallAnsweredElseWhereNotification);
		}

		public void cancelNotification(NotificationEmitter.Type type) {
			mNotificationHandler.cancelNotificationType(type);
		}

		public boolean shouldShowRingingCallNotification() {
			// The base version always shows the ringing notification; Api28 narrows this.
			return true;
		}
	}
}
