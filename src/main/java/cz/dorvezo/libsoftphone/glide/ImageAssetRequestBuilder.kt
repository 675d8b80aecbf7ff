/*
 * Turns an asset request or an image asset descriptor into a Glide load whose model is the
 * descriptor's resource, then attaches scale, tint and background transformations taken from the
 * descriptor. Two parallel lists are built, one for bitmap resources and one for drawable
 * resources, and each is wrapped in a MultiTransformation. Whichever resource type Glide ends up
 * handling therefore gets the same steps in the same order. The AssetRequest overload only
 * resolves a descriptor and hands it to the descriptor overload.
 */
package cz.dorvezo.libsoftphone.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation

import cz.dorvezo.libsoftphone.assets.AssetTheming
import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor
import cz.dorvezo.libsoftphone.assets.ThemeAssetsProvider
import cz.dorvezo.libsoftphone.assets.toImageAssetDescriptor
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.libsoftphone.glide.transformations.BitmapBackground
import cz.dorvezo.libsoftphone.glide.transformations.BitmapScale
import cz.dorvezo.libsoftphone.glide.transformations.BitmapTint
import cz.dorvezo.libsoftphone.glide.transformations.DrawableBackground
import cz.dorvezo.libsoftphone.glide.transformations.DrawableScale
import cz.dorvezo.libsoftphone.glide.transformations.DrawableTint

/**
 * A special Glide [RequestBuilder] customized to load [ImageAssetDescriptor].
 */
class ImageAssetRequestBuilder(builder: RequestBuilder<Drawable>) : RequestBuilder<Drawable>(Drawable::class.java, builder) {

    /**
     * Resolves a resource type from the given asset request and loads it.
     */
    fun load(
        assetRequest: AssetRequest,
        themeAssetsProvider: ThemeAssetsProvider = ThemeAssetsProvider.Empty,
        theming: AssetTheming = AssetTheming.Light
    ): ImageAssetRequestBuilder {
        // When the caller gives none, the descriptor is resolved against an empty theme provider
        // and light theming.
        return load(assetRequest.toImageAssetDescriptor(themeAssetsProvider, theming))
    }

    /**
     * Loads the given asset into this builder applying all transformations.
     */
    fun load(imageAsset: ImageAssetDescriptor?): ImageAssetRequestBuilder {
        // A null descriptor loads a null model and skips the transformation step entirely.
        return (load(imageAsset?.model?.resource) as ImageAssetRequestBuilder).also {
            if (imageAsset != null) {
                it.transform(imageAsset)
            }
        }
    }

    private fun transform(imageAsset: ImageAssetDescriptor): ImageAssetRequestBuilder {
        // The bitmap chain goes through the general transform call, while the drawable chain is
        // registered explicitly for the Drawable resource class.
        return transform(MultiTransformation(getBitmapTransformations(imageAsset)))
            .transform(Drawable::class.java, MultiTransformation(getDrawableTransformations(imageAsset))) as ImageAssetRequestBuilder
    }

    private fun getBitmapTransformations(imageAsset: ImageAssetDescriptor): List<Transformation<Bitmap>> {
        return mutableListOf<Transformation<Bitmap>>().apply {
            // Scale is always added first, so tint and background work on the already sized image;
            // tint and background are added only when set, e.g. a descriptor with a tint and no
            // background gives [scale, tint].
            add(BitmapScale(imageAsset.scale))
            imageAsset.tint?.let { add(BitmapTint(it)) }
            imageAsset.background?.let { add(BitmapBackground(it)) }
        }
    }

    private fun getDrawableTransformations(imageAsset: ImageAssetDescriptor): List<Transformation<Drawable>> {
        return mutableListOf<Transformation<Drawable>>().apply {
            // Mirrors the bitmap list in the same order, so both resource paths produce the same
            // look.
            add(DrawableScale(imageAsset.scale))
            imageAsset.tint?.let { add(DrawableTint(it)) }
            imageAsset.background?.let { add(DrawableBackground(it)) }
        }
    }
}
