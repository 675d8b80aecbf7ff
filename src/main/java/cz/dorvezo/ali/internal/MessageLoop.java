/*
 * Queues work by due time in uptime milliseconds and runs it when MessageLoopHandler reports a
 * wake-up that may deliver. Every post and every drained wake-up asks the handler to wake again at
 * the earliest due time. A wake-up that may not deliver leaves the queue untouched. start replaces
 * the shared instance that getInstance returns.
 */
package cz.dorvezo.ali.internal;

import android.os.SystemClock;

import cz.dorvezo.ali.Log;

import java.util.PriorityQueue;

/**
 * The ali message loop: runs the engine's posted work on the main thread. Its wake-ups go through
 * {@link MessageLoopHandler}, which holds delayed ones back while the process is degraded and sends
 * one as soon as it is elevated again.
 */
public final class MessageLoop implements MessageLoopHandler.WakeupEvents {
	private static final Log LOG = MessageLoopLog.createLog(MessageLoop.class);
	private static volatile MessageLoop sInstance;

	private final MessageLoopHandler mHandler;
	private final PriorityQueue<Task> mTasks = new PriorityQueue<>();
	private long mSequence;

	private MessageLoop() {
		mHandler = new MessageLoopHandler(this);
	}

	/** A new loop for a new SDK start. */
	public static synchronized MessageLoop start() {
		sInstance = new MessageLoop();
		return sInstance;
	}

	public static MessageLoop getInstance() {
		return sInstance;
	}

	public void post(Runnable work) {
		postDelayed(work, 0);
	}

	/** Runs {@code work} once {@code delayMillis} have passed and the loop may deliver. */
	public void postDelayed(Runnable work, long delayMillis) {
		synchronized (mTasks) {
			// A negative delay counts as zero. The sequence number keeps tasks that have the same
			// due time in posting order.
			mTasks.add(new Task(SystemClock.uptimeMillis() + Math.max(0, delayMillis), mSequence++, work));
		}
		rescheduleNextWakeup();
	}

	@Override
	public void onWakeup(boolean canDeliver) {
		if (!canDeliver) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		while (true) {
			Task task;
			synchronized (mTasks) {
				task = mTasks.peek();
				// Only tasks due by the time this wake-up began are run; later ones wait for the
				// next wake-up.
				if (task == null || task.mDue > now) {
					break;
				}
				mTasks.poll();
			}
			// The lock is released before the work runs, so the work may post more tasks. A task
			// that throws is logged and the remaining due tasks still run.
			try {
				task.mWork.run();
			} catch (RuntimeException e) {
				LOG.error("Message loop work failed: %s", e);
			}
		}
		rescheduleNextWakeup();
	}

	@Override
	public void postImmediateNativeMessage() {
		mHandler.rescheduleNextWakeup(0);
	}

	private void rescheduleNextWakeup() {
		Task next;
		synchronized (mTasks) {
			next = mTasks.peek();
		}
		if (next != null) {
			// The delay is negative when the head task is already overdue, and it is passed to the
			// handler as it is.
			mHandler.rescheduleNextWakeup(next.mDue - SystemClock.uptimeMillis());
		}
	}

	private static final class Task implements Comparable<Task> {
		final long mDue;
		final long mSeq;
		final Runnable mWork;

		Task(long due, long seq, Runnable work) {
			mDue = due;
			mSeq = seq;
			mWork = work;
		}

		@Override
		public int compareTo(Task o) {
			// An earlier due time comes first. On a tie the lower sequence number, the task posted
			// earlier, comes first.
			return mDue != o.mDue ? Long.compare(mDue, o.mDue) : Long.compare(mSeq, o.mSeq);
		}
	}
}
