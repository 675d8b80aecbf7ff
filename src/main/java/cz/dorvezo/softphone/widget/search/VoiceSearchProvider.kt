/*
 * Builds a voice search on top of an ActivityResultCaller: getVoiceSearch registers a launcher for
 * the speech recognizer and wraps it in a VoiceSearch object. Each startVoiceSearch stores its
 * callback and then launches the recognizer; the registered handler later maps the activity result
 * to null on cancel, success with the first phrase, or a failure.
 */
package cz.dorvezo.softphone.widget.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts

import kotlin.Result

interface VoiceSearchProvider: ActivityResultCaller {

    interface VoiceSearch {
        fun isAvailable(context: Context): Boolean

        fun startVoiceSearch(onQuery: (Result<String>?) -> Unit)
    }

    fun getVoiceSearch(): VoiceSearch {
        // One shared slot: only the callback from the most recent startVoiceSearch receives a
        // result, and it starts as a no-op.
        var onQueryCallback: ((Result<String>?) -> Unit) = {}

        // Registration happens here, so getVoiceSearch must be called before the caller reaches
        // STARTED, not when a search begins.
        val voiceRecognizerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when {
                // User cancelled the voice search
                result.resultCode == Activity.RESULT_CANCELED -> {
                    // Checked first, so a cancelled result reports null even if it carries data.
                    onQueryCallback(null)
                }
                // Take the first recognized phrase, if any
                result.data != null -> {
                    // An empty result list, or data from a non-cancel code without results,
                    // reports a failure naming the result code.
                    result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { query ->
                        onQueryCallback(Result.success(query))
                    } ?: onQueryCallback(Result.failure(Throwable("Recognition failed, result code ${result.resultCode}")))
                }
                else -> onQueryCallback(Result.failure(Throwable("No data in voice search result")))
            }
        }

        return object : VoiceSearch {
            /**
             * True when some installed activity can handle the recognizer intent; startVoiceSearch
             * does not check this itself.
             */
            override fun isAvailable(context: Context): Boolean =
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .resolveActivity(context.packageManager) != null

            override fun startVoiceSearch(onQuery: (Result<String>?) -> Unit) {
                // Stored before launching so the result handler routes to this request's callback.
                onQueryCallback = onQuery
                voiceRecognizerLauncher.launch(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                )
            }
        }
    }
}
