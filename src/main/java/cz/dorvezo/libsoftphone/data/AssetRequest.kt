/*
 * Describes an image for each theme as one of four sealed request kinds; the one-argument
 * constructor uses the same kind for both light and dark. Themed, URL and Base64 sources carry
 * Common rendering options, while a colour request carries only its colour.
 */
package cz.dorvezo.libsoftphone.data

/**
 * An image the engine asks the GUI to show: one variant for the light theme, one for the dark.
 */
data class AssetRequest(val light: RequestType, val dark: RequestType) {
    /** Same image for both themes. */
    constructor(both: RequestType) : this(both, both)

    sealed class RequestType

    /** An image of the installed theme, by name. */
    data class ThemedAssetRequest(val assetName: String, val common: Common) : RequestType()

    data class UrlAssetRequest(val url: String, val common: Common) : RequestType()

    data class Base64AssetRequest(val base64: String, val common: Common) : RequestType()

    /** A plain area of one colour. */
    data class ColorAssetRequest(val color: ColorRequest) : RequestType()

    /** How the image fills its area, and the optional tint and background colours. */
    data class Common(val fit: Fit, val tint: ColorRequest? = null, val background: ColorRequest? = null)

    enum class Fit { Contain, Cover, Fill }
}
