/*
 * The EULA step this module creates, with EulaFragmentBase behaviour unchanged.
 */
package cz.dorvezo.wizard

import cz.dorvezo.wizard.fragment.EulaFragmentBase

class GuiSoftphoneEulaFragment : EulaFragmentBase()
