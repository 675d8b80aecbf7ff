package cz.dorvezo.cloudsoftphone.reset

import cz.dorvezo.commons.Disposable
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The Necromancer is responsible for the data terminating tasks, i.e. backing up the user data
 * and resetting or logging out the app, optionally switching to a new cloud account.
 */
@ServiceRuntimeLevel(value = ApplicationServices.RuntimeLevel.Init)
interface CloudNecromancer : Necromancer {
    /** Starts a [ResetActivity] which runs the reset flow with the new [cloudAccount] */
    fun startResetFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean)

    /** Starts a [ResetActivity] which runs the logout flow with the new [cloudAccount] */
    fun startLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount, askQuestions: Boolean)

    /**
     * Starts a [ResetActivity] which runs a reset or a logout flow with the new [cloudAccount].
     */
    fun startResetOrLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount)

    /** Similar to [startResetFlow], but doesn't ask any questions */
    fun resetWithNewAccount(cloudAccount: ThemedCloudAccount, wasUserInitiated: Boolean)

    /** Similar to [startLogoutFlow], but doesn't ask any questions */
    fun logoutWithNewAccount(cloudAccount: ThemedCloudAccount, wasUserInitiated: Boolean)

    /** Backs up the current user's data */
    fun backupCurrentUser(cb: OnBackupComplete): Disposable

    /**
     * Called when the backup is complete with a flag signalling whether the backup was
     * successful or not.
     */
    interface OnBackupComplete {
        /**
         * Invoked when the backup started by backupCurrentUser finishes. success is false when the
         * backup failed. The Disposable returned by backupCurrentUser stays with the caller.
         */
        fun onBackupComplete(success: Boolean)
    }
}
