package cz.dorvezo.preferences

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.content.CallHandler
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface
import cz.dorvezo.forms.activity.AccountActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes
import cz.dorvezo.util.isGooglePlayServicesAvailable
import java.io.File
import kotlin.jvm.JvmStatic

abstract class GuiPreferences @JNI constructor(): VideoPreferences() {

    /** If non-empty, the app intends to be able to accept URI dials for numbers */
    @JvmField
    val defaultUriDialAction = Key<String>("defaultUriDialAction")

    /**
     * Each key is looked up by its string, not by the property name, and the two can differ
     * (recordingDisabled is stored as "norec"). Renaming a property is harmless, but changing the
     * string changes which stored value is read.
     */
    val showDorvezo = Key<Boolean>("showDorvezo")

    /** Maximum accounts count */
    val maxAccounts = Key<Int>("maxAccounts")

    /** Use dialer call button animation */
    val showDialerCallButtonAnimation = ROKey<Boolean>("showDialerCallButtonAnimation")

    /**
     *  Dialer action on single tap.
     */
    val dialActionOnTap = Key<DialAction>("dialActionOnTap")

    /**
     *  Dialer action on double tap.
     */
    val dialActionOnDoubleTap = Key<DialAction>("dialActionOnDoubleTap")

    /**
     *  Dialer action on a long press.
     */
    val dialActionOnLongPress = Key<DialAction>("dialActionOnLongPress")

    /**
     *  Dialer GSM action on tap.
     */
    val gsmDialActionOnTap = Key<DialAction>("gsmDialActionOnTap")

    /**
     *  Dialer GSM action on double tap.
     */
    val gsmDialActionOnDoubleTap = Key<DialAction>("gsmDialActionOnDoubleTap")

    /**
     *  Dialer GSM action on a long press.
     */
    val gsmDialActionOnLongPress = Key<DialAction>("gsmDialActionOnLongPress")

    /**
     *  If enabled, then on calls having party_number set to touch Update Stream,
     *  instead of party_number user_name will be set. This is main use case of
     *  input/update event triggered by touch. If you want other behavior then set
     *  party_number by yourself and keep this setting disabled.
     */
    val incomingEventsUpdateStreamParty = Key<Boolean>("incomingEventsUpdateStreamParty")

    /**
     * If resolving an IDP-prefixed number turns out to be impossible any other way, then
     * try putting that number into the phone dialer instead. There, the user may fix it
     * themselves.
     *
     * Example value: "+420"
     */
    val iddPrefix = Key<String>("iddPrefix")

    /**
     *  Determines in what order will be the parts of the contact's name shown.
     *  See `GuiAndroidSoftphoneApplicationInterface.initContactDisplayOrder(String)`.
     */
    val contactDisplayOrder = Key<String>("contactDisplayOrder")

    /** User agreed with the app's EULA. */
    val eulaAgreed = Key<Boolean>("eulaAgreed")

    /** Custom EULA page to be displayed */
    val eulaUrl = Key<String>("eulaUrl")

    /**
     * Last selected contact source id.
     *
     * If the value is non-empty and no such contact source was found, then the application
     * behaves as if the value was empty.
     *
     * If a suitable source was found, that means it was available at some earlier point, then
     * this is important. For example, if the previously active contact source was not yet
     * available during the very app's activation then we do not want to fall back to any
     * other source.
     *
     * For the time being, the value is just remembered here and once the preferred source
     * comes available during the app's lifetime, then will get switched to.
     *
     * On the other hand, if the previously active source stops being available then the app
     * will introduce the contact source selector for the user to choose from whatever they
     * have available.
     *
     * However, an empty value has the well defined semantic: no contact source is selected
     * and the app should introduce the selector to let the user pick once a source becomes
     * available.
     */
    val selectedContactSource = Key<String>("selectedContactSource")

    /** Current selected filter of selected contact source. */
    val selectedContactFilter = Key<String>("selectedContactFilter")

    /** true if user wants to see contacts that don't have any phone numbers */
    val showContactsWithoutNumber = Key<Boolean>("showContactsWithoutNumber")

