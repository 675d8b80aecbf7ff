/*
 * Builds the provisioning link text for a ThemedCloudAccount.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import android.net.Uri
import cz.dorvezo.deeplink.entity.ThemedCloudAccount

object ThemedCloudAccountFactory {
    /**
     * The provisioning link of [account] in the form `scheme:username:password@cloudId` (user and
     * password percent-encoded, left out when unknown); null without a [scheme].
     */
    @JvmStatic
    fun formatCSCLink(account: ThemedCloudAccount, scheme: String?): String? {
        if (scheme.isNullOrEmpty()) return null
        // A password without a username is dropped. For example, username "a b", password "p",
        // cloud "c1" and scheme "csc" give "csc:a%20b:p@c1".
        val credentials = account.username?.let { username ->
            Uri.encode(username) + (account.password?.let { ":" + Uri.encode(it) } ?: "") + "@"
        } ?: ""
        return "$scheme:$credentials${Uri.encode(account.cloudId)}"
    }
}
