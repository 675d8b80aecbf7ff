/*
 * Fetches recording files over HTTP, one background thread per download, keyed by URL. A URL that
 * is being fetched sits in the progress map, and getDownloadState checks that map before the disk,
 * so a running download shows as DOWNLOADING even when an older file of that name exists. Bytes go
 * into a .part file that is renamed into place only once the body is complete, and every exit path
 * clears the URL and posts onChanged.
 */
package cz.dorvezo.cloudsoftphone.chime.data

import android.os.Handler
import android.os.Looper
import cz.dorvezo.ali.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads recordings into [directory], one file per recording; a file there means the recording
 * is downloaded; after a failed download the recording is not downloaded, so it can be tried again.
 * [onChanged] runs on the main thread whenever a state or progress changes.
 */
class ChimeRecordingDownloader(private val directory: File, private val onChanged: () -> Unit) {
    private val progress = ConcurrentHashMap<String, Int>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()

    fun file(fileName: String) = File(directory, fileName)

    fun getDownloadState(url: String, fileName: String): DownloadState = when {
        progress.containsKey(url) -> DownloadState.DOWNLOADING
        file(fileName).isFile -> DownloadState.COMPLETE
        else -> DownloadState.NOT_STARTED
    }

    /** Percent of the file received so far. */
    fun getDownloadProgress(url: String): Int = progress[url] ?: 0

    fun download(url: String, fileName: String) {
        // putIfAbsent claims the URL in one atomic step, so a second call for a URL that is
        // already downloading returns without starting another thread.
        if (progress.putIfAbsent(url, 0) != null) {
            return
        }
        onChanged()
        Thread({
            val target = file(fileName)
            val partial = File(directory, "$fileName.part")
            try {
                directory.mkdirs()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    val body = response.body!!
                    val total = body.contentLength()
                    var received = 0L
                    body.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                received += n
                                if (total > 0) {
                                    // Whole percent, e.g. 512 of 2048 bytes gives 25; when the
                                    // length is unknown (contentLength -1), the percent stays 0
                                    // until the download ends.
                                    progress[url] = (received * 100 / total).toInt()
                                    mainHandler.post(onChanged)
                                }
                            }
                        }
                    }
                }
                // The rename comes last, so the target name never holds a partial file and
                // getDownloadState reports COMPLETE only after a full body.
                check(partial.renameTo(target)) { "cannot store $target" }
            } catch (e: Exception) {
                LOG.error("Download of %s failed: %s", url, e)
                partial.delete()
            } finally {
                // Runs after success and failure alike, so the same URL can be downloaded again.
                progress.remove(url)
                mainHandler.post(onChanged)
            }
        }, "recording-download").start()
    }

    companion object {
        private val LOG = Log(ChimeRecordingDownloader::class.java)
    }
}
