/*
 * An application service available from the Init level, with one register overload per Listeners
 * interface; the overloads give Kotlin callers typed entry points to the SDK's registry.
 */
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
    /**
     * The overload is chosen by the listener's declared type, so a bare lambda would be ambiguous;
     * callers name the interface, as in Listeners.OnSettingsChanged { }.
     */
    fun register(listener: Listeners.OnSettingsChanged): Disposable

    fun register(listener: Listeners.OnNewCall): Disposable
    fun register(listener: Listeners.OnCallStateChanged): Disposable
    fun register(listener: Listeners.OnMissedCalls): Disposable
    fun register(listener: Listeners.OnNetworkChangeDetected): Disposable
    fun register(listener: Listeners.OnRegistrationStateChanged): Disposable

    // history, voicemail, home screen
    fun register(listener: Listeners.OnAccountSettingsChanged): Disposable
    fun register(listener: Listeners.OnBalance): Disposable
    fun register(listener: Listeners.OnVoicemail): Disposable
}
