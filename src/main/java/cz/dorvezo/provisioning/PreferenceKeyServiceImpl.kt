/*
 * Builds per-key change notifications on top of settings-batch listeners registered through
 * SDKListenersService.
 */
package cz.dorvezo.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Preferences.ROKey
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.startup.ApplicationServices

class PreferenceKeyServiceImpl : ApplicationServices.ServiceImpl(), PreferenceKeyService {
    private lateinit var listenersService: SDKListenersService

    override fun acquireDependencies(resolver: cz.dorvezo.ali.sm.ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        // Set here, so calling onKeyChanged before the dependencies are acquired fails on the
        // uninitialised lateinit property.
        listenersService = resolver.getService(SDKListenersService::class.java)
    }

    override fun <T> onKeyChanged(key: ROKey<T>, callback: (T) -> Unit): Disposable =
        listenersService.register(Listeners.OnSettingsChanged {
            // Batches that did not touch this key are skipped; the callback gets the value read
            // after the batch.
            if (key.hasChanged()) {
                callback(key.get())
            }
        })
}
