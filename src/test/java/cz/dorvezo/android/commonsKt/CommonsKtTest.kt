/*
 * Exercises the Kotlin helper extensions of the commons package under Robolectric. The tests cover
 * permissions, Bundle conversion and filtering, file names and MIME types, and Base64 encoding of
 * streams. They also cover saving and restoring spans, LiveData observed as a disposable, flows
 * folded into one state, callback flows, Uri filtering and locale parsing. Each test builds its
 * own inputs and checks the helper's result directly; only the LiveData test depends on draining
 * the main looper.
 */
package cz.dorvezo.android.commonsKt

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.lifecycle.MutableLiveData
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.android.commonsKt.UriFilter.Companion.filter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class CommonsKtTest {
    /**
     * A getter rather than a stored value, so each use asks the provider for the application of
     * the current test run.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun permissionsFollowGrantsAndManifest() {
        assertFalse(context.checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO))
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(context.checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO))
        // This checks the manifest, not runtime grants: a permission the manifest does not declare
        // must read as absent.
        assertFalse(context.checkPermissionInManifest(Manifest.permission.BODY_SENSORS))
    }

    @Test
    fun bundleMapsAndFilter() {
        val bundle = Bundle().apply { putString("a", "1"); putString("b", "2") }
        assertEquals(mapOf("a" to "1", "b" to "2"), bundle.toStringMap())
        // The filtered result is a separate Bundle: it holds only the kept key, while the size
        // check below shows the source still has both.
        val kept = bundle.filter { key, _ -> key == "b" }
        assertEquals(setOf("b"), kept.keySet())
        assertEquals(2, bundle.size())
    }

    @Test
    fun fileNamesAndMimeTypes() {
        // Only the part after the last dot counts, so a double extension yields its final segment.
        assertEquals("gz", getFileExtension("a.tar.gz"))
        // A dot in a directory name is not the file's extension, so a file name without a dot
        // gives an empty result.
        assertEquals("", getFileExtension("dir.d/file"))
        assertEquals("text/plain", getMimeType("x.log"))
        // A name with no extension falls back to the generic binary type.
        assertEquals("application/octet-stream", getMimeType("noextension"))
        assertEquals("report.pdf", getFileNameFromUri(context, Uri.parse("file:///sdcard/report.pdf")))

        // a content Uri whose display name has no dot: on API 26 and lower its type is guessed from that name
        cz.dorvezo.clearFileProviderRoots()
        val file = java.io.File(context.filesDir, "recordings/photo").apply { parentFile!!.mkdirs(); writeText("x") }
        val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val sdk = android.os.Build.VERSION.SDK_INT
        // Robolectric's ReflectionHelpers overwrite the static SDK level so the helper takes its
        // path for API 26. The saved level is restored in finally, so later tests see the real
        // value even if the assertion fails.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 26)
        try {
            // The name comes from the content Uri's display name, which here has no extension.
            assertEquals("photo", getFileNameFromUri(context, uri))
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
            cz.dorvezo.clearFileProviderRoots()
        }
    }

    @Test
    fun streamsEncodeWhole() {
        // Two streams joined in sequence make sure the helper reads until the very end, across the
        // boundary between sources.
        val stream = java.io.SequenceInputStream("ab".byteInputStream(), "cd".byteInputStream())
        // The expected value uses NO_WRAP, so the helper's output must contain no line breaks.
        assertEquals(android.util.Base64.encodeToString("abcd".toByteArray(), android.util.Base64.NO_WRAP), stream.encodeAsString())
    }

    @Test
    fun spansSaveAndRestoreIncludingTheLastCharacter() {
        val text = SpannableString("abc")
        val bold = StyleSpan(1)
        // The span covers only the last character, from 2 to 3, the edge case where the span ends
        // exactly at the text length.
        text.setSpan(bold, 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val saved = text.getAllSpans()
        assertEquals(1, saved.size)
        val copy = SpannableString("abc")
        // Reapplying the saved spans to a fresh text of the same length must keep both ends, 2 and
        // 3.
        copy.setSpans(saved)
        assertEquals(2, copy.getSpanStart(bold))
        assertEquals(3, copy.getSpanEnd(bold))

        // a text without a selection restores as one without a selection
        SpannableString("abc").getSelectionSpan().setTo(copy)
        // Selection reports -1 when the text has no selection span.
        assertEquals(-1, android.text.Selection.getSelectionStart(copy))
    }

    @Test
    fun liveDataObserverStopsWhenDisposed() {
        val data = MutableLiveData(1)
        val seen = mutableListOf<Int>()
        // The initial value 1 arrives on subscribe, then 2. After dispose, 3 must not arrive even
        // once the looper is drained.
        val disposable = LiveDataToDisposableAdapter.observeForever(data) { seen += it }
        data.value = 2
        disposable.dispose()
        data.value = 3
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun mappedDataclassFoldsBoundFlows() {
        // Unconfined runs collection on the calling thread at once, so the new value is visible
        // right after the assignment without any waiting.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val counts = MutableStateFlow(0)
        // The empty string is the initial state, and the single binding maps each count to its
        // text.
        val state = MappedDataclass.construct(scope, "", listOf(counts bindTo { n: Int -> "count=$n" }))
        counts.value = 5
        assertEquals("count=5", state.value)
        // Cancelling the scope stops the collectors started on it, so nothing keeps running after
        // the test.
        scope.cancel()
    }

    @Test
    fun awaitSendSendsThenRunsCloseActions() = runBlocking {
        var closed = false
        val values = callbackFlow {
            // Values sent inside awaitSend arrive in order. take(2) cancels the flow after the
            // second value, which closes it and runs the onClose action checked below.
            awaitSend {
                send(1)
                sendAsyncLatest(2)
                onClose { closed = true }
            }
        }.take(2).toList()
        assertEquals(listOf(1, 2), values)
        assertTrue(closed)
    }

    @Test
    fun uriFilterKeepsOnlyMatchingUris() {
        val uri = Uri.parse("https://example.org/a")
        // Every rule in the block must hold for the Uri to be kept, here both absolute and
        // withScheme.
        assertTrue(uri.filter { absolute(); withScheme("https") }.isPresent)
        assertFalse(uri.filter { withScheme("http") }.isPresent)
        // A withoutPattern rule that matches the whole Uri removes it.
        assertFalse(uri.filter { withoutPattern(Pattern.compile("https://.*")) }.isPresent)
    }

    @Test
    fun localesAndPrettyStrings() {
        // Tags are split on commas and trimmed, and the blank middle entry is dropped, which
        // leaves two locales.
        assertEquals(listOf(Locale.forLanguageTag("en-US"), Locale.forLanguageTag("cs")), parseLocaleFromLanguageTags("en-US, ,cs"))
        // The display name is given in the locale's own language, with its first letter
        // capitalised.
        assertEquals("Čeština", Locale.forLanguageTag("cs").capitalizedDisplayName)
        data class P(val a: Int, val b: String)
        // Only the presence of a line break is checked, so the exact layout is free to change.
        assertTrue(P(1, "x").toPrettyString().contains("\n"))
    }
}
