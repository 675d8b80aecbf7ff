/*
 * A process-wide registry of SDK event listeners: add stores any object, forEach walks the
 * registry in registration order and calls only those that implement the requested interface, and
 * clear empties it. One list holds every kind, so an object implementing several interfaces is
 * reached by each matching forEach. Listeners run on whichever thread calls forEach.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.commons.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The SDK's event listeners: one interface per kind of event, and the registry the SDK fires them
 * through ({@link #add}, {@link #forEach}).
 */
public final class Listeners {
	/**
	 * Copy-on-write, so forEach iterates a snapshot: a listener added or disposed of during a
	 * dispatch neither breaks the loop nor changes who hears that dispatch.
	 */
	private static final List<Object> sListeners = new CopyOnWriteArrayList<>();

	private Listeners() {
	}

	/** Fired after a batch of settings changes; {@code Key.hasChanged()} answers for that batch. */
	public interface OnSettingsChanged {
		void onSettingsChanged();
	}

	/** Registers a listener of any of the kinds above until the result is disposed of. */
	public static Disposable add(Object listener) {
		sListeners.add(listener);
		// Removes one occurrence; a listener added twice is called twice until both registrations
		// are disposed of.
		return () -> sListeners.remove(listener);
	}

	/**
	 * Calls every registered listener of the given kind, in order of registration; what one throws
	 * is handed to the app ({@code Preferences.logException}) and the others still hear.
	 */
	public static <L> void forEach(Class<L> kind, Consumer<L> call) {
		for (Object l : sListeners) {
			if (kind.isInstance(l)) {
				try {
					call.accept(kind.cast(l));
				} catch (Exception e) {
					// Only Exception is caught; an Error still leaves the loop and skips the
					// listeners after it.
					cz.dorvezo.libsoftphone.Instance.preferences.logException(e);
				}
			}
		}
	}

	/** Forgets every listener (a new SDK start). */
	public static void clear() {
		// Disposing of an earlier registration afterwards finds nothing to remove unless the same
		// object was added again.
		sListeners.clear();
	}

	/** A call the engine has just started or received. */
	public interface OnNewCall {
		void onNewCall(cz.dorvezo.libsoftphone.event.CallEvent call);
	}

	public interface OnCallStateChanged {
		void onCallStateChanged(cz.dorvezo.libsoftphone.event.CallEvent call, cz.dorvezo.libsoftphone.data.Call.State state);
	}

	/** Incoming calls that ended unanswered. */
	public interface OnMissedCalls {
		void onMissedCalls(List<cz.dorvezo.libsoftphone.event.CallEvent> calls);
	}

	/** The network the engine uses changed ({@code network}: its type, -1 for none). */
	public interface OnNetworkChangeDetected {
		void onNetworkChangeDetected(int network);
	}

	public interface OnRegistrationStateChanged {
		void onRegistrationStateChanged(String accountId, cz.dorvezo.libsoftphone.data.RegistrationState state);
	}

	/** An account's settings were saved. */
	public interface OnAccountSettingsChanged {
		void onAccountSettingsChanged(String accountId);
	}

	public interface OnBalance {
		void onBalance(String accountId, cz.dorvezo.libsoftphone.data.Balance.Record balance);
	}

	public interface OnVoicemail {
		void onVoicemail(String accountId, cz.dorvezo.libsoftphone.data.Voicemail.Record voicemail);
	}
}
