/*
 * Resolves image and color requests against the current Theme. A private provider turns each asset
 * name into a theme lookup by prefixing it with @, and both public methods hand that provider to
 * library conversion extensions.
 */
package cz.dorvezo.data.asset

import android.graphics.drawable.Drawable
import cz.dorvezo.libsoftphone.assets.AssetTheming
import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor
import cz.dorvezo.libsoftphone.assets.ThemeAssetsProvider
import cz.dorvezo.libsoftphone.assets.toColorInt
import cz.dorvezo.libsoftphone.assets.toImageAssetDescriptor
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.libsoftphone.data.ColorRequest
import cz.dorvezo.theme.Theme

public object ThemedAssetRequestResolver {
    private val themeAssetsProvider: ThemeAssetsProvider = object : ThemeAssetsProvider {
        override fun getColor(name: String): Int? {
            // For example, the name accent is looked up as @accent.
            return Theme.getColor("@${name}")
        }

        override fun getDrawable(name: String): Drawable? {
            return Theme.getDrawable("@${name}")
        }
    }

    @JvmStatic
    public fun resolveImageAssetRequest(
        request: AssetRequest,
        theming: AssetTheming = AssetTheming.Light
    ): ImageAssetDescriptor {
        return request.toImageAssetDescriptor(themeAssetsProvider, theming)
    }

    @JvmStatic
    public fun resolveColorAssetRequest(
        request: ColorRequest
    ): Int {
        return request.toColorInt(themeAssetsProvider)
    }
}
