/*
 * A mutable holder that callers fill in through the receiver lambda of enablePictureInPictureMode;
 * every field starts off or empty.
 */
package cz.dorvezo.softphone.call.pip

import android.app.RemoteAction
import android.graphics.Rect

/**
 * The picture-in-picture settings a screen asks for; turned into PictureInPictureParams.
 */
class PictureInParamsCompat {
    var autoTransitionToPip: Boolean = false
    var pipRect: Rect? = null
    var pipCloseAction: RemoteAction? = null
    var pipActions: List<RemoteAction> = emptyList()
}
