/*
 * Base activity that holds one mutable set of picture-in-picture settings and an on/off flag, and
 * routes every entry into picture-in-picture through them. Enabling edits the settings with a
 * block and pushes them to the platform on Android O and later. Disabling clears only the flag and
 * auto-enter, so the rect and actions carry into the next enable. Entry happens on an explicit
 * request, or when the system asks or the user leaves if auto-transition is set. All mode and
 * UI-state callbacks are reported through onPictureInPictureStateChanged.
 */
package cz.dorvezo.softphone.call.pip

import android.app.PictureInPictureParams
import android.app.PictureInPictureUiState
import android.content.res.Configuration
import android.os.Build
import android.util.Rational

import androidx.annotation.RequiresApi

import cz.dorvezo.ali.APIUtil
import cz.dorvezo.softphone.app.SoftphoneActivity

internal abstract class PictureInPictureActivityCompat : SoftphoneActivity(), PictureInPictureCompat {
    private var isPipEnabled = false
    private val params = PictureInParamsCompat()

    /**
     * Fields the block leaves alone keep their values from earlier calls.
     */
    override fun enablePictureInPictureMode(scope: PictureInParamsCompat.() -> Unit) {
        isPipEnabled = true
        params.scope()

        setPictureInPictureParamsCompat(params)
    }

    override fun disablePictureInPictureMode() {
        isPipEnabled = false
        params.autoTransitionToPip = false

        setPictureInPictureParamsCompat(params)
    }

    override fun isPictureInPictureModeEnabled(): Boolean = isPipEnabled

    override fun isInPictureInPicture(): Boolean = isInPictureInPictureMode

    override fun transitionToPictureInPicture() {
        // Explicit requests do nothing while disabled.
        if (!isPipEnabled) return

        enterPictureInPictureCompat(params)
    }

    override fun onPictureInPictureRequested(): Boolean {
        // Returns true on every path, even when nothing is entered.
        if (!isPipEnabled) return true

        if (params.autoTransitionToPip) {
            enterPictureInPictureCompat(params)
        }
        return true
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (!isPipEnabled) return

        if (params.autoTransitionToPip) {
            enterPictureInPictureCompat(params)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        onPictureInPictureStateChanged(
            PictureInPictureUiStateCompat(
                isInPictureInPictureMode = isInPictureInPictureMode,
                isStashed = false,
            )
        )
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        onPictureInPictureStateChanged(
            PictureInPictureUiStateCompat(
                isInPictureInPictureMode = isInPictureInPictureMode,
                isStashed = false,
            )
        )
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onPictureInPictureUiStateChanged(pipState: PictureInPictureUiState) {
        super.onPictureInPictureUiStateChanged(pipState)

        // Only this callback reports stashing; the mode-change ones always pass false.
        onPictureInPictureStateChanged(
            PictureInPictureUiStateCompat(
                isInPictureInPictureMode = isInPictureInPictureMode,
                isStashed = pipState.isStashed,
            )
        )
    }


    private fun setPictureInPictureParamsCompat(params: PictureInParamsCompat) {
        APIUtil.ifAPI(Build.VERSION_CODES.O) {
            // Platform exceptions are caught and dropped, so callers get no signal that the
            // settings were not applied.
            runCatching {
                setPictureInPictureParams(params.toApiParams())
            }
        }
    }

    private fun enterPictureInPictureCompat(params: PictureInParamsCompat) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPictureInPictureMode(params.toApiParams())
            } else {
                // This overload takes no settings, so the rect, ratio and actions are not applied
                // before O.
                @Suppress("DEPRECATION")
                enterPictureInPictureMode()
            }
        }
    }

    private fun PictureInParamsCompat.toApiParams(): PictureInPictureParams {
        return PictureInPictureParams.Builder().apply {
            setSourceRectHint(this@toApiParams.pipRect)
            this@toApiParams.pipRect?.let {
                val ratio = Rational(it.width(), it.height())
                // A 1080x1920 rect gives 0.5625 and is set; a 1920x200 rect gives 9.6 and no ratio
                // is set.
                if (ratio.isValid()) {
                    setAspectRatio(ratio)
                }
            }

            // From S the system can enter picture-in-picture on its own, alongside the
            // onUserLeaveHint path used on every version.
            APIUtil.ifAPI(Build.VERSION_CODES.S) {
                setAutoEnterEnabled(this@toApiParams.autoTransitionToPip)
                setSeamlessResizeEnabled(true)
            }

            APIUtil.ifAPI(Build.VERSION_CODES.TIRAMISU) {
                setCloseAction(this@toApiParams.pipCloseAction)
            }

            setActions(this@toApiParams.pipActions)
        }.build()
    }

    // Aspect ratios outside this range are rejected by the platform
    private fun Rational.isValid(): Boolean {
        return toFloat() in 0.41841003f..2.39f
    }
}
