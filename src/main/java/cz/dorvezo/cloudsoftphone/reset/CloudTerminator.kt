/*
 * Service contract, marked for the Init runtime level, that adds to Terminator a restart of the
 * process under a different ThemedCloudAccount.
 */
package cz.dorvezo.cloudsoftphone.reset

import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.reset.Terminator
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * A Terminator that can also restart the process signed into another cloud account.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface CloudTerminator : Terminator {
    fun restartProcessWithNewAccount(cloudAccount: ThemedCloudAccount)
}
