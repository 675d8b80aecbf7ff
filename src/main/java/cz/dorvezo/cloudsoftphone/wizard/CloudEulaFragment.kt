package cz.dorvezo.cloudsoftphone.wizard

import cz.dorvezo.wizard.fragment.EulaFragmentBase

/**
 * The cloud app's EULA step; it adds nothing to EulaFragmentBase.
 */
class CloudEulaFragment : EulaFragmentBase()
