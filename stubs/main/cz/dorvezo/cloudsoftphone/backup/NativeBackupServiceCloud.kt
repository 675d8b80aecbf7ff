// Stand-in for the native engine's cloud backup of the current user (the engine and the cloud it
// uploads to are not on this machine): it backs up through the NativeBackupService stand-in and
// reports the outcome from the ali message loop (the main thread).
package cz.dorvezo.cloudsoftphone.backup

import cz.dorvezo.ali.internal.MessageLoop
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.backup.NativeBackupService
import java.util.concurrent.atomic.AtomicBoolean

object NativeBackupServiceCloud {
    /** Disposing the handle before the backup completes drops the callback. */
    @JvmStatic
    fun backupCurrentUser(callback: (Boolean) -> Unit): Disposable {
        val disposed = AtomicBoolean(false)
        MessageLoop.getInstance().post {
            val success = NativeBackupService.backupNow()
            if (!disposed.get()) callback(success)
        }
        return Disposable.fromRunnable { disposed.set(true) }
    }
}
