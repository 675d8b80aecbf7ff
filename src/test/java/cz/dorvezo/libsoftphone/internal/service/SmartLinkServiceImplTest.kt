/*
 * Checks the smart link service's JSON encoding of actions and how links are routed to registered
 * callbacks. Function and navigate links are delivered only while a callback of that kind is
 * registered. Each registration returns a handle whose dispose removes it, and processSmartLink
 * reports whether anything took the link.
 */
package cz.dorvezo.libsoftphone.internal.service

import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartLinkServiceImplTest {
    private val smartLinks = Embryo.getService(SmartLinkService::class.java)

    @Test
    fun actionsSurviveTheirJsonForm() {
        val navigate = SmartLink.NavigateAction("browser", SmartLink.NavigateAction.BrowserOptions(reset = true, query = mapOf("a" to "1")))
        val function = SmartLink.FunctionAction("dial", mapOf("number" to "123"))
        assertEquals(navigate, smartLinks.decodeSmartLinkAction(smartLinks.encodeSmartLinkAction(navigate)))
        assertEquals(function, smartLinks.decodeSmartLinkAction(smartLinks.encodeSmartLinkAction(function)))
        // An unknown type and text that is not JSON both decode to null instead of throwing.
        assertNull(smartLinks.decodeSmartLinkAction("{\"type\":\"unknown\"}"))
        assertNull(smartLinks.decodeSmartLinkAction("not json"))
    }

    @Test
    fun processedLinksReachEveryCallbackUntilTheLastIsDisposed() {
        // nothing takes function links yet: their native delivery is off
        assertFalse(smartLinks.processSmartLink("app:function/clearCache?all=1"))

        val first = mutableListOf<SmartLink.FunctionAction>()
        val second = mutableListOf<SmartLink.FunctionAction>()
        val navigations = mutableListOf<SmartLink.NavigateAction>()
        val a = smartLinks.onFunctionAction { first.add(it) }
        val b = smartLinks.onFunctionAction { second.add(it) }
        val n = smartLinks.onNavigateAction { navigations.add(it) }
        // The query all=1 becomes the parameter map of the function action.
        assertTrue(smartLinks.processSmartLink("app:function/clearCache?all=1"))
        assertTrue(smartLinks.processSmartLink("app:navigate/history"))
        // A link that is neither a function nor a navigate link returns false.
        assertFalse(smartLinks.processSmartLink("app:settings"))
        assertEquals(listOf(SmartLink.FunctionAction("clearCache", mapOf("all" to "1"))), first)
        assertEquals(first, second)
        assertEquals(listOf(SmartLink.NavigateAction("history")), navigations)

        a.dispose()
        // Still true after disposing a, because b remains registered.
        assertTrue(smartLinks.processSmartLink("app:function/dial"))
        assertEquals(1, first.size)
        b.dispose()
        // Disposing the same handle a second time is harmless.
        b.dispose()
        assertFalse(smartLinks.processSmartLink("app:function/dial"))
        // second received clearCache and the first dial; the last dial reached no callback.
        assertEquals(2, second.size)
        n.dispose()
    }
}
