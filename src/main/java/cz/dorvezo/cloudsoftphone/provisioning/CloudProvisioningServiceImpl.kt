/*
 * Provisioning service of the cloud app, built on the engine's provisioning store and the cloud
 * preferences. onProvisioned stores whichever external provisioning documents arrived, then runs
 * the preferences' initial-provisioning processing, then notifies every subscriber. reprovision
 * runs that same path by calling onProvisioned with no arguments, and clearProvisioning empties
 * the engine store and notifies too. Subscribers live in a copy-on-write list, so one may
 * unsubscribe from inside its callback without disturbing the loop that is notifying.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.provisioning.ProvisioningCallback
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.TroubleshootingSetting
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cloud app's provisioning: the engine applies what was downloaded (external provisioning of
 * the account, then the global one); the cloud id is the provisioned `provCode`.
 */
class CloudProvisioningServiceImpl : ApplicationServices.ServiceImpl(), ProvisioningService {
    private val callbacks = CopyOnWriteArrayList<ProvisioningCallback>()

    /**
     * Counts as provisioned once the engine holds at least one provisioning entry.
     */
    override fun hasProvisioning(): Boolean = Instance.Provisioning.getCount() > 0

    override fun subscribeToProvisioningChanges(provisioningCallback: ProvisioningCallback): Disposable {
        callbacks.add(provisioningCallback)
        // The returned Disposable removes exactly this callback; disposing a second time changes
        // nothing more.
        return Disposable { callbacks.remove(provisioningCallback) }
    }

    override val troubleshootingSetting: TroubleshootingSetting
        get() = if (CloudphonePreferences.instance().sipTrafficLogging.get()) TroubleshootingSetting.SipTrafficLogging
        else TroubleshootingSetting.None

    override fun reprovision() = onProvisioned()

    override fun clearProvisioning() {
        Instance.Provisioning.clearAll()
        notifyChanged()
    }

    override val isTestBuild: Boolean
        get() = !GuiPreferences.isBuildReadyForRelease()

    /**
     * Only the exact setting value 1 counts; a missing setting gives null, and so false.
     */
    override val isTestProvisioning: Boolean
        get() = Instance.Settings.getValue("testProvisioning")?.toString() == "1"

    /** What the app asks the provisioning server for: its cloud, or null before the first provisioning. */
    override fun getProvisioningRequest(): String? = currentCloudId?.let { "cloudId=$it" }

    /**
     * An empty provCode counts as no cloud, so getProvisioningRequest returns null rather than a
     * bare "cloudId=".
     */
    override val currentCloudId: String?
        get() = CloudphonePreferences.instance().provCode.get()?.takeIf { it.isNotEmpty() }

    override fun onProvisioned(extProv: Xml?, globalExtProv: Xml?) {
        extProv?.let { CloudphonePreferences.setExternalProvisioning(it) }
        globalExtProv?.let { CloudphonePreferences.setGlobalExternalProvisioning(it) }
        CloudphonePreferences.instance().processInitialProvisioning()
        LOG.info("Provisioned, cloud id %s", currentCloudId)
        notifyChanged()
    }

    private fun notifyChanged() = callbacks.forEach { it.onProvisioningChanged() }

    companion object {
        private val LOG = Log(CloudProvisioningServiceImpl::class.java)
    }
}
