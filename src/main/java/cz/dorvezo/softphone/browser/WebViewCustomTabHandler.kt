package cz.dorvezo.softphone.browser

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import cz.dorvezo.util.Util

/**
 * Opens the windows a page asks for outside the tab, in the browser app.
 */
class WebViewCustomTabHandler(private val activity: FragmentActivity) : ChromeClientHandler.CustomTabCallback {
    override fun onOpenInNewWindow(url: Uri) {
        Util.openUrl(activity, url)
    }
}
