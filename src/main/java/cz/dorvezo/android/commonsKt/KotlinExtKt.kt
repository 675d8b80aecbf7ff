/*
 * Provides assertion-style failure helpers and calendar-day checks on zoned date-times.
 */
package cz.dorvezo.android.commonsKt

import java.time.LocalDate
import java.time.ZonedDateTime

inline fun FAIL(message: String? = null): Nothing = throw AssertionError("FAIL: $message")

inline fun TEST_ONLY(message: String? = null): Nothing = throw AssertionError("TEST_ONLY: $message")


fun ZonedDateTime.isSameDay(another: ZonedDateTime): Boolean {
    // Compares each value's own local date without converting zones, so equal instants in
    // different zones can fall on different days. The relative checks below use now() in the
    // system default zone.
    return LocalDate.from(this) == LocalDate.from(another)
}

fun ZonedDateTime.isToday(): Boolean {
    return isSameDay(ZonedDateTime.now())
}

fun ZonedDateTime.isYesterday(): Boolean {
    return isSameDay(ZonedDateTime.now().minusDays(1))
}

fun ZonedDateTime.isTomorrow(): Boolean {
    return isSameDay(ZonedDateTime.now().plusDays(1))
}
