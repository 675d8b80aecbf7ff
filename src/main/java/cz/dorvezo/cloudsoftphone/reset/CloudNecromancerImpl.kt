/*
 * Runs the cloud app's reset and logout flows on top of NecromancerImpl. Each start*Flow method
 * opens ResetActivity in a new task and, if starting it throws, runs the matching reset or logout
 * directly without asking questions. The new-account variants go through the inherited
 * resetOrLogout with a step that hands the account to CloudTerminator for a process restart.
 * prepareForPlatformReset clears cloud-specific state such as notifications, ringtones, quick
 * dial, web views and the phone account mode. acquireDependencies must run before any of these,
 * because the services are lateinit.
 */
package cz.dorvezo.cloudsoftphone.reset

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.cloudsoftphone.backup.NativeBackupServiceCloud
import cz.dorvezo.commons.Disposable
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.forms.activity.ResetActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.reset.NecromancerImpl
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.ringtone.RingtoneHandler
import cz.dorvezo.softphone.call.CallRedirectionServiceImp
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.quickdial.QuickDialUtil
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.widget.DorvezoWebView

class CloudNecromancerImpl : NecromancerImpl(), CloudNecromancer {
    private lateinit var phoneAccountService: PhoneAccountService
    private lateinit var notificationService: SoftphoneNotificationService
    private lateinit var cloudTerminator: CloudTerminator

    override fun acquireDependencies(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.acquireDependencies(resolver)
        notificationService = resolver.getService(SoftphoneNotificationService::class.java)
        phoneAccountService = resolver.getService(PhoneAccountService::class.java)
        cloudTerminator = resolver.getService(CloudTerminator::class.java)
    }

    override fun startResetFlow(askQuestions: Boolean) {
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity.
        val intent = ResetActivity.getResetIntent(this, askQuestions).also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Fall back to resetting directly when the activity cannot be started
        runCatching { startActivity(intent) }.onFailure { resetAndRestart(false) }
    }

    override fun startLogoutFlow(askQuestions: Boolean) {
        val intent = ResetActivity.getLogoutIntent(this, askQuestions).also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        runCatching { startActivity(intent) }.onFailure { logoutAndRestart(false) }
    }

    override fun startResetFlowWithNewAccount(
        cloudAccount: ThemedCloudAccount,
        askQuestions: Boolean
    ) {
        val intent =
            ResetActivity.getResetWithNewAccountIntent(this, cloudAccount, askQuestions).also { it.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ) }
        // The direct fallbacks pass false for wasUserInitiated, so they are treated as not started
        // by the user.
        runCatching { startActivity(intent) }.onFailure { resetWithNewAccount(cloudAccount, false) }
    }

    override fun startLogoutFlowWithNewAccount(
        cloudAccount: ThemedCloudAccount,
        askQuestions: Boolean
    ) {
        val intent =
            ResetActivity.getLogoutWithNewAccountIntent(this, cloudAccount, askQuestions).also { it.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ) }
        runCatching { startActivity(intent) }.onFailure { logoutWithNewAccount(cloudAccount, false) }
    }

    override fun startResetOrLogoutFlowWithNewAccount(cloudAccount: ThemedCloudAccount) {
        val intent =
            ResetActivity.getResetOrLogoutWithNewAccountIntent(this, cloudAccount).also { it.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ) }
        // When the activity cannot start, this combined flow falls back to a logout, not a reset.
        runCatching { startActivity(intent) }.onFailure { logoutWithNewAccount(cloudAccount, false) }
    }

    override fun resetWithNewAccount(cloudAccount: ThemedCloudAccount, wasUserInitiated: Boolean) {
        // The lambda is passed to the inherited resetOrLogout. Its call into cloudTerminator
        // restarts the process with the new account, and it is the same in reset and logout modes.
        resetOrLogout(ResetMode.Reset, wasUserInitiated) {
            cloudTerminator.restartProcessWithNewAccount(cloudAccount)
        }
    }

    override fun logoutWithNewAccount(cloudAccount: ThemedCloudAccount, wasUserInitiated: Boolean) {
        resetOrLogout(ResetMode.Logout, wasUserInitiated) {
            cloudTerminator.restartProcessWithNewAccount(cloudAccount)
        }
    }

    override fun backupCurrentUser(cb: CloudNecromancer.OnBackupComplete): Disposable {
        // Adapts the lambda-based native backup callback to OnBackupComplete; the returned
        // Disposable comes straight from the native backup service.
        return NativeBackupServiceCloud.backupCurrentUser { cb.onBackupComplete(it) }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun prepareForPlatformReset(mode: ResetMode, wasUserInitiated: Boolean) {
        // Inherited preparation runs before the cloud-specific teardown below.
        super.prepareForPlatformReset(mode, wasUserInitiated)

        // Cancelling first keeps the logged-out notification shown next from being cleared along
        // with the rest.
        notificationService.cancelAllNotifications()
        // if not initiated by user, show notification
        if (!wasUserInitiated && mode == ResetMode.Logout) {
            notificationService.showYouHaveBeenLoggedOutNotification()
        }

        RingtoneHandler.getInstance().reset()
        QuickDialUtil.reset()
        DorvezoWebView.destroyAndWipeAllWebViews()

        try {
            // Only PhoneAccountException is swallowed; any other exception from this call leaves
            // the method.
            phoneAccountService.changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.None)
        } catch (e: PhoneAccountService.PhoneAccountException) {
            // Ignored; the reset continues
        }

        // Outgoing call handling is touched only on Android 10 (API 29) and later. The preference
        // reset also needs an initialized Instance, while updatePreferences runs regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Instance.isInitialized()) CloudphonePreferences.instance().resetOutgoingCallHandling()
            CallRedirectionServiceImp.updatePreferences()
        }
    }
}
