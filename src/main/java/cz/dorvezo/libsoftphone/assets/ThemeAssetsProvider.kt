/*
 * Looks up theme colors and drawables by name and returns null when one is absent; Empty answers
 * null for every name.
 */
package cz.dorvezo.libsoftphone.assets

import android.graphics.drawable.Drawable

interface ThemeAssetsProvider {

    fun getColor(name: String): Int?

    fun getDrawable(name: String): Drawable?

    object Empty: ThemeAssetsProvider {
        override fun getColor(name: String): Int? {
            return null
        }

        override fun getDrawable(name: String): Drawable? {
            return null
        }

    }
}
