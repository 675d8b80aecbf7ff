// Stand-in for the native engine's backup service (the backup/restore half of the SIP core that
// this machine doesn't have). It keeps the backup in the app's files dir: a backup collects the
// data of every registered provider; the data of the last backup is handed back once as the data
// "from restore".
package cz.dorvezo.libsoftphone.backup

import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.Embryo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object NativeBackupService {
    private val providers = CopyOnWriteArrayList<() -> ByteArray?>()

    @JvmStatic
    fun addUnstructuredPlatformDataFromRestoreProvider(provider: () -> ByteArray?): Disposable {
        providers.add(provider)
        return Disposable.fromRunnable { providers.remove(provider) }
    }

    /** The platform data of the last backup, once; null when there is none. */
    @JvmStatic
    fun getUnstructuredPlatformDataFromRestore(): ByteArray? {
        val file = backupFile()
        if (!file.exists()) return null
        return file.readBytes().also { file.delete() }
    }

    /** Backs up the platform data of the providers; false when none gave any or writing failed. */
    @JvmStatic
    fun backupNow(): Boolean {
        val data = providers.firstNotNullOfOrNull { it() } ?: return false
        return runCatching {
            backupFile().apply { parentFile?.mkdirs() }.writeBytes(data)
        }.isSuccess
    }

    private fun backupFile() = File(Embryo.getApplicationCtx().filesDir, "backup/platform.bin")
}
