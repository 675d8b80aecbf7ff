/*
 * Routes incoming URIs to in-app commands: plain "app" URIs go straight in, while URIs whose
 * scheme is a registered command scheme are handled either via their "_cmd" query value or by
 * swapping their scheme for "app". Each app path is first offered to the smart-link service, then
 * parsed into an action with parameters, query and fragment; "settings" actions open the
 * preferences screen and any other action is passed to the SDK preferences. Dependencies arrive in
 * two phases, application services first and the smart-link service only once SDK services start,
 * so handling a command before that point fails on the uninitialised lateinit field.
 * createCommandURIIntentForSmartLink builds URIs carrying the "_cmd" value that tryHandleCommand
 * reads.
 */
package cz.dorvezo.browser.service.urlcommand

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.SupportedSchemesService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import cz.dorvezo.util.ParsingUtil

open class GuiUrlCommandServiceImpl : ApplicationServices.ServiceImpl(), UrlCommandService {

    private lateinit var supportedSchemesService: SupportedSchemesService
    private lateinit var deeplinkService: DeeplinkService
    /**
     * Set only in onSDKServicesStarted, not in acquireDependencies, so tryHandleAppPath must not
     * run before the SDK services have started.
     */
    private lateinit var smartLinkService: SmartLinkService

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        deeplinkService = resolver.getService(DeeplinkService::class.java)
        supportedSchemesService = resolver.getService(SupportedSchemesService::class.java)
    }

    override fun onSDKServicesStarted(resolver: ServiceResolver<SDKServices.Service>) {
        super.onSDKServicesStarted(resolver)
        smartLinkService = resolver.getService(SmartLinkService::class.java)
    }

    override fun tryHandleCommand(uri: Uri): Boolean {
        // Rejects null URIs, URIs without a scheme or scheme-specific part, and any URI with an
        // explicit port before conversion.
        val uri = sanitizeAppPath(uri) ?: return false
        // Checked again because the converted URI, not the original one, decides the route from
        // here on.
        if (uri.scheme == null) {
            LOG.info("URL %s has no scheme", uri)
            return false
        }

        if (uri.scheme.equals("app", ignoreCase = true)) {
            return tryHandleAppPath(uri)
        }

        // Get list of deeplink for type Command
        val commandSchemes = supportedSchemesService.getSupportedSchemes(SupportedScheme.Type.Command)

        // Check if scheme is one of the commands

        for (item in commandSchemes) {
            if (item.value.equals(uri.scheme, ignoreCase = true)) {
                // getQueryParameter returns the decoded value, so the nested command arrives as a
                // complete URI string, for example "app:settings" from "app%3Asettings".
                val cmdUrl = uri.getQueryParameter("_cmd")

                if (cmdUrl != null) {
                    val cmdUri = Uri.parse(cmdUrl)
                    return tryHandleAppPath(cmdUri)
                } else {
                    val appUri = uri.buildUpon()
                        .scheme("app")
                        .build()
                    return tryHandleAppPath(appUri)
                }
            }
        }

        LOG.info("Scheme %s is not a supported command scheme", uri.scheme)
        return false
    }

    fun tryHandleAppPath(appPath: Uri): Boolean {
        val appPathString = appPath.toString()
        // Smart links win over app-path parsing; a link the smart-link service accepts never
        // reaches the settings or SDK handling below.
        if (smartLinkService.processSmartLink(appPathString)) {
            LOG.info("App path %s was handled as smart link", appPath)
            return true
        }

        val path = parseAppPath(appPath) ?: return false
        LOG.info("Got AppPath $path")

        // The app must reach the Ready startup state before any screen is opened or the SDK is
        // asked to act.
        if (!tryUpgradeStartupLifecycleToReady()) {
            return false
        }

        if (path.action == "settings") {
            if (path.params.isEmpty()) {
                return openSettingsToPage("settings", R.string.settings)
            }

            if (path.params.size == 1) {
                // Any other single parameter, or more than one parameter, falls through and
                // returns false without opening anything.
                when (path.params[0]) {
                    "prefs" -> return openSettingsToPage("preferences", R.string.preferences)
                    "addons" -> return openSettingsToPage("addons", R.string.addons)
                }
            }
            return false
        }

        return handleAppPathInSDK(appPath)
    }

    override fun createCommandURIIntentForSmartLink(smartLink: String): Intent? {
        val scheme = supportedSchemesService.getAnySupportedScheme(SupportedScheme.Type.Command)
            ?: return null
        // Encoding the whole link keeps its own "?", "&" and "#" from being read as part of the
        // outer URI.
        val commandUri = Uri.encode(smartLink)
        val uri = Uri.parse("${scheme.value}:?_cmd=$commandUri")
        return deeplinkService.getDeeplinkIntent(uri)
    }

    fun parseAppPath(uri: Uri?): AppPath? {
        if (uri == null) return null
        // This comparison is case-sensitive, unlike the "app" check in tryHandleCommand, so a
        // scheme such as "APP" yields null here.
        if (uri.scheme != "app") {
            return null
        }
        return buildAppPathFromUri(forceAllPartsToBeInPath(uri))
    }

    private fun forceAllPartsToBeInPath(uri: Uri): Uri {
        fun fixWorkingApp(uri: Uri): Uri {
            return Uri.Builder()
                .scheme(uri.scheme)
                .path(uri.schemeSpecificPart)
                .encodedQuery(uri.encodedQuery)
                .encodedFragment(uri.encodedFragment)
                .build()
        }

        if (!uri.isHierarchical) {
            if (!uri.isOpaque) {
                LOG.warning("URL %s is not hierarchical nor opaque", uri)
                return fixWorkingApp(uri)
            }

            // Non-hierarchical forms such as "app:settings/prefs" take their whole scheme-specific
            // part as the path.
            return Uri.Builder()
                .scheme(uri.scheme)
                .path(uri.schemeSpecificPart)
                .encodedQuery(uri.encodedQuery)
                .encodedFragment(uri.encodedFragment)
                .build()
        }

        return Uri.Builder()
            .scheme(uri.scheme)
            // Force "/xxx" become xxx not /xxx
            .appendPath(uri.authority)
            .also {
                for (p in uri.pathSegments) {
                    it.appendPath(p)
                }
                // Force "yyy/" to become yyy/ not just yyy or yyy//
                if (uri.path?.endsWith("/") == true) {
                    it.appendPath("")
                }
            }
            .encodedQuery(uri.encodedQuery)
            .encodedFragment(uri.encodedFragment)
            .build()
    }

    private fun buildAppPathFromUri(uri: Uri): AppPath? {
        if (uri.pathSegments.isEmpty()) {
            LOG.warning("URL %s has no path segments", uri)
            return null
        }
        val action = uri.pathSegments[0]
        // Example: path "/settings/prefs/" gives action "settings" and params [prefs], then "" is
        // added below because of the trailing slash.
        val params = uri.pathSegments.subList(1, uri.pathSegments.size).toMutableList()

        // Force "yyy/" to become yyy/ not just yyy or yyy//
        if (uri.path?.endsWith("/") == true) {
            params.add("")
        }
        // Only the first value of a repeated query name is kept.
        val query = uri.queryParameterNames.associateWith { uri.getQueryParameter(it)!! }
        val fragment = uri.fragment
        return AppPath(action, params, query, fragment)
    }

    private fun openSettingsToPage(formName: String, targetName: Int): Boolean {
        startActivity(
            Intent(this, PreferencesActivity::class.java)
                .putExtra("FORM_NAME", formName)
                .putExtra("LABEL", targetName.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }

    private fun sanitizeAppPath(uri: Uri?): Uri? {
        if (uri == null) return null
        if (uri.scheme == null) {
            LOG.warning("URL %s has no scheme", uri)
            return null
        }
        if (uri.schemeSpecificPart == null) {
            LOG.warning("URL %s has no scheme specific part", uri)
            return null
        }
        // Android reports -1 when a URI has no port, so any explicit port rejects the URI.
        if (uri.port != -1) {
            LOG.warning("URL %s has port " + uri.port, uri)
            return null
        }

        // Sanitize the URI in a way that makes it as much as parsed as possible.
        return ParsingUtil.convertToRFC2396(uri)
    }

    protected fun tryUpgradeStartupLifecycleToReady(): Boolean {
        // Only whether the call throws matters; its return value is discarded, and any exception
        // becomes false.
        return runCatching {
            Embryo.getStartupHandler().tryLifecycleUpgrade(
                StartupLifecycle.State.Ready, ComponentName(this, javaClass)
            )
        }
            .onFailure { LOG.warning("Failed to start the app %s", it) }
            .isSuccess
    }

    private fun handleAppPathInSDK(uri: Uri): Boolean {
        if(!Instance.isInitialized()) {
            return false
        }
        val command = uri.schemeSpecificPart.trimStart('/')
        return GuiPreferences.instance().handleUrlCommand(command)
    }

    /**
     * Parsed form of an app URI: the first path segment as the action, the remaining segments as
     * params, single-valued query parameters and the decoded fragment.
     */
    data class AppPath(
        val action: String,
        val params: List<String>,
        val query: Map<String, String>,
        val fragment: String?,
    )

    companion object {
        private val LOG = Log(GuiUrlCommandServiceImpl::class.java)
    }
}
