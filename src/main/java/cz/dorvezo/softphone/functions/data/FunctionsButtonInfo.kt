package cz.dorvezo.softphone.functions.data

/**
 * A custom button as a screen shows it.
 */
data class FunctionsButtonInfo(
    val functionId: String,
    val title: String,
    val enabled: Boolean,
)
