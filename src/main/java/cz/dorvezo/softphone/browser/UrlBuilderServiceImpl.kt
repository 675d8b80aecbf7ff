/*
 * Implements the URL service by passing both calls to NativeUrlBuilderService. The smart-link URL
 * comes back directly, while the base URL comes from a belt that asFlow turns into a Flow.
 */
package cz.dorvezo.softphone.browser

import cz.dorvezo.belts.asFlow
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.softphone.browser.jni.NativeUrlBuilderService
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.ApplicationServices
import kotlinx.coroutines.flow.Flow

class UrlBuilderServiceImpl : ApplicationServices.ServiceImpl(), UrlBuilderService {
    /**
     * A null result from the native builder goes back to the caller unchanged.
     */
    override fun buildUrlFromSmartLink(
        tabId: AndroidTabId,
        browserOptions: SmartLink.NavigateAction.BrowserOptions
    ): String? =
        NativeUrlBuilderService.buildUrlFromNavigateBrowserAction(tabId, browserOptions)

    /**
     * Each call builds a new Flow over the belt for the given tab.
     */
    override fun getBaseUrl(tabId: AndroidTabId): Flow<String?> =
        NativeUrlBuilderService.getBaseUrlOnBelt(tabId).asFlow()
}
