package cz.dorvezo.libsoftphone.internal.service

import android.net.Uri
import cz.dorvezo.libsoftphone.data.SmartLink

/**
 * Stand-in for the native engine's smart-link parser (JNI object in the real SDK).
 *
 * Smart links it knows (app links, any scheme):
 * - `app:navigate/<tabId>[?reset=1&reload=1&path=/p&<name>=<value>...]` -> [SmartLink.NavigateAction]
 *   (browser options when any parameter is given; other parameters form the merged query);
 * - `app:function/<name>[?<name>=<value>...]` -> [SmartLink.FunctionAction].
 * A processed link is delivered to the callback of its kind while that delivery is enabled.
 */
internal object NativeSmartLinkService {
    private var navigateCallback: ((SmartLink.NavigateAction) -> Unit)? = null
    private var functionCallback: ((SmartLink.FunctionAction) -> Unit)? = null
    private var navigateEnabled = false
    private var functionEnabled = false

    fun enableNavigateActionCallback(enable: Boolean) {
        navigateEnabled = enable
    }

    fun enableFunctionActionCallback(enable: Boolean) {
        functionEnabled = enable
    }

    fun setNavigateActionCallback(callback: ((SmartLink.NavigateAction) -> Unit)?) {
        navigateCallback = callback
    }

    fun setFunctionActionCallback(callback: ((SmartLink.FunctionAction) -> Unit)?) {
        functionCallback = callback
    }

    /** True when the link is a smart link and its callback took it. */
    fun processSmartLink(link: String): Boolean {
        return when (val action = parseSmartLinkAction(link)) {
            is SmartLink.NavigateAction -> navigateCallback?.takeIf { navigateEnabled }?.invoke(action) != null
            is SmartLink.FunctionAction -> functionCallback?.takeIf { functionEnabled }?.invoke(action) != null
            null -> false
        }
    }

    fun parseSmartLinkAction(link: String): SmartLink.Action? {
        val uri = Uri.parse(link)
        val ssp = uri.encodedSchemeSpecificPart ?: return null
        val path = ssp.substringBefore('?').trimStart('/').split('/').map { Uri.decode(it) }
        val query = Uri.parse("x://x/?" + ssp.substringAfter('?', ""))
        val params = query.queryParameterNames.filter { it.isNotEmpty() }.associateWith { query.getQueryParameter(it).orEmpty() }
        if (path.size != 2 || path[1].isEmpty()) {
            return null
        }
        return when (path[0]) {
            "navigate" -> SmartLink.NavigateAction(
                tabId = path[1],
                options = if (params.isEmpty()) null else SmartLink.NavigateAction.BrowserOptions(
                    reset = params["reset"].isTrue(),
                    reload = params["reload"].isTrue(),
                    path = params["path"],
                    query = params - setOf("reset", "reload", "path"),
                ),
            )
            "function" -> SmartLink.FunctionAction(path[1], params)
            else -> null
        }
    }

    private fun String?.isTrue() = this == "1" || this.equals("true", ignoreCase = true)
}
