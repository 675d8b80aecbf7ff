/*
 * Wraps a drawable in a LayerDrawable with a solid color layer drawn beneath it, as a drawable
 * transformation keyed by that color.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import androidx.annotation.ColorInt

import java.security.MessageDigest

class DrawableBackground(@ColorInt private val backgroundColor: Int) : DrawableTransformation() {

    override fun transform(toTransform: Drawable, outWidth: Int, outHeight: Int): Drawable {
        // The source drawable becomes a layer as it is, without rendering to a bitmap, so an
        // animated source is still reachable by the recursive animation helpers.
        return LayerDrawable(
            arrayOf(
                ColorDrawable(backgroundColor),
                toTransform,
            )
        )
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The color is part of the key, so each background color is cached separately.
        messageDigest.update("BackgroundDrawableTransformation$backgroundColor".toByteArray(Charsets.UTF_8))
    }
}
