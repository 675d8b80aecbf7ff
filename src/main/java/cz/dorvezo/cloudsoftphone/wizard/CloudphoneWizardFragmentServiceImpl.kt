/*
 * Adjusts which setup wizard screens appear, adding a lazily built calendar permission step.
 */
package cz.dorvezo.cloudsoftphone.wizard

import android.text.TextUtils
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.util.Util
import cz.dorvezo.wizard.GuiSoftphoneWizardFragmentServiceImpl
import cz.dorvezo.wizard.fragment.EulaFragmentBase

class CloudphoneWizardFragmentServiceImpl : GuiSoftphoneWizardFragmentServiceImpl() {

    init {
        mFragmentFactories["CalendarPermission"] = lazy { CalendarPermissionFragment() }
    }

    override fun newEulaFragmentInstance(): EulaFragmentBase? {
        // With no EULA URL, agreement is marked as given and the step is skipped; without a
        // WebView the step is skipped too, but agreement stays unset.
        if (TextUtils.isEmpty(GuiPreferences.instance().eulaUrl.get())) {
            GuiPreferences.instance().eulaAgreed.set(true)
            return null
        }

        return if (Util.isWebViewAvailable(this)) CloudEulaFragment() else null
    }

}
