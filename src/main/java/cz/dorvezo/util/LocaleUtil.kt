/*
 * Reads and writes the app's per-app locales, through the platform LocaleManager from Android 13
 * on and through AppCompatDelegate before it.
 */
package cz.dorvezo.util

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import cz.dorvezo.startup.Embryo

/**
 * The application's own locales (per-app language), empty when the app follows the system.
 */
object LocaleUtil {
    @JvmStatic
    fun get(): LocaleListCompat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleListCompat.wrap(localeManager().applicationLocales)
        } else {
            AppCompatDelegate.getApplicationLocales()
        }

    @JvmStatic
    fun set(locales: LocaleListCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The list crosses from the compat type to the platform one as language tags, so
            // "cs,en" stays "cs,en"; an empty list sets the app back to the system locales.
            localeManager().applicationLocales = LocaleList.forLanguageTags(locales.toLanguageTags())
        } else {
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }

    private fun localeManager(): LocaleManager =
        Embryo.getApplicationCtx().getSystemService(LocaleManager::class.java)!!
}
