package cz.dorvezo.provisioning

import cz.dorvezo.ali.Xml
import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import cz.dorvezo.util.TroubleshootingSetting

/**
 * Provides a service to subscribe to provisioning changes and to apply the subscribable settings manually.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface ProvisioningService : ApplicationServices.Service {

    /**
     * @return `true`, when there was at least one successful provisioning.
     */
    fun hasProvisioning(): Boolean

    /**
     * Provides a callback to receive changes in provisioning
     */
    fun subscribeToProvisioningChanges(provisioningCallback: ProvisioningCallback): Disposable

    /**
     * The current troubleshooting setting
     */
    val troubleshootingSetting: TroubleshootingSetting

    /**
     * Request a refresh of the provisioning.
     */
    fun reprovision()

    /**
     * Forget all provisioning values received until now.
     */
    fun clearProvisioning()

    /**
     * Whether the current build is the test build.
     */
    val isTestBuild: Boolean

    /**
     * Whether test provisioning is in use.
     */
    val isTestProvisioning: Boolean

    /**
     * The current provisioning request.
     */
    fun getProvisioningRequest(): String?

    /**
     * The current cloudId.
     */
    val currentCloudId: String?

    fun onProvisioned(extProv: Xml? = null, globalExtProv: Xml? = null)
}
