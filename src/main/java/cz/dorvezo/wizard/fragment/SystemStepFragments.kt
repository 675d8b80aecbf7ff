/*
 * Two kinds of steps that ask the system for something: runtime permissions through the permission
 * dialog, and special access through a system settings screen. In both, onAgree launches the
 * request and returns false. The result callback then reports the flow finished, so the wizard
 * moves on whatever the user chose. Concrete steps supply only the permission group, lowest API
 * level, ID and title, or else the grant check and the settings intent.
 */
package cz.dorvezo.wizard.fragment

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.Permissions

/**
 * A step that asks for a runtime [permission] group (from API [minSdk] on) when Next is pressed,
 * and moves on whatever the user answers.
 */
abstract class PermissionWizardFragment(
    private val permission: Permission,
    private val minSdk: Int,
    private val hiveId: String,
    @StringRes title: Int,
) : WizardFragment() {
    /**
     * Registered as a field initializer, before the fragment is created, as the activity result
     * API requires. The answer is ignored, and its arrival only ends the step.
     */
    private val request = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        listener.onFragmentFlowFinished(this)
    }

    init {
        // There is no "text" argument, so the default page shows only the title and image.
        arguments = bundleOf("title" to title, "image" to R.drawable.ic_wizard_step)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener.setNextButtonEnabled(true)
    }

    /**
     * Below minSdk the step is skipped. Example: NotificationPermissionFragment passes TIRAMISU,
     * the level where that permission first exists.
     */
    override fun shouldBeShown(context: Context): Boolean =
        Build.VERSION.SDK_INT >= minSdk && !permission.isGranted()

    override fun onAgree(context: Context): Boolean {
        // Checked again when Next is pressed. A group granted while the step was on screen
        // advances the wizard without a dialog.
        if (!shouldBeShown(context)) return true
        // All strings of the group go in one request. The call returns at once, and the callback
        // above fires when the dialog closes.
        request.launch(permission.permissionStrings)
        return false
    }

    override fun getHiveID(): String = hiveId
}

/**
 * A step for a setting that only the system settings screen grants: Next opens that screen and the
 * wizard moves on when the user comes back.
 */
abstract class SettingsWizardFragment(
    private val hiveId: String,
    @StringRes title: Int,
) : WizardFragment() {
    /**
     * The settings screen's result code carries nothing useful here. Returning from the screen is
     * what ends the step.
     */
    private val request = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        listener.onFragmentFlowFinished(this)
    }

    init {
        arguments = bundleOf("title" to title, "image" to R.drawable.ic_wizard_step)
    }

    /** Whether the setting is already as the app needs it. */
    protected abstract fun isGranted(context: Context): Boolean

    protected abstract fun settingsIntent(context: Context): Intent

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener.setNextButtonEnabled(true)
    }

    override fun shouldBeShown(context: Context): Boolean = !isGranted(context)

    override fun onAgree(context: Context): Boolean {
        // As with permissions, access granted in the meantime means no settings screen and an
        // immediate advance.
        if (isGranted(context)) return true
        request.launch(settingsIntent(context))
        return false
    }

    override fun getHiveID(): String = hiveId

    /**
     * The package URI points each settings action at this app's own entry.
     */
    protected fun Context.packageUri(): Uri = Uri.parse("package:$packageName")
}

class NotificationPermissionFragment : PermissionWizardFragment(
    Permission(Manifest.permission.POST_NOTIFICATIONS), Build.VERSION_CODES.TIRAMISU,
    "notification_permission", R.string.wizard_notification_permission,
)

class MicrophonePermissionFragment : PermissionWizardFragment(
    Permission(Manifest.permission.RECORD_AUDIO), Build.VERSION_CODES.M,
    "microphone_permission", R.string.wizard_microphone_permission,
)

class PhonePermissionFragment : PermissionWizardFragment(
    Permissions.PHONE, Build.VERSION_CODES.M,
    "phone_permission", R.string.wizard_phone_permission,
)

class ContactsPermissionFragment : PermissionWizardFragment(
    Permissions.CONTACT, Build.VERSION_CODES.M,
    "contacts_permission", R.string.wizard_contacts_permission,
)

class LocationPermissionFragment : PermissionWizardFragment(
    Permissions.LOCATION, Build.VERSION_CODES.M,
    "location_permission", R.string.wizard_location_permission,
)

class BluetoothPermissionFragment : PermissionWizardFragment(
    Permissions.BLUETOOTH, Build.VERSION_CODES.S,
    "bluetooth_permission", R.string.wizard_bluetooth_permission,
)

class FullscreenNotificationPermissionFragment : SettingsWizardFragment(
    "fullscreen_notification_permission", R.string.wizard_fullscreen_notification_permission,
) {
    /**
     * Before UPSIDE_DOWN_CAKE there is no such access to grant, so the step counts as done.
     */
    override fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    override fun settingsIntent(context: Context) =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, context.packageUri())
}

class AlarmPermissionFragment : SettingsWizardFragment(
    "alarm_permission", R.string.wizard_alarm_permission,
) {
    /**
     * Before S exact alarms need no special access, so the check passes outright.
     */
    override fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    override fun settingsIntent(context: Context) =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, context.packageUri())
}

class IgnoreBatteryOptimizationFragment : SettingsWizardFragment(
    "ignore_battery_optimization", R.string.wizard_ignore_battery_optimization,
) {
    /**
     * There is no version gate. The step shows on any device where the app is still subject to
     * battery optimization.
     */
    override fun isGranted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    override fun settingsIntent(context: Context) =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, context.packageUri())
}

/**
 * On makers whose systems stop background apps unless allowed, Next opens the app's system page
 * where the user allows the app to run in the background.
 */
class OEMFragment : SettingsWizardFragment("oem", R.string.wizard_oem) {
    /**
     * The maker string is lower-cased before the lookup. On any maker not in the set the step
     * counts as granted and is never shown.
     */
    override fun isGranted(context: Context): Boolean =
        Build.MANUFACTURER.lowercase() !in RESTRICTIVE_MANUFACTURERS

    override fun settingsIntent(context: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, context.packageUri())

    private companion object {
        val RESTRICTIVE_MANUFACTURERS = setOf("xiaomi", "huawei", "honor", "oppo", "vivo", "oneplus", "realme", "meizu", "asus")
    }
}
