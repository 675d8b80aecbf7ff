/*
 * Describes a resolved image: the model to load, its content scale, and optional tint and
 * background ARGB colors.
 */
package cz.dorvezo.libsoftphone.assets

import android.net.Uri

data class ImageAssetDescriptor(
    val model: Model,
    val scale: ContentScale = ContentScale.Fit,
    val tint: Int? = null,
    val background: Int? = null,
) {
    /**
     * Equality uses only id, and resource defaults to Uri.EMPTY.
     */
    data class Model(val id: String) {
        var resource: Any = Uri.EMPTY
            private set

        constructor(id: String, resource: Any) : this(id) {
            this.resource = resource
        }
    }

    enum class ContentScale {
        Fill,
        Crop,
        Fit,
    }
}
