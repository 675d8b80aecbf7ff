// Stand-in for the native engine's GUI interface (the SIP core that this machine doesn't have):
// finishing a requested reset ends the engine, as the process is about to end.
package cz.dorvezo.appinterface

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.reset.NativeRestartator

object NativeGuiAppInterface {
    /** Finishes the reset that NativeRestartator was asked for, if any: the engine terminates. */
    @JvmStatic
    fun resetIfRequested() {
        if (NativeRestartator.takeRequest() != null) {
            Instance.terminate()
        }
    }
}
