// Stand-in for the native engine's reset (the SIP core that this machine doesn't have): it wipes
// what the engine stand-in keeps for the mode (a reset: all accounts and settings; a logout: the
// accounts) and leaves the request for NativeGuiAppInterface.resetIfRequested to finish.
package cz.dorvezo.reset

import cz.dorvezo.libsoftphone.Instance

object NativeRestartator {
    @Volatile
    private var requested: ResetMode? = null

    @JvmStatic
    fun resetShared(mode: ResetMode) {
        Instance.Registration.getAccounts().forEach { Instance.Registration.deleteAccount(it) }
        if (mode == ResetMode.Reset) {
            Instance.Settings.wipe()
        }
        requested = mode
    }

    /** The mode of the reset asked for and not yet finished; clears the request. */
    @JvmStatic
    fun takeRequest(): ResetMode? = requested.also { requested = null }
}