    /**
     * Boolean key with no default given here. Its value comes from whatever store backs Key.
     */
    val showContactsPhotoList = Key<Boolean>("showContactsPhotoList")

    /**
     * A semicolon `;` separated list of tabs in the desired order.
     *
     * The corresponding names of tabs are:
     *  `dialer`,`contacts`,`calls`,`messages`,`postcall`,`callin`,`callout`.
     *
     * For example "callin;calls;dialer;messages;contacts",
     * but note that some of them are hidden by default and needs to be re-enabled.
     */
    val tabOrder = Key<String>("tabOrder")

    /**
     * Enable/disable music on hold feature
     */
    val musicOnHoldEnabled = Key<Boolean>("musicOnHoldEnabled")
    /**
     * Local file selected as "Music on Hold" tone.
     */
    val legacyMusicOnHold = Key<File>("mohFile")
    /**
     * Local file selected as "Music on Hold" tone.
     */
    val musicOnHold = Key<String>("mohTone")

    /**
     * Should GSM be always visible in dialer.
     */
    val showGsmButton = Key<Boolean>("showGSMButton")

    /** If true, you can swipe between tabs */
    val swipeBetweenTabs = Key<Boolean>("swipeBetweenTabs")

    /** Exit confirmation */
    val confirmExit = Key<Boolean>("confirmExit")

    /** Automatically answer web callback calls */
    val webCallbackAutoAnswer = Key<Boolean>("webCallbackAutoAnswer")

    /**
     * Total talk time for all accounts, is measured in seconds
     */
    val totalTalkTimeInSeconds = Key<Int>("totalTalkTimeInSeconds")

    /**
     * Total talk time for previous month all accounts, is measured in seconds
     */
    val prevMonthTalkTimeInSeconds = Key<Int>("prevMonthTalkTimeInSeconds")

    /**
     * Total talk time for current month all accounts, is measured in seconds
     */
    val thisMonthTalkTimeInSeconds = Key<Int>("thisMonthTalkTimeInSeconds")

    /**
     * Total number of calls in device record
     */
    val totalCallCount = Key<Int>("totalCallCount")

    /**
     * Total number of calls in device record for previous month
     */
    val prevMonthCallCount = Key<Int>("prevMonthCallCount")

    /**
     * Total number of calls in device record for current month
     */
    val thisMonthCallCount = Key<Int>("thisMonthCallCount")


    /**
     * Apps can specify their preferred ringtone in the GUI preferences.
     */
    val ringTone = Key<String>("ringTone")

    /**
     * Apps can specify their preferred notification tone in the GUI preferences.
     */
    val notificationTone = Key<String>("notificationTone")

    /**
     * Specifies file and text allocated to it to be displayed when interruption occurs in ongoing call to set to display.
     */
    val gsmInterruptionMessage = Key<File>("gsmInterruptionMsg")

    /**
     * Apps can specify their preferred title in the interrupting message.
     */
    val gsmInterruptionEvent = Key<String>("gsmInterruptionEvent")

    val lastEmailAddress = Key<String>("lastEmailAddress")

    /**
     * Current gsm call interruption behavior based on [GsmCallInterruptionBehavior]
     */
    val gsmCallInterruptionBehavior = Key<String>("gsmCallInterruptionBehavior")

    /**
     * Default support email. Can be used by Application Interface as a suggestion
     * where to send feedback.
     */
    val supportEmail = ROKey<String>("supportEmail")

    /**
     * Recipient of email containing latest sip logs
     */
    val sipLogEmail = ROKey<String>("siplogEmail")

    /**
     * Share via Facebook URL. Can contain %s -- filled with encoded URL %S filled
     * with clear text URL.
     */
    val facebookShareUrl = ROKey<String>("facebookShareUrl")

    /**
     * Indicates whenever app is started on boot. This is just for internal use and should NOT be touched.
     */
    val rebootStart = Key<Boolean>("rebootStart")

    /**
     * Enable or disable the monitoring of BLF events lists.
     */
    val enableBlf = Key<Boolean>("enableBlf")

    /**
     * Each setup wizard upgrade will bump this string's value once the user has finished it the first time.
     * The application uses this for determining whether the setup wizard should be shown the next time it is started.
     */
    val setupWizardVersionTag = Key<String>("setupWizardVersionTag")

