/*
 * A ContextWrapper built with no base, so Context calls have nothing to delegate to until attach
 * sets one. Subclasses override the lifecycle hooks and hand Disposables to disposeWhenStopped.
 * onServiceStopped disposes all of them at once.
 */
package cz.dorvezo.ali.sm;

import android.content.Context;
import android.content.ContextWrapper;

import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a service of the family {@code S}: a Context (the application's, attached before
 * {@link #acquireDependencies} runs) with the hooks its registry calls.
 */
public abstract class ServiceImpl<S> extends ContextWrapper {
	private final List<Disposable> mDisposables = new ArrayList<>();

	protected ServiceImpl() {
		super(null);
	}

	/** Called by the registry right after construction. */
	public final void attach(Context base) {
		attachBaseContext(base);
	}

	/** Resolve the other services this one needs. */
	public void acquireDependencies(ServiceResolver<S> resolver) {
	}

	/** Called once every service of its level has its dependencies. */
	public void onServiceStarted() {
	}

	/** Called when the registry stops; disposes everything given to {@link #disposeWhenStopped}. */
	public void onServiceStopped() {
		List<Disposable> disposables;
		synchronized (mDisposables) {
			// The list is copied and cleared under the lock, then disposed outside it. A dispose
			// that registers another Disposable therefore does not change the list being iterated.
			// An override must call super to keep this behaviour.
			disposables = new ArrayList<>(mDisposables);
			mDisposables.clear();
		}
		for (Disposable d : disposables) {
			d.dispose();
		}
	}

	protected void disposeWhenStopped(Disposable disposable) {
		synchronized (mDisposables) {
			mDisposables.add(disposable);
		}
	}
}
