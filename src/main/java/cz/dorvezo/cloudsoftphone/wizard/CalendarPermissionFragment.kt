/*
 * Wizard step that requests READ_CALENDAR, passing API level M, an identifier string and a text
 * resource to PermissionWizardFragment.
 */
package cz.dorvezo.cloudsoftphone.wizard

import android.Manifest
import android.os.Build
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.wizard.fragment.PermissionWizardFragment

class CalendarPermissionFragment : PermissionWizardFragment(
    Permission(Manifest.permission.READ_CALENDAR), Build.VERSION_CODES.M,
    "calendar_permission", R.string.wizard_calendar_permission,
)
