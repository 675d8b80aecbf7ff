/*
 * A wizard step shown when Google Play services are unavailable, with a message naming the app and
 * a Next button labelled as exit. onCreateView binds the progress bar and image that onAgree later
 * toggles, so onAgree needs the view to exist first. Agreeing disables Next, swaps the image for
 * the spinner and asks the Necromancer service to stop the SDK and kill the process.
 */
package cz.dorvezo.wizard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.WizardGooglePlayFragmentBinding
import cz.dorvezo.reset.Necromancer
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.isGooglePlayServicesAvailable
import cz.dorvezo.wizard.fragment.WizardFragment

class GooglePlaySupportFragment : WizardFragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var imageView: ImageView

    override fun shouldBeShown(context: Context): Boolean = !isGooglePlayServicesAvailable()

    override fun getNextButtonText(context: Context): String? = context.getString(R.string.exit)

    override fun onAgree(context: Context): Boolean {
        listener.setNextButtonEnabled(false)
        progressBar.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        Embryo.getService(Necromancer::class.java).stopSDKAndKillProcess()
        // Always false, even though the process is being shut down.
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        with(requireContext()) {
            // Enabled at once so the exit button works as soon as the step appears.
            listener.setNextButtonEnabled(true)
            val binding = WizardGooglePlayFragmentBinding.inflate(inflater, container, false)
            binding.description.text = getString(
                R.string.wizard_google_play_message,
                applicationInfo.loadLabel(packageManager)
            )
            progressBar = binding.progressBar
            imageView = binding.image
            binding.root
        }

    override fun getHiveID(): String = "google_play"
}
