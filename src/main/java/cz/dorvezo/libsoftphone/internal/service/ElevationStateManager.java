/*
 * Derives one process-wide state from three inputs: the started flag, the foreground flag and the
 * open handles. Elevated needs started plus either foreground or at least one handle. Each input
 * change calls update, which acts only on a real transition. It then posts the new state to the
 * observers and, on elevation, posts the actions queued by runWhenElevated, all on the main-thread
 * handler. Fields are guarded by the instance lock, but callbacks are always posted after the lock
 * is released.
 */
package cz.dorvezo.libsoftphone.internal.service;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Whether the process may run the engine's work now ("Elevated") or is put to sleep ("Degraded").
 * It is elevated while the app is in the foreground or while anyone holds an elevation handle.
 * State changes are reported on the main thread.
 */
public final class ElevationStateManager {
	private static final Log LOG = new Log(ElevationStateManager.class);
	private static final ElevationStateManager sInstance = new ElevationStateManager();

	public enum State {
		Degraded,
		Elevated
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so update can iterate the observers outside the lock while others subscribe
	 * or dispose.
	 */
	private final List<Consumer<State>> mObservers = new CopyOnWriteArrayList<>();
	private final List<Runnable> mWhenElevated = new ArrayList<>();
	/**
	 * One entry per open handle. Two handles with the same reason add two entries and each dispose
	 * removes one, so the list stays non-empty until both are released.
	 */
	private final List<String> mHandles = new ArrayList<>();
	private boolean mForeground;
	private boolean mStarted;
	private State mState = State.Degraded;

	private ElevationStateManager() {
	}

	public static ElevationStateManager getInstance() {
		return sInstance;
	}

	/** Called once the SDK runs; until then nothing can be elevated. */
	public synchronized void start() {
		// start does not call update, so the state stays Degraded until the next setForeground or
		// handle change recomputes it.
		mStarted = true;
	}

	/** The process can be elevated (the SDK is running). */
	public synchronized boolean canStart() {
		return mStarted;
	}

	public synchronized State getState() {
		return mState;
	}

	/** Reports each later state change until the result is disposed of. */
	public Disposable observeStateChanged(Consumer<State> observer) {
		mObservers.add(observer);
		return () -> mObservers.remove(observer);
	}

	/** Keeps the process elevated until the handle is disposed of. */
	public Disposable requestElevationHandle(String reason) {
		synchronized (this) {
			mHandles.add(reason);
		}
		LOG.info("Elevation requested by %s", reason);
		update();
		// The flag makes dispose act once; a second call returns early instead of removing another
		// handle's entry with the same reason.
		boolean[] released = {false};
		return () -> {
			synchronized (this) {
				if (released[0]) {
					return;
				}
				released[0] = true;
				mHandles.remove(reason);
			}
			update();
		};
	}

	/** Runs the action on the main thread as soon as the process is elevated (now, if it is). */
	public void runWhenElevated(Runnable action) {
		synchronized (this) {
			// Checked under the same lock update uses to drain the queue. An action is either
			// queued before a switch to Elevated and drained by it, or it sees Elevated and is
			// posted. It is posted even when already elevated, never run inline.
			if (mState != State.Elevated) {
				mWhenElevated.add(action);
				return;
			}
		}
		mHandler.post(action);
	}

	/** The app came to the foreground (true) or left it. */
	public void setForeground(boolean foreground) {
		synchronized (this) {
			mForeground = foreground;
		}
		update();
	}

	private void update() {
		List<Runnable> run = null;
		State newState;
		synchronized (this) {
			// For example: started, in the background, one handle open gives Elevated, and
			// disposing that handle gives Degraded. Before start, the state is always Degraded.
			newState = mStarted && (mForeground || !mHandles.isEmpty()) ? State.Elevated : State.Degraded;
			if (newState == mState) {
				return;
			}
			mState = newState;
			if (newState == State.Elevated) {
				// Queued actions are taken and cleared under the lock, then posted outside it, so
				// each runs once and never while the lock is held.
				run = new ArrayList<>(mWhenElevated);
				mWhenElevated.clear();
			}
		}
		LOG.info("Process %s", newState);
		for (Consumer<State> o : mObservers) {
			// Each observer gets the value captured here. After a fast switch to Elevated and
			// back, both values arrive in order, even though getState already returns Degraded.
			mHandler.post(() -> o.accept(newState));
		}
		if (run != null) {
			for (Runnable r : run) {
				mHandler.post(r);
			}
		}
	}

	/** Back to the state of a process that has not started the SDK (a new SDK start). */
	public synchronized void reset() {
		// Drops observers, handles and queued actions without notifying or running anything.
		mStarted = false;
		mForeground = false;
		mHandles.clear();
		mWhenElevated.clear();
		mObservers.clear();
		mState = State.Degraded;
	}
}
