/*
 * Exposes per-tab WebView settings as flows looked up by AndroidTabId, so callers observe changes
 * instead of reading a value once; WebTabFragment turns isLogExportAllowed into a StateFlow that
 * controls whether its share-logs menu item is shown.
 */
package cz.dorvezo.softphone.browser

import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow

/**
 * Settings specific to a WebView tab, looked up by its [AndroidTabId].
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface WebviewSettingsService : ApplicationServices.Service {

    fun getIpcUseCase(tabType: AndroidTabId): Flow<ManagerUsecase?>
    fun isLogExportAllowed(tabType: AndroidTabId): Flow<Boolean>
    fun getAutoRefreshIntervalSeconds(tabType: AndroidTabId): Flow<Int?>
    fun getBadgeAddress(tabType: AndroidTabId): Flow<BadgeAddress?>
}
