/*
 * Extends the base GUI preferences with softphone settings keys and keeps the telephony components
 * consistent with the device and the stored settings. These components are call integration mode,
 * the incoming GSM call receiver, native call logging and outgoing call redirection.
 * Initialization registers this object for settings-change callbacks, validates the telephony
 * components, then creates the quick dial and action button storages. A helper chosen once by SDK
 * level decides which validation steps run and when the GSM receiver is enabled. Methods marked
 * JNI are called from native code, and the external ones are implemented there.
 */
package cz.dorvezo.preferences

import android.content.Intent
import android.net.Uri
import android.os.Build

import cz.dorvezo.actionbutton.ActionButtonStorage
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Activity
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface
import cz.dorvezo.forms.activity.AccountActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountType
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.internal.oem.CallIntegrationSupport
import cz.dorvezo.libsoftphone.internal.oem.OEMProvider
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.support.features.SystemFeatures
import cz.dorvezo.libsoftphone.telecom.TelecomUtil
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.call.CallRedirectionServiceImp
import cz.dorvezo.softphone.call.NativeCallLogProvider
import cz.dorvezo.softphone.content.NativeSoftphoneGuiAndroidSoftphoneAppInterface
import cz.dorvezo.softphone.content.SoftphoneUrlCommandProcessorJavaAppInterface
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver
import cz.dorvezo.softphone.quickdial.QuickDialStorage
import cz.dorvezo.softphone.quickdial.QuickDialUtil
import cz.dorvezo.startup.Embryo
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.theme.ThemeUtil
import cz.dorvezo.util.Util

import java.io.File

import kotlin.jvm.JvmStatic

/**
 * Built through a no-argument constructor reachable from native code; settings-change callbacks
 * arrive through onSettingsChanged once onInitialized has registered the object.
 */
open class GuiSoftphonePreferences @JNI constructor() : GuiPreferences(), Listeners.OnSettingsChanged {

    @JvmField
    val botherUserAboutDndAccess = Key<Boolean>("botherUserAboutDndAccess")

    @JvmField
    val noFlags = Key<Boolean>("noFlags")

    @JvmField
    val showSmsTab = Key<String>("showSmsTab")

    @JvmField
    val contactListDialActions = Key<String>("contactListDialActions")

    @JvmField
    val contactDetailDialActions = Key<String>("contactDetailDialActions")

    @JvmField
    val contactListDialActionsSmart = Key<String>("contactListDialActionsSmart")

    @JvmField
    val contactDetailDialActionsSmart = Key<String>("contactDetailDialActionsSmart")

    @JvmField
    val userTabOrder = Key<String>("userTabOrder")

    @JvmField
    val initialTab = Key<String>("initialTab")

    @JvmField
    val injectAppContacts = Key<Boolean>("injectAppContacts")

    @JvmField
    val customTabUrl = Key<String>("customTabUrl")

    @JvmField
    val isBusiness = ROKey<Boolean>("isBusiness")

    @JvmField
    val recordAllCalls = Key<Boolean>("recordAllCalls")

    @JvmField
    val adhocForwarding = Key<Boolean>("adhocForwarding")

    /**
     * The stored key name differs from the property name, so renaming the property leaves existing
     * stored values readable.
     */
    @JvmField
    val voiceMailButtonAlwaysVisible = Key<Boolean>("vmButtonAlwaysVisible")

    @JvmField
    val customTabRefreshIntervalSeconds = Key<Int>("customTabRefreshIntervalSeconds")

    @JvmField
    val showCallScreenInfoButton = Key<Boolean>("showCallScreenInfoButton")

    @JvmField
    val usePersistentNotification = Key<Boolean>("usePersistentNotification")

    @JvmField
    val writeToNativeHistory = Key<Boolean>("writeToNativeHistory")

    @JvmField
    val lastUsedQDMode = Key<Int>("lastUsedQDMode")

    /**
     * Stored under "quickdialMode", not under the property name.
     */
    @JvmField
    val quickdialEditMode = ROKey<String>("quickdialMode")

    @JvmField
    val showImmediateDnd = Key<Boolean>("showImmediateDnd")

    @JvmField
    val externalBrowserTab = ROKey<Boolean>("externalBrowserTab")

