/*
 * Holds the application context and the current StartupHandler in static fields, and resolves
 * services for code that holds no reference to them, trying the application registry before the
 * SDK one. start must run before the context or any service is used.
 */
package cz.dorvezo.startup;

import android.content.Context;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The static face of the program's start: the application context, the startup handler and the
 * services of both registries (application and SDK).
 */
public final class Embryo {
	/**
	 * Volatile, because start writes these under the class lock and the getters read them without
	 * it.
	 */
	private static volatile Context sApplicationCtx;
	private static volatile StartupHandler sStartupHandler;

	private Embryo() {
	}

	/** Called by the Application's onCreate: starts the program. */
	public static void start(Context applicationContext) {
		StartupHandler handler;
		synchronized (Embryo.class) {
			// A repeated start stops the previous handler before replacing it. The new handler
			// starts outside the lock.
			if (sStartupHandler != null) {
				sStartupHandler.stop();
			}
			sApplicationCtx = applicationContext;
			handler = new StartupHandler(applicationContext);
			sStartupHandler = handler;
		}
		handler.start();
	}

	public static Context getApplicationCtx() {
		return sApplicationCtx;
	}

	public static StartupHandler getStartupHandler() {
		return sStartupHandler;
	}

	public static <T> T getService(Class<T> cls) {
		// With no handler yet, this throws NullPointerException, so Embryo.start must run first.
		T service = sStartupHandler.getApplicationServices().getService(cls);
		// A null from the application registry falls back to SDKServices.
		return service != null ? service : SDKServices.get(cls);
	}
}
