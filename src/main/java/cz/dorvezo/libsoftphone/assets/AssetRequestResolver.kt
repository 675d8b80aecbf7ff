/*
 * Resolves an AssetRequest into an ImageAssetDescriptor, and a ColorRequest into an ARGB color
 * int. The theming picks the light or dark RequestType, and its subtype decides the model
 * resource: a provider drawable, a parsed Uri, a decoded Bitmap or a ColorDrawable. Scale, tint
 * and background come from the request's Common part, and tint and background go through
 * toColorInt. Missing theme colors or drawables and unparsable hex strings fall back to
 * transparent, while unknown subtypes throw IllegalArgumentException.
 */
package cz.dorvezo.libsoftphone.assets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.libsoftphone.data.ColorRequest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * JvmOverloads gives Java callers overloads that drop the trailing defaults. With the Empty
 * provider, every themed drawable and id color resolves to transparent.
 */
@JvmOverloads
fun AssetRequest.toImageAssetDescriptor(
    themeAssetsProvider: ThemeAssetsProvider = ThemeAssetsProvider.Empty,
    theming: AssetTheming = AssetTheming.Light,
): ImageAssetDescriptor {
    val request = getRequestType(theming)
    val model = request.toModel(themeAssetsProvider)
    // This is null only for a ColorAssetRequest, which has no Common; the return maps that null to
    // Fit.
    val scale = getScale(request)
    val tint = request.getResolvedTint(themeAssetsProvider)
    val background = request.getBackGround(themeAssetsProvider)

    return ImageAssetDescriptor(
        model = model,
        scale = scale ?: ImageAssetDescriptor.ContentScale.Fit,
        tint = tint,
        background = background,
    )
}

@JvmOverloads
fun ColorRequest.toColorInt(themeAssetsProvider: ThemeAssetsProvider = ThemeAssetsProvider.Empty): Int {
    // Id requests are looked up in the provider, while hex requests never use it.
    return when (this) {
        is ColorRequest.IdColorRequest -> resolveThemeColor(themeAssetsProvider, colorId)
        is ColorRequest.HexColorRequest -> resolveHexColor(hexColor)
        else -> throw IllegalArgumentException("Unknown color request type: $this")
    }
}

private fun AssetRequest.getRequestType(theming: AssetTheming): AssetRequest.RequestType {
    return when (theming) {
        AssetTheming.Light -> light
        AssetTheming.Dark -> dark
    }
}

private fun AssetRequest.RequestType.toModel(
    themeAssetsProvider: ThemeAssetsProvider,
): ImageAssetDescriptor.Model {
    return when (this) {
        is AssetRequest.ThemedAssetRequest -> {
            ImageAssetDescriptor.Model(
                id = assetName,
                resource = resolveThemeDrawable(themeAssetsProvider, assetName),
            )
        }
        is AssetRequest.UrlAssetRequest -> {
            ImageAssetDescriptor.Model(
                id = url,
                resource = Uri.parse(url),
            )
        }
        is AssetRequest.Base64AssetRequest -> {
            ImageAssetDescriptor.Model(
                id = base64,
                resource = resolveBase64Bitmap(base64),
            )
        }
        is AssetRequest.ColorAssetRequest -> {
            ImageAssetDescriptor.Model(
                id = color.toString(),
                resource = resolveColorDrawable(themeAssetsProvider, color),
            )
        }
        else -> throw IllegalArgumentException("Unknown request type: $this")
    }
}


/**
 * Returns the holder of fit, tint and background. A ColorAssetRequest has none, so it always gets
 * Fit scale with no tint or background.
 */
private fun AssetRequest.RequestType.getCommon(): AssetRequest.Common? {
    return when (this) {
        is AssetRequest.ThemedAssetRequest -> common
        is AssetRequest.UrlAssetRequest -> common
        is AssetRequest.Base64AssetRequest -> common
        is AssetRequest.ColorAssetRequest -> null
        else -> throw IllegalArgumentException("Unknown request type: $this")
    }
}

private fun getScale(request: AssetRequest.RequestType): ImageAssetDescriptor.ContentScale? {
    return request.getCommon()?.let { common ->
        val fit = common.fit

        // Maps Contain to Fit, Cover to Crop and Fill to Fill.
        when (fit) {
            AssetRequest.Fit.Contain -> ImageAssetDescriptor.ContentScale.Fit
            AssetRequest.Fit.Cover -> ImageAssetDescriptor.ContentScale.Crop
            AssetRequest.Fit.Fill -> ImageAssetDescriptor.ContentScale.Fill
            else -> throw IllegalArgumentException("Unknown fit type: $fit")
        }
    }
}

private fun AssetRequest.RequestType.getResolvedTint(themeAssetsProvider: ThemeAssetsProvider): Int? {
    // A missing Common and a null tint both give null, meaning no tint; getBackGround follows the
    // same rule.
    val request = getCommon()?.tint ?: return null
    return request.toColorInt(themeAssetsProvider)
}

private fun AssetRequest.RequestType.getBackGround(themeAssetsProvider: ThemeAssetsProvider): Int? {
    val request = getCommon()?.background ?: return null
    return request.toColorInt(themeAssetsProvider)
}

private fun resolveThemeDrawable(
    themeAssetsProvider: ThemeAssetsProvider,
    drawableId: String,
): Drawable {
    // An unknown name yields a transparent ColorDrawable, so the model always carries a drawable.
    return themeAssetsProvider.getDrawable(drawableId) ?: ColorDrawable(Color.TRANSPARENT)
}

private fun resolveColorDrawable(
    themeAssetsProvider: ThemeAssetsProvider,
    colorRequest: ColorRequest,
): ColorDrawable = ColorDrawable(colorRequest.toColorInt(themeAssetsProvider))

private fun resolveThemeColor(themeAssetsProvider: ThemeAssetsProvider, colorId: String): Int {
    return themeAssetsProvider.getColor(colorId) ?: Color.TRANSPARENT
}

private fun resolveHexColor(colorHex: String): Int {
    // Color.parseColor throws IllegalArgumentException on input such as "#GG0000"; runCatching
    // turns any failure into transparent, which is 0.
    return runCatching { Color.parseColor(colorHex) }.getOrDefault(Color.TRANSPARENT)
}

@OptIn(ExperimentalEncodingApi::class)
private fun resolveBase64Bitmap(base64String: String): Bitmap {
    // Decodes with the standard Base64 alphabet; malformed input throws IllegalArgumentException,
    // which is not caught here.
    val decodedBytes = Base64.decode(base64String)

    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
}