    /**
     * Only the value "reject" is checked here, in canAcceptIncomingEvent.
     */
    @JvmField
    val sipCallInterruptionBehavior = Key<String>("sipCallInterruptionBehavior")

    @JvmField
    val invitationMode = Key<String>("invitationMode")

    @JvmField
    val quickdialTabUrl = Key<String>("quickdialTabUrl")

    @JvmField
    val historyTabUrl = Key<String>("historyTabUrl")

    @JvmField
    val contactsTabUrl = Key<String>("contactsTabUrl")

    @JvmField
    val lastKnownSsoToken = ROKey<String>("lastKnownSsoToken")

    @JvmField
    val sendDtmfCodesFromMainKeypad = Key<Boolean>("dtmfFromMainKeypad")

    @JvmField
    val showCallthroughError = Key<Boolean>("showCallthroughError")

    @JvmField
    val showBlfStatusText = Key<Boolean>("showBlfStatusText")

    @JvmField
    val showTabTitles = Key<Boolean>("showTabTitles")

    @JvmField
    val showBalance = ROKey<Boolean>("showBalance")

    @JvmField
    val migrateLegacyQuickdial = Key<Boolean>("migrateLegacyQuickdial")

    @JvmField
    val callIntegrationInWizard = Key<Boolean>("callIntegrationInWizard")

    /**
     * The values this file reads or writes are "managed", "off" and "bestEffort";
     * ensureCallIntegrationInValidState rewrites any value the device cannot support.
     */
    @JvmField
    val callIntegrationMode = Key<String>("callIntegrationMode")

    @JvmField
    val mmmsgImageResolution = Key<Int>("mmmsgImageResolution")

    @JvmField
    val mmmsgMaxImageSizeInKilobytes = Key<Int>("mmmsgMaxImageSizeInKilobytes")

    @JvmField
    val collectDiagnosticData = Key<Boolean>("collectDiagnosticData")

    @JvmField
    val linkupMessagingUIHost = ROKey<String>("linkupMessagingUIHost")

    @JvmField
    val linkupMessagingEnabled = Key<Boolean>("linkupMessagingEnabled")

    @JvmField
    val callLogSources = ROKey<String>("callLogSources")

    @JvmField
    val holdOnAddCall = Key<Boolean>("holdOnAddCall")

    @JvmField
    val accountBubbleText = ROKey<String>("accountBubbleTextSource")

    @JvmField
    val smsAliasEnabled = ROKey<Boolean>("smsAliasEnabled")

    @JNI
    external fun processUrl(url: String, secure: Boolean): Boolean


    /**
     * Both storages are assigned in onInitialized, so their getters throw
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var mQuickDialStorage: QuickDialStorage
    private lateinit var mActionButtonStorage: ActionButtonStorage

    /**
     * Baseline behaviour: the GSM receiver stays enabled unless the mode is "managed", and
     * validation runs call integration first, so the receiver and call log checks read an
     * already-sanitized mode.
     */
    open inner class Api23 {

        open fun shouldEnableIncomingGsmCallReceiver(): Boolean {
            return callIntegrationMode.get() != "managed"
        }

        open fun ensureTelephonyComponentsInValidState() {
            ensureCallIntegrationInValidState()
            ensureIncomingGsmCallHandlingInValidState()
            ensureNativeCallLoggingInValidState()
        }
    }

    open inner class Api28 : Api23() {

        /**
         * From P on, the receiver is enabled only when integration is fully "off"; "bestEffort"
         * also disables it here, though it would keep it on in the baseline.
         */
        override fun shouldEnableIncomingGsmCallReceiver(): Boolean {
            return callIntegrationMode.get() == "off"
        }
    }

    open inner class Api29 : Api28() {

        /**
         * Q and later additionally refresh outgoing call redirection after the shared steps.
         */
        override fun ensureTelephonyComponentsInValidState() {
            super.ensureTelephonyComponentsInValidState()
            ensureOutgoingCallHandlingInValidState()
        }
    }