    /**
     * Ask for device unlock when it is being awaken using normal means (incoming call arrival, manual device wakeup).
     * Before requesting any authentication, provider native check whenever addon is required.
     * If native check indicates that authentication is required, application authentication screen will start.
     * Implementation of the authentication is dependence on the installed addon, gui is delivered application side.
     */
    val requireUnlock = Key<Boolean>("requireUnlock")

    /**
     * Show account title in calls history, contact details and call via application.
     * If contact is allocated to wildcard account, account title is not displayed.
     * If account title is not defined account name (name) will be used instead.
     */
    val showAccountTitleInHistory = Key<Boolean>("showAccountTitleInHistory")

    /**
     * Imposes the user'd last used identity on any callback calls and all
     * dials via the application's own UI.
     */
    val callBackUsingSameAccount = Key<Boolean>("callBackUsingSameAccount")

    /**
     * This setting enables the user to configure cipher suites to be offered when establishing TLS connection.
     * If this is non empty the default system values which are set by lib-softphone are being overridden.
     * The string is formatted as comma separated list of OpenSSL cipher names. For example "ECDHE-RSA-AES128-GCM-SHA256"
     * or "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256".
     *
     * !!! Note, that most of the time the user should not touch these settings just unless server
     * administrator told him to do or if certain cipher suite is required to be used for example by client
     * fingerprinting.
     *
     * For more info how to compose the cipher suite list refer to official OpenSSL docs.
     */
    val tlsEnabledCipherSuites = Key<String>("tlsEnabledCipherSuites")
    /**
     * For enabling/disabling specific ciphersuites
     */
    val tlsDisabledCipherSuites = Key<String>("tlsDisabledCipherSuites")

    /**
     * This setting enables the user to configure named elliptic curves to be offered when establishing TLS connection.
     * If this is non empty the default system values which are set by lib-softphone are being overridden.
     * The string is formatted as comma separated list of OpenSSL elliptic curve names. For example "prime256v1:P-521".
     *
     * !!! Note, that most of the time the user should not touch these settings just unless server
     * administrator tells him to do.
     *
     * For more info how to reorder the list of named elliptic curves refer to official OpenSSL docs.
     */
    val tlsEnabledNamedEllipticCurves = Key<String>("tlsEnabledNamedEllipticCurves")

    /**
     * For enabling/disabling specific named elliptic curves list
     * @see tlsEnabledNamedEllipticCurves
     */
    val tlsDisabledNamedEllipticCurves = Key<String>("tlsDisabledNamedEllipticCurves")

    /**
     * This setting enables the user to configure cipher suites to be offered when establishing DTLS connection.
     * If this is non empty the default system values which are when the pref is not set. Cihpher suites are currently not
     * currently taken from TLS preferences (see above).
     * The string is formatted as comma separated list of OpenSSL cipher names. For example "ECDHE-RSA-AES128-GCM-SHA256"
     * or "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256".
     *
     * !!! Note, that most of the time the user should not touch these settings just unless server
     * administrator told him to do or if certain cipher suite is required to be used for example by client
     * fingerprinting.
     *
     * For more info how to compose the cipher suite list refer to official OpenSSL docs.
     */
    val dtlsEnabledCipherSuites = Key<String>("dtlsEnabledCipherSuites")
    /**
     * For enabling/disabling specific ciphersuites
     */
    val dtlsDisabledCipherSuites = Key<String>("dtlsDisabledCipherSuites")

    /**
     * This setting enables the user to configure cipher suites to be offered when establishing SDES connection.
     * If this is non empty the default system values which are set by lib-softphone are being overridden.
     * The string is formatted as comma separated list of following cipher suites: INLINE or SDES
     *
     * !!! Note, that most of the time the user should not touch these settings just unless server
     * administrator told him to do or if certain SDES cipher suite is required to be used for example by client
     * fingerprinting. Be informed that this offers much less degree of confidentiality then TLS (for example)
     * as the encryption key is sent in SDP unencrypted.
     *
     */
    val sdesEnabledCipherSuites = Key<String>("sdesEnabledCipherSuites")


