package cz.dorvezo.softphone.browser

import android.security.KeyChain
import android.webkit.ClientCertRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import cz.dorvezo.browser.WebViewClientWrapper
import cz.dorvezo.browser.WebViewLogProvider
import kotlin.concurrent.thread

/**
 * Answers a server's request for a client certificate with one the user picks from the system
 * key chain; no pick cancels the request.
 */
class ClientCertificateInterface(private val activity: FragmentActivity) : WebViewClientWrapper() {
    override val jsInterfaceName: String? = null

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest): Boolean {
        KeyChain.choosePrivateKeyAlias(
            activity,
            { alias ->
                if (alias == null) {
                    request.cancel()
                    return@choosePrivateKeyAlias
                }
                // KeyChain must not be read on the main thread.
                thread {
                    try {
                        val key = KeyChain.getPrivateKey(activity, alias)
                        val chain = KeyChain.getCertificateChain(activity, alias)
                        if (key != null && chain != null) request.proceed(key, chain) else request.cancel()
                    } catch (e: Exception) {
                        LOG.warning("Client certificate %s unavailable: %s", alias, e)
                        request.cancel()
                    }
                }
            },
            request.keyTypes,
            request.principals,
            request.host,
            request.port,
            null,
        )
        return true
    }

    companion object {
        private val LOG = WebViewLogProvider.createLog(ClientCertificateInterface::class.java)
    }
}