    /**
     * Evaluated once when the object is constructed, so the variant stays fixed for the process
     * lifetime.
     */
    private val API: Api23 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Api29()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Api28()
    } else {
        Api23()
    }

    /**
     * Registration comes first so later settings changes reach onSettingsChanged; quick dial
     * migration runs only after its storage exists.
     */
    override fun onInitialized() {
        super.onInitialized()
        Embryo.getService(SDKListenersService::class.java).register(this)
        ensureTelephonyComponentsInValidState()
        mQuickDialStorage = QuickDialStorage()
        QuickDialUtil.migrate()
        mActionButtonStorage = ActionButtonStorage()
    }

    @JNI
    override fun createSoftphoneAppInterface(): NativeGuiAndroidSoftphoneAppInterface {
        return NativeSoftphoneGuiAndroidSoftphoneAppInterface()
    }

    @JNI
    override fun createUrlCommandProcessorJavaAppInterface(): UrlCommandProcessorJavaAppInterface {
        return SoftphoneUrlCommandProcessorJavaAppInterface()
    }

    open fun installTheme(code: String, path: File): Boolean {
        return ThemeUtil.extract(path)
    }

    open fun applyTheme(code: String) {
        ThemeUtil.apply()
    }

    @JNI
    override fun overrideDefaults() {
        super.overrideDefaults()
        // Applied after the base defaults, so this value wins over any default set there.
        noFlags.overrideDefault(false)
    }

    /**
     * Runs on every settings change, so both helpers act only on keys whose hasChanged reports
     * true.
     */
    override fun onSettingsChanged() {
        sanitizeEchoSuppresion()
        updateRejectEverywherePhrasePrefKey()
    }

    private fun updateRejectEverywherePhrasePrefKey() {
        if (rejectEverywhereCode.hasChanged()) {
            // For example, code "603" gives "Decline", and any other code, such as "486", gives
            // "Busy Here".
            rejectEverywherePhrase.set(if (rejectEverywhereCode.get() == "603") "Decline" else "Busy Here")
        }
    }

    private fun addCallerIsSyncAdapterParameter(uri: Uri): Uri {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()
    }

    private fun sanitizeEchoSuppresion() {
        // Echo suppression works only with a sampling rate override of 8000 or 16000.
        val newSamplerate = samplingRateOverride.get()
        // A sampling rate change takes precedence. If the rate becomes 44100 while echo
        // suppression is on, suppression is turned off. If instead suppression is switched on
        // while the rate is 44100, the rate is reset. When both change together, only the first
        // branch runs.
        if (samplingRateOverride.hasChanged()) {
            // The samplingRateOverride has changed, so echo suppression gets disabled.
            if (newSamplerate != 8000 && newSamplerate != 16000) {
                LOG.warning("Sampling rate override is %d, disabling echo suppresion", newSamplerate)
                echoSuppression.set(false)
            }
        } else if (echoSuppression.hasChanged() && echoSuppression.get()) {
            // Echo suppression was enabled, so the sampling rate override gets reset.
            if (newSamplerate != 8000 && newSamplerate != 16000) {
                LOG.warning("Echo suppresion enabled, trying to reset samplingRateOverride to compatible value")
                samplingRateOverride.reset()
            }
        }
    }

    fun ensureApplicationHasManagedAccount() {
        // Delegates the phone account sync to the service; the result is not checked here.
        Embryo.getService(PhoneAccountService::class.java).trySync()
    }

    fun ensureTelephonyComponentsInValidState() {
        // Does nothing before the SDK instance is initialized, so calling this early is a no-op
        // rather than an error.
        if (Instance.isInitialized()) {
            API.ensureTelephonyComponentsInValidState()
        }
    }

    fun ensureOutgoingCallHandlingInValidState() {
        CallRedirectionServiceImp.updatePreferences()
    }

    @JNI
    external fun resetOutgoingCallHandling()

    fun ensureCallIntegrationInValidState() {
        // On devices without support the mode is forced to "off" and the method returns before the
        // phone account sync.
        if (!TelecomUtil.canSupportCallIntegration(AndroidUtil.getContext())) {
            callIntegrationMode.set("off")
            return
        }

        // Throws if the stored mode is null.
        val currentMode = callIntegrationMode.get()!!
        val sanitizedMode = getSanitizedCallIntegrationMode(currentMode)

        if (currentMode != sanitizedMode) {
            LOG.warning("Call integration mode %s is not supported by the device, falling back to %s",
                    currentMode,
                    sanitizedMode)
            // Writes the sanitized mode back, so later readers such as
            // shouldEnableIncomingGsmCallReceiver see the fallback value.
            callIntegrationMode.set(sanitizedMode)
        }
        Embryo.getService(PhoneAccountService::class.java).trySync()
    }

    /**
     * Fallback chain: keep the current mode if the OEM reports it supported, else "bestEffort" if
     * that is supported, else "off". For example, an unsupported "managed" on a device with
     * best-effort support becomes "bestEffort".
     */
    private fun getSanitizedCallIntegrationMode(currentMode: String): String {
        val modes = OEMProvider.get().callIntegrationSupport
        if (CallIntegrationSupport.isStringModeSupported(modes, currentMode)) {
            return currentMode
        } else if (CallIntegrationSupport.isBestEffortSupported(modes)) {
            return "bestEffort"
        } else {
            return "off"
        }
    }

    fun ensureNativeCallLoggingInValidState() {
        val context = AndroidUtil.getContext()
        if (NativeCallLogProvider.isAvailable(context)) {
            // Logging is active only when writing to native history is enabled, a telephony
            // manager exists and system-managed call integration is off; if the provider is
            // unavailable, its state is left untouched.
            Embryo.getService(NativeCallLogProvider::class.java).setActive(context,
                    instance().writeToNativeHistory.get() && SystemFeatures.hasTelephonyManager(context)
                            && !AndroidUtil.isSystemManagedCallIntegrationEnabled())
        }
    }

    private fun ensureIncomingGsmCallHandlingInValidState() {
        // Requires a telephony manager in addition to the SDK-specific mode check.
        val enabled = (SystemFeatures.hasTelephonyManager(AndroidUtil.getContext())
                && API.shouldEnableIncomingGsmCallReceiver())
        Util.enableComponent(IncomingGsmCallReceiver::class.java, enabled)
    }

    fun getQuickDialStorage(): QuickDialStorage {
        return mQuickDialStorage
    }

    fun getActionButtonStorage(): ActionButtonStorage {
        return mActionButtonStorage
    }

    /**
     * The base logging runs synchronously; submission to tracking is posted to the handler and so
     * runs later, on that handler's thread.
     */
    override fun logException(t: Throwable) {
        super.logException(t)
        AndroidUtil.handler.post {
            Embryo.getService(TrackingService::class.java).submitException(t)
        }
    }

    @JNI
    override fun editAccount(accountId: String) {
        val account = Instance.Registration.getAccount(accountId)
        if (account != null) {
            val mode: Int
            val context = AndroidUtil.getContext()
            if (account.isImportPending()) {
                HomeActivity.setNewAccountShown()
                mode = 0
            } else {
                mode = 1
            }
            val intent = AccountActivity.getAccountActivityIntent(context, accountId, mode)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The start is deferred until some activity is active, and the intent is launched from
            // that activity.
            Activity.awaitAnyActive {
                it.startActivity(intent)
            }
        }
    }

    /**
     * Only SIP accounts get an intent, in mode 3; every other type returns null.
     */
    open fun getAccountSettingsIntent(account: AccountXml): Intent? {
        if (account.getType() === AccountType.SIP) {
            return AccountActivity.getAccountActivityIntent(AndroidUtil.getContext(),
                    account.getId(),
                    3)
        }
        return null
    }

    @JNI
    override fun canAcceptIncomingEvent(event: Event): Int {
        if (AndroidUtil.isCallIntegrationEnabled()) {
            return 0
        }
        if (TelecomUtil.hasActiveCall(AndroidUtil.getContext())
                && sipCallInterruptionBehavior.get() == "reject") {
            return 1
        }
        return 0
    }

    @JNI
    external fun generateFileId(): String
    @JNI
    external fun requestSsoToken()
    @JNI
    external fun isSsoTokenExpired(): Boolean

    // Intentionally empty.
    @JNI
    protected fun reloadTheme() {
    }

    companion object {
        private val LOG: Log = Log(GuiSoftphonePreferences::class.java)

        @JvmStatic
        fun instance(): GuiSoftphonePreferences {
            return GuiPreferences.instance(GuiSoftphonePreferences::class.java)
        }
    }
}
