/*
 * Carries out reset and logout. Each public reset or logout method goes through resetOrLogout with
 * a ResetMode and a final action on the terminator, which is either restartProcess or killProcess.
 * Before that final action runs, before-reset listeners are notified once, most shared preference
 * files are deleted, and NativeRestartator resets shared native state. The class also registers a
 * backup provider that stores the locale in a BackupStore, and after runtime services start it
 * reapplies a locale found in restored backup data. terminator is lateinit, so acquireDependencies
 * must run before any reset method.
 */
package cz.dorvezo.reset

import android.content.pm.PackageManager
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.appinterface.NativeGuiAppInterface
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.backup.NativeBackupService
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.LocaleUtil

import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Performs logout and full reset of the application.
 */
open class NecromancerImpl : ApplicationServices.ServiceImpl(), Necromancer {
    private lateinit var terminator: Terminator
    /**
     * Filled by addBeforeResetListener and emptied each time listeners are triggered, so each
     * registered listener fires at most once.
     */
    private val beforeResetListeners = mutableListOf<Necromancer.BeforeResetListener>()

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        terminator = resolver.getService(Terminator::class.java)
    }

    override fun onServiceStarted() {
        // The provider lambda builds a fresh BackupStore on each call, lets the overridable
        // fillBackup add keys, and returns the dumped bytes. Its registration is handed to
        // disposeWhenStopped.
        disposeWhenStopped(NativeBackupService.addUnstructuredPlatformDataFromRestoreProvider {
            val backupStore = BackupStore()
            fillBackup(backupStore)
            backupStore.dump()
        })
    }

    override fun onRuntimeServicesStarted(resolver: ServiceResolver<ApplicationServices.Service>) {
        // A null result means there is no restore data, and nothing is loaded.
        NativeBackupService.getUnstructuredPlatformDataFromRestore()?.let { restoreBytes ->
            val backupStore = BackupStore()
            backupStore.load(restoreBytes)
            loadBackup(backupStore)
        }
    }

    /**
     * askQuestions is not used here: the reset always restarts and is marked as not
     * user-initiated; startLogoutFlow below behaves the same way for logout.
     */
    override fun startResetFlow(askQuestions: Boolean) {
        return resetAndRestart(false)
    }

    override fun startLogoutFlow(askQuestions: Boolean) {
        return logoutAndRestart(false)
    }

    override fun resetAndRestart(wasUserInitiated: Boolean) {
        resetOrLogout(ResetMode.Reset, wasUserInitiated) {
            terminator.restartProcess()
        }
    }

    override fun logoutAndRestart(wasUserInitiated: Boolean) {
        resetOrLogout(ResetMode.Logout, wasUserInitiated) {
            terminator.restartProcess()
        }
    }

    override fun resetAndKillProcess(wasUserInitiated: Boolean) {
        resetOrLogout(ResetMode.Reset, wasUserInitiated) {
            terminator.killProcess()
        }
    }

    override fun logoutAndKillProcess(wasUserInitiated: Boolean) {
        resetOrLogout(ResetMode.Logout, wasUserInitiated) {
            terminator.killProcess()
        }
    }

    /**
     * Bypasses resetOrLogout, so no listeners run, no preferences are erased and no native reset
     * happens before the user data is cleared.
     */
    override fun fullyWipeEverythingAndKillProcess() {
        terminator.startDeathLoop(20.toDuration(DurationUnit.SECONDS)) {
            terminator.clearApplicationUserData()
        }
    }

    override fun stopSDKAndKillProcess() {
        terminator.startDeathLoop(20.toDuration(DurationUnit.SECONDS)) {
            terminator.killProcess()
        }
    }

    /**
     * When canStart() is true, the work runs under an elevation handle in a fixed order: listeners
     * see the old state before anything is erased, then preferences are erased, then native state
     * is reset. The caller's final action runs last, inside the death loop. The handle is released
     * in the finally block once that action is done, or in the catch block if an earlier step
     * throws. When canStart() is false, all cleanup is skipped and only the final action runs.
     */
    fun resetOrLogout(mode: ResetMode, wasUserInitiated: Boolean, onObituaryWritten: () -> Unit) {
        ElevationStateManager.getInstance().apply {
            if (canStart()) {
                val handle = requestElevationHandle("necromancer")
                runWhenElevated {
                    try {
                        triggerOnBeforeResetListeners(mode)
                        prepareForPlatformReset(mode, wasUserInitiated)
                        NativeRestartator.resetShared(mode)
                        terminator.startDeathLoop(20.toDuration(DurationUnit.SECONDS)) {
                            try {
                                NativeGuiAppInterface.resetIfRequested()
                                onObituaryWritten()
                            } finally {
                                // release the elevation once the process end has been handled
                                handle.dispose()
                            }
                        }
                    } catch (e: Throwable) {
                        // A failure here means the death loop and the final action never start, so
                        // the process is neither restarted nor killed.
                        LOG.error("Failed to reset or logout: %s", e)
                        handle.dispose()
                    }
                }
            } else {
                LOG.warning("Resetting without waiting for elevation.")
                onObituaryWritten()
            }

        }
    }

    private fun triggerOnBeforeResetListeners(mode: ResetMode) {
        runCatching {
            // The list is copied and cleared before iterating, so a listener that disposes itself
            // does not change the list being walked. runCatching swallows any exception, which
            // ends notification of the remaining listeners but lets the reset continue.
            beforeResetListeners.toList().also { beforeResetListeners.clear() }
                    .forEach { it.onBeforeReset(mode) }
        }
    }

    /**
     * Subclasses can add keys; the locale is stored under the key "locale".
     */
    open fun fillBackup(backupStore: BackupStore) {
        backupStore.addKey(
                "locale",
                LocaleUtil.get(),
                BackupStore.LocaleListSerializer()
        )
    }

    open fun loadBackup(backupStore: BackupStore) {
        // If the key is absent, the current locale is left unchanged.
        backupStore.getKey("locale", BackupStore.LocaleListSerializer())?.let { locale ->
            LocaleUtil.set(locale)
        }
    }

    /**
     * Prepare items for the reset of native code. This is expected to be used for cleanups,
     * that needs to be done by obtaining context from the android domain.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun prepareForPlatformReset(mode: ResetMode, wasUserInitiated: Boolean) {
        eraseAlmostAllSharedPreferences()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun eraseAlmostAllSharedPreferences() {
        // Returns without erasing anything when the package has no applicationInfo.
        val appInfo = packageManager.getPackageInfo(packageName, 0).applicationInfo ?: return
        val sharedPrefsDir = File(appInfo.dataDir).resolve("shared_prefs")

        val prefsList = mutableListOf<String>()
        // A directory that is missing or unreadable, or a null listing, leaves prefsList empty.
        if (sharedPrefsDir.exists() && sharedPrefsDir.canRead()) {
            sharedPrefsDir.list()?.forEach { fileName ->
                if (fileName.endsWith(".xml")) {
                    // Strips the 4-character ".xml" suffix, so "settings.xml" becomes "settings",
                    // the name that deleteSharedPreferences takes.
                    prefsList.add(fileName.substring(0, fileName.length - 4))
                }
            }
        }

        prefsList
                .filter {
                    // Keeps files from platform and library prefixes and the exact key storage
                    // file. For example, "com.google.foo" survives while "app_prefs" is deleted.
                    !it.startsWith("com.google")
                            && !it.startsWith("com.android")
                            && !it.startsWith("WebViewChromium")
                            && !it.startsWith("Firebase")
                            && it != "cz.dorvezo.libsoftphone.internal.service.ManagedPersistentKeyStorage"
                }
                .forEach { name ->
                    LOG.warning("Deleting shared preferences: $name")
                    deleteSharedPreferences(name)
                }
    }

    override fun addBeforeResetListener(listener: Necromancer.BeforeResetListener): Disposable {
        beforeResetListeners.add(listener)
        // Disposing after a reset has already triggered listeners does nothing, because the list
        // was already cleared.
        return Disposable.fromRunnable { beforeResetListeners.remove(listener) }
    }

    companion object {
        private val LOG = Log(NecromancerImpl::class.java)
    }
}
