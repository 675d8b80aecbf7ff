package cz.dorvezo.deeplink.entity

import java.io.Serializable

/**
 * A cloud account to sign in with: the cloud (whose id also picks the app's theme) and the
 * user's credentials, when known.
 */
data class ThemedCloudAccount(
    val cloudId: String,
    val username: String? = null,
    val password: String? = null,
) : Serializable
