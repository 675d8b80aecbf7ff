package cz.dorvezo.softphone.call

import android.os.Bundle
import android.view.View
import cz.dorvezo.gui.databinding.ActivityCallBinding
import cz.dorvezo.softphone.call.pip.PictureInPictureActivityCompat
import cz.dorvezo.softphone.call.pip.PictureInPictureUiStateCompat

/**
 * The call screen, opened for the call whose event id the intent carries in "eventId".
 */
internal class CallActivity : PictureInPictureActivityCompat() {
    private lateinit var binding: ActivityCallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        enablePictureInPictureMode {
            autoTransitionToPip = true
        }
    }

    override fun onPictureInPictureStateChanged(state: PictureInPictureUiStateCompat) {
        // In picture-in-picture only the party and state stay visible.
        binding.callButtons.visibility = if (state.isInPictureInPictureMode) View.GONE else View.VISIBLE
    }

    companion object {
        const val EXTRA_EVENT_ID = "eventId"
    }
}
