/*
 * Shows meeting recordings in a list fed by ChimeRecordingsSource, which is observed with the
 * activity as lifecycle owner. A ChimeRecordingDownloader saves files under the recordings folder
 * of the app's files directory. It redraws the whole list whenever it reports a change, and the
 * adapter reads each row's download state and progress from it. Clicks come back through the
 * adapter's listener. Download starts a download, and play opens the saved file in a chooser
 * through a FileProvider URI.
 */
package cz.dorvezo.cloudsoftphone.chime

import android.content.Intent
import android.os.Bundle
import cz.dorvezo.app.Activity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.cloudsoftphone.chime.adapter.ChimeRecordingsAdapter
import cz.dorvezo.cloudsoftphone.chime.data.ChimeRecordingDownloader
import cz.dorvezo.cloudsoftphone.chime.data.ChimeRecordingsSource
import cz.dorvezo.cloudsoftphone.databinding.ActivityChimeRecordingsBinding
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import java.io.File

/**
 * The meeting recordings: one row per recording of the meeting service, each downloaded on demand
 * into the app's files and played from there.
 */
class ChimeRecordingsActivity : Activity(), ChimeRecordingsAdapter.Listener {
    lateinit var adapter: ChimeRecordingsAdapter
        private set
    lateinit var downloader: ChimeRecordingDownloader
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChimeRecordingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.recordingsToolbar)
        setTitle(R.string.chime_meeting_recordings)
        // The callback reads adapter, which is only assigned on the next line. It must not fire
        // before then, or the lateinit access throws.
        downloader = ChimeRecordingDownloader(File(filesDir, RECORDINGS_DIR)) { adapter.notifyDataSetChanged() }
        adapter = ChimeRecordingsAdapter(
            this,
            this,
            downloader::getDownloadState,
            downloader::getDownloadProgress,
            DATE_FORMAT,
        )
        binding.recordingsList.layoutManager = LinearLayoutManager(this)
        binding.recordingsList.adapter = adapter
        ChimeRecordingsSource.recordings.observe(this) { adapter.updateItems(it) }
    }

    override fun onDownloadRecordingClicked(url: String, filename: String) {
        downloader.download(url, filename)
    }

    override fun onPlayRecordingClicked(title: String, filename: String) {
        val uri = FileProvider.getUriForFile(this, FileStorageManager.getAuthority(this), downloader.file(filename))
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, contentResolver.getType(uri) ?: "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                title
            )
        )
    }

    companion object {
        const val RECORDINGS_DIR = "recordings"
        private const val DATE_FORMAT = "dd MMM yyyy - HH:mm"
    }
}
