/*
 * Provides per-tab webview settings as flows. The Contacts, History and QuickDial tabs get values
 * derived from GUI preferences, while every other tab gets null or false. Each preference is
 * turned into a flow through the PreferenceKeyService resolved in acquireDependencies. That method
 * must therefore run before any of these tabs is queried, or the lateinit field throws.
 */
package cz.dorvezo.softphone.browser

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.toFlow
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.ApplicationServices
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

open class WebviewSettingsServiceImpl : ApplicationServices.ServiceImpl(),
    WebviewSettingsService {
    protected lateinit var preferenceKeyService: PreferenceKeyService

    /**
     * Calls super first, then stores the key service that every preference-backed getter reads
     * when it is called.
     */
    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        preferenceKeyService = resolver.getService(PreferenceKeyService::class.java)
    }

    override fun getAutoRefreshIntervalSeconds(tabType: AndroidTabId): Flow<Int?> {
        return when (tabType) {
            AndroidTabId.Contacts, AndroidTabId.History, AndroidTabId.QuickDial -> getCustomRefreshIntervalSeconds()
            else -> flowOf(null)
        }
    }

    /**
     * Badge addresses are fixed rather than read from preferences, and the History tab uses the
     * Calls channel.
     */
    override fun getBadgeAddress(tabType: AndroidTabId): Flow<BadgeAddress?> {
        return when (tabType) {
            AndroidTabId.QuickDial -> flowOf(BadgeChannel.QuickDial().address)
            AndroidTabId.History -> flowOf(BadgeChannel.Calls().address)
            AndroidTabId.Contacts -> flowOf(BadgeChannel.Contacts().address)
            else -> flowOf(null)
        }
    }

    override fun getIpcUseCase(tabType: AndroidTabId): Flow<ManagerUsecase?> {
        return when (tabType) {
            AndroidTabId.Contacts, AndroidTabId.History, AndroidTabId.QuickDial -> getUseCaseForCustomTab()
            else -> flowOf(null)
        }
    }

    override fun isLogExportAllowed(tabType: AndroidTabId): Flow<Boolean> {
        return when (tabType) {
            AndroidTabId.Contacts, AndroidTabId.History, AndroidTabId.QuickDial -> isExportLogsAllowedInCustomTab()
            else -> flowOf(false)
        }
    }

    /**
     * A non-positive setting means no auto-refresh. For example, 0 or -5 becomes null, while 30
     * stays 30.
     */
    protected fun getCustomRefreshIntervalSeconds(): Flow<Int?> {
        return GuiSoftphonePreferences.instance().customTabRefreshIntervalSeconds.toFlow(
            preferenceKeyService
        ).map { seconds ->
            if (seconds <= 0) null else seconds
        }
    }

    protected fun getAllowIPCInCustomTab(): Flow<Boolean> {
        return GuiSoftphonePreferences.instance().allowIPCInCustomTab.toFlow(preferenceKeyService)
    }

    protected fun getSipTrafficLoggingEnabled(): Flow<Boolean> {
        return GuiSoftphonePreferences.instance().sipTrafficLogging.toFlow(preferenceKeyService)
    }

    /**
     * Combine emits only after both preference flows have emitted once, then re-emits on each
     * change. The result is true only when both IPC and SIP traffic logging are enabled.
     */
    protected fun isExportLogsAllowedInCustomTab(): Flow<Boolean> =
        combine(getAllowIPCInCustomTab(), getSipTrafficLoggingEnabled()) { ipcAllowed, logging ->
            ipcAllowed && logging
        }

    /**
     * A true IPC setting maps to the General use case, and false gives null, so the tab gets no
     * IPC use case.
     */
    protected fun getUseCaseForCustomTab(): Flow<ManagerUsecase?> =
        getAllowIPCInCustomTab().map { if (it) ManagerUsecase.General else null }
}
