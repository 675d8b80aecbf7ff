package cz.dorvezo.libsoftphone.event;

import java.time.Instant;

/**
 * Stands in for the native engine's event time: milliseconds since the epoch.
 */
public final class Timestamp {
	public final long value;

	public Timestamp(long value) {
		this.value = value;
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public Instant toInstant() {
		return Instant.ofEpochMilli(value);
	}
}
