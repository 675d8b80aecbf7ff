/*
 * Turns configured step names into the ordered wizard fragments. The no-argument overload reads a
 * preference string, splits it into names and hands them to the list overload, which looks each
 * name up in a table of lazy factories. Because each factory is wrapped in lazy, a name produces
 * its fragment once per service instance, and later builds return the same objects. Subclasses can
 * add entries to the protected mutable table or override how the EULA fragment is made.
 */
package cz.dorvezo.wizard

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.Util
import cz.dorvezo.wizard.fragment.AlarmPermissionFragment
import cz.dorvezo.wizard.fragment.BluetoothPermissionFragment
import cz.dorvezo.wizard.fragment.ContactsPermissionFragment
import cz.dorvezo.wizard.fragment.EulaFragmentBase
import cz.dorvezo.wizard.fragment.FullscreenNotificationPermissionFragment
import cz.dorvezo.wizard.fragment.IgnoreBatteryOptimizationFragment
import cz.dorvezo.wizard.fragment.LocationPermissionFragment
import cz.dorvezo.wizard.fragment.MicrophonePermissionFragment
import cz.dorvezo.wizard.fragment.NotificationPermissionFragment
import cz.dorvezo.wizard.fragment.OEMFragment
import cz.dorvezo.wizard.fragment.PhonePermissionFragment
import cz.dorvezo.wizard.fragment.WizardFragment

open class GuiSoftphoneWizardFragmentServiceImpl : ApplicationServices.ServiceImpl(), WizardFragmentService {

    override fun buildFragmentCollection(): Collection<WizardFragment> {
        // Splits on runs of non-word characters. For example, "EULA, MicrophonePermission," gives
        // ["EULA", "MicrophonePermission", ""], and dropLastWhile removes the trailing empty name.
        val names = Instance.preferences.initialWizardSteps.get().split("\\W+".toRegex()).dropLastWhile { it.isEmpty() }
        return buildFragmentCollection(names)
    }

    override fun buildFragmentCollection(names: List<String>): Collection<WizardFragment> {
        // The order follows the names and the first occurrence of a duplicate wins. Unknown
        // names, and factories that return null, are left out.
        return names
            .asSequence()
            .distinct()
            .map { mFragmentFactories[it] }
            .filterNotNull()
            .map { it.value }
            .filterNotNull()
            .toList()
    }

    /**
     * Returns null when WebView is unavailable, and buildFragmentCollection then drops the EULA
     * step.
     */
    protected open fun newEulaFragmentInstance(): EulaFragmentBase? {
        if(Util.isWebViewAvailable(AndroidUtil.getContext())){
            return GuiSoftphoneEulaFragment()
        }
        return null
    }

    /**
     * Built during construction, but each factory runs only on first lookup. That delay lets the
     * open newEulaFragmentInstance run after any subclass is fully built. Keys must match the
     * configured names exactly, including case.
     */
    protected val mFragmentFactories = fragmentFactories {
        fragment("AgeVerification") { AgeVerificationFragment() }
        fragment("EULA") { newEulaFragmentInstance() }
        fragment("custom1") { CustomInfoFragment() }
        fragment("NotificationPermission") { NotificationPermissionFragment() }
        fragment("FullscreenNotificationPermission") { FullscreenNotificationPermissionFragment() }
        fragment("MicrophonePermission") { MicrophonePermissionFragment() }
        fragment("PhonePermission") { PhonePermissionFragment() }
        fragment("ContactsPermission") { ContactsPermissionFragment() }
        fragment("AlarmPermission") { AlarmPermissionFragment() }
        fragment("LocationPermission") { LocationPermissionFragment() }
        fragment("BluetoothPermission") { BluetoothPermissionFragment() }
        fragment("IgnoreBatteryOptimization") { IgnoreBatteryOptimizationFragment() }
        fragment("OEM") { OEMFragment() }
        fragment("GooglePlaySupport") { GooglePlaySupportFragment() }
        fragment("DeviceType") { DeviceTypeFragment() }
        fragment("PrivateSpace") { PrivateSpaceFragment() }
    }

    /**
     * Creates an empty map, applies the registration block to it and returns the filled map.
     */
    protected fun fragmentFactories(scope: MutableMap<String, Lazy<WizardFragment?>>.() -> Unit) =
        mutableMapOf<String, Lazy<WizardFragment?>>().also(scope)

    protected fun MutableMap<String, Lazy<WizardFragment?>>.fragment(
        key: String,
        factory: () -> WizardFragment?,
    ) {
        // A repeated key replaces the earlier factory. The lazy runs the factory at most once and
        // caches its result, including null.
        this[key] = lazy(factory)
    }
}
