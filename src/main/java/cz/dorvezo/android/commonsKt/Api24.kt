/*
 * Passes a vararg permission check only when every id passes the per-id check, which subclasses
 * can override; an empty id list yields true.
 */
package cz.dorvezo.android.commonsKt

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

open class Api24 {
    fun checkSelfPermission(context: Context, vararg id: String): Boolean = id.all { checkSelfPermission(context, it) }
    protected open fun checkSelfPermission(context: Context, id: String): Boolean =
        ContextCompat.checkSelfPermission(context, id) == PackageManager.PERMISSION_GRANTED
}
