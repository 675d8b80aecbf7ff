/*
 * Every register overload goes through add, which puts the listener in the process-wide Listeners
 * registry and also ties the registration to this service's lifetime.
 */
package cz.dorvezo.provisioning

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.startup.ApplicationServices

/**
 * Hands each listener to the SDK's registry; all of them are removed when the service stops.
 */
class SDKListenersServiceImpl : ApplicationServices.ServiceImpl(), SDKListenersService {

    override fun register(listener: Listeners.OnSettingsChanged): Disposable = add(listener)

    /** Registers a listener of any kind [Listeners] knows. */
    fun add(listener: Any): Disposable {
        // Any object is accepted; one that implements none of the Listeners interfaces is stored
        // but never called by forEach.
        val registration = Listeners.add(listener)
        disposeWhenStopped(registration)
        // The caller may dispose of it earlier; each disposal removes one occurrence of the
        // listener.
        return registration
    }

    /**
     * Each overload only fixes the parameter type for callers of SDKListenersService.
     */
    override fun register(listener: Listeners.OnNewCall): Disposable = add(listener)
    override fun register(listener: Listeners.OnCallStateChanged): Disposable = add(listener)
    override fun register(listener: Listeners.OnMissedCalls): Disposable = add(listener)
    override fun register(listener: Listeners.OnNetworkChangeDetected): Disposable = add(listener)
    override fun register(listener: Listeners.OnRegistrationStateChanged): Disposable = add(listener)

    // history, voicemail, home screen
    override fun register(listener: Listeners.OnAccountSettingsChanged): Disposable = add(listener)
    override fun register(listener: Listeners.OnBalance): Disposable = add(listener)
    override fun register(listener: Listeners.OnVoicemail): Disposable = add(listener)
}
