/*
 * Context extensions for drawables, permission checks, system services and dp-to-pixel conversion.
 */
package cz.dorvezo.android.commonsKt

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import kotlin.reflect.KProperty

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable =
    ContextCompat.getDrawable(this, id)
        ?: throw Resources.NotFoundException("Cannot find drawable $id")

/**
 * Builds a fresh Api24 or Api30 on each access, picking Api30 from R onward.
 */
private val api: Api24 get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Api30() else Api24()

fun Context.checkSelfPermissionCompat(vararg id: String): Boolean = api.checkSelfPermission(this , *id)

@Throws(PackageManager.NameNotFoundException::class)
fun Context.checkPermissionInManifest(vararg id: String) : Boolean {
    val permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    // True only when every id appears in the manifest's requested permissions; a null list gives
    // false, while no ids give true if the list exists.
    return permissions?.toSet()?.containsAll(id.asList()) ?: false
}

/**
 * Lets a property be declared as val x: SomeManager by context; the service class comes from the
 * property's declared type, and a missing service throws.
 */
inline operator fun <reified T : Any> Context.getValue(thisRef: Nothing?, property: KProperty<*>): T =
    ContextCompat.getSystemService(this, T::class.java)
        ?: throw IllegalStateException("Tries to get unknown service ${T::class.java.simpleName}")

fun Context.toPx(dp: Int): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        resources.displayMetrics
    )
