/*
 * Steps that only show a title and a text from resources and let the user go on at once. Each
 * subclass fixes its step ID and its two strings. The private-space step additionally limits when
 * it appears.
 */
package cz.dorvezo.wizard

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.view.View
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import cz.dorvezo.gui.R
import cz.dorvezo.wizard.fragment.WizardFragment

/**
 * A step that only tells the user something; Next moves on.
 */
abstract class InfoWizardFragment(
    private val hiveId: String,
    @StringRes title: Int,
    @StringRes text: Int,
) : WizardFragment() {
    init {
        // Set in init, so every instance, including one the fragment factory creates afresh,
        // carries the arguments that WizardFragment's default page reads.
        arguments = bundleOf("title" to title, "text" to text, "image" to R.drawable.ic_wizard_step)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // There is nothing to wait for, so Next is enabled as soon as the view exists. The default
        // onAgree lets the wizard advance.
        listener.setNextButtonEnabled(true)
    }

    override fun getHiveID(): String = hiveId
}

class CustomInfoFragment : InfoWizardFragment("custom1", R.string.wizard_custom_info_title, R.string.wizard_custom_info_text)

class DeviceTypeFragment : InfoWizardFragment("device_type", R.string.wizard_device_type_title, R.string.wizard_device_type_text)

/**
 * Shown only when the app runs in Android's private space, whose locking stops incoming calls.
 */
class PrivateSpaceFragment : InfoWizardFragment("private_space", R.string.wizard_private_space_title, R.string.wizard_private_space_text) {
    /**
     * isPrivateProfile exists only from VANILLA_ICE_CREAM on, so the version check must
     * short-circuit first on older systems.
     */
    override fun shouldBeShown(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            context.getSystemService(UserManager::class.java).isPrivateProfile
}
