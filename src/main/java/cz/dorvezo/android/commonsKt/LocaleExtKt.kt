package cz.dorvezo.android.commonsKt

import java.util.Locale

fun parseLocaleFromLanguageTags(languageTags: String): List<Locale> {
    // Splits a list such as "en-US, cs" into locales, keeping order and skipping blank entries.
    return languageTags
        .split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { Locale.forLanguageTag(it) }
}

/**
 * Display name of this locale in its own language, with the first letter capitalized.
 */
val Locale.capitalizedDisplayName: String
    get() {
        val localeStr = this.getDisplayName(this)
        // Uppercasing follows this locale's rules, e.g. Turkish "i" becomes "İ"; a one-character
        // name is uppercased whole.
        return if (localeStr.length <= 1) {
            localeStr.uppercase(this)
        } else if (localeStr.isNotEmpty()) {
            localeStr[0].uppercase(this) + localeStr.substring(1)
        } else {
            localeStr
        }
    }
