/*
 * Checks the provisioning service and key change notifications. The first test applies an account
 * document and a global one, then clears them, checking the listener count at each step. The
 * second test listens to one key and collects another as a flow. It changes both, one directly and
 * one through an applied document, and drains the main looper before reading.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import android.os.Looper
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.toFlow
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun provisioningAppliesExternalDocumentsNotifiesAndClears() {
        val service = Embryo.getService(ProvisioningService::class.java)
        assertFalse(service.hasProvisioning())
        assertNull(service.currentCloudId)
        var notified = 0
        // Counts every provisioning change until the subscription is disposed.
        val subscription = service.subscribeToProvisioningChanges { notified++ }

        // The first document is the account's and the second the global one. Both set provCode,
        // and the account's value wins.
        service.onProvisioned(
            Xml.toXml("provisioning", mapOf("provCode" to "cloud42")),
            Xml.toXml("provisioning", mapOf("provCode" to "global", "isBusiness" to "1")),
        )
        assertTrue(service.hasProvisioning())
        // the account's document is applied after the global one
        assertEquals("cloud42", service.currentCloudId)
        // A value present only in the global document still applies.
        assertTrue(CloudphonePreferences.instance().isBusiness.get())
        assertEquals(1, notified)

        service.clearProvisioning()
        assertFalse(service.hasProvisioning())
        assertNull(service.currentCloudId)
        assertEquals(2, notified)
        subscription.dispose()
        // After dispose, reprovisioning no longer reaches the listener, so the count stays at 2.
        service.reprovision()
        assertEquals(2, notified)
    }

    @Test
    fun keyChangesReachListenersAndFlowCollectors() {
        val keys = Embryo.getService(PreferenceKeyService::class.java)
        val prefs = CloudphonePreferences.instance()
        val seen = mutableListOf<String>()
        keys.onKeyChanged(prefs.provCode) { seen += it }
        // Started undispatched, so the current value 0 is collected before the set below; take(2)
        // ends the flow once 30 arrives.
        val collected = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            prefs.customTabRefreshIntervalSeconds.toFlow(keys).take(2).toList()
        }
        prefs.customTabRefreshIntervalSeconds.set(30)
        Instance.Provisioning.apply(Xml.toXml("provisioning", mapOf("provCode" to "c1")))
        idle()
        // Only the provCode listener's key is recorded, because the interval change does not reach
        // it.
        assertEquals(listOf("c1"), seen)
        assertEquals(listOf(0, 30), runBlocking { collected.await() })
    }
}
