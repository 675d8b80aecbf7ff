package cz.dorvezo.softphone.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.dorvezo.gui.databinding.ActivityHomeBinding
import cz.dorvezo.wizard.WizardActivity

/**
 * The program's main screen.
 */
class HomeActivity : cz.dorvezo.app.Activity() {
    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // first run: the wizard's steps come first, and it comes back here when done
        if (savedInstanceState == null && WizardActivity.startIfNeeded(this)) finish()
    }

    companion object {
        /** The newly imported account has been shown to the user (its form was opened). */
        @Volatile
        @JvmStatic
        var newAccountShown = false
            private set

        @JvmStatic
        fun setNewAccountShown() {
            newAccountShown = true
        }
    }
}
