package cz.dorvezo.preferences

import android.content.Intent

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.Preferences.Key
import cz.dorvezo.libsoftphone.Preferences.ROKey
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.theme.ThemeUtil

import java.io.File

open class CloudphonePreferences @JNI constructor() : GuiSoftphonePreferences() {
    @JvmField
    val provCode: ROKey<String> = ROKey("provCode")

    @JvmField
    val privacyPolicyUrl: ROKey<String> = ROKey("privacyPolicyUrl")

    @JvmField
    val conferencingUIHost: ROKey<String> = ROKey("conferencingUIHost")

    @JvmField
    val conferencingManagementHost: ROKey<String> = ROKey("conferencingManagementHost")

    @JvmField
    val conferencingEnabled: Key<Boolean> = Key("conferencingEnabled")

    @JvmField
    val conferencingType: Key<String> = Key("conferencingType")

    @JvmField
    val conferencingRegion: Key<String> = Key("conferencingRegion")

    /**
     * Private, so callers read this value only as parsed modes through getResetModes.
     */
    private val resetModes: ROKey<String> = ROKey("resetModes")

    override fun overrideDefaults() {
        super.overrideDefaults()
        // The parent's defaults are applied first, so this default of one account is set after
        // them.
        maxAccounts.overrideDefault(1)
    }

    /**
     * Extracts the theme archive at [path].
     */
    @JNI
    override fun installTheme(@Suppress("UNUSED_PARAMETER") code: String, path: File): Boolean {
        // The code argument is ignored, so the result depends only on the archive at path.
        return ThemeUtil.extract(path)
    }

    @JNI
    override fun applyTheme(code: String) {
        // Only delegates to the parent, so behaviour matches it apart from the @JNI marker.
        super.applyTheme(code)
    }

    /**
     * Parses the comma separated reset modes, skipping blank and unknown entries.
     */
    fun getResetModes(): List<ResetMode> {
        // Entries are not trimmed, so " a" reaches fromValue with its leading space. Any exception
        // thrown by fromValue drops only that entry instead of failing the whole list. For
        // example, "a,,b" yields at most two modes.
        return resetModes.get()
            .split(',')
            .filter { !it.isBlank() }
            .mapNotNull { runCatching { ResetMode.fromValue(it) }.getOrNull() }
    }

    /**
     * Always reports the theme as reloaded.
     */
    @JNI
    protected fun reloadTheme(@Suppress("UNUSED_PARAMETER") themeId: String): Boolean = true

    /**
     * Gets the link that should be used after a new provisioning has been downloaded to apply
     * the current theme.
     */
    @JNI
    external fun getThemeProvisioningUrl(): String?

    override fun getAccountSettingsIntent(account: AccountXml): Intent? {
        // No account settings screen is offered for any account.
        return null
    }

    /**
     *  Loads whatever has been downloaded
     */
    @JNI
    external fun processInitialProvisioning()

    @JNI
    external fun themeAndProvCloudIdsMatch(): Boolean

    companion object {
        @JvmStatic
        fun instance(): CloudphonePreferences {
            // Typed lookup, so callers get this class without a cast.
            return GuiPreferences.instance(CloudphonePreferences::class.java)
        }

        @JNI
        @JvmStatic
        external fun setExternalProvisioning(provisioning: Xml)

        @JNI
        @JvmStatic
        external fun setGlobalExternalProvisioning(provisioning: Xml)

        /**
         * Creates or recreates the SW context.
         */
        @JNI
        @JvmStatic
        external fun createInitialContext()

        /**
         * Blocking call to create the SharedPreferences object.
         */
        @JNI
        @JvmStatic
        external fun createPreferences(): Boolean

        /**
         * Returns the downloaded theme archive.
         */
        @JNI
        @JvmStatic
        external fun getDownloadedThemeZip(): File

        /**
         * Tears down the initial context.
         */
        @JNI
        @JvmStatic
        external fun teardownInitialContext()
    }
}
