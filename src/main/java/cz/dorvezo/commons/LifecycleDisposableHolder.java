/*
 * Ties a group of Disposables to one lifecycle event of an owner. On each matching event, the
 * observer that create registers copies the held Disposables under the lock, clears the list and
 * disposes of the copies outside the lock, so a dispose callback that calls add cannot deadlock. A
 * one-shot holder then marks itself done and removes its observer; from then on, add disposes of
 * anything it is given at once.
 */
package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Disposables and disposes of them when the lifecycle reaches the given event.
 */
public final class LifecycleDisposableHolder {
	/** OneShot: disposes once and stops; Repeat: disposes at each such event. */
	public enum ReplayPolicy {
		OneShot,
		Repeat
	}

	private final List<Disposable> mDisposables = new ArrayList<>();
	private boolean mDone;

	private LifecycleDisposableHolder() {
	}

	public static LifecycleDisposableHolder create(LifecycleOwner owner, Lifecycle.Event event, ReplayPolicy policy) {
		LifecycleDisposableHolder holder = new LifecycleDisposableHolder();
		owner.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event e) {
				if (e != event) {
					return;
				}
				holder.disposeAll(policy == ReplayPolicy.OneShot);
				if (policy == ReplayPolicy.OneShot) {
					source.getLifecycle().removeObserver(this);
				}
			}
		});
		return holder;
	}

	/** Keeps the Disposable; after a one-shot holder has fired, disposes of it at once. */
	public void add(Disposable disposable) {
		synchronized (mDisposables) {
			if (!mDone) {
				mDisposables.add(disposable);
				return;
			}
		}
		disposable.dispose();
	}

	private void disposeAll(boolean done) {
		List<Disposable> all;
		synchronized (mDisposables) {
			// Repeat passes false here, so a repeating holder keeps accepting Disposables for the
			// next event.
			mDone = done;
			all = new ArrayList<>(mDisposables);
			mDisposables.clear();
		}
		for (Disposable d : all) {
			d.dispose();
		}
	}
}
