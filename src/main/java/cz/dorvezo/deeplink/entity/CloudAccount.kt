/*
 * Contract for a cloud sign-in account that exposes its parts and four renderings: a Uri, a
 * general string, and the text for the username field and for the password field.
 */
package cz.dorvezo.deeplink.entity

import android.net.Uri

/**
 * A cloud account to sign in with: the cloud, the user's credentials when known, the web portal it
 * uses and any extra values; the engine formats it for the login form and as a link.
 */
interface CloudAccount {
    val scheme: String
    val username: String?
    val password: String?
    val cloudId: String
    val webPortalType: WebPortalType?
    val oAuth: OAuth?
    val extras: Map<String, String>

    fun toUrl(): Uri

    fun format(): String

    fun formatToPasswordField(): String

    fun formatToUsernameField(): String

    /** A token from an OAuth provider that signs the user in. */
    interface OAuth {
        val token: String
        val provider: String
    }
}
