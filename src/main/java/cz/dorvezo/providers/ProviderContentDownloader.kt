/*
 * downloadXml resolves the target URL, fetches it with a blocking OkHttp call and parses the body
 * as Xml. Any failure becomes a logged warning and a null result.
 */
package cz.dorvezo.providers

import android.content.Context
import android.net.Uri
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.startup.Embryo
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Downloads the provider catalogue (XML) from [url] with the engine's [userAgent]. The setting
 * [KEY_SERVER] (shared preferences [PREFERENCES]) names another server (scheme, host and port) to ask in
 * place of the one in [url].
 */
class ProviderContentDownloader(private val url: String, private val userAgent: String) {
    /**
     * callTimeout limits the whole call, reading the body included, to 30 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    /** The catalogue, or null when it can't be downloaded or read. */
    fun downloadXml(): Xml? {
        // The URL is resolved on each download, so a changed server setting applies to the next
        // one.
        val target = resolveUrl()
        return try {
            val request = Request.Builder().url(target).header("User-Agent", userAgent).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    LOG.warning("Provider catalogue %s: HTTP %d", target, response.code)
                    null
                } else {
                    // The whole body is read into one string; a parse failure is caught below,
                    // like a network failure.
                    Xml.parse(response.body!!.string())
                }
            }
        } catch (e: Exception) {
            LOG.warning("Provider catalogue %s: %s", target, e)
            null
        }
    }

    private fun resolveUrl(): String {
        val server = Embryo.getApplicationCtx().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SERVER, null)
            ?: return url
        val base = Uri.parse(server)
        // Only the scheme and authority change: a url on https with host A, and a setting of http
        // with host B port 8080, give http on B:8080 with the url's path and query kept.
        return Uri.parse(url).buildUpon().scheme(base.scheme).encodedAuthority(base.encodedAuthority).build().toString()
    }

    companion object {
        private val LOG = Log(ProviderContentDownloader::class.java)
        const val PREFERENCES = "providers"
        const val KEY_SERVER = "catalogue_server"
    }
}
