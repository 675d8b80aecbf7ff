/*
 * A wizard step that asks the user to confirm their age in a dialog and lets the wizard move on
 * only after confirmation. Creating the view opens the dialog, and its callback sets the flag,
 * enables Next and reports the flow finished; shouldBeShown and onAgree both read that flag.
 */
package cz.dorvezo.wizard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import cz.dorvezo.agesignals.service.AgeSignalsService
import cz.dorvezo.gui.R
import cz.dorvezo.softphone.ageverification.AgeVerificationDialog
import cz.dorvezo.wizard.fragment.WizardFragment

class AgeVerificationFragment : WizardFragment() {

    /**
     * Set only in the dialog callback; once true, shouldBeShown returns false and onAgree returns
     * true.
     */
    private var isAgeVerified = false

    init {
        arguments = bundleOf(
            "title" to R.string.age_verification_title,
            "image" to R.drawable.ic_adult_24px,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The dialog is opened each time the view is created.
        AgeVerificationDialog.show(childFragmentManager) {
            isAgeVerified = true
            listener.setNextButtonEnabled(true)
            // The flag is set first, so onAgree already returns true when the wizard reacts to
            // this call.
            listener.onFragmentFlowFinished(this)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun shouldBeShown(context: Context): Boolean {
        // The service is queried only while the step is still unverified.
        return !isAgeVerified && WizardFragment.getService(AgeSignalsService::class.java).shouldVerifyAgeSignals()
    }

    override fun onAgree(context: Context): Boolean {
        return isAgeVerified
    }

    override fun getHiveID(): String = "age_verification"
    override fun getNextButtonText(context: Context): String? = null
}
