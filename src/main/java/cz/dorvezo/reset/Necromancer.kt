package cz.dorvezo.reset

import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Resets or logs out the application and restarts or kills its process.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface Necromancer : ApplicationServices.Service {
    /**
     * Starts the reset flow.
     */
    fun startResetFlow(askQuestions: Boolean)

    /**
     * Starts the logout flow.
     */
    fun startLogoutFlow(askQuestions: Boolean)

    /**
     * Resets (wipes) the SDK and restarts the app
     */
    fun resetAndRestart(wasUserInitiated: Boolean)

    /**
     * Resets (wipes) the SDK and kills the process
     */
    fun resetAndKillProcess(wasUserInitiated: Boolean)

    /**
     * Logs out the user and restarts the app
     */
    fun logoutAndRestart(wasUserInitiated: Boolean)

    /**
     * Logs out the user and kills the process
     */
    fun logoutAndKillProcess(wasUserInitiated: Boolean)

    /**
     * Clears all application user data and kills the process
     **/
    fun fullyWipeEverythingAndKillProcess()

    /**
     * Stops the SDK without wiping it. The process will be killed.
     **/
    fun stopSDKAndKillProcess()

    /**
     * Disposing the returned handle unregisters the listener.
     */
    fun addBeforeResetListener(listener: BeforeResetListener): Disposable

    fun interface BeforeResetListener {
        /**
         * The mode tells the listener whether a reset or a logout is about to happen.
         */
        fun onBeforeReset(mode: ResetMode)
    }
}
