package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which this machine does not have: it keeps the custom keys and
 * the exceptions it is given (what Crashlytics would attach to and send with its reports), and
 * sends nothing.
 */
public final class FirebaseCrashlytics {
	private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

	private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
	private final List<Throwable> mExceptions = new ArrayList<>();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return sInstance;
	}

	public synchronized void setCustomKey(String key, String value) {
		mCustomKeys.put(key, value);
	}

	public synchronized void recordException(Throwable throwable) {
		// This stub keeps a null throwable in the list, unlike Crashlytics, which ignores a null
		// and logs a warning.
		mExceptions.add(throwable);
	}

	/** The keys the next report would carry. */
	public synchronized Map<String, String> getCustomKeys() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(mCustomKeys));
	}

	/** The exceptions recorded so far, oldest first. */
	public synchronized List<Throwable> getRecordedExceptions() {
		return Collections.unmodifiableList(new ArrayList<>(mExceptions));
	}
}
