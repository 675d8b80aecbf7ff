/*
 * Checks the meeting recordings screen. The home menu offers it only while conferencing is
 * enabled, each list row shows a recording's processing and download state, and a failed download
 * shows the download control again. Recordings are published through the recordings source, and
 * the main looper is drained so the list updates. The list is laid out by hand so its rows have
 * view holders to inspect.
 */
package cz.dorvezo.cloudsoftphone.chime

import android.os.Looper
import android.view.View
import com.google.firebase.Timestamp
import cz.dorvezo.cloudsoftphone.chime.data.ChimeRecording
import cz.dorvezo.cloudsoftphone.chime.data.ChimeRecordingsSource
import cz.dorvezo.cloudsoftphone.chime.data.DownloadState
import cz.dorvezo.stubs.calllog.CallLogServer
import java.nio.file.Files
import cz.dorvezo.cloudsoftphone.chime.data.RecordingState
import cz.dorvezo.cloudsoftphone.databinding.ChimeRecordingItemBinding
import cz.dorvezo.cloudsoftphone.chime.adapter.ChimeBaseMeetingViewHolder
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.preferences.CloudphonePreferences
import cz.dorvezo.softphone.app.HomeActionMenuProvider
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChimeRecordingsActivityTest {
    /**
     * Every recording spans one day starting at the epoch. The id also names its URL and file, so
     * rec2.mp4 belongs to recording 2.
     */
    private fun recording(id: Int, name: String, state: RecordingState) = ChimeRecording(
        id, name, Timestamp(Date(0)), Timestamp(Date(86_400_000)), "http://127.0.0.1:1/rec$id", "rec$id.mp4", state)

    /**
     * Only rows that have been laid out have a view holder, so callers lay out the list first.
     */
    private fun row(list: RecyclerView, position: Int) =
        (list.findViewHolderForAdapterPosition(position) as ChimeBaseMeetingViewHolder).viewBinding as ChimeRecordingItemBinding

    @Test
    fun homeActionMenuOpensTheRecordingsWhileConferencingIsOn() {
        fun recordingsItem(): HomeActionMenuProvider.HomeActionMenuItem? {
            // A fresh home activity is built on each call, so its menu reflects the preference at
            // that moment.
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return home.homeActionBarAdapter.actionMenu.firstOrNull { it.title == "Meeting recordings" }
        }
        assertEquals(null, recordingsItem())
        CloudphonePreferences.instance().conferencingEnabled.set(true)
        val item = recordingsItem()!!
        // Running the item's action starts the recordings activity.
        item.action()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(ChimeRecordingsActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun rowsShowRecordingAndDownloadState() {
        val controller = Robolectric.buildActivity(ChimeRecordingsActivity::class.java).setup()
        val activity = controller.get()
        // A file already present in the download location makes recording 2 count as downloaded.
        activity.downloader.file("rec2.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        ChimeRecordingsSource.publish(listOf(
            recording(1, "", RecordingState.Processing),
            recording(2, "Weekly", RecordingState.Available),
            recording(3, "Broken", RecordingState.Error),
        ))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(cz.dorvezo.gui.R.id.recordings_list)
        // The list is measured and laid out in a tall box, so all three rows get view holders.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        val processing = row(list, 0)
        // A recording with an empty name is shown by its id.
        assertEquals("1", processing.mainTextView.text.toString())
        assertEquals("Processing", processing.downloadView.text.toString())
        // While processing, the download control is dimmed to a quarter and not clickable, but its
        // text stays visible.
        assertEquals(0.25f, processing.downloadRecordingView.alpha)
        assertEquals(false, processing.downloadView.isClickable)
        assertEquals(View.VISIBLE, processing.downloadView.visibility)
        val downloaded = row(list, 1)
        assertEquals("Weekly", downloaded.mainTextView.text.toString())
        // For a downloaded recording, play is shown and the download control is hidden.
        assertEquals(View.VISIBLE, downloaded.playRecordingView.visibility)
        assertEquals(View.GONE, downloaded.downloadView.visibility)
        val broken = row(list, 2)
        assertEquals("Error", broken.downloadView.text.toString())
        assertEquals(false, broken.downloadRecordingView.isClickable)
    }

    @Test
    fun aFailedDownloadOffersTheDownloadAgain() {
        // the server answers 404 for a recording it does not hold
        val server = CallLogServer(Files.createTempDirectory("rec").toFile())
        // The server's base URL followed by a file it does not hold.
        val url = server.start() + "recordings/rec1.mp4"
        val activity = Robolectric.buildActivity(ChimeRecordingsActivity::class.java).setup().get()
        ChimeRecordingsSource.publish(listOf(recording(1, "Weekly", RecordingState.Available).copy(url = url)))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(cz.dorvezo.gui.R.id.recordings_list)
        list.layout(0, 0, 1000, 3000)
        row(list, 0).downloadView.performClick()
        // Polls at most 100 times, 50 ms apart, so about five seconds in all. It waits while the
        // server has seen no request or the download is still in progress; once the download has
        // ended, the remaining rounds pass without sleeping.
        repeat(100) { if (server.requests.isEmpty() || activity.downloader.getDownloadState(url, "rec1.mp4") == DownloadState.DOWNLOADING) Thread.sleep(50) }
        // Lets the failure update run on the main looper, then lays the list out again so the row
        // is rebound.
        shadowOf(Looper.getMainLooper()).idle()
        list.layout(0, 0, 1000, 3000)
        assertEquals(View.VISIBLE, row(list, 0).downloadView.visibility)
        // Stops the server started for this test only.
        server.stop()
    }
}
