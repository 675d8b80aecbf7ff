/*
 * Checks that VoicemailService republishes Instance's voicemail records through LiveData. An
 * observer first gets an empty map, then one value per real change; setting an identical record
 * again publishes nothing.
 */
package cz.dorvezo.softphone.voicemail

import android.os.Looper
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.data.Voicemail
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoicemailServiceTest {
    @Test
    fun aVoicemailChangeInTheEngineIsPublishedOnceAndARepeatNotAtAll() {
        Instance.Registration.saveAccount(AccountXml(Xml.toXml("account", mapOf("id" to "a1"))))
        val service = Embryo.getService(VoicemailService::class.java)
        val seen = mutableListOf<Map<String, VoicemailService.VoicemailRecord>>()
        // observeForever needs no lifecycle owner, and values arrive only once the main looper is
        // idled.
        service.observeVoicemails().observeForever { seen += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(emptyMap<String, VoicemailService.VoicemailRecord>()), seen)

        // The same record is set twice, but only the first time may publish, so seen grows from 1
        // value to 2.
        repeat(2) {
            Instance.Registration.setVoicemail("a1", Voicemail.Record("alice", true, 2, 1))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, seen.size)
        assertEquals(VoicemailService.VoicemailRecord("alice", true, 2, 1), service.getVoicemails()["a1"])
        assertEquals(true, seen.last()["a1"]!!.hasPendingMessages)
    }
}
