/*
 * Shows one call and drives it. onCreate picks the call and wires answer, decline and hang up to
 * Instance.Calls. It then renders the call once, and again on each of its state changes, through
 * showCall, which closes the screen once the state is terminal. Custom buttons come from a
 * CallScreenConfigUseCase flow and are rebuilt on each emission. The state listener registered in
 * onCreate is released in onDestroy.
 */
package cz.dorvezo.softphone.call

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.gui.databinding.ActivityCallBinding
import cz.dorvezo.softphone.call.pip.PictureInPictureActivityCompat
import cz.dorvezo.softphone.call.pip.PictureInPictureUiStateCompat
import cz.dorvezo.softphone.call.usecase.CallScreenConfigUseCase
import cz.dorvezo.softphone.functions.CallButtonService
import cz.dorvezo.softphone.functions.data.FunctionsButtonInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import cz.dorvezo.libsoftphone.glide.asImageAsset
import cz.dorvezo.softphone.functions.usecase.FunctionButtonsUseCase
import cz.dorvezo.startup.Embryo
import kotlinx.coroutines.launch

/**
 * The call screen, opened for the call whose event id the intent carries in "eventId" (else for
 * the latest call that has not ended): its party, its state, answer and decline while it rings,
 * hang up while it is in progress, and its custom buttons. It closes when the call ends.
 */
internal class CallActivity : PictureInPictureActivityCompat() {
    private lateinit var binding: ActivityCallBinding
    private var callStateListener: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        enablePictureInPictureMode {
            autoTransitionToPip = true
        }

        // With no extra the id is -1. When no call has that id, the fallback picks the newest call
        // that has not ended, since getCalls lists the oldest first.
        val eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1)
        val calls = Instance.Calls.getCalls()
        // When nothing matches, onCreate returns before any listener or collection starts, so
        // onDestroy finds callStateListener null.
        val call = calls.firstOrNull { it.eventId == eventId }
            ?: calls.lastOrNull { !Instance.Calls.getState(it).isTerminal } ?: return finish()
        // Video is accepted only when the call offered it; answering without video also clears
        // that offer.
        binding.callAnswer.setOnClickListener { Instance.Calls.answerIncoming(call, Instance.Calls.offersIncomingVideo(call)) }
        binding.callDecline.setOnClickListener { Instance.Calls.rejectIncoming(call) }
        binding.callHangup.setOnClickListener { Instance.Calls.close(call) }
        // Rendering before the listener is added covers a call that has already ended: showCall
        // then finishes the screen at once.
        showCall(call, Instance.Calls.getState(call))
        // The listener hears every call's changes, so only this call's event id is rendered.
        callStateListener = Listeners.add(Listeners.OnCallStateChanged { event, state ->
            if (event.eventId == call.eventId) showCall(event, state)
        })

        val config = CallScreenConfigUseCase(Embryo.getService(CallButtonService::class.java), FunctionButtonsUseCase())
        // Collection stops with the activity's lifecycle, and each emitted list replaces the
        // buttons shown.
        lifecycleScope.launch {
            config.getCustomCallControls(CallScreenConfigUseCase.CallScreenScope.Call.fromCallEvent(call))
                .collect { showButtons(it) }
        }
    }

    override fun onDestroy() {
        // Disposed before super; otherwise the listener keeps a reference to this activity and
        // would redraw its views after destruction.
        callStateListener?.dispose()
        super.onDestroy()
    }

    private fun showCall(call: CallEvent, state: Call.State) {
        val user = call.remoteUser
        // Shows the display name when it is non-empty, else the transport URI, else an empty
        // string; a name of "" therefore shows the URI.
        binding.callParty.text = user?.displayName?.takeIf { it.isNotEmpty() } ?: user?.transportUri.orEmpty()
        binding.callState.text = state.name
        // Answer and decline show only in IncomingRinging; every other state, Trying included,
        // shows hang up instead.
        val ringing = state == Call.State.IncomingRinging
        binding.callAnswer.isVisible = ringing
        binding.callDecline.isVisible = ringing
        binding.callHangup.isVisible = !ringing
        if (state.isTerminal) finish()
    }

    private fun showButtons(buttons: List<FunctionsButtonInfo>) {
        binding.callButtons.removeAllViews()
        buttons.forEach { info ->
            binding.callButtons.addView(Button(this).apply {
                text = info.title
                isEnabled = info.enabled
                info.icon?.let { icon ->
                    Glide.with(this).asImageAsset().load(icon).into(object : CustomTarget<Drawable>(ICON_SIZE, ICON_SIZE) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) =
                            setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)

                        // Once Glide clears the image, the released drawable is replaced with the
                        // placeholder, which may be null and so remove the icon.
                        override fun onLoadCleared(placeholder: Drawable?) =
                            setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null)
                    })
                }
            })
        }
    }

    override fun onPictureInPictureStateChanged(state: PictureInPictureUiStateCompat) {
        // In picture-in-picture only the party and state stay visible.
        binding.callButtons.visibility = if (state.isInPictureInPictureMode) View.GONE else View.VISIBLE
    }

    companion object {
        const val EXTRA_EVENT_ID = "eventId"
        private const val ICON_SIZE = 48
    }
}
