/*
 * Immutable holder of an event's numeric id; nothing else about the event is kept.
 */
package cz.dorvezo.libsoftphone.event;

/**
 * An event of the SDK (call, message, ...), identified by its id.
 */
public class Event {
	private final long mEventId;

	public Event(long eventId) {
		mEventId = eventId;
	}

	public long getEventId() {
		return mEventId;
	}
}
