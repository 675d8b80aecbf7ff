/*
 * Hosts one browser tab's WebView: it builds and configures the view, routes navigations to
 * deeplink or external handlers, and reports loading state, URL changes and errors through the
 * callbacks passed in. The base URL and the IPC mediator come from per-tab settings flows, held as
 * StateFlows in the lifecycle scope. The init block loads each new base URL and, after the first
 * one, starts draining the queue of browser options. While the lifecycle is STARTED it installs
 * each new mediator and closes the one it replaces. Teardown runs on ON_DESTROY, and callers
 * toggle onSelected/onUnselected as tab visibility changes, which also drives the auto-refresh
 * timer.
 */
package cz.dorvezo.softphone.browser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.dorvezo.ali.Log
import cz.dorvezo.browser.WebViewClientWrapper
import cz.dorvezo.browser.WebViewLogProvider
import cz.dorvezo.commons.Disposable
import cz.dorvezo.commons.LifecycleDisposableHolder
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.SmartLink.NavigateAction.BrowserOptions
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.network.NetworkService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.ContactPickerOwner
import cz.dorvezo.softphone.browser.data.BrowserError
import cz.dorvezo.softphone.browser.data.WebTabRefreshHandler
import cz.dorvezo.softphone.browser.ipc.capability.DefaultConferencingCapability
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.browser.ipc.jni.NativeExportLogsResultCallback
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultAppReset
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultContactSelect
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultDeviceInfo
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultOpenFile
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultSelectFiles
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultUrlHandling
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediator
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorImpl
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope
import cz.dorvezo.softphone.browser.jni.InjectionResult
import cz.dorvezo.softphone.browser.jni.NativeJavaScriptSnippetService
import cz.dorvezo.softphone.call.util.CallUtil
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.FileChooserOwner
import cz.dorvezo.util.Util
import cz.dorvezo.util.generateDeviceLogDefaultFileName
import cz.dorvezo.util.observeDisposing
import cz.dorvezo.util.shareDeviceLog
import cz.dorvezo.widget.DorvezoWebView
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The callbacks default to no-ops. When contactPickerOwner or fileChooserOwner is null, the
 * matching IPC capability is left out of the mediator.
 */
