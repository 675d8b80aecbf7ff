package cz.dorvezo.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Registers the app's listeners for the SDK's events until the returned Disposable is disposed of.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface SDKListenersService : ApplicationServices.Service {
    fun register(listener: Listeners.OnSettingsChanged): Disposable
}
