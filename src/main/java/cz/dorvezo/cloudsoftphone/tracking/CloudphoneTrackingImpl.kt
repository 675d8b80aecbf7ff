/*
 * Adds the provisioning code preference as the cloud_id Firebase custom key on top of the base
 * keys, and updates it through a change listener that lives until tracking stops.
 */
package cz.dorvezo.cloudsoftphone.tracking

import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.softphone.tracking.SoftphoneTrackingImpl
import cz.dorvezo.startup.Embryo

class CloudphoneTrackingImpl : SoftphoneTrackingImpl() {

    override fun initFirebaseCustomKeys() {
        super.initFirebaseCustomKeys()
        val pref = CloudphonePreferences.instance().provCode
        disposeWhenStopped(Embryo.getService(PreferenceKeyService::class.java).onKeyChanged(pref) {
            setFirebaseCustomKey(CLOUD_ID_KEY, it)
        })
        setFirebaseCustomKey(CLOUD_ID_KEY, pref.get().toString())
    }

    companion object {
        private const val CLOUD_ID_KEY = "cloud_id"
    }
}
