package cz.dorvezo.ali.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;

import java.util.Objects;

/**
 * Handler that posts and processes messages to call periodic wake-ups to the message loop.
 */
final class MessageLoopHandler extends Handler {
	private static final Log LOG = MessageLoopLog.createLog(MessageLoopHandler.class);

	private final WakeupEvents mWakeupEvents;

	private static final int sImmediateWhat = 1000;
	private static final int sDelayedWhat = 1001;

	/**
	 * State of the message loop: it can be paused temporarily during degradation time because
	 * all of our threads are put to sleep.
	 */
	private State mState = State.WaitingForESM;

	private final Stats mStats = new Stats(this);

	/**
	 * When this is true and the loop is waiting for ESM, we will deliver a wake-up immediately as soon
	 * as it is elevated.
	 */
	private boolean mHasPostponedDelayedMessage = true;

	/**
	 * The log line is posted to the handler's looper instead of being written on the calling
	 * thread.
	 */
	private static void logSafe(Handler handler, String message) {
		handler.post(() -> LOG.debug(message));
	}

	public MessageLoopHandler(WakeupEvents onWakeup) {
		// Runs on the main looper so that wake-up messages, ESM callbacks and state changes all
		// happen on one thread.
		super(Looper.getMainLooper());

		Objects.requireNonNull(onWakeup, "onWakeup");

		mWakeupEvents = onWakeup;

		/*
			We need to attach ESM observer so that it runs on the main thread (it does need to)
			with other messages of ali (in which we're about to get by default since we're already
			on the main thread).
		 */
		post(this::attachToElevationStateManager);
	}

	private void attachToElevationStateManager() {
		ElevationStateManager esm = ElevationStateManager.getInstance();

		esm.observeStateChanged(this::handleElevationStateChange);

		// Applies the current ESM state at once, because the observer reports only later changes.
		handleElevationStateChange(esm.getState());
	}

	/**
	 * A callback which blocks the deliver of wake-up messages if the message loop is waiting for ESM.
	 * Resumes the loop as soon as the ESM notifies us back that we're elevated again.
	 */
	private void handleElevationStateChange(ElevationStateManager.State newState) {
		switch (newState) {
			case Degraded: {
				LOG.info("Pausing loop now; reason: Process degraded");

				setState(State.WaitingForESM);
				break;
			}
			case Elevated: {
				LOG.info("Resuming loop now; reason: Process elevated");

				setState(State.Looping);

				// Starts out true, so the first elevation always sends one immediate wake-up.
				if (mHasPostponedDelayedMessage) {
					mHasPostponedDelayedMessage = false;

					LOG.info("Delivering postponed wakeup now");
					mWakeupEvents.postImmediateNativeMessage();
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Only delayed wake-ups are held back while waiting for ESM; immediate ones always go
		// through. onWakeup is still called, with false, for a held-back message.
		boolean canDeliver = !(msg.what == sDelayedWhat && mState == State.WaitingForESM);

		if (!canDeliver) {
			// Make sure we will deliver it once we get back to the living.
			// To prevent reporting each time the message comes, we mark it only the first time.
			if (!mHasPostponedDelayedMessage) {
				mHasPostponedDelayedMessage = true;

				logSafe(this, "Postponing wakeup until ESM is back");
			}
		}

		mWakeupEvents.onWakeup(canDeliver);
	}

	/**
	 * Configures the system messages so that the next wake-up gets triggered after a certain delay.
	 * <p>
	 * Only one message can be scheduled at a time, so subsequent calls overwrite previously scheduled
	 * wake-up.
	 * <p>
	 * Hint: if this function is called very often, it may impair the service loop, then consider running
	 * the loop on a thread other than the main thread.
	 */
	public void rescheduleNextWakeup(long delay) {
		// Clearing both kinds keeps at most one wake-up pending. A delay of zero or less sends an
		// immediate message.
		removeMessages(sImmediateWhat);
		removeMessages(sDelayedWhat);

		if (delay > 0) {
			sendEmptyMessageDelayed(sDelayedWhat, delay);

			// Counts scheduled wake-ups, not delivered ones.
			mStats.onMessage(sDelayedWhat);
		} else {
			sendEmptyMessage(sImmediateWhat);

			mStats.onMessage(sImmediateWhat);
		}
	}

	private void setState(State newState) {
		// Same-state calls return early, so repeated ESM notifications log nothing.
		if (mState == newState) {
			return;
		}

		LOG.debug("State change: " + mState + " -> " + newState);

		mState = newState;
	}

	public interface WakeupEvents {
		/**
		 * @param canDeliver Looper will post this value either to be true (in normal execution mode, "Elevated"),
		 *                   or false (when the process is on its knees, "Degraded"). Never call this function
		 *                   with false in normal execution conditions!
		 * @see ElevationStateManager.State
		 */
		void onWakeup(boolean canDeliver);

		/**
		 * Callback to deliver the postponed wake-up immediately.
		 */
		void postImmediateNativeMessage();
	}

	public enum State {
		/**
		 * State that indicates that the message loop is paused because it waits for process to become
		 * elevated. It is also initial.
		 */
		WaitingForESM,
		/**
		 * The message loop is normally executing.
		 */
		Looping
	}

	private static final class Stats {
		private static final long REPORT_INTERVAL_MILLIS = 10_000;

		private final Handler mLogHandler;

		private long mTotalMessages;
		private long mImmediateMessages;
		private long mDelayedMessages;
		private long mLastReportTime;

		public Stats(Handler logHandler) {
			mLogHandler = logHandler;
		}

		void onMessage(int messageType) {
			mTotalMessages++;

			if (messageType == sImmediateWhat) {
				mImmediateMessages++;
			} else if (messageType == sDelayedWhat) {
				mDelayedMessages++;
			}

			long currentTime = System.currentTimeMillis();
			// mLastReportTime starts at 0, so the first message always produces a report.
			long interval = currentTime - mLastReportTime;

			if (interval > REPORT_INTERVAL_MILLIS) {
				String message =
					"Wake-ups within last " + (interval / 1000) + "s: " +
						"total=" + mTotalMessages + ", immediate=" + mImmediateMessages + ", delayed=" +
						mDelayedMessages;

				logSafe(mLogHandler, message);

				// Counters cover only the window since the last report.
				mTotalMessages = 0;
				mImmediateMessages = 0;
				mDelayedMessages = 0;
				mLastReportTime = currentTime;
			}
		}
	}
}
