package cz.dorvezo.startup;

import android.content.ComponentName;
import android.content.Context;

import cz.dorvezo.ali.Log;

/**
 * Starts the program: the SDK first, then every registered application service, up to
 * {@link StartupLifecycle.State#Ready}.
 */
public class StartupHandler {
	private static final Log LOG = new Log(StartupHandler.class);

	private final Context mContext;
	private final StartupLifecycle mLifecycle = new StartupLifecycle();
	private final ApplicationServices mApplicationServices;

	StartupHandler(Context context) {
		mContext = context;
		mApplicationServices = new ApplicationServices(context, ServiceTable.entries());
	}

	/** Runs the start once; later calls return at once. */
	synchronized void start() {
		if (mLifecycle.getCurrentState() != StartupLifecycle.State.Created) {
			return;
		}
		mLifecycle.setCurrentState(StartupLifecycle.State.Starting);
		mApplicationServices.start();
		mLifecycle.setCurrentState(StartupLifecycle.State.Ready);
		LOG.info("Startup ready");
	}

	synchronized void stop() {
		mApplicationServices.stop();
		mLifecycle.setCurrentState(StartupLifecycle.State.Stopped);
	}

	public StartupLifecycle getLifecycle() {
		return mLifecycle;
	}

	public ApplicationServices getApplicationServices() {
		return mApplicationServices;
	}

	/** Brings the start up to {@code state} for the component that needs it, waiting for it. */
	public void requireLifecycleUpgrade(StartupLifecycle.State state, ComponentName requester) {
		if (mLifecycle.getCurrentState().ordinal() < state.ordinal()) {
			LOG.info("Lifecycle upgrade to " + state + " for " + requester.flattenToShortString());
			start();
		}
	}

	/** As {@link #requireLifecycleUpgrade}, but throws when the state can't be reached. */
	public boolean tryLifecycleUpgrade(StartupLifecycle.State state, ComponentName requester) {
		requireLifecycleUpgrade(state, requester);
		if (mLifecycle.getCurrentState().ordinal() < state.ordinal()) {
			throw new IllegalStateException("Cannot reach " + state + " from " + mLifecycle.getCurrentState());
		}
		return true;
	}
}
