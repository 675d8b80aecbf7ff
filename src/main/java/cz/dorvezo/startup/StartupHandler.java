/*
 * Brings the process up once, in two phases under one lock: the SDK layer (message loop, engine
 * instance with its preferences, elevation state manager and a fixed set of SDK services), then
 * the registered application services, recording each phase in a StartupLifecycle. Components that
 * need the program started call requireLifecycleUpgrade or tryLifecycleUpgrade, which run start()
 * on the caller's thread when the state is behind. stop() shuts down only the application services
 * and leaves the state Stopped, from which start() never runs again.
 */
package cz.dorvezo.startup;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.internal.MessageLoop;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.badge.BadgeServiceImpl;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.service.LocaleService;
import cz.dorvezo.libsoftphone.support.service.LocaleServiceImpl;
import cz.dorvezo.network.NetworkService;
import cz.dorvezo.network.NetworkServiceImpl;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService;
import cz.dorvezo.libsoftphone.internal.service.SmartLinkServiceImpl;
import cz.dorvezo.preferences.CloudphonePreferences;

/**
 * Starts the program: the SDK first, then every registered application service, up to
 * {@link StartupLifecycle.State#Ready}.
 */
public class StartupHandler {
	private static final Log LOG = new Log(StartupHandler.class);

	private final Context mContext;
	private final StartupLifecycle mLifecycle = new StartupLifecycle();
	/**
	 * Built from the service table's entries at construction, but started only by start().
	 */
	private final ApplicationServices mApplicationServices;

	StartupHandler(Context context) {
		mContext = context;
		mApplicationServices = new ApplicationServices(context, ServiceTable.entries());
	}

	/** Runs the start once; later calls return at once. */
	synchronized void start() {
		// Only a call in Created does the work. A nested call on the same thread during Starting,
		// which the reentrant lock lets through, also returns here, as does any call after Ready
		// or Stopped.
		if (mLifecycle.getCurrentState() != StartupLifecycle.State.Created) {
			return;
		}
		// Set before any work so nested calls see the start in progress; if a step throws, the
		// state stays Starting and start() won't run it again.
		mLifecycle.setCurrentState(StartupLifecycle.State.Starting);
		startSDK();
		// Application services start only after every SDK service is registered.
		mApplicationServices.start();
		mLifecycle.setCurrentState(StartupLifecycle.State.Ready);
		LOG.info("Startup ready");
	}

	/**
	 * The SDK: the engine constructs the flavour's preferences, applies their defaults, publishes
	 * them as Instance.preferences and calls onInitialized(); the process may then be elevated.
	 */
	private void startSDK() {
		ElevationStateManager esm = ElevationStateManager.getInstance();
		esm.reset();
		SDKServices.clear();
		MessageLoop.start();
		Instance.initialize(mContext, CloudphonePreferences.class);
		esm.start();
		// Each implementation is created and started, then registered, before the next one in this
		// list is created.
		startSDKService(BadgeService.class, new BadgeServiceImpl());
		startSDKService(LocaleService.class, new LocaleServiceImpl());
		startSDKService(NetworkService.class, new NetworkServiceImpl());
		startSDKService(cz.dorvezo.libsoftphone.call.GSMCallsService.class, new cz.dorvezo.libsoftphone.call.GSMCallsServiceImpl());
		startSDKService(SmartLinkService.class, new SmartLinkServiceImpl());
		// Activity callbacks exist only on an Application; with any other context the manager is
		// never told of foreground changes.
		if (mContext instanceof Application) {
			((Application) mContext).registerActivityLifecycleCallbacks(new ForegroundTracker(esm));
		}
	}

	/** Registers one of the SDK's services and runs its start hooks. */
	private <T extends SDKServices.Service> void startSDKService(Class<T> cls, ServiceImpl<SDKServices.Service> service) {
		// Attach, dependency lookup and start hook all run before registration, so the service is
		// published under cls only once started. cls.cast throws ClassCastException when the
		// implementation doesn't implement cls.
		service.attach(mContext);
		service.acquireDependencies(SDKServices.RESOLVER);
		service.onServiceStarted();
		SDKServices.register(cls, cls.cast(service));
	}

	/** Tells the ESM whether any activity is started. */
	private static final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
		private final ElevationStateManager mEsm;
		/**
		 * Counts activities between onActivityStarted and onActivityStopped; only the steps from 0
		 * to 1 and from 1 to 0 reach the manager.
		 */
		private int mStarted;

		ForegroundTracker(ElevationStateManager esm) {
			mEsm = esm;
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Example: A starts (count 1, foreground true), B starts (2), A stops (1), B stops (0,
			// foreground false). In the usual order, where the new activity starts before the old
			// one stops, moving between activities reports no background.
			if (mStarted++ == 0) {
				mEsm.setForeground(true);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (--mStarted == 0) {
				mEsm.setForeground(false);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * The SDK layer stays up, and the Stopped state makes later start() calls return at once.
	 */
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
		// Compares by declaration order Created < Starting < Ready < Stopped, so after stop()
		// every state counts as reached. Because start() is synchronized, a caller arriving while
		// another thread starts waits until Ready.
		if (mLifecycle.getCurrentState().ordinal() < state.ordinal()) {
			LOG.info("Lifecycle upgrade to " + state + " for " + requester.flattenToShortString());
			start();
		}
	}

	/** As {@link #requireLifecycleUpgrade}, but throws when the state can't be reached. */
	public boolean tryLifecycleUpgrade(StartupLifecycle.State state, ComponentName requester) {
		requireLifecycleUpgrade(state, requester);
		// Reached only for states start() can't give: Stopped asked from Ready, or any later state
		// asked on the thread that is already inside start().
		if (mLifecycle.getCurrentState().ordinal() < state.ordinal()) {
			throw new IllegalStateException("Cannot reach " + state + " from " + mLifecycle.getCurrentState());
		}
		// Never false; failure is the exception.
		return true;
	}
}
