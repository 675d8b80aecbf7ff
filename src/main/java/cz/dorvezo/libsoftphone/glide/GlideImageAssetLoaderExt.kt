/*
 * Provides the Glide entry point that wraps a drawable request in an ImageAssetRequestBuilder,
 * plus helpers that start, stop or query animation on a drawable. The helpers recurse into
 * LayerDrawable layers, so animated drawables nested inside a layered drawable, such as the one
 * DrawableBackground builds, are reached too.
 */
package cz.dorvezo.libsoftphone.glide

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/**
 * Loads [ImageAssetDescriptor] in Glide.
 *
 * Note that [ImageAssetDescriptor.scale], [ImageAssetDescriptor.tint] and [ImageAssetDescriptor.background] are applied.
 */
fun RequestManager.asImageAsset(): ImageAssetRequestBuilder = ImageAssetRequestBuilder(asDrawable())

fun Drawable.startAnimationIfAnimatable() {
    (this as? Animatable)?.start()
    (this as? LayerDrawable)?.let {
        for (i in 0 until it.numberOfLayers) {
            it.getDrawable(i).startAnimationIfAnimatable()
        }
    }
}

fun Drawable.stopAnimationIfAnimatable() {
    (this as? Animatable)?.stop()
    (this as? LayerDrawable)?.let {
        for (i in 0 until it.numberOfLayers) {
            it.getDrawable(i).stopAnimationIfAnimatable()
        }
    }
}

fun Drawable.isRunningIfAnimatable(): Boolean {
    (this as? Animatable)?.let {
        // An Animatable's own state is returned at once, without looking at any layers it may also
        // have.
        return it.isRunning
    }
    (this as? LayerDrawable)?.let {
        for (i in 0 until it.numberOfLayers) {
            if (it.getDrawable(i).isRunningIfAnimatable()) {
                // One running layer is enough for true; a LayerDrawable with zero layers falls
                // through to false.
                return true
            }
        }
    }
    return false
}