class WebViewOwner(
    private val activity: FragmentActivity,
    contactPickerOwner: ContactPickerOwner?,
    fileChooserOwner: FileChooserOwner?,
    lifecycleOwner: LifecycleOwner,
    internal val tabId: AndroidTabId,
    onUrlChanged: (String) -> Unit = {},
    private val onReceiveError: (BrowserError) -> Unit = {},
    onConnectionRestored: () -> Unit = {},
    private val onPageLoading: (Boolean) -> Unit = {}
) {
    // Holds the result of the latest navigateTo lookup and stays set until the next one.
    // onPageStarted therefore injects the same snippet into pages reached by links or history too.
    private var injectionResult: InjectionResult? = null
    private var webTabRefreshHandler: WebTabRefreshHandler? = null
    // Kept so that a refresh handler created later in setupRefreshHandler starts with the tab's
    // current selection state.
    private var selected = false
    private val networkService: NetworkService = Embryo.getService(NetworkService::class.java)
    private val deeplinkService: DeeplinkService = Embryo.getService(DeeplinkService::class.java)
    private val sdkListenersService: SDKListenersService = Embryo.getService(SDKListenersService::class.java)
    private val urlBuilderService: UrlBuilderService = Embryo.getService(UrlBuilderService::class.java)
    internal val webviewSettingsService: WebviewSettingsService = Embryo.getService(WebviewSettingsService::class.java)
    // CONFLATED keeps only the newest options. If several arrive before draining starts, which
    // happens after the first base URL loads, only the last one is processed.
    internal val _browserOptionsQueue = Channel<BrowserOptions>(Channel.CONFLATED)
    private var webPlayerHandler: FullScreenWebPlayerHandler? = null
    private var webCustomTabHandler: WebViewCustomTabHandler? = null

    internal val webView: DorvezoWebView = DorvezoWebView(activity).apply {
        addWebViewClientWrapper(object : WebViewClientWrapper() {
            override val jsInterfaceName: String? = null

            // Returning true cancels the WebView's own load. The deeplink service is tried first,
            // then any external intent handler. A scheme missing from
            // KNOWN_SUPPORTED_SCHEMES_BY_WEBVIEW that neither handler took is opened externally,
            // and only supported schemes fall through to the default.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val intent = Intent(Intent.ACTION_VIEW, url)

                // The "app" scheme is tagged so the deeplink service treats it as a command, only
                // when the page that navigates is of the tab's own origin (its base URL's).
                if (url.scheme == "app" && isOwnOrigin(view.url)) {
                    intent.putExtra("cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE", SupportedScheme.Type.Command)
                }

                return when {
                    deeplinkService.tryHandleDeeplink(activity, intent) -> true
                    Util.tryHandleExternalIntent(activity, intent) -> true
                    url.scheme !in DorvezoWebView.KNOWN_SUPPORTED_SCHEMES_BY_WEBVIEW -> {
                        LOG.info("Dispatching unknown scheme $url to external app")
                        Util.openUrl(activity, url)
                        true
                    }
                    else -> super.shouldOverrideUrlLoading(view, request)
                }
            }

            // Evaluated with a null callback, so the snippet's result is ignored. The current
            // mediator, if any, is told next, and loading is reported as true until onPageFinished
            // reports false.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val currentResult = injectionResult
                if (currentResult is InjectionResult.InjectionSnippet) {
                    view.evaluateJavascript(currentResult.snippet, null)
                }
                ipcMediator.value?.onPageStarted(view)

                this@WebViewOwner.onPageLoading(true)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                this@WebViewOwner.onPageLoading(false)
            }

            // Only main-frame failures are handled; subresource errors are ignored. An unsupported
            // scheme is handed to an external app instead of showing an error. Otherwise
            // connectivity at that moment picks the kind: offline gives NoInternet, online gives
            // Other with a description that may be null.
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)

                if (request?.isForMainFrame == true) {
                    if (error?.errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                        Util.openUrl(activity, request.url)
                        return
                    }

                    onReceiveError(
                        when {
                            networkService.isConnected() -> BrowserError.Other(error?.description?.toString())
                            else -> BrowserError.NoInternet
                        }
                    )
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                // Passes the handler along with the error, so the receiver of
                // BrowserError.SSLError holds the handler for this request.
                onReceiveError(BrowserError.SSLError(handler, error))
            }
        })
        addWebViewClientWrapper(ClientCertificateInterface(activity))
        // Both handlers must be set before the callbacks object below, because requireNotNull
        // throws on null.
        webPlayerHandler = FullScreenWebPlayerHandler(this, activity)
        webCustomTabHandler = WebViewCustomTabHandler(activity)

        // Custom-view callbacks are delegated to the player handler and custom-tab callbacks to
        // the custom-tab handler. ClientHandlerCallback adds no overrides of its own.
        val chromeClientCallbacks = object :
            ChromeClientHandler.CustomViewCallback by requireNotNull(webPlayerHandler),
            ChromeClientHandler.CustomTabCallback by requireNotNull(webCustomTabHandler),
            ChromeClientHandler.ClientHandlerCallback {}

        webChromeClient = ChromeClientHandler(
            tabId.tabId,
            fileChooserOwner,
            chromeClientCallbacks
        ).webChromeClient

        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            // Enable pinch-to-zoom functionality within the WebView
            setSupportZoom(true)
            // Allow pages to open multiple windows within the WebView.
            setSupportMultipleWindows(true)
        }

        setOnTouchListener { _, _ ->
            // Reset the timer when any touch is detected on the WebView.
            webTabRefreshHandler?.resetTimer()
            // Return false to allow the touch event to propagate.
            false
        }
    }

    // Stays null until the URL service emits. Lazily starts collecting at the first subscriber,
    // which is the init collector. Until then, reset options and goToOriginalBaseUrl do nothing,
    // and isOwnOrigin returns false.
    internal val baseUrl = urlBuilderService.getBaseUrl(tabId).stateIn(
        scope = lifecycleOwner.lifecycleScope,
        started = SharingStarted.Lazily,
        initialValue = null
    )

    // A mediator exists only while both the use case and the badge address are non-null. Each new
    // pair builds a fresh mediator, and when either becomes null the value becomes null; the
    // collector in init closes the replaced one.
    internal val ipcMediator: StateFlow<IPCMediator?> = combine(
        webviewSettingsService.getIpcUseCase(tabId),
        webviewSettingsService.getBadgeAddress(tabId)
    ) { ipcUseCase, badgeAddress ->
        if (ipcUseCase != null && badgeAddress != null) {
            createIpcMediator(
                context = activity,
                tabId = tabId,
                ipcUseCase = ipcUseCase,
                badgeAddress = badgeAddress,
                fileChooserOwner = fileChooserOwner,
                contactPickerOwner = contactPickerOwner,
            )
        } else {
            null
        }
    }.stateIn(
        scope = lifecycleOwner.lifecycleScope,
        started = SharingStarted.Lazily,
        initialValue = null
    )

    init {
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                var isFirstInitialUrl = true
                // distinctUntilChanged loads each base URL once per change. Example: emissions A,
                // A, B load A and then B.
                baseUrl.filterNotNull().distinctUntilChanged().collect { baseUrl ->
                    navigateTo(baseUrl)
                    // Start processing queued browser options once the first base URL is loaded
                    if (isFirstInitialUrl) {
                        isFirstInitialUrl = false
                        // Launched in the collect's coroutine, so it runs once per repeat block
                        // and is cancelled with it. Options sent earlier wait in the channel until
                        // then.
                        launch {
                            for (options in _browserOptionsQueue) {
                                processBrowserOptions(options)
                            }
                        }
                    }
                }
            }
        }

        lifecycleOwner.lifecycleScope.launch {
            // Outlives the restarts of the block below, so a mediator replaced while the lifecycle
            // was stopped is closed too.
            var installedMediator: IPCMediator? = null
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Closes the previous mediator before the next one is installed, including when the
                // next value is null.
                ipcMediator.collect {
                    // Compared by identity. When the repeat block restarts, the StateFlow re-emits
                    // the same instance, which is not closed but is installed again.
                    if (installedMediator !== it) installedMediator?.close()
                    installedMediator = it
                    it?.installTo(webView, IPCScope.Dorvezo)
                }
            }
        }

        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection pauses while the lifecycle is below STARTED, so interval changes made
                // meanwhile take effect on the next start.
                webviewSettingsService.getAutoRefreshIntervalSeconds(tabId).collect {
                    setupRefreshHandler(it)
                }
            }
        }

        // Everything added here is disposed on ON_DESTROY.
        val lifecycleDisposables = LifecycleDisposableHolder.create(
            lifecycleOwner,
            Lifecycle.Event.ON_DESTROY,
            LifecycleDisposableHolder.ReplayPolicy.OneShot
        )

        lifecycleDisposables.add(
            networkService.registerOnConnectivityGainedListener {
                reload()
                // Restarts the countdown so the auto-refresh interval counts from this reload.
                webTabRefreshHandler?.resetTimer()
                onConnectionRestored()
            }
        )

        lifecycleDisposables.add(
            ProcessLifecycleOwner.get().lifecycle
                .observeDisposing(object : DefaultLifecycleObserver {
                    override fun onStop(owner: LifecycleOwner) {
                        // Fires when the whole app process goes to the background, not when only
                        // this tab's lifecycle stops.
                        tryLeaveConference()
                    }
                })
        )

        // Leaving the conference comes first because the request goes through the mediator, which
        // is closed next. The refresh timer stops before the WebView is destroyed last.
        lifecycleDisposables.add(
            Disposable.fromRunnable {
                tryLeaveConference()
                ipcMediator.value?.close()
                webTabRefreshHandler?.close()
                webView.destroy()
            }
        )

        // An Established SIP call makes the web conference leave. In the other direction, the
        // conferencing capability ends all SIP calls when a conference is entered.
        lifecycleDisposables.add(
            sdkListenersService.register(
                Listeners.OnCallStateChanged { _, state ->
                    if (state == Call.State.Established) tryLeaveConference()
                }
            )
        )

        lifecycleDisposables.add(
            webView.addUrlListener { url ->
                onUrlChanged(url)
            }
        )
    }

    fun installTo(container: ViewGroup) {
        // Passing true also clears disk-cached files, and this happens on every attach. addView
        // throws if the WebView already has a parent, so it must be detached before it is
        // installed again.
        webView.clearCache(true)
        container.addView(webView)
    }

    // Returns false when there is no history, leaving the back press to the caller.
    fun tryHandleBackPressed(): Boolean {
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }
    }

    fun tryHandleForwardPressed(): Boolean {
        return if (webView.canGoForward()) {
            webView.goForward()
            true
        } else {
            false
        }
    }

    fun handleBrowserOptions(options: BrowserOptions) {
        // Never suspends. The options are handled later by the drain loop in init, in the order
        // they were queued, minus any the conflated channel dropped.
        _browserOptionsQueue.trySend(options)
    }

    // reset wins: the base URL is loaded or reloaded and all other fields are ignored. If the base
    // URL is still unknown, the options are dropped.
    internal fun processBrowserOptions(browserOptions: BrowserOptions) {
        // Check options first to ensure the correct order
        // If "reset" option is specified, navigate to the base URL
        if (browserOptions.reset) {
            val baseUrl = baseUrl.value
            if (baseUrl != null) {
                navigateToWithOptionalReload(baseUrl, browserOptions.reload)
            }
            return
        }

        // Example: with no reset, a failed build (null) and reload true, the current page reloads;
        // with a null URL and reload false, nothing happens.
        val mergedUri = getMergedUri(browserOptions)
        when {
            // If there are merged query parameters, handle them
            mergedUri != null -> {
                navigateToWithOptionalReload(
                    mergedUri,
                    browserOptions.reload
                )
            }
            // If only the reload option is specified, reload the current page
            browserOptions.reload -> {
                webView.reload()
            }

            else -> {}
        }
    }

    // Every mediator gets the tab token, the use case, device info, URL handling, app reset, file
    // opening and conferencing. Entering a conference ends all SIP calls. File selection is added
    // only when a file chooser exists, and contact selection only when a picker owner was given.
    private fun createIpcMediator(
        context: Context,
        tabId: AndroidTabId,
        ipcUseCase: ManagerUsecase,
        badgeAddress: BadgeAddress,
        fileChooserOwner: FileChooserOwner?,
        contactPickerOwner: ContactPickerOwner?,
    ): IPCMediator {
        return IPCMediatorScope.Builder(context).apply {

            withWebViewToken(tabId.tabId)
            withManagerUsecase(ipcUseCase)
            withIPCCapability(DefaultDeviceInfo(context))
            withIPCCapability(DefaultUrlHandling(context))
            withIPCCapability(DefaultAppReset(context))
            withIPCCapability(DefaultOpenFile(context))
            withIPCCapability(
                DefaultConferencingCapability({
                    CallUtil.terminateAllSipCalls("Entering $ipcUseCase conference")
                })
            )

            fileChooserOwner?.fileChooser?.let {
                withIPCCapability(DefaultSelectFiles(activity, it))
            }

            contactPickerOwner?.let {
                withIPCCapability(DefaultContactSelect(it.contactPicker))
            }

            withBadgeAddress(badgeAddress)
        }.build()
            .let { IPCMediatorImpl(it) }
    }

    /**
     * Handles the navigation to a specified URL with an option to force reload.
     */
    private fun navigateToWithOptionalReload(preset: String, reload: Boolean) {
        when {
            // If the URL is the same and reload is requested, reload the current page
            webView.url == preset && reload -> {
                webView.reload()
            }

            // Navigate to a new URL if reload is requested
            reload -> {
                navigateTo(preset)
            }

            // If URL is different and no reload is needed, navigate to the new URL
            webView.url != preset -> {
                navigateTo(preset)
            }

            // URL is the same and no reload is requested, do nothing
            else -> {}
        }
    }

    /**
     * Builds the URL for the provided options using the URL builder service.
     * Returns null if building the URL fails.
     */
    private fun getMergedUri(options: BrowserOptions): String? {
        // Any exception is logged and becomes null. processBrowserOptions then falls back to a
        // reload alone or does nothing.
        return try {
            urlBuilderService.buildUrlFromSmartLink(tabId, options)
        } catch (e: Exception) {
            LOG.error("Failed to build URL from command", e)
            null
        }
    }

    fun goToOriginalBaseUrl() {
        // Does nothing until the base URL is known.
        baseUrl.value?.let { navigateTo(it) }
    }

    internal fun navigateTo(url: String) {
        // Replaced on every call, even on error. After an InjectionError, later page starts inject
        // nothing until a navigateTo succeeds.
        injectionResult = getWebViewJavaScriptSnippet(url)

        when (injectionResult) {
            is InjectionResult.InjectionError -> {
                // The cast is needed because Kotlin can't smart-cast a mutable property.
                val error = injectionResult as InjectionResult.InjectionError
                onReceiveError(
                    BrowserError.JavaScriptInjectionError(
                        title = error.title,
                        description = error.description
                    )
                )
                // The page is not loaded in this case, so the loading state is cleared here, since
                // onPageFinished won't report it.
                onPageLoading(false)
            }
            else -> webView.loadUrl(url)
        }
    }

    fun reload() {
        webView.reload()
    }

    // Pauses the WebView and the player, records the state for later refresh handlers, and tells
    // the current handler.
    fun onUnselected() {
        webView.onPause()
        webPlayerHandler?.onPaused()
        selected = false
        webTabRefreshHandler?.onUnselected()
    }

    fun onSelected() {
        webView.onResume()
        selected = true
        webTabRefreshHandler?.onSelected()
    }

    fun exportLogs() {
        // Does nothing without a mediator, and a null result URI shares nothing.
        ipcMediator.value?.exportLogs(
            NativeExportLogsResultCallback { resultUri ->
                if (resultUri != null) {
                    shareDeviceLog(
                        arrayOf(resultUri),
                        activity,
                        "webview".generateDeviceLogDefaultFileName(),
                        emptyList()
                    )
                }
            }
        )
    }

    // Example: 30 then 60 updates the same handler to 60 in place, and a later null closes and
    // discards it.
    internal fun setupRefreshHandler(webTabRefreshIntervalInSeconds: Int?) {
        if (webTabRefreshIntervalInSeconds == null) {
            webTabRefreshHandler?.close()
            webTabRefreshHandler = null
            return
        }
        webTabRefreshHandler = webTabRefreshHandler?.apply {
            updateAutoRefreshTime(webTabRefreshIntervalInSeconds)
        } ?: WebTabRefreshHandler(
            autoRefreshTimeInSeconds = webTabRefreshIntervalInSeconds,
            onAutoReload = { reload() },
            selected = selected
        )
    }

    private fun isOwnOrigin(pageUrl: String?): Boolean {
        val page = pageUrl?.let(Uri::parse) ?: return false
        val base = baseUrl.value?.let(Uri::parse) ?: return false
        return page.scheme.equals(base.scheme, ignoreCase = true) &&
            page.authority.equals(base.authority, ignoreCase = true)
    }

    private fun getWebViewJavaScriptSnippet(currentUrl: String): InjectionResult {
        return NativeJavaScriptSnippetService.getJavaScriptForInjection(currentUrl, tabId)
    }

    private fun tryLeaveConference() {
        // Does nothing when no mediator exists, for example when the use case or badge address is
        // missing.
        ipcMediator.value?.sendLeaveConferencingRoomRequest()
    }

    companion object {
        private val LOG: Log = WebViewLogProvider.createLog(WebViewOwner::class.java)
    }
}
