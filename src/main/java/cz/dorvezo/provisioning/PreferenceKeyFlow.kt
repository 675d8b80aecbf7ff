/*
 * Turns a preference key into a cold, conflated Flow backed by PreferenceKeyService.
 */
package cz.dorvezo.provisioning

import cz.dorvezo.libsoftphone.Preferences.ROKey
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * The key's value now, then after each change.
 */
fun <T> ROKey<T>.toFlow(preferenceKeyService: PreferenceKeyService): Flow<T> = callbackFlow {
    // Registered before the first send, so a change made between reading the value and registering
    // is still delivered.
    val registration = preferenceKeyService.onKeyChanged(this@toFlow) { trySend(it) }
    send(get())
    awaitClose { registration.dispose() }
}.conflate()
