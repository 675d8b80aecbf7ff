/*
 * Tests ProvidersInfoService against a local catalogue server whose address
 * ProviderContentDownloader reads from its SharedPreferences. A download keeps only account
 * elements that carry a title and exposes their title, icon and json text; the request carries the
 * GUI user agent. A server that no longer listens yields null.
 */
package cz.dorvezo.providers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvidersInfoServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * commit() writes synchronously, so the service sees the new server address before the
     * download starts.
     */
    private fun pointAt(server: String) =
        app.getSharedPreferences(ProviderContentDownloader.PREFERENCES, 0).edit()
            .putString(ProviderContentDownloader.KEY_SERVER, server).commit()

    @Test
    fun catalogueComesFromTheServerWithoutBadEntries() {
        val catalogue = "<accounts>" +
            "<account><title>Acme</title><icon>acme.png</icon><json>{\"host\":\"acme\"}</json></account>" +
            "<account><icon>x.png</icon><json>{}</json></account>" +
            "<other><title>Not an account</title></other>" +
            "</accounts>"
        // use closes the server when the block ends, even if an assertion fails.
        ProviderCatalogueServer(catalogue).use { server ->
            pointAt(server.url)
            val service = Embryo.getService(ProvidersInfoService::class.java)
            val providers = service.downloadProvidersInfo()!!
            assertEquals(listOf("Acme"), providers.map { it.title })
            assertEquals("acme.png", providers[0].icon)
            assertEquals("{\"host\":\"acme\"}", providers[0].json)
            assertEquals(GuiPreferences.instance().getUserAgent(), server.lastUserAgent)
        }
    }

    @Test
    fun unreachableServerGivesNull() {
        // use closes the server as it returns its URL, so the address answers nothing and the
        // download gives null.
        val url = ProviderCatalogueServer("<accounts/>").use { it.url }
        pointAt(url)
        assertNull(Embryo.getService(ProvidersInfoService::class.java).downloadProvidersInfo())
    }
}
