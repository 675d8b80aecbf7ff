package cz.dorvezo.libsoftphone.internal.service

import cz.dorvezo.commons.Disposable

/**
 * Utility that handles callbacks from native interface and passes them to the user code.
 * It always has only one native subscription leading to that Kotlin class instance and
 * shares that subscription to any number of callbacks registered from the user code.
 *
 * [registerNativeCallback] function should set or reset the native listener / callback.
 */
internal class CallbackBinding<T>(private val registerNativeCallback: (enable: Boolean) -> Unit) {

    private var anyRegistered: Boolean = false
    private val callbacks: MutableList<(T) -> Unit> = mutableListOf()

    fun registerCallback(callback: (T) -> Unit): Disposable {
        callbacks.add(callback)

        if (!anyRegistered) {
            anyRegistered = true
            registerNativeCallback(true)
        }

        return Disposable.fromRunnable {
            callbacks.remove(callback)
            // The anyRegistered check keeps a repeated dispose from disabling the native side a
            // second time.
            if (callbacks.isEmpty() && anyRegistered) {
                anyRegistered = false
                registerNativeCallback(false)
            }
        }
    }

    fun invokeCallbacks(param: T) {
        // Iterates a snapshot so a callback may dispose itself or register another during dispatch
        // without modifying the list being iterated.
        for (callback in callbacks.toList()) {
            callback(param)
        }
    }

}
