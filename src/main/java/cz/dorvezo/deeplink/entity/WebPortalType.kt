/*
 * Kinds of sign-in portal with their string values; fromString matches a value exactly, including
 * case.
 */
package cz.dorvezo.deeplink.entity

/** The kind of web portal a cloud account signs in through. */
enum class WebPortalType(val value: String) {
    Standard("standard"),
    Sso("sso");

    companion object {
        /** The type of that value, or null for an unknown one. */
        @JvmStatic
        fun fromString(value: String): WebPortalType? = entries.firstOrNull { it.value == value }
    }
}
