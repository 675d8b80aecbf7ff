/*
 * Glide transformation that wraps a drawable in a ScaledDrawable sized to the requested output.
 * The wrapper lays out the inner drawable whenever its own bounds change and clips drawing to
 * those bounds. equals, hashCode and the disk cache key depend only on the scale mode, so
 * transformations with the same mode are interchangeable in Glide's caches.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor
import java.security.MessageDigest

/**
 * Draws the drawable into the target size: Fill stretches it, Crop covers the area keeping the
 * aspect ratio (cutting the overflow), Fit shows it whole keeping the aspect ratio (centred).
 * A drawable without an intrinsic size fills the area.
 */
class DrawableScale(private val contentScale: ImageAssetDescriptor.ContentScale) : DrawableTransformation() {

    /**
     * Nothing is drawn here. The wrapper reports outWidth x outHeight as its size and does the
     * layout in onBoundsChange.
     */
    override fun transform(toTransform: Drawable, outWidth: Int, outHeight: Int): Drawable =
        ScaledDrawable(toTransform, contentScale, outWidth, outHeight)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The mode's string form goes into the key, so cached results of one mode are never reused
        // for another.
        messageDigest.update("DrawableScale$contentScale".toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean = other is DrawableScale && other.contentScale == contentScale

    override fun hashCode(): Int = contentScale.hashCode()

    private class ScaledDrawable(
        val inner: Drawable,
        val scale: ImageAssetDescriptor.ContentScale,
        val width: Int,
        val height: Int,
    ) : Drawable(), Drawable.Callback {
        init {
            // Invalidation and scheduling requests from the inner drawable, such as those of an
            // animation, now reach this wrapper. The three callback methods below pass them on as
            // the wrapper's own.
            inner.callback = this
        }

        // Reporting the target size makes views and Glide treat the wrapper as outWidth x
        // outHeight, whatever the inner size.
        override fun getIntrinsicWidth(): Int = width

        override fun getIntrinsicHeight(): Int = height

        override fun onBoundsChange(bounds: android.graphics.Rect) {
            val w = inner.intrinsicWidth
            val h = inner.intrinsicHeight
            // Fill, or an inner drawable without an intrinsic size (a colour drawable reports -1),
            // simply stretches over the bounds.
            if (scale == ImageAssetDescriptor.ContentScale.Fill || w <= 0 || h <= 0) {
                inner.bounds = bounds
                return
            }
            val sx = bounds.width().toFloat() / w
            val sy = bounds.height().toFloat() / h
            // Crop takes the larger factor so the image covers the area; any other mode takes the
            // smaller so the image shows whole. Example: an inner 100x50 in 200x200 bounds gives
            // sx 2 and sy 4. Crop scales by 4 to 400x200 at left -100, top 0; Fit scales by 2 to
            // 200x100 at left 0, top 50.
            val factor = if (scale == ImageAssetDescriptor.ContentScale.Crop) maxOf(sx, sy) else minOf(sx, sy)
            // toInt truncates, so the scaled size can fall a pixel short.
            val dw = (w * factor).toInt()
            val dh = (h * factor).toInt()
            val left = bounds.left + (bounds.width() - dw) / 2
            val top = bounds.top + (bounds.height() - dh) / 2
            inner.setBounds(left, top, left + dw, top + dh)
        }

        override fun draw(canvas: Canvas) {
            val count = canvas.save()
            // The clip trims the parts of a Crop layout that lie outside the bounds.
            // restoreToCount then drops the clip, so later drawing on the canvas is unaffected.
            canvas.clipRect(bounds)
            inner.draw(canvas)
            canvas.restoreToCount(count)
        }

        override fun setAlpha(alpha: Int) {
            inner.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            inner.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun invalidateDrawable(who: Drawable) = invalidateSelf()

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)

        override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
    }
}
