/*
 * Hosts a web view for one tab id taken from the fragment arguments, handing navigation, history
 * and log export to a WebViewOwner and keeping only the surrounding UI: URL field, loading
 * indicator, error panels and options menu. The tab id must be read in onAttach before onCreate
 * looks up the log-export setting and onCreateView builds the owner. The owner reports URL,
 * loading and error changes back through callbacks that switch visibility between the web
 * container and two error containers. Selection changes, back presses and smart-link navigation
 * reach the owner only once it exists, since it is created with the view.
 */
package cz.dorvezo.softphone.browser

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.WebTabFragmentBinding
import cz.dorvezo.libsoftphone.data.SmartLink.NavigateAction
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.app.IntentDispatchingActivity
import cz.dorvezo.softphone.browser.data.BrowserError
import cz.dorvezo.softphone.browser.data.WebTabErrorInfo
import cz.dorvezo.softphone.tabs.data.AndroidTabId
import cz.dorvezo.widget.decor.InsetsBehavior
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Tab hosting a web view for the [AndroidTabId] it is created with. See [WebviewSettingsService]
 * for tab-specific settings.
 */
class WebTabFragment : HomeFragment() {
    private lateinit var binding: WebTabFragmentBinding
    private lateinit var webViewOwner: WebViewOwner
    private lateinit var tabId: AndroidTabId
    private lateinit var allowExportLogs: StateFlow<Boolean>
    private lateinit var webviewSettingsService: WebviewSettingsService

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The id is expected to come from create(); a missing or wrongly typed argument throws
        // IllegalArgumentException with the message below, so the fragment cannot get past attach
        // without it.
        tabId = requireNotNull(arguments?.getSerializable(EXTRA_USE_CASE) as? AndroidTabId) {
            "Error: missing web view manager type"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webviewSettingsService = getService(WebviewSettingsService::class.java)
        // Eagerly starts collecting at once in the fragment's lifecycle scope and starts at false,
        // so the share-logs item stays hidden until the service emits true; onPrepareOptionsMenu
        // only samples the current value when the menu is prepared.
        allowExportLogs = webviewSettingsService.isLogExportAllowed(tabId)
            .stateIn(lifecycleScope, SharingStarted.Eagerly, false)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = WebTabFragmentBinding.inflate(layoutInflater, container, false)
        // Contact picking and file choosing are only available from an IntentDispatchingActivity.
        val dispatchingActivity = requireActivity() as? IntentDispatchingActivity
        // A new owner is built on each view creation and tied to viewLifecycleOwner, and its
        // callbacks write into the binding of the current view.
        webViewOwner = WebViewOwner(
            requireActivity(),
            dispatchingActivity,
            dispatchingActivity,
            viewLifecycleOwner,
            tabId,
            onUrlChanged = { url -> binding.url.setText(url) },
            onReceiveError = { browserError -> displayPageError(browserError) },
            onConnectionRestored = { hidePageError() },
            onPageLoading = { isLoading -> displayPageLoading(isLoading) },
        )
        binding.debugOverlay.visibility = View.GONE
        binding.backButton.setOnClickListener { webViewOwner.tryHandleBackPressed() }
        binding.forwardButton.setOnClickListener { webViewOwner.tryHandleForwardPressed() }
        binding.homeButton.setOnClickListener { webViewOwner.goToOriginalBaseUrl() }
        webViewOwner.installTo(binding.webViewContainer)

        // Only BrowserOptions are applied here, as in onNavigateSmartLink; any other kind of
        // options on the navigate action is ignored.
        getNavigateAction()?.options?.let { options ->
            if (options is NavigateAction.BrowserOptions) {
                webViewOwner.handleBrowserOptions(options)
            }
        }

        // The initial selection state is pushed explicitly because onSelected and onDeselected
        // return early while the owner does not exist yet, so earlier changes would otherwise be
        // lost.
        if (isSelected()) {
            webViewOwner.onSelected()
        } else {
            webViewOwner.onUnselected()
        }

        return binding.root
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.browser_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menu_browser_share_logs).isVisible = allowExportLogs.value
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_browser_home -> {
                webViewOwner.goToOriginalBaseUrl()
                true
            }
            R.id.menu_browser_share_logs -> {
                webViewOwner.exportLogs()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun displayPageLoading(isLoading: Boolean) {
        binding.webViewLoadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun displayPageError(browserError: BrowserError) {
        // Custom HTML takes priority: when present it is shown in a separate error web view
        // instead of the native message panel with its buttons.
        val errorInfo = WebTabErrorInfo.getErrorInfo(browserError, requireContext(), tabId)
        if (errorInfo.customHtml.isPresent) {
            showWebErrorView(errorInfo.customHtml.get())
        } else {
            showErrorView(browserError, errorInfo)
        }
    }

    private fun showErrorView(browserError: BrowserError, info: WebTabErrorInfo) {
        binding.webViewErrorContainer.visibility = View.VISIBLE
        binding.webViewContainer.visibility = View.GONE
        binding.webViewErrorMessage.text = info.message
        binding.webViewErrorMessageDetailed.text = info.messageDetails

        // Buttons per error kind: JavaScript injection errors offer no action, no-internet and
        // other errors offer retry (hide panel, reload), and SSL errors offer continue, which
        // hides the panel and proceeds through the error's handler; with a null handler only the
        // panel is hidden.
        when (browserError) {
            is BrowserError.JavaScriptInjectionError -> {
                binding.webViewSslErrorContinueButton.visibility = View.GONE
                binding.webViewErrorRetryButton.visibility = View.GONE
            }
            BrowserError.NoInternet,
            is BrowserError.Other,
            -> {
                binding.webViewSslErrorContinueButton.visibility = View.GONE
                binding.webViewErrorRetryButton.visibility = View.VISIBLE
                binding.webViewErrorRetryButton.setOnClickListener {
                    hidePageError()
                    webViewOwner.reload()
                }
            }
            is BrowserError.SSLError -> {
                binding.webViewErrorRetryButton.visibility = View.GONE
                binding.webViewSslErrorContinueButton.visibility = View.VISIBLE
                binding.webViewSslErrorContinueButton.setOnClickListener {
                    hidePageError()
                    browserError.handler?.proceed()
                }
            }
        }
    }

    private fun showWebErrorView(html: String) {
        binding.webViewWebErrorContainer.visibility = View.VISIBLE
        binding.webViewContainer.visibility = View.GONE
        // The HTML is passed base64 encoded with encoding "base64", so characters such as '#' or
        // '%' in the markup are not taken as URL syntax by loadData.
        binding.webErrorPageView.loadData(
            Base64.encodeToString(html.encodeToByteArray(), Base64.NO_PADDING),
            "text/html",
            "base64",
        )
    }

    /**
     * Hides both error containers whichever one is showing; used by the owner's
     * connection-restored callback and by the retry and continue buttons.
     */
    private fun hidePageError() {
        binding.webViewErrorContainer.visibility = View.GONE
        binding.webViewWebErrorContainer.visibility = View.GONE
        binding.webViewContainer.visibility = View.VISIBLE
    }

    override fun getImeBehavior(): InsetsBehavior = InsetsBehavior.SquishContent

    override fun onBackPressed(): Boolean {
        // This guard and the ones below cover calls that arrive before onCreateView has created
        // the owner.
        if (!::webViewOwner.isInitialized) {
            return super.onBackPressed()
        }

        // Falls back to the base handling when the owner reports that it did not consume the
        // press.
        return webViewOwner.tryHandleBackPressed() || super.onBackPressed()
    }

    override fun onNavigateSmartLink(navigateAction: NavigateAction) {
        if (!::webViewOwner.isInitialized) {
            return
        }

        val options = navigateAction.options
        if (options !is NavigateAction.BrowserOptions) {
            return
        }

        webViewOwner.handleBrowserOptions(options)
    }

    override fun onDeselected() {
        super.onDeselected()
        if (!::webViewOwner.isInitialized) {
            return
        }

        webViewOwner.onUnselected()
    }

    override fun onSelected() {
        super.onSelected()
        if (!::webViewOwner.isInitialized) {
            return
        }

        webViewOwner.onSelected()
    }

    companion object {
        private const val EXTRA_USE_CASE = "extra_use_case"

        /**
         * Stores the tab id as a Serializable under EXTRA_USE_CASE, matching the getSerializable
         * read in onAttach.
         */
        @JvmStatic
        fun create(tabType: AndroidTabId): WebTabFragment {
            return WebTabFragment().apply {
                arguments = bundleOf(
                    EXTRA_USE_CASE to tabType,
                )
            }
        }
    }
}
