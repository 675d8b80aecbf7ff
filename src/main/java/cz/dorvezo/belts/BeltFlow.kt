/*
 * Registers the observer before sending the current value, so no push is missed in between.
 * conflate then drops values that a slow collector has not yet taken.
 */
package cz.dorvezo.belts

import cz.dorvezo.ali.belts.BeltJNI
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * The belt's value now, then each new one.
 */
fun <T> BeltJNI<T>.asFlow(): Flow<T> = callbackFlow {
    val registration = observe { trySend(it) }
    send(get())
    awaitClose { registration.dispose() }
}.conflate()
