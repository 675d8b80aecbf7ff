package cz.dorvezo.softphone.browser.ipc.mediator

import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator

/**
 * Stand-in for the native engine's registry of IPC mediators (one per web view token).
 */
object NativeIPCMediatorRegistry {
    /** How a native mediator sends a message to the page. */
    fun interface OnSend {
        fun onSend(message: String?)
    }

    private val mediators = mutableMapOf<String?, NativeIPCMediator>()

    @Synchronized
    fun createNew(scope: IPCMediatorScope, onSend: OnSend): NativeIPCMediator {
        val mediator = NativeIPCMediator(scope, onSend)
        mediators[scope.webViewToken]?.close()
        mediators[scope.webViewToken] = mediator
        return mediator
    }

    @Synchronized
    fun close(webViewToken: String?) {
        mediators.remove(webViewToken)?.close()
    }
}
