/*
 * awaitSend wraps the producer in an AwaitSendScope and runs the block. It then suspends until the
 * channel closes and runs the close actions in the order they were registered. sendAsyncLatest
 * lets callbacks on any thread send without suspending. It stores the value and launches a
 * coroutine that sends whatever is latest under a mutex, so values replaced before their send are
 * skipped.
 */
package cz.dorvezo.android.commonsKt

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What the block of [awaitSend] can do: send now, send from a callback (latest value wins), and
 * register what to do when the flow closes.
 */
class AwaitSendScope<T> internal constructor(private val producer: ProducerScope<T>) {
    private val closeActions = mutableListOf<() -> Unit>()
    private val latestLock = Mutex()
    @Volatile
    private var latest: Any? = NONE

    suspend fun send(value: T) = producer.send(value)

    /** Sends [value] from any thread without suspending; a value not yet sent is replaced by a newer one. */
    fun sendAsyncLatest(value: T) {
        latest = value
        producer.launch {
            latestLock.withLock {
                val v = latest
                // NONE marks that nothing is pending, so a pending null is still sent. Example: if
                // a and then b are stored before either coroutine runs, the first coroutine sends
                // b and clears it, and the second finds NONE and sends nothing.
                if (v !== NONE) {
                    latest = NONE
                    @Suppress("UNCHECKED_CAST")
                    producer.send(v as T)
                }
            }
        }
    }

    fun onClose(action: () -> Unit) {
        closeActions += action
    }

    internal fun close() = closeActions.forEach { it() }

    private companion object {
        val NONE = Any()
    }
}

/**
 * Runs [block] in a callbackFlow, then suspends until the flow is closed and runs the block's
 * [AwaitSendScope.onClose] actions.
 */
suspend fun <T> ProducerScope<T>.awaitSend(block: suspend AwaitSendScope<T>.() -> Unit) {
    val scope = AwaitSendScope(this)
    scope.block()
    awaitClose { scope.close() }
}
