package cz.dorvezo.softphone.browser.jni

import android.net.Uri
import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.tabs.data.AndroidTabId

/**
 * Stand-in for the native engine's URL builder of web tabs. A tab's base URL is a setting of the
 * engine's store (e.g. "customTabUrl" for the Browser tab; a "...UIHost" setting, as for
 * Conferencing and LinkupMessaging, gives an https host); empty means none. The belt follows changes of that setting.
 */
object NativeUrlBuilderService {
    private val settingByTab = mapOf(
        AndroidTabId.Browser to "customTabUrl",
        AndroidTabId.Contacts to "contactsTabUrl",
        AndroidTabId.History to "historyTabUrl",
        AndroidTabId.QuickDial to "quickdialTabUrl",
        AndroidTabId.LinkupMessaging to "linkupMessagingUIHost",
        AndroidTabId.Conferencing to "conferencingUIHost",
    )

    private fun baseUrl(tabId: AndroidTabId): String? {
        val name = settingByTab[tabId] ?: return null
        val value = Instance.Settings.getValue(name)?.toString()?.takeIf { it.isNotBlank() } ?: return null
        return if ("Host" in name && "://" !in value) "https://$value/" else value
    }

    @JvmStatic
    fun getBaseUrlOnBelt(tabId: AndroidTabId): BeltJNI<String?> {
        val belt = BeltJNI(baseUrl(tabId))
        val name = settingByTab[tabId]
        Listeners.add(Listeners.OnSettingsChanged {
            if (name != null && Instance.Settings.hasChanged(name)) {
                belt.push(baseUrl(tabId))
            }
        })
        return belt
    }

    /**
     * The tab's base URL with the options' path (absolute, or relative to the base path) and query
     * (replacing parameters of the same name); null without a base URL or with nothing to merge.
     */
    @JvmStatic
    fun buildUrlFromNavigateBrowserAction(
        tabId: AndroidTabId,
        options: SmartLink.NavigateAction.BrowserOptions,
    ): String? {
        val base = Uri.parse(baseUrl(tabId) ?: return null)
        if (options.path == null && options.query.isEmpty()) {
            return null
        }
        val builder = base.buildUpon()
        options.path?.let { path ->
            builder.encodedPath(
                if (path.startsWith("/")) path
                else (base.encodedPath ?: "").trimEnd('/') + "/" + path
            )
        }
        if (options.query.isNotEmpty()) {
            builder.clearQuery()
            base.queryParameterNames.filter { it !in options.query }.forEach { name ->
                base.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
            }
            options.query.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        }
        return builder.build().toString()
    }
}
