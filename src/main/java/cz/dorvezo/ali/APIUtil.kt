/*
 * Runs code only when the device's SDK level is at least minApi; ifAPIOrElse returns defaultValue
 * otherwise, and the Runnable overload delegates to the lambda one.
 */
package cz.dorvezo.ali

import android.os.Build
import kotlin.jvm.JvmStatic

object APIUtil {
    @JvmStatic
    fun <T> ifAPIOrElse(minApi: Int, supplier: () -> T, defaultValue: T): T =
        if (Build.VERSION.SDK_INT >= minApi) supplier() else defaultValue

    @JvmStatic
    fun ifAPI(minApi: Int, runnable: () -> Unit) {
        if (Build.VERSION.SDK_INT >= minApi) runnable()
    }

    @JvmStatic
    fun ifAPI(minApi: Int, runnable: Runnable) {
        ifAPI(minApi) { runnable.run() }
    }
}
