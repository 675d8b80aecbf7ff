/*
 * Keeps log entries in memory and later replays them into another sink, emptying itself as it
 * goes. Both log and dumpAllAndWipe synchronize on the instance, so no entry can be added while a
 * dump is draining the queue.
 */
package cz.dorvezo.ali.logging;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.support.CircularFifoQueue;

import java.util.Arrays;
import java.util.Objects;

public class CachingLogSink implements LogSink {
	private static final int MAX_LOGS = 4096;

	private final CircularFifoQueue<LogEntry> mLogs = new CircularFifoQueue<>(MAX_LOGS);

	@Override
	public synchronized void log(@NonNull String[] scope, int level, String loggerName, long timestampMicro,
								 boolean thisThread, String message) {
		// The thisThread flag is not stored, and every replayed entry is passed on with it set to
		// true.
		mLogs.add(new LogEntry(scope, level, loggerName, timestampMicro, message));
	}

	public synchronized void dumpAllAndWipe(LogSink sink) {
		while (true) {
			// poll returning null means the queue is empty and ends the drain. The target sink's
			// log runs while this object's lock is still held.
			LogEntry entry = mLogs.poll();
			if (entry == null) {
				return;
			}
			sink.log(entry.scope, entry.level, entry.origin, entry.timestampMicro, true, entry.message);
		}
	}

	private static final class LogEntry {

		public final String[] scope;

		public final int level;

		public final String origin;

		public final long timestampMicro;

		public final String message;

		public LogEntry(@NonNull String[] scope, int level, String origin, long timestampMicro, String message) {
			this.scope = scope;
			this.level = level;
			this.origin = origin;
			this.timestampMicro = timestampMicro;
			this.message = message;
		}

		/**
		 * Scope is compared by array contents rather than identity, and hashCode folds in
		 * Arrays.hashCode(scope), so equal entries also get equal hashes.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof LogEntry)) {
				return false;
			}

			LogEntry logEntry = (LogEntry) o;

			return level == logEntry.level &&
				timestampMicro == logEntry.timestampMicro &&
				Arrays.equals(scope, logEntry.scope) &&
				Objects.equals(origin, logEntry.origin) &&
				Objects.equals(message, logEntry.message);
		}

		@Override
		public int hashCode() {
			return Objects.hash(level, origin, timestampMicro, message) * 31 + Arrays.hashCode(scope);
		}
	}
}
