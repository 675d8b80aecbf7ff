/*
 * Maps the stored mode strings to enum values. fromValue ignores case, so "LOGOUT" gives Logout,
 * and it rejects any other string.
 */
package cz.dorvezo.reset

/**
 * What a reset removes: everything (Reset) or the user's login only (Logout).
 */
enum class ResetMode(val value: String) {
    Reset("reset"),
    Logout("logout");

    companion object {
        /** The mode of that value (case ignored); throws IllegalArgumentException for an unknown one. */
        @JvmStatic
        fun fromValue(value: String): ResetMode =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown reset mode: $value")
    }
}
