/*
 * Maps a content scale mode to a Glide bitmap transformation by delegating the whole
 * Transformation interface to the chosen implementation: Crop to CenterCrop, Fit to FitCenter, and
 * Fill to a private stretching transformation. The delegate is picked once, when the object is
 * constructed.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.graphics.Bitmap

import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter

import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor

import java.security.MessageDigest

class BitmapScale(
    private val contentScale: ImageAssetDescriptor.ContentScale
) : Transformation<Bitmap> by when (contentScale) {
    ImageAssetDescriptor.ContentScale.Fill -> FillXY()
    ImageAssetDescriptor.ContentScale.Crop -> CenterCrop()
    ImageAssetDescriptor.ContentScale.Fit -> FitCenter()
} {

    private class FillXY : BitmapTransformation() {
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // The key is just the class name, since this transformation has no parameters.
            messageDigest.update(this::class.simpleName!!.toByteArray(Charsets.UTF_8))
        }

        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            // Stretches to exactly the target size and ignores the aspect ratio, e.g. 100x50 into
            // 80x80 gives 80x80; filtering is off.
            return Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, false)
        }
    }
}
