package cz.dorvezo.libsoftphone.event

import android.content.Context
import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.Embryo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the native engine's event history (the calls the engine logged; the real one lives
 * in the engine's database). Keeps the entries in memory for the running app: a new app start
 * (a new application context) starts with an empty history.
 */
object NativeCallHistory {
    enum class Direction { Incoming, Outgoing }

    data class Entry(
        val id: Long,
        val uri: String,
        val displayName: String,
        val timestamp: Long,
        val direction: Direction,
        val missed: Boolean = false,
        val recorded: Boolean = false,
        val accountId: String? = null,
    )

    private val entries = mutableListOf<Entry>()
    private val listeners = CopyOnWriteArrayList<Runnable>()
    private var owner: Context? = null

    @Synchronized
    private fun current(): MutableList<Entry> {
        val ctx = Embryo.getApplicationCtx()
        if (owner !== ctx) {
            owner = ctx
            entries.clear()
            listeners.clear()
        }
        return entries
    }

    fun add(entry: Entry) {
        synchronized(this) { current().add(entry) }
        notifyChanged()
    }

    @Synchronized
    fun entries(): List<Entry> = current().toList()

    fun delete(ids: Collection<Long>) {
        synchronized(this) { current().removeAll { it.id in ids } }
        notifyChanged()
    }

    /** Told after each change of the history. */
    fun addListener(listener: Runnable): Disposable {
        synchronized(this) { current() }
        listeners += listener
        return Disposable { listeners -= listener }
    }

    private fun notifyChanged() = listeners.forEach { it.run() }
}
