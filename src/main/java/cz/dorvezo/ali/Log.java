/*
 * Each Log instance formats a message and appends the stack trace of a trailing Throwable
 * argument. It stamps the message with the wall-clock time in microseconds and hands it to every
 * sink in the shared static list. That list starts with logcat and the cache, and addSink can
 * extend it. The scope comes from the class's package and the name from its simple name, both
 * worked out once in the constructor.
 */
package cz.dorvezo.ali;

import cz.dorvezo.ali.logging.CachingLogSink;
import cz.dorvezo.ali.logging.LogSink;
import cz.dorvezo.ali.logging.LogcatLogSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logger for one class: formats each line ({@code %s} placeholders) and hands it to every sink,
 * logcat and the cache that log export dumps.
 */
public class Log {
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;

	private static final CachingLogSink sCache = new CachingLogSink();
	/**
	 * Copy-on-write, so that log calls can iterate over the sinks while other threads add or
	 * remove sinks.
	 */
	private static final List<LogSink> sSinks = new CopyOnWriteArrayList<>(new LogSink[]{new LogcatLogSink(), sCache});

	private final String[] mScope;
	private final String mName;

	public Log(Class<?> cls) {
		String pkg = cls.getPackage() != null ? cls.getPackage().getName() : "";
		// For cz.dorvezo.ali.sm the scope is [ali, sm]. A package outside cz.dorvezo stays whole
		// as one element, and a class with no package gives a single empty string.
		mScope = pkg.startsWith("cz.dorvezo.") ? pkg.substring("cz.dorvezo.".length()).split("\\.") : new String[]{pkg};
		mName = cls.getSimpleName();
	}

	/** The cache of recent lines, for log export. */
	public static CachingLogSink getCache() {
		return sCache;
	}

	public static void addSink(LogSink sink) {
		sSinks.add(sink);
	}

	public static void removeSink(LogSink sink) {
		sSinks.remove(sink);
	}

	public void debug(String format, Object... args) {
		log(DEBUG, format, args);
	}

	public void info(String format, Object... args) {
		log(INFO, format, args);
	}

	public void warning(String format, Object... args) {
		log(WARNING, format, args);
	}

	public void error(String format, Object... args) {
		log(ERROR, format, args);
	}

	/** An error that should never happen. */
	public void fail(String format, Object... args) {
		log(ERROR, "FAIL: " + format, args);
	}

	private void log(int level, String format, Object... args) {
		// With no arguments the format is used literally, so a % in it is not taken as a
		// placeholder.
		String message = args.length == 0 ? format : String.format(format, args);
		if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
			message += "\n" + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
		}
		// Milliseconds multiplied by 1000, so the microsecond value only has millisecond
		// precision.
		long micros = System.currentTimeMillis() * 1000;
		for (LogSink sink : sSinks) {
			sink.log(mScope, level, mName, micros, true, message);
		}
	}

	/** An error carried by a throwable: its text and stack trace. */
	public void error(Throwable throwable) {
		// The throwable is the %s argument, which prints its toString. Being the last argument, it
		// also supplies the appended stack trace.
		log(ERROR, "%s", throwable);
	}
}
