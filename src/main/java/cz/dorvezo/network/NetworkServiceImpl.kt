/*
 * Watches the default network once the service has started. Each onAvailable or onLost re-reads
 * connectivity and tells the SDK's OnNetworkChangeDetected listeners. Only on an offline-to-online
 * edge does it also post the listeners registered here. The edge is found by comparing with
 * wasConnected, which is seeded at start.
 */
package cz.dorvezo.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.support.SDKServices
import java.util.concurrent.CopyOnWriteArrayList

class NetworkServiceImpl : ServiceImpl<SDKServices.Service>(), NetworkService {
    /**
     * Copy-on-write, so a listener may dispose of itself while the list is being walked.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile
    private var wasConnected = false

    private val connectivityManager: ConnectivityManager?
        get() = getSystemService(ConnectivityManager::class.java)

    override fun onServiceStarted() {
        // Seeded before the callback is registered, so the callback's first onAvailable for an
        // existing network finds wasConnected true and reports no gain.
        wasConnected = isConnected()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onConnectivityChanged()
            override fun onLost(network: Network) = onConnectivityChanged()
        }
        connectivityManager?.registerDefaultNetworkCallback(cb)
        callback = cb
    }

    override fun onServiceStopped() {
        callback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        callback = null
        super.onServiceStopped()
    }

    override fun isConnected(): Boolean {
        val cm = connectivityManager ?: return false
        // No manager, no active network or no capabilities all read as offline; a network needs
        // only the internet capability to count as connected.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun registerOnConnectivityGainedListener(listener: () -> Unit): Disposable {
        listeners.add(listener)
        return Disposable { listeners.remove(listener) }
    }

    private fun onConnectivityChanged() {
        val connected = isConnected()
        // Example: offline and then onAvailable gives gained true; a second onAvailable while
        // online gives false, yet the SDK listeners hear both.
        val gained = connected && !wasConnected
        wasConnected = connected
        // the engine tells its listeners of every change of network (-1: none)
        val network = if (connected) 0 else -1
        Listeners.forEach(Listeners.OnNetworkChangeDetected::class.java) { it.onNetworkChangeDetected(network) }
        if (gained) {
            AndroidUtil.handler.post { listeners.forEach { it() } }
        }
    }
}
