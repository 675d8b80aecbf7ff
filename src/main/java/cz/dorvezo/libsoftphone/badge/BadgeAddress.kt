package cz.dorvezo.libsoftphone.badge

/**
 * Where a badge count is kept: one address per channel.
 */
data class BadgeAddress(val channel: String)
