/*
 * Carries a cloud account across the JNI boundary: native code builds it through the annotated
 * constructor and reads it back through the *Native getters, while Kotlin callers see it as a
 * CloudAccount. Formatting and URL building happen in native code, and toUrl only parses the
 * string that toUrlNative returns. fromCloudAccount turns any CloudAccount into this form so that
 * it can be passed to native calls.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import android.net.Uri

import cz.dorvezo.ali.JNI
import cz.dorvezo.deeplink.entity.CloudAccount
import cz.dorvezo.deeplink.entity.WebPortalType

import java.util.HashMap

class NativeCloudAccount
@JNI constructor(
    override var scheme: String,
    override var username: String?,
    override var password: String?,
    override var cloudId: String,
    webPortalTypeStr: String?,
    oAuth: NativeOAuth?,
    extras: HashMap<String, String>
) : CloudAccount {
    // Stays null when no portal type string is given; otherwise the string is mapped through
    // WebPortalType.fromString.
    override var webPortalType = webPortalTypeStr?.let { WebPortalType.fromString(it) }
    override var oAuth: CloudAccount.OAuth? = oAuth
    // Keeps the passed HashMap itself rather than a copy, exposed as a read-only Map.
    override var extras: Map<String, String> = extras

    @JNI
    fun getSchemeNative() = scheme

    @JNI
    fun getUsernameNative() = username

    @JNI
    fun getPasswordNative() = password

    @JNI
    fun getCloudIdNative() = cloudId

    @JNI
    fun getWebPortalTypeNative() = webPortalType?.value

    // Yields null both when there is no OAuth and when oAuth holds some other CloudAccount.OAuth
    // implementation, because the cast is a safe one.
    @JNI
    fun getOAuthNative() = oAuth as? NativeOAuth

    @JNI
    fun getExtrasNative() = extras

    override fun toUrl(): Uri = Uri.parse(toUrlNative())

    @JNI
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeCloudAccount) return false

        if (username != other.username) return false
        if (password != other.password) return false
        if (cloudId != other.cloudId) return false
        if (webPortalType !== other.webPortalType) return false
        if (oAuth != other.oAuth) return false
        if (extras != other.extras) return false

        return true
    }

    @JNI
    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination with null fields counting as 0; for example,
        // with username and password both null the result is still 0 after two steps, then becomes
        // cloudId.hashCode() before the remaining fields are folded in.
        var result = username?.hashCode() ?: 0
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + cloudId.hashCode()
        result = 31 * result + (webPortalType?.hashCode() ?: 0)
        result = 31 * result + (oAuth?.hashCode() ?: 0)
        result = 31 * result + extras.hashCode()
        return result
    }

    @JNI
    override external fun format(): String

    @JNI
    override external fun formatToPasswordField(): String

    @JNI
    override external fun formatToUsernameField(): String

    @JNI
    external fun toUrlNative(): String

    class NativeOAuth
    @JNI constructor(
        @field:JNI override var token: String,
        @field:JNI override var provider: String
    ) : CloudAccount.OAuth {
        @JNI
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NativeOAuth) return false

            if (token != other.token) return false
            if (provider != other.provider) return false

            return true
        }

        @JNI
        override fun hashCode(): Int {
            var result = token.hashCode()
            result = 31 * result + provider.hashCode()
            return result
        }

        companion object {
            @JvmStatic
            fun fromOAuth(oAuth: CloudAccount.OAuth): NativeOAuth {
                // Reuses the instance when it already is a NativeOAuth; otherwise copies token and
                // provider into a new one.
                return (oAuth as? NativeOAuth) ?: NativeOAuth(oAuth.token, oAuth.provider)
            }
        }
    }

    companion object {
        /**
         * Returns the same object when it is already native; otherwise copies each field,
         * rebuilding the portal type from its string value and copying extras into a fresh HashMap
         * so that later changes to the source map do not reach the copy.
         */
        @JvmStatic
        fun fromCloudAccount(cloudAccount: CloudAccount): NativeCloudAccount =
            cloudAccount as? NativeCloudAccount ?: NativeCloudAccount(
                scheme = cloudAccount.scheme,
                username = cloudAccount.username,
                password = cloudAccount.password,
                cloudId = cloudAccount.cloudId,
                webPortalTypeStr = cloudAccount.webPortalType?.value,
                oAuth = cloudAccount.oAuth?.let { NativeOAuth.fromOAuth(it) },
                extras = HashMap(cloudAccount.extras)
            )
    }
}
