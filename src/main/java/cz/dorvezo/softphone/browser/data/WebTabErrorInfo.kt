package cz.dorvezo.softphone.browser.data

import android.content.Context
import cz.dorvezo.browser.BrowserClient
import cz.dorvezo.browser.BrowserUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import java.util.Optional

/**
 * What a web tab shows for a [BrowserError]: a message with details, or a custom error page.
 */
class WebTabErrorInfo(
    val customHtml: Optional<String>,
    val message: CharSequence?,
    val messageDetails: CharSequence?,
) {
    companion object {
        /**
         * A tab may ship its own error page as the asset `html/web_tab_error_<tabId>.htm(l)`; its
         * "%@" is replaced by the message. Without one, the built-in error view shows the texts.
         */
        fun getErrorInfo(error: BrowserError, context: Context, tabId: AndroidTabId): WebTabErrorInfo {
            val (message, details) = when (error) {
                is BrowserError.JavaScriptInjectionError ->
                    (error.title ?: context.getString(R.string.web_tab_error_injection)) to error.description
                BrowserError.NoInternet -> context.getString(R.string.web_tab_error_no_internet) to null
                is BrowserError.Other -> context.getString(R.string.web_tab_error_page) to error.description
                is BrowserError.SSLError -> context.getString(R.string.web_tab_error_ssl) to error.error?.url
            }
            val customHtml = BrowserUtil.getLocalHTML(BrowserClient.PATH_ERROR_LOCAL, "web_tab_error_" + tabId.tabId, BrowserClient.ERROR_LOCAL_FORMATS)
                .map { BrowserUtil.replaceCustomErrorMessageInHTML(it, BrowserClient.ERROR_CUSTOM_MESSAGE) { message } }
            return WebTabErrorInfo(customHtml, message, details)
        }
    }
}
