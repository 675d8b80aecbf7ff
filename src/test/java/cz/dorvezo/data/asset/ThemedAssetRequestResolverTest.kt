/*
 * Covers how themed asset requests become image descriptors, colours and Glide loads, and how they
 * appear on the call screen and home bar. A request holds a light variant, an optional dark one,
 * and shared fit, tint and background settings. The resolver picks a variant by theming and
 * produces a descriptor, which Glide's asImageAsset builder loads with scale, tint and background
 * transformations. Glide decodes off the main thread, so the view tests poll the main looper with
 * short sleeps until a drawable appears.
 */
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
import cz.dorvezo.libsoftphone.glide.transformations.BitmapBackground
import cz.dorvezo.libsoftphone.glide.transformations.BitmapTint
import cz.dorvezo.libsoftphone.glide.transformations.DrawableScale
import cz.dorvezo.libsoftphone.glide.transformations.DrawableTint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.softphone.functions.CallButtonServiceImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemedAssetRequestResolverTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun themedIconResolvesToThemeDrawableWithTintAndScale() {
        // Fit.Cover in the request maps to ContentScale.Crop in the descriptor, and the tint comes
        // from the colour resource named by the id.
        val common = AssetRequest.Common(AssetRequest.Fit.Cover, ColorRequest.IdColorRequest("function_button_tint"))
        val light = AssetRequest.ThemedAssetRequest("ic_function_default", common)
        // The dark variant names a drawable that does not exist; it is used only once Dark theming
        // is asked for below.
        val dark = AssetRequest.ThemedAssetRequest("no_such_icon", common)
        val descriptor = ThemedAssetRequestResolver.resolveImageAssetRequest(AssetRequest(light, dark))
        assertTrue(descriptor.model.resource is GradientDrawable)
        assertEquals(ImageAssetDescriptor.ContentScale.Crop, descriptor.scale)
        assertEquals(Color.parseColor("#2E7D32"), descriptor.tint)
        val unknown = ThemedAssetRequestResolver.resolveImageAssetRequest(
            AssetRequest(light, dark), cz.dorvezo.libsoftphone.assets.AssetTheming.Dark)
        // A missing drawable resolves to a transparent ColorDrawable instead of failing.
        assertEquals(Color.TRANSPARENT, (unknown.model.resource as ColorDrawable).color)
    }

    @Test
    fun glideLoadsTheAssetWithItsBackground() {
        val common = AssetRequest.Common(AssetRequest.Fit.Contain, background = ColorRequest.HexColorRequest("#FF0000"))
        val request = AssetRequest(AssetRequest.ThemedAssetRequest("ic_function_default", common))
        val descriptor = ThemedAssetRequestResolver.resolveImageAssetRequest(request)
        val view = android.widget.ImageView(context)
        val chained = android.widget.ImageView(context)
        // Loads both the resolved descriptor and the raw request, so both paths through the
        // asImageAsset builder are checked. override fixes the target size because the views are
        // never laid out.
        com.bumptech.glide.Glide.with(context).asImageAsset().load(descriptor).override(48, 48).into(view)
        // the asset request itself loads through the builder it returns
        com.bumptech.glide.Glide.with(context).asImageAsset().load(request).override(48, 48).into(chained)
        // Polls up to 100 times, 20 ms apart, about two seconds at most, because Glide finishes on
        // background threads and delivers results only when the main looper runs.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.drawable is android.graphics.drawable.LayerDrawable && chained.drawable is android.graphics.drawable.LayerDrawable) break
            Thread.sleep(20)
        }
        for (v in listOf(view, chained)) {
            val layers = v.drawable as android.graphics.drawable.LayerDrawable
            // The background becomes the bottom layer of a LayerDrawable, so layer 0 holds the red
            // colour.
            assertEquals(Color.RED, (layers.getDrawable(0) as ColorDrawable).color)
        }
    }

    @Test
    fun transformationsOfOtherColorsHaveOtherCacheKeys() {
        // Digests each transformation's disk cache key with SHA-256. If the colour were left out
        // of the key, red and blue results would share one cache entry.
        fun key(t: com.bumptech.glide.load.Key) = java.security.MessageDigest.getInstance("SHA-256").also(t::updateDiskCacheKey).digest().toList()
        org.junit.Assert.assertNotEquals(key(BitmapTint(Color.RED)), key(BitmapTint(Color.BLUE)))
        org.junit.Assert.assertNotEquals(key(BitmapBackground(Color.RED)), key(BitmapBackground(Color.BLUE)))
    }

    @Test
    fun callScreenButtonShowsItsEngineIcon() {
        // The first entry names an icon and the second names none, so only the first button gets a
        // left compound drawable.
        Instance.Settings.setValue(CallButtonServiceImpl.CALL_SCREEN_SETTING, "Custom1=hold:Hold:ic_function_default,Custom2=rec:Record")
        val call = CallEvent(5, "acc", cz.dorvezo.libsoftphone.event.RemoteUser("sip:bob@example.com", "Bob"), CallEvent.DIRECTION_OUTGOING)
        Instance.Calls.add(call, Call.State.Established)
        val intent = Intent(context, CallActivity::class.java).putExtra(CallActivity.EXTRA_EVENT_ID, 5L)
        val activity = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        val buttons = activity.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.call_buttons)
        // compoundDrawables is ordered left, top, right, bottom, so index 0 is the left icon.
        fun icon(i: Int) = (buttons.getChildAt(i) as Button).compoundDrawables[0]
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (buttons.childCount == 2 && icon(0) != null) break
            Thread.sleep(20)
        }
        assertTrue(icon(0) != null)
        assertEquals(null, icon(1))
    }

    @Test
    fun homeBarButtonShowsItsEngineIcon() {
        Instance.Settings.setValue(CallButtonServiceImpl.HOME_BAR_SETTING, "Custom1=dnd:DND:ic_function_default")
        val home = Robolectric.buildActivity(cz.dorvezo.softphone.app.HomeActivity::class.java).setup().get()
        val bar = home.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.home_bar)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The home bar puts its icon above the text, in slot 1 (top).
            if (bar.childCount == 1 && (bar.getChildAt(0) as Button).compoundDrawables[1] != null) break
            Thread.sleep(20)
        }
        assertTrue((bar.getChildAt(0) as Button).compoundDrawables[1] != null)
    }

    @Test
    fun badHexColourIsTransparent() {
        // A string that is not valid hex gives transparent instead of throwing, while a valid one
        // parses normally.
        assertEquals(Color.TRANSPARENT, ThemedAssetRequestResolver.resolveColorAssetRequest(ColorRequest.HexColorRequest("#12zz")))
        assertEquals(Color.RED, ThemedAssetRequestResolver.resolveColorAssetRequest(ColorRequest.HexColorRequest("#FF0000")))
    }

    @Test
    fun drawableChainFitsAndTints() {
        val source = GradientDrawable().apply { setSize(10, 20) }
        // A 10x20 source fitted into 100x100 scales by min(100/10, 100/20) = 5 to 50x100 and is
        // centred horizontally, giving left 25 and right 75.
        val fitted = DrawableScale(ImageAssetDescriptor.ContentScale.Fit)
            .transform(context, SimpleResource<Drawable>(source), 100, 100).get()
        // Setting bounds on the returned wrapper places the source inside it, which is why the
        // checks read source.bounds.
        fitted.setBounds(0, 0, 100, 100)
        assertEquals(android.graphics.Rect(25, 0, 75, 100), source.bounds)
        // Crop scales by max(10, 5) = 10 to 100x200 and is centred vertically, so the source
        // overflows by 50 above and below.
        val cropped = DrawableScale(ImageAssetDescriptor.ContentScale.Crop)
            .transform(context, SimpleResource<Drawable>(source), 100, 100).get()
        cropped.setBounds(0, 0, 100, 100)
        assertEquals(android.graphics.Rect(0, -50, 100, 150), source.bounds)
        val tinted: Resource<Drawable> = DrawableTint(Color.BLUE).transform(context, SimpleResource<Drawable>(source), 100, 100)
        // Tinting adds a PorterDuff colour filter to the drawable.
        assertTrue(tinted.get().colorFilter is PorterDuffColorFilter)
    }
}
