package cz.dorvezo.libsoftphone.event;

/**
 * A call as an SDK event.
 */
public class CallEvent extends Event {
	public CallEvent(long eventId) {
		super(eventId);
	}
}
