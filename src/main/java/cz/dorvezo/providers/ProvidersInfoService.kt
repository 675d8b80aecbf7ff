package cz.dorvezo.providers

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The catalogue of providers a new account can be set up with.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface ProvidersInfoService : ApplicationServices.Service {
    /** Downloads the catalogue; null when nothing could be downloaded. Blocking. */
    fun downloadProvidersInfo(): List<ProviderInfo>?

    fun isProvidesInfoAvailable(): Boolean

    /** One provider: its title, icon, whole catalogue entry and account template (json). */
    data class ProviderInfo(val title: String, val icon: String, val xml: String, val json: String)
}
