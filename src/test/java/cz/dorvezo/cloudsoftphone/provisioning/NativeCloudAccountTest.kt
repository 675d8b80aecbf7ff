/*
 * Checks that any cloud account is converted into the native form and formatted there. A plain
 * account fills every property. The test checks that converting an already native account returns
 * it unchanged. It also checks that the format methods and URL are built from the account's
 * fields, not taken from the plain account's own methods, which return empty values.
 */
package cz.dorvezo.cloudsoftphone.provisioning

import android.net.Uri
import cz.dorvezo.deeplink.entity.CloudAccount
import cz.dorvezo.deeplink.entity.WebPortalType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCloudAccountTest {
    private class PlainAccount(override val scheme: String, override val username: String?) : CloudAccount {
        override val password: String? = "p@ss"
        override val cloudId = "acme"
        override val webPortalType = WebPortalType.Sso
        override val oAuth: CloudAccount.OAuth = object : CloudAccount.OAuth {
            override val token = "t"
            override val provider = "google"
        }
        override val extras = mapOf("lang" to "cs")
        override fun toUrl(): Uri = Uri.EMPTY
        override fun format() = ""
        override fun formatToPasswordField() = ""
        override fun formatToUsernameField() = ""
    }

    @Test
    fun anyCloudAccountGoesToTheEngineAsNativeAndIsFormattedThere() {
        val native = NativeCloudAccount.fromCloudAccount(PlainAccount("csc", "alice"))
        // Converting a native account returns the same instance, not a copy.
        assertSame(native, NativeCloudAccount.fromCloudAccount(native))
        assertEquals("sso", native.getWebPortalTypeNative())
        assertEquals(NativeCloudAccount.NativeOAuth("t", "google"), native.getOAuthNative())
        assertEquals("alice@acme", native.format())
        assertEquals("alice", native.formatToUsernameField())
        assertEquals("p@ss", native.formatToPasswordField())
        // The password's @ is percent-encoded so it does not clash with the separator before the
        // cloud id, and extras become query parameters.
        assertEquals(Uri.parse("csc:alice:p%40ss@acme?lang=cs"), native.toUrl())
        // Equality ignores the scheme, so an account that differs only in its scheme compares
        // equal.
        assertEquals(native, NativeCloudAccount.fromCloudAccount(PlainAccount("other", "alice")))
        // Without a username, only the cloud id is formatted.
        assertEquals("acme", NativeCloudAccount.fromCloudAccount(PlainAccount("csc", null)).format())
    }
}
