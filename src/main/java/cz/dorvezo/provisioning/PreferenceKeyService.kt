package cz.dorvezo.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Preferences.ROKey
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Tells about changes of single preference keys.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface PreferenceKeyService : ApplicationServices.Service {
    /** Calls [callback] with the key's new value after each settings batch that changed it (not now). */
    fun <T> onKeyChanged(key: ROKey<T>, callback: (T) -> Unit): Disposable
}
