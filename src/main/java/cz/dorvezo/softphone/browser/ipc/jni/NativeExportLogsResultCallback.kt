package cz.dorvezo.softphone.browser.ipc.jni

import android.net.Uri

/**
 * Gets the exported logs from the native mediator; null when nothing could be exported.
 */
fun interface NativeExportLogsResultCallback {
    fun onResult(resultUri: Uri?)
}
