package cz.dorvezo.softphone.browser.jni

import android.net.Uri
import cz.dorvezo.softphone.tabs.data.AndroidTabId

/**
 * Stand-in for the native engine's JavaScript snippet service: web pages (http, https, file) get
 * a snippet that tells them their tab (`window.dorvezoTabId`); a page of another scheme cannot
 * take the snippet and gives an injection error; an empty URL needs no injection.
 */
object NativeJavaScriptSnippetService {
    @JvmStatic
    fun getJavaScriptForInjection(url: String, tabId: AndroidTabId): InjectionResult {
        if (url.isBlank()) {
            return InjectionResult.NoInjection
        }
        return when (Uri.parse(url).scheme?.lowercase()) {
            "http", "https", "file" -> InjectionResult.InjectionSnippet("window.dorvezoTabId = '${tabId.tabId}';")
            else -> InjectionResult.InjectionError(
                title = "Page not supported",
                description = "No script can be injected into $url",
            )
        }
    }
}
