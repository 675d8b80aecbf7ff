package cz.dorvezo.libsoftphone.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native engine's conversation (stream): its key, parties and attributes
 * ("notify", "vibrate", "notification", "name").
 */
public class EventStream {
	private final String mKey;
	private final Map<String, Object> mAttributes = new HashMap<>();

	public EventStream(String key) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}

	public Object getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		mAttributes.put(name, value);
	}
}
