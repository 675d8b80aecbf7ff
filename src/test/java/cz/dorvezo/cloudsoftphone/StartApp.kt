/*
 * Builds a start intent from system properties, then follows up to five activity starts. Each
 * activity is built with Robolectric, and the main looper is drained so any start it requests is
 * recorded. The last activity reached, plus a dialog still showing over it, is walked for visible
 * texts and drawn into a PNG. A missing handler stops the chain, and a run that reached no
 * activity prints and saves nothing.
 */
package cz.dorvezo.cloudsoftphone

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.widget.ShadowPageLoadingWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app under Robolectric as its host: the launcher, or the activity that the intent given
 * by -Dstart.action / -Dstart.data / -Dstart.extras (k=v,k2=v2) resolves to; follows the
 * activities it starts, prints the texts on screen and saves target/screenshot.png.
 * -Dstart.settings (k=v;k2=v2) sets engine settings first.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.action=...] [-Dstart.data=...] [-Dstart.extras=...] [-Dstart.settings=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPageLoadingWebView::class])
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Empty property values count as absent, so passing -Dstart.action= keeps the launcher
        // default.
        val action = System.getProperty("start.action")?.takeIf { it.isNotEmpty() }
        val data = System.getProperty("start.data")?.takeIf { it.isNotEmpty() }
        // Without action and data, the launcher intent is used. Otherwise ACTION_VIEW is the
        // default action, and the package is set so only this app's activities resolve.
        var intent = if (action == null && data == null) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent(action ?: Intent.ACTION_VIEW, data?.let(Uri::parse)).setPackage(context.packageName)
        }
        // Entries without an equals sign are skipped. A value may contain further equals signs,
        // because only the first one splits key from value.
        System.getProperty("start.extras")?.split(",")?.filter { "=" in it }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        // engine settings of the run, e.g. -Dstart.settings="initialWizardSteps=EULA OEM;enableAgeVerification=1"
        System.getProperty("start.settings")?.split(";")?.filter { "=" in it }?.forEach {
            // Keys are trimmed but values are kept exactly as given, and every value is passed as
            // a string.
            cz.dorvezo.libsoftphone.Instance.Settings.setValue(it.substringBefore("=").trim(), it.substringAfter("="))
        }
        var activity: Activity? = null
        var next: Intent? = intent
        var hops = 0
        // hops++ compares the old value, so at most five activities are built, which bounds chains
        // of activities that keep starting each other.
        while (next != null && hops++ < 5) {
            val info = context.packageManager.resolveActivity(next, 0)?.activityInfo
            if (info == null) {
                println("START: no activity handles $next")
                break
            }
            // For an activity alias, targetActivity names the real class, which is the one
            // Robolectric must build.
            val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
            println("START: ${cls.name} for $next")
            // setup drives the activity through create, start and resume. The idle that follows
            // runs posted work, so a start it requests is recorded.
            activity = Robolectric.buildActivity(cls, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // A null here ends the loop, because the activity started nothing further.
            next = shadowOf(activity).nextStartedActivity
        }
        val shown = activity ?: return
        println("SCREEN: ${shown.javaClass.name}")
        // a dialog shown over the screen (its own window) counts too, drawn over it in the centre
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        (texts(shown.window.decorView) + dialog?.let(::texts).orEmpty()).forEach { println("TEXT: $it") }
        screenshot(shown.window.decorView, dialog, File("target/screenshot.png"))
    }

    /**
     * Collects texts depth-first. A view that is not VISIBLE is skipped together with its whole
     * subtree, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> children(view).flatMap(::texts)
        else -> emptyList()
    }

    private fun children(group: ViewGroup) = (0 until group.childCount).map(group::getChildAt)

    private fun screenshot(view: View, dialog: View?, file: File) {
        // A view that was never laid out has zero size, so 480 by 800 is used instead, since a
        // bitmap needs a positive size.
        val width = view.width.takeIf { it > 0 } ?: 480
        val height = view.height.takeIf { it > 0 } ?: 800
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialog?.let {
            // A translucent black layer dims the screen, then the dialog is drawn centred; for
            // example, a 300-wide dialog on a 480-wide screen starts at x 90.
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((width - it.width) / 2f, (height - it.height) / 2f)
            it.draw(canvas)
        }
        file.parentFile?.mkdirs()
        // The quality argument does not matter for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: ${file.absolutePath}")
    }
}
