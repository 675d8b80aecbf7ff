/*
 * The license step replaces the default page with its own layout and web view, loads the
 * configured address through the browser client, and enables Next at once. Agreeing stores a flag
 * in preferences, and shouldBeShown reads that flag to hide the step on later runs.
 */
package cz.dorvezo.wizard.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.browser.BrowserClient
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.WizardEulaFragmentBinding
import cz.dorvezo.preferences.GuiPreferences

/**
 * The EULA step: shows the page at the eulaUrl preference in a WebView; Next (Agree) records the
 * agreement in eulaAgreed.
 */
abstract class EulaFragmentBase : WizardFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = WizardEulaFragmentBinding.inflate(inflater, container, false)
        // the legacy browser client (deep links, error page, cookies)
        binding.eulaWebView.addWebViewClientWrapper(BrowserClient(requireContext()))
        // The address is read when the view is created, so a changed preference takes effect the
        // next time the step is shown.
        binding.eulaWebView.loadUrl(GuiPreferences.instance().eulaUrl.get())
        listener.setNextButtonEnabled(true)
        return binding.root
    }

    /**
     * Compared with true, so an unset (null) flag counts as not agreed.
     */
    override fun shouldBeShown(context: Context): Boolean = GuiPreferences.instance().eulaAgreed.get() != true

    override fun getNextButtonText(context: Context): String? = context.getString(R.string.wizard_eula_agree)

    override fun onAgree(context: Context): Boolean {
        // Stored before returning true, so the flag is set before the wizard's stepDone moves on.
        GuiPreferences.instance().eulaAgreed.set(true)
        return true
    }

    override fun getHiveID(): String = "eula"
}
