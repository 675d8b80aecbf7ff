/*
 * Serializes launches through one FIFO queue: enqueue launches only when nothing is in flight, and
 * onResult pops the head's callback and starts the next launch.
 */
package cz.dorvezo.util

/**
 * Queues launches of one activity-result launcher: one launch runs at a time, and each result goes
 * to the callback of the launch it answers; the next queued launch starts then.
 */
class QueueingCallbackDispatcher<I, O>(private val launch: (I) -> Unit) {
    private val queue = ArrayDeque<Pair<I, (O) -> Unit>>()

    fun enqueue(input: I, callback: (O) -> Unit) {
        queue.addLast(input to callback)
        // Size 1 means the queue was empty, so nothing is in flight; otherwise this launch waits
        // its turn.
        if (queue.size == 1) {
            launch(input)
        }
    }

    fun onResult(result: O) {
        val (_, callback) = queue.removeFirstOrNull() ?: return
        // The next launch starts before the callback runs, and a result with nothing queued is
        // dropped. Example: enqueue A, then B, launches A; onResult(r) launches B and then gives r
        // to A's callback.
        queue.firstOrNull()?.let { launch(it.first) }
        callback(result)
    }
}

/**
 * The launcher face of a [QueueingCallbackDispatcher]: a launch with its own result callback.
 */
class QueueingActivityResultLauncher<I, O>(private val dispatcher: QueueingCallbackDispatcher<I, O>) {
    fun launch(input: I, callback: (O) -> Unit) {
        dispatcher.enqueue(input, callback)
    }
}
