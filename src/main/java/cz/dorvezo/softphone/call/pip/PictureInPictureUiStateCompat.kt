/*
 * Snapshot of the picture-in-picture window: whether it is shown and whether it is stashed.
 */
package cz.dorvezo.softphone.call.pip

data class PictureInPictureUiStateCompat(
    val isInPictureInPictureMode: Boolean,
    val isStashed: Boolean,
)
