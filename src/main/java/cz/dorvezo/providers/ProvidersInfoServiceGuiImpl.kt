/*
 * Downloads an XML list of provider accounts and turns each "account" element into a ProviderInfo,
 * dropping any element that lacks a title, icon or json child.
 */
package cz.dorvezo.providers

import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.startup.ApplicationServices

class ProvidersInfoServiceGuiImpl : ApplicationServices.ServiceImpl(), ProvidersInfoService {

    companion object {
        private val LOG = Log(ProvidersInfoService::class.java)
    }

    private val providerLoader = ProviderContentDownloader(
            "https://provider.example/api/accounts",
            GuiPreferences.instance().getUserAgent()
    )

    /**
     * Returns null only when the download yields no XML. Children with other element names are
     * ignored, and malformed accounts are dropped, so the list may be shorter than the input or
     * empty.
     */
    override fun downloadProvidersInfo(): List<ProvidersInfoService.ProviderInfo>? {
        return providerLoader.downloadXml()
                ?.children
                ?.filter { it.getName() == "account" }
                ?.mapNotNull { parseProvider(it) }
    }

    private fun parseProvider(provider: Xml): ProvidersInfoService.ProviderInfo? {
        // runCatching catches the IllegalArgumentException thrown for a missing child, and any
        // other exception from building the entry; the error is logged and null is returned so
        // mapNotNull skips that account.
        return kotlin.runCatching {
            ProvidersInfoService.ProviderInfo(
                    provider.getChildValue("title") ?: throw IllegalArgumentException("missing provider title"),
                    provider.getChildValue("icon") ?: throw IllegalArgumentException("missing provider icon"),
                    provider.toString(),
                    provider.getChildValue("json") ?: throw IllegalArgumentException("missing provider json")
            )
        }.getOrElse {
            LOG.error("Error getting provider : %s", it.message)
            null
        }
    }

    /**
     * Always reports that provider info is available.
     */
    override fun isProvidesInfoAvailable(): Boolean {
        return true
    }

}
