/*
 * Tracks the app's activities in two static lists: sActive in resume order and sCreated in
 * creation order. Both lists are pruned of activities whose Application differs from the current
 * one. Callbacks waiting for an active activity sit in sWaiting and run on the next onResume.
 * getLast and awaitActive search from the newest entry. getResources wraps the activity's
 * resources in a ResourcesProvider and makes a new one whenever the base object changes.
 */
package cz.dorvezo.app;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the app's activities: knows which of them are active (resumed), so that code without an
 * activity can wait for one.
 */
public class Activity extends AppCompatActivity {
	/**
	 * Guarded by its own monitor, which also guards sWaiting.
	 */
	private static final List<Activity> sActive = new ArrayList<>();
	private static final List<Consumer<Activity>> sWaiting = new ArrayList<>();

	/** Runs {@code callback} on the main thread with an active activity: now if there is one, else on the next resume. */
	public static void awaitAnyActive(Consumer<Activity> callback) {
		Activity active = null;
		synchronized (sActive) {
			// activities of an application that is no more (a process that ended) are not active
			sActive.removeIf(a -> a.getApplication() != cz.dorvezo.ali.AndroidUtil.getApplicationContext());
			if (sActive.isEmpty()) {
				sWaiting.add(callback);
			} else {
				// The last entry is the activity resumed most recently.
				active = sActive.get(sActive.size() - 1);
			}
		}
		if (active != null) {
			Activity a = active;
			// Runs outside the lock on that activity's UI thread. A callback queued instead runs
			// from onResume, which is already on the main thread.
			a.runOnUiThread(() -> callback.accept(a));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<Consumer<Activity>> waiting;
		synchronized (sActive) {
			// Removing and then adding moves this activity to the end, so it counts as the newest
			// and is never listed twice.
			sActive.remove(this);
			sActive.add(this);
			// Copied and cleared under the lock, then run outside it. A callback that queues
			// itself again waits for the next resume instead of running again now.
			waiting = new ArrayList<>(sWaiting);
			sWaiting.clear();
		}
		for (Consumer<Activity> c : waiting) {
			c.accept(this);
		}
	}

	@Override
	protected void onPause() {
		synchronized (sActive) {
			sActive.remove(this);
		}
		super.onPause();
	}

	private static final List<Activity> sCreated = new ArrayList<>();
	private cz.dorvezo.theme.res.ResourcesProvider mResourcesProvider;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activities of an earlier start of the app (another Application) are no longer live.
		synchronized (sActive) {
			sActive.removeIf(a -> a.getApplication() != getApplication());
		}
		synchronized (sCreated) {
			sCreated.removeIf(a -> a.getApplication() != getApplication());
			sCreated.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (sCreated) {
			sCreated.remove(this);
		}
		super.onDestroy();
	}

	/** Finishes every activity of the app and removes their tasks from the recent tasks. */
	public static void finishAllAndRemoveTask() {
		List<Activity> all;
		synchronized (sCreated) {
			all = new ArrayList<>(sCreated);
		}
		// Iterates over a copy, so onDestroy removing entries cannot change the list during the
		// loop.
		for (Activity a : all) {
			a.finishAndRemoveTask();
		}
	}

	/** The activity's resources with the strings provisioning customised. */
	@Override
	public android.content.res.Resources getResources() {
		android.content.res.Resources base = super.getResources();
		// Identity check: a new provider is made only when the framework returns a different
		// Resources object.
		if (mResourcesProvider == null || mResourcesProvider.getBaseResources() != base) {
			mResourcesProvider = cz.dorvezo.theme.res.ResourcesProvider.create(base,
					cz.dorvezo.libsoftphone.translations.StringsLoader.getInstance());
		}
		return mResourcesProvider;
	}

	// The engine's calls into the GUI report to the last screen or wait for one.

	/** Gets an active activity of the class it waits for. */
	public interface Callback<T extends Activity> {
		void onActive(T activity);
	}

	/** The live activity resumed (else created) last, or null. */
	@androidx.annotation.Nullable
	public static Activity getLast() {
		return getLast(Activity.class);
	}

	/** The live activity of the class resumed (else created) last, or null. */
	@androidx.annotation.Nullable
	public static <T extends Activity> T getLast(Class<T> cls) {
		synchronized (sActive) {
			for (int i = sActive.size() - 1; i >= 0; i--) {
				if (cls.isInstance(sActive.get(i))) {
					return cls.cast(sActive.get(i));
				}
			}
		}
		synchronized (sCreated) {
			for (int i = sCreated.size() - 1; i >= 0; i--) {
				if (cls.isInstance(sCreated.get(i))) {
					return cls.cast(sCreated.get(i));
				}
			}
		}
		return null;
	}

	/** Runs the callback with an active activity of the class: now if there is one, else when one resumes. */
	public static <T extends Activity> void awaitActive(Class<T> cls, Callback<T> callback) {
		T active = null;
		synchronized (sActive) {
			for (int i = sActive.size() - 1; i >= 0 && active == null; i--) {
				if (cls.isInstance(sActive.get(i))) {
					active = cls.cast(sActive.get(i));
				}
			}
			if (active == null) {
				// An anonymous class rather than a lambda, so that it can add itself back with
				// this when the resumed activity is of another class. It then waits for a later
				// resume.
				sWaiting.add(new Consumer<Activity>() {
					@Override
					public void accept(Activity resumed) {
						if (cls.isInstance(resumed)) {
							callback.onActive(cls.cast(resumed));
						} else {
							synchronized (sActive) {
								sWaiting.add(this);
							}
						}
					}
				});
				return;
			}
		}
		// Called on the caller's thread, unlike awaitAnyActive, which posts to the UI thread.
		callback.onActive(active);
	}

	/** Whether some screen of the running app is active (the app is in the foreground). */
	public static boolean isAnyActive() {
		synchronized (sActive) {
			for (Activity a : sActive) {
				// Compares with the current Application, so activities left over from an earlier
				// one do not count.
				if (a.getApplication() == cz.dorvezo.startup.Embryo.getApplicationCtx()) {
					return true;
				}
			}
			return false;
		}
	}
}
