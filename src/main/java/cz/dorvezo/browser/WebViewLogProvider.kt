/*
 * Gives Java callers a static factory for one Log per class.
 */
package cz.dorvezo.browser

import cz.dorvezo.ali.Log

/**
 * Logs of the web-view classes.
 */
object WebViewLogProvider {
    @JvmStatic
    fun createLog(cls: Class<*>): Log = Log(cls)
}
