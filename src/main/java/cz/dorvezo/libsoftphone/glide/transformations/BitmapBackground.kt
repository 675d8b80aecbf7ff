/*
 * Composites a bitmap over a solid background color as a Glide bitmap transformation. The color
 * and the source bitmap are stacked as layers of a LayerDrawable, which is then rendered into a
 * new bitmap at the drawable's intrinsic size. The cache key includes the color, so results with
 * different colors are cached separately.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import androidx.annotation.ColorInt

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class BitmapBackground(@ColorInt private val backgroundColor: Int) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // The ColorDrawable is the first layer, so it is drawn beneath the bitmap; it has no
        // intrinsic size, so the layered size comes from the bitmap layer.
        val drawable = LayerDrawable(
            arrayOf(
                ColorDrawable(backgroundColor),
                Resources.getSystem().let { BitmapDrawable(it, toTransform) }
            )
        )
        // A LayerDrawable is never a BitmapDrawable, so this always renders into a freshly created
        // bitmap rather than one from the pool.
        return drawable.toBitmap()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("${this::class.simpleName}$backgroundColor".toByteArray(Charsets.UTF_8))
    }

    /**
     * Renders the drawable into a new bitmap of its intrinsic size, or returns the backing bitmap directly.
     */
    private fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            return bitmap
        }
        // ARGB_8888 keeps an alpha channel, so transparent parts of the source show the background
        // color.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
}
