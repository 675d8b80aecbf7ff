/*
 * Checks per-tab web view settings and tab URLs, both exposed as flows that follow the engine
 * settings. Each setting is changed through a helper that writes it, reports the change and drains
 * the main looper. A flow is observed by collecting it while a block of such changes runs. The
 * result therefore lists the value before the block, followed by each value the changes produced.
 */
package cz.dorvezo.cloudsoftphone.browser

import android.os.Looper
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.libsoftphone.data.SmartLink.NavigateAction.BrowserOptions
import cz.dorvezo.softphone.browser.UrlBuilderService
import cz.dorvezo.softphone.browser.WebviewSettingsService
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudphoneWebviewSettingsServiceImplTest {
    private val settings = Embryo.getService(WebviewSettingsService::class.java)
    private val urls = Embryo.getService(UrlBuilderService::class.java)

    /**
     * Writing alone is not enough: onChanged announces the setting by name, and the idle lets
     * listeners on the main looper react before the next check.
     */
    private fun set(name: String, value: Any) {
        Instance.Settings.setValue(name, value)
        Instance.Settings.onChanged(name)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Collects the flow while [block] runs; returns every value it gave. */
    private fun <T> values(flow: Flow<T>, block: () -> Unit = {}): List<T> {
        val seen = mutableListOf<T>()
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { flow.collect { seen.add(it) } }
        block()
        // Cancelled before returning, so the list is not changed after the caller reads it.
        job.cancel()
        return seen
    }

    @Test
    fun eachTabHasItsOwnRulesAndFollowsTheSettings() {
        set("customTabRefreshIntervalSeconds", 0)
        // An interval of 0 reads as null, meaning no auto refresh; after 30 is set, the browser
        // tab's flow emits 30.
        assertEquals(listOf(null, 30), values(settings.getAutoRefreshIntervalSeconds(AndroidTabId.Browser)) {
            set("customTabRefreshIntervalSeconds", 30)
        })
        // The conferencing tab does not follow the interval setting, so it stays null.
        assertEquals(listOf(null), values(settings.getAutoRefreshIntervalSeconds(AndroidTabId.Conferencing)))

        // Each tab reports the address of its own badge channel; the history tab uses the calls
        // channel.
        assertEquals(listOf(BadgeChannel.Browser().address), values(settings.getBadgeAddress(AndroidTabId.Browser)))
        assertEquals(listOf(BadgeChannel.Calls().address), values(settings.getBadgeAddress(AndroidTabId.History)))

        assertEquals(listOf(ManagerUsecase.Messaging), values(settings.getIpcUseCase(AndroidTabId.LinkupMessaging)))
        // The conferencing tab has no IPC use case until IPC in custom tabs is allowed.
        assertEquals(listOf(null, ManagerUsecase.Conferencing), values(settings.getIpcUseCase(AndroidTabId.Conferencing)) {
            set("allowIPCInCustomTab", true)
        })
        assertEquals(listOf(ManagerUsecase.General), values(settings.getIpcUseCase(AndroidTabId.Contacts)))

        // log export needs IPC and SIP traffic logging, and only the custom tabs have it
        assertEquals(listOf(false, true), values(settings.isLogExportAllowed(AndroidTabId.QuickDial)) {
            set("sipTrafficLogging", true)
        })
        // The browser tab stays false even though traffic logging is now on.
        assertEquals(listOf(false), values(settings.isLogExportAllowed(AndroidTabId.Browser)))
    }

    @Test
    fun tabUrlsComeFromTheirSettingAndSmartLinksMergeIntoThem() {
        // There is no base URL until the tab URL setting is given a value.
        assertEquals(listOf(null, "http://127.0.0.1:8080/portal?lang=en"), values(urls.getBaseUrl(AndroidTabId.Browser)) {
            set("customTabUrl", "http://127.0.0.1:8080/portal?lang=en")
        })
        // A relative path is appended to the base path. The link's query values replace base
        // values of the same name and new ones are added, so lang becomes cs and id follows.
        assertEquals(
            "http://127.0.0.1:8080/portal/inbox?lang=cs&id=7",
            urls.buildUrlFromSmartLink(AndroidTabId.Browser, BrowserOptions(path = "inbox", query = mapOf("lang" to "cs", "id" to "7"))),
        )
        // A path with a leading slash replaces the base path, and the base query is kept when the
        // link brings none.
        assertEquals(
            "http://127.0.0.1:8080/top?lang=en",
            urls.buildUrlFromSmartLink(AndroidTabId.Browser, BrowserOptions(path = "/top")),
        )
        // nothing to merge, or no base URL: no URL
        assertNull(urls.buildUrlFromSmartLink(AndroidTabId.Browser, BrowserOptions(reload = true)))
        assertNull(urls.buildUrlFromSmartLink(AndroidTabId.History, BrowserOptions(path = "/x")))
    }
}
