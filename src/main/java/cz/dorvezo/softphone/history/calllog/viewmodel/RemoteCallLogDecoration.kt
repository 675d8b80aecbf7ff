/*
 * Formats call-log values for the details screens: calendar days and times of day in the device's
 * time zone, durations as clock-style labels, result names and colours, and display names. Every
 * function is pure except that it reads the default zone and locale. Timestamps are epoch
 * milliseconds throughout.
 */
package cz.dorvezo.softphone.history.calllog.viewmodel

import android.graphics.Color
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress
import cz.dorvezo.softphone.history.calllog.data.CallLogEntry
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * How the call-log details show their values: days, times, durations, results, names.
 */
object RemoteCallLogDecoration {
    /**
     * The calendar day of the timestamp in the device's current zone.
     */
    private fun day(timestamp: Long) = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * Compares calendar days, not elapsed time: 23:59 and 00:01 of the next day differ although
     * two minutes apart.
     */
    fun isSameDay(a: Long, b: Long): Boolean = day(a) == day(b)

    /**
     * Weekday and month names are abbreviated in the default locale, followed by the day number
     * and the four-digit year.
     */
    fun toDateLabel(timestamp: Long): String =
        day(timestamp).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))

    /**
     * For example 14:05 in 24-hour form and 2:05 PM otherwise.
     */
    fun toTimeOfDayLabel(timestamp: Long, is24HourFormat: Boolean): String =
        Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern(if (is24HourFormat) "HH:mm" else "h:mm a"))

    fun toLabel(result: CallLogEntry.Result): String = when (result) {
        CallLogEntry.Result.Answered -> "Answered"
        CallLogEntry.Result.Missed -> "Missed"
        CallLogEntry.Result.Rejected -> "Rejected"
        CallLogEntry.Result.Busy -> "Busy"
        CallLogEntry.Result.Failed -> "Failed"
    }

    fun toTint(result: CallLogEntry.Result): Int = when (result) {
        // Green for answered calls; every other result shares red.
        CallLogEntry.Result.Answered -> Color.rgb(0x2E, 0x7D, 0x32)
        else -> Color.rgb(0xC6, 0x28, 0x28)
    }

    /** m:ss, or h:mm:ss from an hour on. */
    fun toDurationLabel(duration: Duration): String {
        // Negative durations show as 0:00, and fractions of a second are dropped. Example: 125 s
        // gives "2:05" and 3725 s gives "1:02:05".
        val seconds = duration.seconds.coerceAtLeast(0)
        return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
        else "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * An empty displayName falls back to the readable form of the uri.
     */
    fun getDisplayName(entry: CallLogEntry): String =
        entry.displayName.ifEmpty { ResolvedPeerAddress(entry.uri).humanReadable }

    /** The flag of the number's country; none here, the engine stand-in resolves no countries. */
    fun getCountryImage(address: ResolvedPeerAddress): Int? = null

    /**
     * Only calls carry a SIM label; voicemails yield null.
     */
    fun getLabel(entry: CallLogEntry): String? = (entry as? CallLogEntry.Call)?.sim
}
