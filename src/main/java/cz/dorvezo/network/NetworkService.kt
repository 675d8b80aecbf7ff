/*
 * An SDK service that reports internet connectivity and calls listeners when the connection comes
 * back.
 */
package cz.dorvezo.network

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * The device's connection to the internet.
 */
interface NetworkService : SDKServices.Service {
    fun isConnected(): Boolean

    /** Calls [listener] on the main thread each time the device gets connected after being offline. */
    fun registerOnConnectivityGainedListener(listener: () -> Unit): Disposable
}
