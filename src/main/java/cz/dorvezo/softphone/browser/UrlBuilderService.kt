/*
 * Declares the browser URL service, which starts at the Init runtime level. It builds a tab's URL
 * from smart-link browser options and streams a tab's base URL, and either result may be null.
 */
package cz.dorvezo.softphone.browser

import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface UrlBuilderService : ApplicationServices.Service {
    fun buildUrlFromSmartLink(tabId: AndroidTabId, browserOptions: SmartLink.NavigateAction.BrowserOptions): String?
    fun getBaseUrl(tabId: AndroidTabId): Flow<String?>
}
