package cz.dorvezo.data.asset

import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.test.core.app.ApplicationProvider
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.libsoftphone.data.ColorRequest
import cz.dorvezo.libsoftphone.glide.asImageAsset
import cz.dorvezo.libsoftphone.glide.transformations.DrawableScale
import cz.dorvezo.libsoftphone.glide.transformations.DrawableTint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemedAssetRequestResolverTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun themedIconResolvesToThemeDrawableWithTintAndScale() {
        val common = AssetRequest.Common(AssetRequest.Fit.Cover, ColorRequest.IdColorRequest("function_button_tint"))
        val light = AssetRequest.ThemedAssetRequest("ic_function_default", common)
        val dark = AssetRequest.ThemedAssetRequest("no_such_icon", common)
        val descriptor = ThemedAssetRequestResolver.resolveImageAssetRequest(AssetRequest(light, dark))
        assertTrue(descriptor.model.resource is GradientDrawable)
        assertEquals(ImageAssetDescriptor.ContentScale.Crop, descriptor.scale)
        assertEquals(Color.parseColor("#2E7D32"), descriptor.tint)
        val unknown = ThemedAssetRequestResolver.resolveImageAssetRequest(
            AssetRequest(light, dark), cz.dorvezo.libsoftphone.assets.AssetTheming.Dark)
        assertEquals(Color.TRANSPARENT, (unknown.model.resource as ColorDrawable).color)
    }

    @Test
    fun glideLoadsTheAssetWithItsBackground() {
        val common = AssetRequest.Common(AssetRequest.Fit.Contain, background = ColorRequest.HexColorRequest("#FF0000"))
        val descriptor = ThemedAssetRequestResolver.resolveImageAssetRequest(
            AssetRequest(AssetRequest.ThemedAssetRequest("ic_function_default", common)))
        val view = android.widget.ImageView(context)
        com.bumptech.glide.Glide.with(context).asImageAsset().load(descriptor).override(48, 48).into(view)
        for (i in 0 until 100) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            if (view.drawable is android.graphics.drawable.LayerDrawable) break
            Thread.sleep(20)
        }
        val layers = view.drawable as android.graphics.drawable.LayerDrawable
        assertEquals(Color.RED, (layers.getDrawable(0) as ColorDrawable).color)
    }

    @Test
    fun badHexColourIsTransparent() {
        assertEquals(Color.TRANSPARENT, ThemedAssetRequestResolver.resolveColorAssetRequest(ColorRequest.HexColorRequest("#12zz")))
        assertEquals(Color.RED, ThemedAssetRequestResolver.resolveColorAssetRequest(ColorRequest.HexColorRequest("#FF0000")))
    }

    @Test
    fun drawableChainFitsAndTints() {
        val source = GradientDrawable().apply { setSize(10, 20) }
        val fitted = DrawableScale(ImageAssetDescriptor.ContentScale.Fit)
            .transform(context, SimpleResource<Drawable>(source), 100, 100).get()
        fitted.setBounds(0, 0, 100, 100)
        assertEquals(android.graphics.Rect(25, 0, 75, 100), source.bounds)
        val cropped = DrawableScale(ImageAssetDescriptor.ContentScale.Crop)
            .transform(context, SimpleResource<Drawable>(source), 100, 100).get()
        cropped.setBounds(0, 0, 100, 100)
        assertEquals(android.graphics.Rect(0, -50, 100, 150), source.bounds)
        val tinted: Resource<Drawable> = DrawableTint(Color.BLUE).transform(context, SimpleResource<Drawable>(source), 100, 100)
        assertTrue(tinted.get().colorFilter is PorterDuffColorFilter)
    }
}
