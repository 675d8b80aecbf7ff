/*
 * Drives the step sequence. Each Next press that is agreed, and each finished flow, calls
 * stepDone. stepDone records the step's ID in shared preferences and in this run's set, then
 * showNextStep picks the next step and swaps in a new instance of its class. In first-run mode the
 * pending list is rebuilt from the stored set on every step. With EXTRA_STEPS, only this run's set
 * and shouldBeShown decide, so a step done in an earlier run can appear again.
 */
package cz.dorvezo.wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.ActivityWizardBinding
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.startup.Embryo
import cz.dorvezo.wizard.fragment.WizardFragment

/**
 * Shows the steps of [WizardFragmentService] one after another, each while it should be shown and
 * has not been done yet, then opens HomeActivity. A step is done once Next is agreed to or the
 * step reports its flow finished; done steps are remembered. Opened with [EXTRA_STEPS], it shows
 * those named steps that should be shown, each once, and then closes.
 */
class WizardActivity : AppCompatActivity(), WizardFragment.Listener {
    private lateinit var binding: ActivityWizardBinding

    /** The named steps done in this run. */
    private val doneHere = mutableSetOf<String>()

    /**
     * Looked up in the fragment manager rather than stored, so after recreation it is the restored
     * step.
     */
    private val current: WizardFragment?
        get() = supportFragmentManager.findFragmentById(R.id.wizard_content) as? WizardFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWizardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.wizardNext.setOnClickListener {
            // false means the step has started its own work, a permission request or a settings
            // screen, and will report later through onFragmentFlowFinished.
            current?.let { if (it.onAgree(this)) stepDone(it) }
        }
        // On recreation the restored step stays in place. Only the button label, which the
        // fragment does not own, is set again, and the step's onViewCreated re-enables the button.
        if (savedInstanceState == null) {
            showNextStep()
        } else {
            current?.let { updateNextButtonText(it) }
        }
    }

    override fun setNextButtonEnabled(enabled: Boolean) {
        binding.wizardNext.isEnabled = enabled
    }

    /**
     * The identity check drops a report from a step that is no longer current, so a late result
     * cannot skip the step that replaced it.
     */
    override fun onFragmentFlowFinished(fragment: WizardFragment) {
        // posted: the step may report from inside its own work (a dialog's result before it
        // dismisses), which the step change must not cut short
        binding.root.post { if (fragment === current) stepDone(fragment) }
    }

    private fun stepDone(fragment: WizardFragment) {
        // Persisted before moving on, so the step is not offered again on a later start even in
        // EXTRA_STEPS mode.
        markDone(this, fragment)
        doneHere += fragment.getHiveID()
        showNextStep()
    }

    private fun showNextStep() {
        // Read on every call. null selects first-run mode, which is driven by the stored done set.
        val names = intent.getStringArrayListExtra(EXTRA_STEPS)
        val next = if (names == null) pendingSteps(this).firstOrNull() else Embryo.getService(WizardFragmentService::class.java)
            .buildFragmentCollection(names).firstOrNull { it.getHiveID() !in doneHere && it.shouldBeShown(this) }
        // Example: if EXTRA_STEPS names one permission step that is already granted, next is null
        // at once and the activity closes without opening HomeActivity.
        if (next == null) {
            if (names == null) startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        // Stays disabled until the new step enables it, so a quick second tap cannot act on the
        // step being replaced.
        binding.wizardNext.isEnabled = false
        updateNextButtonText(next)
        // a fresh instance: the service hands out the same one each time, and a step once destroyed
        // can no longer ask for its permission
        supportFragmentManager.beginTransaction()
            .replace(R.id.wizard_content, supportFragmentManager.fragmentFactory.instantiate(classLoader, next.javaClass.name), next.getHiveID())
            .commitNow()
    }

    private fun updateNextButtonText(fragment: WizardFragment) {
        // A step's own label, such as the EULA step's agree text, wins. null falls back to the
        // default Next string.
        binding.wizardNext.text = fragment.getNextButtonText(this) ?: getString(R.string.wizard_next)
    }

    companion object {
        /** The names of the steps to show (e.g. "PhonePermission") in place of the first-run ones. */
        const val EXTRA_STEPS = "steps"
        private const val PREFS = "cz.dorvezo.wizard.WizardActivity"
        private const val DONE_STEPS = "doneSteps"

        /** The steps still to show: those that should be shown and are not done. */
        private fun pendingSteps(context: Context): List<WizardFragment> {
            // Read once, so every step is filtered against the same snapshot.
            val done = doneSteps(context)
            return Embryo.getService(WizardFragmentService::class.java).buildFragmentCollection()
                .filter { it.getHiveID() !in done && it.shouldBeShown(context) }
        }

        /**
         * orEmpty makes a first run, with nothing stored, count as no steps done.
         */
        private fun doneSteps(context: Context): Set<String> =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(DONE_STEPS, null).orEmpty()

        private fun markDone(context: Context, fragment: WizardFragment) {
            // A new set is written instead of changing the stored one, because the set
            // getStringSet returns must not be modified in place. apply() writes in the
            // background.
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putStringSet(DONE_STEPS, doneSteps(context) + fragment.getHiveID()).apply()
        }

        /** Opens the wizard from [activity] when a step is pending; true when it did. */
        @JvmStatic
        fun startIfNeeded(activity: Activity): Boolean {
            // Builds the same list the first-run wizard walks. When every step is done or not
            // needed, the caller carries on without the wizard.
            if (pendingSteps(activity).isEmpty()) return false
            activity.startActivity(Intent(activity, WizardActivity::class.java))
            return true
        }
    }
}
