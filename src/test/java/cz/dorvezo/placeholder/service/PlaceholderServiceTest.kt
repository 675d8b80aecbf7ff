/*
 * Exercises PlaceholderService, which replaces <<name>> tokens in text with values from an account
 * or from parameters attached to a ReplacementRequest. Account tokens read the default account
 * saved through Instance.Registration, unless the request names another account, and unknown
 * tokens stay as written. The HomeActivity account label is a live consumer: after each saved
 * change and a drained main looper, the label holds the newly replaced text.
 * InitialPlaceholderService leaves account tokens alone.
 */
package cz.dorvezo.placeholder.service

import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import android.widget.TextView
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceholderServiceTest {
    /**
     * Taken once per test instance from Embryo; each test saves its account before it replaces
     * anything, so the lookups see that account.
     */
    private val service = Embryo.getService(PlaceholderService::class.java)

    @Test
    fun accountTokensComeFromTheDefaultAccountAndParameters() {
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>a1</id><username>alice</username></account>")))
        // Parameters are keyed by the full token name, prefix included, so call.number fills
        // <<call.number>>.
        val request = PlaceholderService.ReplacementRequest.Builder("Hi <<account.username>> <<call.number>> <<account.nope>>")
            .addParameter("call.number", "123").build()
        // Each token resolves on its own: the username and the parameter fill in, while
        // <<account.nope>> matches no account field and stays verbatim.
        assertEquals("Hi alice 123 <<account.nope>>", service.replace(request))
        // observeReplace gives a Flow; first() takes its current value, which already reflects the
        // saved account.
        assertEquals("alice", runBlocking {
            service.observeReplace(PlaceholderService.ReplacementRequest("<<account.username>>")).first()
        })
    }

    @Test
    fun homeAccountLabelIsTheReplacedBubbleText() {
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>a1</id><username>alice</username></account>")))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("alice", home.findViewById<TextView>(cz.dorvezo.gui.R.id.account_label).text.toString())

        // Saving again under the same id replaces the account, and the label follows once the
        // looper has run.
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>a1</id><username>alicia</username></account>")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("alicia", home.findViewById<TextView>(cz.dorvezo.gui.R.id.account_label).text.toString())

        // held but empty: no raw token
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>a1</id><username></username></account>")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", home.findViewById<TextView>(cz.dorvezo.gui.R.id.account_label).text.toString())
    }

    @Test
    fun explicitAccountWinsAndInitialServiceHasNone() {
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>a1</id><username>alice</username></account>")))
        val bob = AccountXml(Xml.parse("<account><id>b2</id><username>bob</username></account>"))
        // setAccount overrides the default account for this one request only.
        val request = PlaceholderService.ReplacementRequest.Builder("<<account.username>>").setAccount(bob).build()
        assertEquals("bob", service.replace(request))
        val initial = Embryo.getService(InitialPlaceholderService::class.java)
        // The initial service leaves the account token untouched even though an account is saved.
        assertEquals("<<account.username>>", initial.replace("<<account.username>>"))
    }
}
