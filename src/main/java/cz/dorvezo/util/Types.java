/*
 * Converts loosely typed values to text or booleans; null passes through or takes a default.
 */
package cz.dorvezo.util;

/**
 * Loose conversions of values read from forms and storages.
 */
public final class Types {
	private Types() {
	}

	/** The value as text; null stays null. */
	public static String getString(Object value) {
		return value == null ? null : value.toString();
	}

	/** True for Boolean true, a non-zero number and the texts "true", "yes", "on", "1". */
	public static boolean toBool(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Truncates first: a Double 0.5 becomes 0 and gives false, while -1 gives true.
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			// Trimmed and lower-cased with the root locale, so " Yes " is true; any other type,
			// and null, give false.
			String s = ((String) value).trim().toLowerCase(java.util.Locale.ROOT);
			return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
		}
		return false;
	}

	/** As {@link #toBool(Object)}, with {@code def} for a missing value. */
	public static boolean toBool(Object value, boolean def) {
		// Only null takes the default; a value that is present but not recognised gives false.
		return value == null ? def : toBool(value);
	}

	/** The value as text; null stays null. */
	public static String toString(Object value) {
		return getString(value);
	}
}
