/*
 * Tints by setting an SRC_IN colour filter on a mutated drawable; caches are keyed on the tint
 * colour alone.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import java.security.MessageDigest

/**
 * Recolours the drawable with an SRC_IN filter: each pixel keeps its alpha and takes the tint.
 */
class DrawableTint(@ColorInt private val tintColor: Int) : DrawableTransformation() {

    override fun transform(toTransform: Drawable, outWidth: Int, outHeight: Int): Drawable {
        // mutate gives the drawable its own state, so the filter does not reach other drawables
        // that share the resource's constant state.
        val tinted = toTransform.mutate()
        tinted.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        return tinted
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The colour goes into the key as a decimal int; for example, opaque red 0xFFFF0000
        // becomes "DrawableTint-65536".
        messageDigest.update("DrawableTint$tintColor".toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean = other is DrawableTint && other.tintColor == tintColor

    /**
     * Using the colour itself keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = tintColor
}
