package cz.dorvezo.reset

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlin.time.Duration

/**
 * Ends the application's process: restarts it, kills it or wipes its data.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface Terminator : ApplicationServices.Service {
    /** Restarts the process into the launcher activity. */
    fun restartProcess()

    /** Kills the process. */
    fun killProcess()

    /** Clears all of the application's user data; the system kills the process. */
    fun clearApplicationUserData()

    /**
     * Runs [action], which is expected to end the process, and kills the process if it is still
     * alive once [timeout] has passed.
     */
    fun startDeathLoop(timeout: Duration, action: () -> Unit)
}
