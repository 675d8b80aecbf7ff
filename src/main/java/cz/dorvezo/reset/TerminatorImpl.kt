/*
 * Implements the process-ending service with platform calls. Each ending path logs, runs
 * prepareForProcessTermination to stop the SDK when it is running, and then ends the process in
 * one of three ways: a restart through ProcessPhoenix, killing its own pid, or asking
 * ActivityManager to clear the app's data. When that clear request returns false, it kills the
 * process itself. startDeathLoop pairs any action with a daemon watchdog that kills the process
 * once the timeout has passed.
 */
package cz.dorvezo.reset

import android.app.ActivityManager
import android.os.Process
import com.jakewharton.processphoenix.ProcessPhoenix
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.startup.ApplicationServices
import kotlin.time.Duration

/**
 * Ends the process through the platform: ProcessPhoenix for a restart, Process.killProcess and
 * ActivityManager.clearApplicationUserData otherwise.
 */
open class TerminatorImpl : ApplicationServices.ServiceImpl(), Terminator {

    override fun restartProcess() {
        LOG.info("Restarting process")
        prepareForProcessTermination()
        ProcessPhoenix.triggerRebirth(this)
    }

    override fun killProcess() {
        LOG.info("Killing process")
        prepareForProcessTermination()
        Process.killProcess(Process.myPid())
    }

    override fun clearApplicationUserData() {
        LOG.info("Clearing application user data")
        prepareForProcessTermination()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        if (!activityManager.clearApplicationUserData()) {
            LOG.error("Clearing application user data failed")
            Process.killProcess(Process.myPid())
        }
    }

    override fun startDeathLoop(timeout: Duration, action: () -> Unit) {
        // The watchdog kills the process should the action leave it alive past the timeout.
        val watchdog = Thread({
            try {
                // With a 5 s timeout the thread sleeps 5000 ms. An interrupt ends the thread
                // quietly without killing anything.
                Thread.sleep(timeout.inWholeMilliseconds)
                LOG.warning("Process still alive %d ms after termination, killing it", timeout.inWholeMilliseconds)
                Process.killProcess(Process.myPid())
            } catch (_: InterruptedException) {
            }
        }, "DeathLoop")
        // As a daemon, the watchdog does not by itself keep the process alive.
        watchdog.isDaemon = true
        watchdog.start()
        action()
    }

    /**
     * Called before the process is ended: the SDK stops.
     */
    protected open fun prepareForProcessTermination() {
        LOG.info("Preparing for process termination")
        // Checked first so that ending a process whose SDK never started does not call terminate.
        if (Instance.isInitialized()) Instance.terminate()
    }

    companion object {
        private val LOG = Log(TerminatorImpl::class.java)
    }
}
