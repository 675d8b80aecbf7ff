package cz.dorvezo.wizard

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import cz.dorvezo.wizard.fragment.WizardFragment

/**
 * Builds the steps of the first-run wizard.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface WizardFragmentService : ApplicationServices.Service {
    /** The steps named by the initialWizardSteps preference, in its order. */
    fun buildFragmentCollection(): Collection<WizardFragment>

    /** The steps of the given names, looked up as the preference's are. */
    fun buildFragmentCollection(names: List<String>): Collection<WizardFragment>
}