    /**
     * For enabling/disabling SDES ciphersuites
     * @see sdesEnabledCipherSuites
     */
    val sdesDisabledCipherSuites = Key<String>("sdesDisabledCipherSuites")

    /**
     * User agent string descriptor for TR-369 compliance. Used when HTTP web request
     * is done from web JavaScript context. When native HTTP request is done, User-Agent string
     * from VoipPreference is used
     */
    val webUserAgent = ROKey<String>("webUserAgent")

    /**
     * When accounts are sent for network rewriting processing, some of them may have applied
     * restriction on registration permissions. Native name for this field is `'locpol'`,
     * the gui variant is `'loc_pol'`.
     *
     * This string is the empty string or one of the strings:
     * - none: don't send current location
     * - always: send current location
     * - whileUsing: send current location when app is active in foreground
     *
     * Otherwise, if the field is absent, then it means any location (as if "always" was set).
     *
     * Then, if any of the accounts sent for network rewriting requires location, i.e. will
     * be rewritten, then this field (when non-empty) will repeat the strictest of the possible
     * accounts response locations. Note, that accounts for which it is known in advance that
     * they'll bypass rewriting are not taken under account.
     *
     * Unless set by developer, the field remains empty and then left up to the app to decide which
     * location to send and whenever it should send any at all.
     *
     * It's a developer's choice to honor or violate this value.
     *
     * @See GuiPreferences.regLocationPolicy
     */
    val locationPolicy = Key<String>("locationPolicy")

    /**
     * Some accounts impose restrictions on location sharing in registration. If any was imposed,
     * this preference describes the strictest of allowed response locations for any user's account.
     *
     * The possible values are the same as for [GuiPreferences.locationPolicy] and have the following meaning:
     * - none: don't send the current location
     * - always: send the current location
     * - whileUsing: send the current location when the app is active on screen
     */
    val regLocationPolicy = Key<String>("regLocationPolicy")

    /**
     * When value of 'locpol' is not explicitly saved for particular account, this is set to
     * overall account setting and if this is not saved either, then this string contains text
     * that window manager should display to user during the location permission request.
     * Once that is displayed it's the users choice which location to send and whenever it should send any at all.
     *
     * **It's a developer's choice to honor or violate this value.**
     *
     * @See GuiPreferences.regLocationPolicy
     */
    val locationPermissionText = Key<String>("locationPermissionText")

    /**
     * Allow/disallow user to edit digits in dial pane. If preference is empty or set
     * to true the dial field can be edited. Otherwise if the pref is set to false
     * the filed will not be editable but it will still scroll when digits overflow
     * visible area.
     */
    val allowEditKeypadNumber = ROKey<String>("editNumberField")

    /**
     * If enabled web view has access to GPS and Cam.
     */
    val allowWebViewPermissions = Key<Boolean>("allowWebViewPermissions")

    /**
     * When app goes to background hidden behind blur.
     */
    val blurScreenWhenInactive = ROKey<Boolean>("blurScreenWhenInactive")

    /**
     * Holds the code which will be sent when call is rejected
     */
    val rejectEverywhereCode = Key<String>("rejectEverywhereCode")

    /**
     * Holds the phrase which will be sent when call is rejected
     */
    val rejectEverywherePhrase = Key<String>("rejectEverywherePhrase")

    /**
     * State the user is on during messaging account activation flow
     *
     * This is a key used internally by the messaging implementation. Its value is not meant to change.
     */
    val messageActivationState = Key<String>("msgActivationState")

    /**
     * Url of the activation page
     *
     * This is a key used internally by the messaging implementation. Its value is not meant to change.
     */
    val messageActivationPageUrl = Key<String>("msgActivationPageUrl")

    /**
     * Reflects the state of a message auto-deletion feature.
     *
     *  Turning the feature off (or on) is sent to the server as a special message.
     *  The message is sent when:
     *      - the account preference msgAutoDeleteMofifiable is true and
     *      - when this msgAutoDeleteEnabled pref modified
     */
    val messageAutoDeleteEnabled = Key<Boolean>("messageAutoDeleteEnabled")

