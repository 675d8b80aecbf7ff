/*
 * Writes ali log entries to Android logcat. The scope path becomes the tag, the logger name is
 * appended to the message, and ali levels are mapped to Android priorities; the timestamp and
 * thread flag are ignored.
 */
package cz.dorvezo.ali.logging;

import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.StringJoiner;

public class LogcatLogSink implements LogSink {
	/**
	 * Source-only IntDef, so lint can check that only Android priority constants reach parameters
	 * or results carrying this annotation.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({
		Log.ASSERT,
		Log.ERROR,
		Log.WARN,
		Log.INFO,
		Log.DEBUG,
		Log.VERBOSE
	})
	public @interface AndroidLevel {
	}

	@Override
	public void log(@NonNull String[] scope, int level, String entityName, long timestampMicro, boolean thisThread,
					String message) {
		@AndroidLevel int levelAndroid = convertLogLevelToAndroid(level);

		// Pieces are joined with slashes, so scope {"ali","net"} gives tag "ali/net", and message
		// "hi" from entity "Foo" becomes "hi\n[Foo]".
		String tag = buildTag(scope);
		message = buildMessage(entityName, message);

		Log.println(levelAndroid, tag, message);
	}

	private static String buildTag(@NonNull String[] scope) {
		StringJoiner result = new StringJoiner("/");

		for (String scopePiece : scope) {
			result.add(scopePiece);
		}

		return result.toString();
	}

	private static String buildMessage(String entityName, String message) {
		return String.format("%s\n[%s]", message, entityName);
	}

	@AndroidLevel
	private static int convertLogLevelToAndroid(int levelAli) {
		switch (levelAli) {
			case cz.dorvezo.ali.Log.DEBUG:
				return Log.DEBUG;
			case cz.dorvezo.ali.Log.INFO:
				return Log.INFO;
			case cz.dorvezo.ali.Log.WARNING:
				return Log.WARN;
			case cz.dorvezo.ali.Log.ERROR:
				return Log.ERROR;
			// Any level other than the four matched above, including unknown values, is logged at
			// ASSERT.
			default:
				return Log.ASSERT;
		}
	}
}
