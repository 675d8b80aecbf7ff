package cz.dorvezo.softphone.browser.data

import android.os.Handler
import android.os.Looper

/**
 * Reloads a web tab every [autoRefreshTimeInSeconds] while the tab is selected ([selected]: whether
 * it is when the handler is made). Selecting the tab or resetting the timer starts the interval anew.
 */
class WebTabRefreshHandler(
    private var autoRefreshTimeInSeconds: Int,
    private val onAutoReload: () -> Unit,
    private var selected: Boolean,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private val tick = object : Runnable {
        override fun run() {
            onAutoReload()
            schedule()
        }
    }

    init {
        schedule()
    }

    fun resetTimer() {
        schedule()
    }

    fun onSelected() {
        selected = true
        schedule()
    }

    fun onUnselected() {
        selected = false
        handler.removeCallbacks(tick)
    }

    fun updateAutoRefreshTime(autoRefreshTimeInSeconds: Int) {
        this.autoRefreshTimeInSeconds = autoRefreshTimeInSeconds
        schedule()
    }

    fun close() {
        closed = true
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        if (selected && !closed) {
            handler.postDelayed(tick, autoRefreshTimeInSeconds * 1000L)
        }
    }
}
