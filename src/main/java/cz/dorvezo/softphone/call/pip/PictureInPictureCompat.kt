/*
 * Picture-in-picture control for a screen: enabling takes a lambda that configures a
 * PictureInParamsCompat, and state changes arrive as PictureInPictureUiStateCompat values.
 */
package cz.dorvezo.softphone.call.pip

/**
 * Picture-in-picture as a screen offers it, on every API level.
 */
interface PictureInPictureCompat {
    fun enablePictureInPictureMode(scope: PictureInParamsCompat.() -> Unit)
    fun disablePictureInPictureMode()
    fun isPictureInPictureModeEnabled(): Boolean
    fun isInPictureInPicture(): Boolean
    fun transitionToPictureInPicture()
    fun onPictureInPictureStateChanged(state: PictureInPictureUiStateCompat)
}
