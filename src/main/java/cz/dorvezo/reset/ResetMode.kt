package cz.dorvezo.reset

/**
 * What a reset wipes: everything ([Reset]) or only the signed-in user ([Logout]).
 */
enum class ResetMode(val value: String) {
    Reset("reset"),
    Logout("logout");

    companion object {
        /** The mode named by [value] (case ignored); throws IllegalArgumentException otherwise. */
        @JvmStatic
        fun fromValue(value: String): ResetMode =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown reset mode: $value")
    }
}
