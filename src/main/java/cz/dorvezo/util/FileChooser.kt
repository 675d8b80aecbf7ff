/*
 * Puts the two AndroidX document-picking contracts behind one callback API. chooseFiles stores the
 * callback and launches the single or the multiple picker. Both launchers' results go through
 * deliver, which hands them to the stored callback once.
 */
package cz.dorvezo.util

import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Lets the user pick documents through the system picker. Created while its activity is created,
 * since AndroidX registers result launchers only then.
 */
class FileChooser(activityResultCaller: ActivityResultCaller) {
    /**
     * At most one waiting callback; it is cleared before it runs, so each callback gets exactly
     * one answer.
     */
    private var pending: ((List<Uri>?) -> Unit)? = null
    private val single: ActivityResultLauncher<Array<String>> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            deliver(uri?.let { listOf(it) })
        }
    private val multiple: ActivityResultLauncher<Array<String>> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            deliver(uris.ifEmpty { null })
        }

    /**
     * Picks files of the MIME types (any when empty); [onResult] gets null when the user picked
     * nothing. A new request answers a still pending one with null.
     */
    fun chooseFiles(mimeTypes: List<String>, allowMultiple: Boolean, onResult: (List<Uri>?) -> Unit) {
        // A still waiting request is answered with null before it is replaced, so its caller isn't
        // left waiting.
        deliver(null)
        pending = onResult
        val types = mimeTypes.ifEmpty { listOf("*/*") }.toTypedArray()
        if (allowMultiple) multiple.launch(types) else single.launch(types)
    }

    private fun deliver(uris: List<Uri>?) {
        val callback = pending ?: return
        pending = null
        callback(uris)
    }
}
