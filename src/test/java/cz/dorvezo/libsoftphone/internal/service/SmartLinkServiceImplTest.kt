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
        assertNull(smartLinks.decodeSmartLinkAction("{\"type\":\"unknown\"}"))
        assertNull(smartLinks.decodeSmartLinkAction("not json"))
    }

    @Test
    fun processedLinksReachEveryCallbackUntilTheLastIsDisposed() {
        val first = mutableListOf<SmartLink.NavigateAction>()
        val second = mutableListOf<SmartLink.NavigateAction>()
        val functions = mutableListOf<SmartLink.FunctionAction>()
        // no callback yet: native delivery is off, so nothing takes the link
        assertFalse(smartLinks.processSmartLink("app:navigate/history"))

        val a = smartLinks.onNavigateAction { first.add(it) }
        val b = smartLinks.onNavigateAction { second.add(it) }
        val f = smartLinks.onFunctionAction { functions.add(it) }
        assertTrue(smartLinks.processSmartLink("app:navigate/history"))
        assertTrue(smartLinks.processSmartLink("app:function/clearCache?all=1"))
        assertFalse(smartLinks.processSmartLink("app:settings"))
        assertEquals(listOf(SmartLink.NavigateAction("history")), first)
        assertEquals(first, second)
        assertEquals(listOf(SmartLink.FunctionAction("clearCache", mapOf("all" to "1"))), functions)

        a.dispose()
        assertTrue(smartLinks.processSmartLink("app:navigate/contacts"))
        assertEquals(1, first.size)
        b.dispose()
        b.dispose()
        assertFalse(smartLinks.processSmartLink("app:navigate/contacts"))
        assertEquals(2, second.size)
        f.dispose()
    }
}
