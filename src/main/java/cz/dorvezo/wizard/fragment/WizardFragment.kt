/*
 * Base for wizard steps. The host reads shouldBeShown, onAgree, getHiveID and getNextButtonText to
 * decide whether to show a step, how to label Next and when to advance. The step calls back
 * through listener to enable Next or to report that its own work is over. The default view fills
 * the title, text and image from arguments.
 */
package cz.dorvezo.wizard.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.databinding.WizardFragmentBinding
import cz.dorvezo.startup.Embryo

/**
 * One step of the wizard. The default page shows the "title", "text" and "image" arguments
 * (resource ids).
 * The hosting activity (or parent fragment) is the step's [Listener].
 */
abstract class WizardFragment : Fragment() {

    interface Listener {
        fun setNextButtonEnabled(enabled: Boolean)

        /** The step has done its work; the wizard moves on. */
        fun onFragmentFlowFinished(fragment: WizardFragment)
    }

    /**
     * A parent fragment that implements Listener takes precedence over the activity. Otherwise the
     * activity must implement it or the cast throws, and requireActivity throws when the step is
     * detached.
     */
    val listener: Listener
        get() = parentFragment as? Listener ?: requireActivity() as Listener

    /** Whether the step still has something to do. */
    open fun shouldBeShown(context: Context): Boolean = true

    /** Called when Next is pressed; true lets the wizard advance. */
    open fun onAgree(context: Context): Boolean = true

    /** The step's identity, stable across runs. */
    abstract fun getHiveID(): String

    /** The text of the Next button; null for the default. */
    open fun getNextButtonText(context: Context): String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = WizardFragmentBinding.inflate(inflater, container, false)
        // With no arguments an empty bundle is used, so every id reads as 0 and each view keeps
        // its layout default.
        val args = arguments ?: Bundle.EMPTY
        // 0 is never a valid resource id, so it marks an argument that was not given. For example,
        // the permission steps pass no text.
        args.getInt("title").takeIf { it != 0 }?.let { binding.wizardTitle.setText(it) }
        args.getInt("text").takeIf { it != 0 }?.let { binding.wizardText.setText(it) }
        args.getInt("image").takeIf { it != 0 }?.let { binding.wizardImage.setImageResource(it) }
        return binding.root
    }

    companion object {
        @JvmStatic
        fun <T> getService(cls: Class<T>): T = Embryo.getService(cls)
    }
}
