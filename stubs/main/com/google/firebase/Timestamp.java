package com.google.firebase;

import java.util.Date;

/**
 * Stand-in for Firebase's Timestamp (firebase-common), which this machine does not have: a point in
 * time as the cloud backend hands it over, with the members the app calls.
 */
public final class Timestamp {
	private final long mMillis;

	/**
	 * This stub has no range check, unlike Firebase, whose constructor rejects dates outside years
	 * 1 to 9999 with IllegalArgumentException.
	 */
	public Timestamp(Date date) {
		mMillis = date.getTime();
	}

	public Date toDate() {
		return new Date(mMillis);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Timestamp && ((Timestamp) o).mMillis == mMillis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mMillis);
	}
}
