/*
 * Supplies per-tab webview settings as flows: the browser, messaging and conferencing tabs get
 * their own refresh interval, badge address and IPC use case, and every other tab type goes to the
 * inherited implementation. Each override is a when over the tab id, so a tab type needing special
 * handling needs a branch in each override.
 */
package cz.dorvezo.cloudsoftphone.browser

import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.softphone.browser.WebviewSettingsServiceImpl
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class CloudphoneWebviewSettingsServiceImpl : WebviewSettingsServiceImpl() {
    override fun getAutoRefreshIntervalSeconds(tabType: AndroidTabId): Flow<Int?> {
        return when (tabType) {
            AndroidTabId.Browser -> getCustomRefreshIntervalSeconds()
            else -> super.getAutoRefreshIntervalSeconds(tabType)
        }
    }

    /**
     * Each badge flow emits one fixed address taken from a new BadgeChannel instance, so the value
     * never changes while it is collected.
     */
    override fun getBadgeAddress(tabType: AndroidTabId): Flow<BadgeAddress?> {
        return when (tabType) {
            AndroidTabId.Browser -> flowOf(BadgeChannel.Browser().address)
            AndroidTabId.LinkupMessaging -> flowOf(BadgeChannel.LinkupMessaging().address)
            AndroidTabId.Conferencing -> flowOf(BadgeChannel.Conferencing().address)
            else -> super.getBadgeAddress(tabType)
        }
    }

    override fun getIpcUseCase(tabType: AndroidTabId): Flow<ManagerUsecase?> {
        return when (tabType) {
            AndroidTabId.Browser -> getUseCaseForCustomTab()
            AndroidTabId.LinkupMessaging -> flowOf(ManagerUsecase.Messaging)
            AndroidTabId.Conferencing -> getUseCaseForConferencingTab()
            else -> super.getIpcUseCase(tabType)
        }
    }

    /**
     * Follows the allow flag: true yields Conferencing, and false or null yields null, which the
     * caller receives as no IPC use case.
     */
    private fun getUseCaseForConferencingTab(): Flow<ManagerUsecase?> {
        return getAllowIPCInCustomTab().map { isAllowed ->
            when (isAllowed) {
                true -> ManagerUsecase.Conferencing
                else -> null
            }
        }
    }
}