    /**
     * Reflects the state of a message auto-deletion feature protection.
     *
     *  Turning the feature protection off (or on) is sent to the server as a special message.
     *  The message is sent when:
     *      - the account preference msgSetProtectionEnabledModifiable is true and
     *      - when this messageProtectionEnabled pref modified
     */
    val messageProtectionEnabled = Key<Boolean>("messageProtectionEnabled")

    /**
     * If enabled, outgoing and incoming calls will not be recorded.
     */
    val recordingDisabled = Key<Boolean>("norec")

    /**
     * If enabled, then some specific URL paths are allowed to make IPC calls in custom tab (which is limited by default).
     * See PermittedStartActivityUrl for those URLs.
     * When custom JavaScript implements functionalities that requires usage of IPC such as startActivity then
     * this setting must be enabled by developer alongside providing any of allowed URLs.
     */
    val allowIPCInCustomTab = ROKey<Boolean>("allowIPCInCustomTab")

    /**
     * Set to `true` to enable eSIM deeplink handling
     */
    val customTabEsimLinkHandlingEnabled = Key<Boolean>("customTabEsimLinkHandlingEnabled")

    /** For debugging purposes is possible to show voip preference `webviewDebug` if this is set to `true`. */
    val webviewDebug = ROKey<Boolean>("webviewDebug")

    /**
     * Declared as ROKey, like the neighbouring debug and moderation switches, unlike most keys
     * here, which use Key.
     */
    val sipTrafficLogging = ROKey<Boolean>("sipTrafficLogging")

    val enableModerationActions = ROKey<Boolean>("enableModerationActions")

    /**
     * JSON filter applied on the contacts shown in the contacts pick dialog.
     */
    val messagingContactFilters = Key<String>("messagingContactFilters")

    /**
     * When an outgoing call initiated from the native UI on a native device is intercepted
     * (e.g. default or controlled by some option), then this option determines how to find the
     * best matching account to use for such call.
     */
    @JvmField
    val catchNewNativeOutgoingCall = Key<String>("catchNewNativeOutgoingCall")

    /**
     * When an outgoing call initiated from the native UI on a native device is intercepted
     * (e.g. default or controlled by some option), then this option determines the action of
     * such call.
     */
    val catchNewNativeOutgoingCallAction = Key<DialAction>("catchNewNativeOutgoingCallAction")

    /**
     * Typed as String, not DialAction, unlike catchNewNativeOutgoingCallAction just above.
     */
    val outgoingCallBehavior = Key<String>("outgoingCallBehavior")


    val enableAgeVerification = Key<Boolean>("enableAgeVerification")


    /**
     * Invoked once the preferences object has been constructed and initialized.
     *
     * Do not invoke this function directly.
     */
    @Suppress("unused")
    open fun onInitialized() {
        // Runs on every initialization, so a "push" mode left over from a device or build with
        // Play services is rewritten before anything else reads it.
        ensureICMInValidState()
    }

    /**
     * Each read builds a new CallHandler. Two reads never return the same object, so callers that
     * need one handler must keep their own reference.
     */
    val callHandler: CallHandler
        get() = CallHandler()

    @JNI
    open fun editAccount(accountId: String) {
        // An unknown account id is ignored without error, and no screen is opened.
        if (Instance.Registration.getAccount(accountId) == null) {
            return
        }

        val context = AndroidUtil.getContext()
        val intent = AccountActivity.getAccountActivityIntent(
            context,
            accountId,
            1
        )
        // The intent is started from the context returned by AndroidUtil.getContext(), not from an
        // activity passed in by the caller.
        context.startActivity(intent)
    }

