/*
 * Recolors a bitmap to a single color while keeping its shape, as a Glide bitmap transformation
 * whose cache key includes that color.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import androidx.annotation.ColorInt

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class BitmapTint(@ColorInt private val tintColor: Int) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val paint = Paint().apply {
            // SRC_IN keeps the source alpha and replaces the color, so transparent pixels stay
            // transparent and opaque ones take tintColor.
            colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        }
        // The output keeps the source size and ignores outWidth and outHeight; a new bitmap is
        // created instead of taking one from the pool.
        return Bitmap.createBitmap(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).drawBitmap(toTransform, 0f, 0f, paint)
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("${this::class.simpleName}$tintColor".toByteArray(Charsets.UTF_8))
    }
}
