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
}