    /**
     * Switches the push incoming calls mode to a supported one when Google Play services are not available.
     */
    fun ensureICMInValidState() {
        // When Google Play services are reported available, neither the global mode nor any
        // account is touched. Everything below runs only when they are not.
        if (isGooglePlayServicesAvailable(null)) return
        // The global incoming-calls mode and each account's "icm" value are separate settings, so
        // both are checked. The global one becomes "keepAwake", while accounts below become
        // "auto".
        if (incomingCallsMode.get() == "push") {
            instance().incomingCallsMode.set("keepAwake")
            LOG.warning("PUSH mode not supported by device, switch preference to STANDARD incoming calls mode.")
        }
        // Only accounts whose own "icm" value is "push" are changed. A null from getAccount yields
        // null from the safe call, which never equals "push", so such ids are dropped by the
        // filter and the later `!!` cannot fail. With no accounts the sequence is empty and
        // nothing is saved.
        Instance.Registration.getAccounts().asSequence().map { Instance.Registration.getAccount(it) }
            .filter { it?.getString("icm") == "push" }.map { it!!.clone() }
            .forEach {
                // The edit is made on the result of clone() and then written back through
                // saveAccount. Merging "auto" with GUI attributes must come before the save, or
                // the stored account keeps "push".
                it.mergeValue("icm", "auto", MergeableNodeAttributes.gui())
                Instance.Registration.saveAccount(it)
                LOG.warning("PUSH mode not supported by device, switch to AUTO incoming calls mode account : %s", it.id)
            }
    }


    @JNI
    abstract fun createUrlCommandProcessorJavaAppInterface(): UrlCommandProcessorJavaAppInterface

    /**
     * External functions are bound to native implementations by name and signature. Renaming one,
     * moving it to another class or changing a parameter type makes the call fail at runtime with
     * UnsatisfiedLinkError.
     */
    @JNI
    external fun handleUrlCommand(command: String): Boolean

    @JNI
    external fun isSupportedAudioFile(path: File): Boolean

    /**
     * Both the id and the extension are handed to the native side, and the returned File comes
     * from there.
     */
    @JNI
    external fun pathFromId(id: String, ext: String): File

    @JNI
    external fun getLocalizedNodeText(xml: Xml, nodeName: String): String

    @JNI
    external fun getUserAgent(): String

    @JNI
    external fun getEventHistoryBackupFilePath(): String

    /**
     * The answer is computed natively per account id. The parameter type must stay String for the
     * native binding to match.
     */
    @JNI
    external fun isCommunicationAllowed(accountId: String): Boolean

    @JNI
    external fun restoreEventHistory(): Boolean

    /**
     * Checked per account id. Like the other externals, its result is not cached here, so every
     * call crosses into native code.
     */
    @JNI
    external fun isCurrentWifiSSIDAllowed(accountId: String): Boolean

    @JNI
    external fun rewriterRequiresLocation(): Boolean

    /**
     * Execute specific dtmf command.
     */
    @JNI
    external fun executeDtmfCommand(callEvent: CallEvent, command: String)

    @JNI
    abstract fun createSoftphoneAppInterface(): NativeGuiAndroidSoftphoneAppInterface

    companion object {
        /**
         * One logger shared by all instances; ensureICMInValidState reports each changed setting
         * through it.
         */
        private val LOG = Log(GuiPreferences::class.java)

        @JvmStatic
        fun instance(): GuiPreferences {
            // Resolves to the generic overload with the base class, so it never fails on a
            // subclass mismatch, only when the library is not initialized.
            return instance(GuiPreferences::class.java)
        }

        /**
         * Use specific subclass preference object for getting type safe preferences.
         */
        @JvmStatic
        protected fun <T : GuiPreferences> instance(cls: Class<T>): T {
            // Throws IllegalStateException with the message "Null context" whenever the library
            // instance is not initialized. peekInstance is the non-throwing alternative.
            check(Instance.isInitialized()) { "Null context" }
            // Throws ClassCastException when the stored preferences object is not of the requested
            // subclass, and NullPointerException through `!!` if it is null.
            return cls.cast(Instance.preferences)!!
        }

        /**
         * Returns the instance, or null when the library is not initialized yet.
         */
        @JvmStatic
        fun peekInstance(): GuiPreferences? {
            // Returns null instead of throwing while the library is not initialized. Otherwise it
            // behaves exactly like instance().
            return if (!Instance.isInitialized()) null
            else instance()
        }

        @JNI
        @JvmStatic
        external fun isBuildReadyForRelease(): Boolean

        /**
         * Retrieve default country as ISO 3166-1 alpha-2 code, e.g. CZ/GB/US
         */
        @JNI
        @JvmStatic
        external fun getDefaultCountryIso2(): String
    }
}
