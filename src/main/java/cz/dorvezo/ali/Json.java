/*
 * Holds a JSON object as Dict, a name-to-value map, and put returns the Dict so that calls can be
 * chained.
 */
package cz.dorvezo.ali;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON values as the SDK hands them over (form definitions, ...).
 */
public final class Json {
	private Json() {
	}

	/** A JSON object. */
	public static class Dict {
		private final Map<String, Object> mValues;

		public Dict() {
			this(new LinkedHashMap<>());
		}

		public Dict(Map<String, Object> values) {
			// Keeps the caller's map itself, so changes made through either side show in both.
			mValues = values;
		}

		/** The member's value (String, Number, Boolean, Dict, ...), or null. */
		public Object get(String name) {
			return mValues.get(name);
		}

		public Dict put(String name, Object value) {
			mValues.put(name, value);
			return this;
		}
	}
}
