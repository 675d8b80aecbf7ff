/*
 * Checks that NetworkService tells its gain listeners only when connectivity comes back. The test
 * drops the active network, then restores it with internet capability and announces it twice, and
 * expects exactly one gained notification. It drives the service only through the callbacks
 * already registered on the ConnectivityManager shadow, so the service must have registered one by
 * the time Embryo returns it.
 */
package cz.dorvezo.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    @Test
    fun listenersHearOnlyTheReturnOfConnectivity() {
        val cm = AndroidUtil.getContext().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val service = Embryo.getService(NetworkService::class.java)
        var gained = 0
        service.registerOnConnectivityGainedListener { gained++ }

        // Empty capabilities, without NET_CAPABILITY_INTERNET, are set first, so what the manager
        // reports for the network agrees with the loss announced next.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        assertFalse(service.isConnected())

        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // The second onAvailable for the same network must not count as another gain; the count
        // below must stay at exactly one.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Draining the main looper lets anything posted there run before the connection state and
        // the count are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isConnected())
        assertEquals(1, gained)
    }
}
