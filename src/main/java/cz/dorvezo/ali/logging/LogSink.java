/*
 * Each sink receives every formatted line with its scope, level, class name and microsecond
 * timestamp.
 */
package cz.dorvezo.ali.logging;

import androidx.annotation.NonNull;

/**
 * Receives every line written through {@link cz.dorvezo.ali.Log}.
 * Levels: 0 debug, 1 info, 2 warning, 3 error.
 */
public interface LogSink {
	void log(@NonNull String[] scope, int level, String entityName, long timestampMicro, boolean thisThread,
			 String message);
}
