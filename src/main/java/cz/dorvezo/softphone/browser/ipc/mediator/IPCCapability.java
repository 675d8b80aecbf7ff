package cz.dorvezo.softphone.browser.ipc.mediator;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Something the app lets a page do through the mediator: the page calls {@code method} of the
 * capability {@code getName()} with JSON parameters and gets one answer.
 */
public interface IPCCapability {
	String getName();

	/**
	 * Handles one call; the answer (a JSON value, or null) goes to {@code reply}, now or later.
	 * Returns false when the capability has no such method.
	 */
	boolean handle(String method, JSONObject params, Consumer<Object> reply);

	/** Web conferences: the page tells when it enters and leaves one. */
	interface Conferencing extends IPCCapability {
		boolean isInConference();
	}
}
