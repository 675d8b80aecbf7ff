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
	private static final List<Activity> sActive = new ArrayList<>();
	private static final List<Consumer<Activity>> sWaiting = new ArrayList<>();

	/** Runs {@code callback} on the main thread with an active activity: now if there is one, else on the next resume. */
	public static void awaitAnyActive(Consumer<Activity> callback) {
		Activity active = null;
		synchronized (sActive) {
			if (sActive.isEmpty()) {
				sWaiting.add(callback);
			} else {
				active = sActive.get(sActive.size() - 1);
			}
		}
		if (active != null) {
			Activity a = active;
			a.runOnUiThread(() -> callback.accept(a));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<Consumer<Activity>> waiting;
		synchronized (sActive) {
			sActive.remove(this);
			sActive.add(this);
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
		synchronized (sCreated) {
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
		for (Activity a : all) {
			a.finishAndRemoveTask();
		}
	}

	/** The activity's resources with the strings provisioning customised. */
	@Override
	public android.content.res.Resources getResources() {
		android.content.res.Resources base = super.getResources();
		if (mResourcesProvider == null || mResourcesProvider.getBaseResources() != base) {
			mResourcesProvider = cz.dorvezo.theme.res.ResourcesProvider.create(base,
					cz.dorvezo.libsoftphone.translations.StringsLoader.getInstance());
		}
		return mResourcesProvider;
	}
}
