/*
 * Tests the remote call-log details screens against a stub call-log server that serves JSON
 * entries and recordings from a temporary directory. Each test starts the server and stores three
 * calls from Ann, one with a recording, and a voicemail from Bob. It then points CallLogService at
 * the server, adds Bob to the native history and opens HomeActivity on the calls tab; tearDown
 * destroys the activity before stopping the server. Because the server answers on its own threads,
 * await alternates between advancing the main looper's clock and short real sleeps until a
 * condition holds.
 */
package cz.dorvezo.softphone.history

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.event.NativeCallHistory
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.history.calllog.service.CallLogService
import cz.dorvezo.softphone.history.calllog.view.RemoteCallLogCallDetailsFragment
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogCallDetailsAdapter
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogDetailItem
import cz.dorvezo.softphone.history.calllog.view.adapter.RemoteCallLogVoiceMailDetailsAdapter
import cz.dorvezo.startup.Embryo
import cz.dorvezo.stubs.calllog.CallLogServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallDetailsTest {
    private val server = CallLogServer(Files.createTempDirectory("calllog").toFile())
    private lateinit var home: HomeActivity
    private lateinit var controller: org.robolectric.android.controller.ActivityController<HomeActivity>

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24 * 3600_000L

    /**
     * The extra text is spliced in just before the closing brace, so it must start with a comma.
     * Every entry lasts 65 seconds.
     */
    private fun entry(id: Long, time: Long, extra: String = "") =
        server.putEntry(id, """{"id":$id,"uri":"sip:ann@pbx","displayName":"Ann","timestamp":$time,"durationSec":65$extra}""")

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    private fun await(what: () -> String = { "" }, stepMs: Long = 100, condition: () -> Boolean) {
        // At most 300 rounds are run. With the default 100 ms step, that is 30 s of looper time
        // and at least 9 s of real sleep before giving up.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
            // The condition is checked only after a step, so even a condition that is already true
            // costs one step.
            if (condition()) return
            Thread.sleep(30)
        }
        // what is evaluated only on failure, so the message shows the state at that moment.
        throw AssertionError("condition not met ${what()}")
    }

    /** One second of 8 kHz 16-bit mono silence as a WAV file. */
    private fun silence(): ByteArray {
        // 8000 samples per second × 2 bytes × 1 second gives 16000 data bytes after the 44-byte
        // header.
        val data = 16000
        return java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its first 8 bytes: 36 more header bytes plus
            // the data.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            // The format chunk holds size 16, PCM format 1, one channel, 8000 Hz, byte rate 16000,
            // block alignment 2 and 16 bits per sample.
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    @Before
    fun setUp() {
        val url = server.start()
        server.putRecording("1.wav", silence())
        // Entry 1 is one hour into day 10 and has the recording, entry 2 is two hours in, and
        // entry 3 is at the start of day 12. That makes two days and so two date headers.
        entry(1, 10 * day + 3600_000, ""","recordingUrl":"${url}recordings/1.wav"""")
        entry(2, 10 * day + 7200_000)
        entry(3, 12 * day)
        // Entry 9 is a voicemail with a transcription, and it matches the native history entry
        // below by id.
        server.putEntry(9, """{"id":9,"type":"voicemail","uri":"sip:bob@pbx","displayName":"Bob","timestamp":1,"transcription":"Call me back"}""")
        Embryo.getService(CallLogService::class.java).serverUrl = url
        NativeCallHistory.add(NativeCallHistory.Entry(9, "sip:bob@pbx", "Bob", 1, NativeCallHistory.Direction.Incoming))
        // Setting the tab order before the activity is built makes the calls tab the one shown.
        GuiSoftphonePreferences.instance().tabOrder.set("calls")
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
    }

    private fun sections() = (home.findViewById<RecyclerView>(R.id.call_log_details).adapter as RemoteCallLogCallDetailsAdapter)
        .snapshot().items.map { it.javaClass.simpleName }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop()
        cz.dorvezo.clearFileProviderRoots()
    }

    @Test
    fun detailsPageTheServersCallsWithDayHeadersAndRetryAfterTheServerStopped() {
        RemoteCallLogCallDetailsFragment.show(home, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.call_log_details)
        val adapter = list.adapter as RemoteCallLogCallDetailsAdapter
        // Waits for all three calls, since the pages arrive asynchronously.
        await { adapter.snapshot().items.count { it is RemoteCallLogDetailItem.Call } == 3 }
        // The newest day comes first: day 12 with one call, then day 10 with two, ending with the
        // footer that pages further.
        assertEquals(
            listOf("CallerInfoHeader", "PlaybackControls", "DateHeader", "Call", "DateHeader", "Call", "Call", "LoadingFooter"),
            adapter.snapshot().items.map { it.javaClass.simpleName }
        )
        assertEquals("Ann", home.findViewById<Toolbar>(R.id.call_log_details_toolbar).title)

        server.stop()
        // This refresh fails with the server stopped. Fixed sleeps follow because no state is
        // awaited to mark the failure.
        adapter.refresh()
        // The refresh fails while the server is down (connection refused).
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        // Request counts are taken before the restart, so the later checks prove that new requests
        // were made.
        val asked = server.requests.count { it == "calls" }
        val askedEntry = server.requests.count { it == "entries/1" }
        server.start()
        // Scrolling to the last item binds the footer, which offers the retry button after the
        // failure.
        list.scrollToPosition(adapter.itemCount - 1)
        await { list.findViewById<View>(R.id.call_log_retry_button) != null }
        list.findViewById<View>(R.id.call_log_retry_button).performClick()
        await({ "${server.requests} ${adapter.itemCount}" }) {
            // Retry must both ask for the calls again and rebuild all 8 items.
            server.requests.count { it == "calls" } > asked && adapter.itemCount == 8
        }
        // The entry itself is fetched again too, not just the list.
        assertTrue(server.requests.count { it == "entries/1" } > askedEntry)
    }

    @Test
    fun detailsOpenedWhileTheServerIsDownComeBackOnceItAnswers() {
        server.stop()
        RemoteCallLogCallDetailsFragment.show(home, 1)
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        // While the server is down nothing is shown, not even the caller header.
        assertEquals(listOf<String>(), sections())
        server.start()
        // No retry is clicked here: the screen fills by itself once the server answers.
        await({ "${server.requests}" }) { sections().size == 8 }
    }

    @Test
    fun playThenPauseChangesThePlaybackControls() {
        RemoteCallLogCallDetailsFragment.show(home, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.call_log_details)
        await { list.findViewById<View>(R.id.play_button) != null }
        val play = list.findViewById<View>(R.id.play_button)
        // The player's own thread moves on as the clock does: larger steps.
        play.performClick()
        // Larger steps are used because the player's thread follows the looper clock. The
        // activated flag marks playing.
        await(stepMs = 1000) { play.isActivated }
        play.performClick()
        await(stepMs = 1000) { !play.isActivated }

    }

    @Test
    fun aRecordingThePlayerCannotParseIsDownloadedAndHandedToAnotherApp() {
        val url = Embryo.getService(CallLogService::class.java).serverUrl
        // This recording's bytes are text, which the player cannot parse.
        server.putRecording("4.wav", "not a recording".toByteArray())
        entry(4, 13 * day, ""","recordingUrl":"${url}recordings/4.wav"""")
        RemoteCallLogCallDetailsFragment.show(home, 4)
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.call_log_details)
        await { list.findViewById<View>(R.id.play_button) != null }
        list.findViewById<View>(R.id.play_button).performClick()
        // The progress text switches to the unsupported-format message.
        await(stepMs = 1000) { list.findViewById<TextView>(R.id.playback_progress).text == home.getString(R.string.call_log_unsupported_format) }

        // A download answered with an error status, or cut off mid-body, is reported and not handed over.
        val cut = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // This server announces 1000 bytes but sends only the 44 header bytes and closes, cutting
        // the body off.
        cut.createContext("/") { it.sendResponseHeaders(200, 1000); it.responseBody.write(silence(), 0, 44); it.close() }
        cut.start()
        for (bad in listOf("${url}recordings/missing.wav", "http://127.0.0.1:${cut.address.port}/5.wav")) {
            // Rewriting entry 4 points its recording at each bad source in turn.
            entry(4, 13 * day, ""","recordingUrl":"$bad"""")
            // Clearing toasts keeps an earlier toast from satisfying the wait.
            ShadowToast.reset()
            list.findViewById<View>(R.id.play_button).performClick()
            await { ShadowToast.getTextOfLatestToast() == home.getString(R.string.file_corrupted) }
            // A failed download starts no viewer.
            assertEquals(null, shadowOf(home).peekNextStartedActivityForResult())
        }
        cut.stop(0)
        // Entry 4 points back at the unparseable recording for the hand-off below.
        entry(4, 13 * day, ""","recordingUrl":"${url}recordings/4.wav"""")

        // Played while the server is down, the entry is waited for.
        server.stop()
        list.findViewById<View>(R.id.play_button).performClick()
        // The tap happens while the server is stopped. After the restart the entry is fetched and
        // the hand-off completes without another tap.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        server.start()
        await { shadowOf(home).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(android.content.Intent.ACTION_VIEW, opened.action)
        assertEquals("audio/*", opened.type)
        // The file is shared through a content URI, and its content is exactly the served bytes.
        assertEquals("content", opened.data!!.scheme)
        assertEquals("not a recording", home.contentResolver.openInputStream(opened.data!!)!!.reader().readText())
        // The list keeps its sections (4 calls by day) after the hand-off, and after a rotation.
        val all = listOf("CallerInfoHeader", "PlaybackControls") + List(3) { listOf("DateHeader", "Call") }.flatten() + listOf("Call", "LoadingFooter")
        // Entry 4 on day 13 adds a third day. The list holds three header-and-call pairs, then day
        // 10's second call and the footer.
        await({ "${sections()}" }) { sections() == all }
        // Recreating the activity must rebuild the same sections.
        home = controller.recreate().get()
        await({ "${sections()}" }) { sections() == all }
    }

    @Test
    fun aRowTappedJustBeforeLeavingOpensItsDetailsOnReturn() {
        // a slow server: the entry is answered only after the app went to the background
        val service = Embryo.getService(CallLogService::class.java)
        val url = service.serverUrl
        // asked is released when the request arrives. answer holds the reply until the test
        // releases it, after the activity has stopped.
        val asked = java.util.concurrent.CountDownLatch(1)
        val answer = java.util.concurrent.CountDownLatch(1)
        val slow = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/") { exchange ->
            asked.countDown()
            answer.await()
            // The reply is voicemail 9, whatever path is asked.
            val body = """{"id":9,"type":"voicemail","uri":"sip:bob@pbx","displayName":"Bob","timestamp":1}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        slow.start()
        // Only this tap's lookup goes to the slow server. The URL is restored before the answer is
        // released.
        service.serverUrl = "http://127.0.0.1:${slow.address.port}/"
        val rows = home.findViewById<android.widget.ListView>(R.id.history_list)
        // Row 0 is Bob's voicemail, the only native history entry.
        rows.adapter.getView(0, null, rows).performClick()
        assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS))
        // State is saved before stop, as when the app goes to the background.
        controller.pause().saveInstanceState(android.os.Bundle()).stop()
        service.serverUrl = url
        answer.countDown()
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        // While the activity is stopped, the answer must not open the details yet.
        assertEquals(null, home.findViewById<View>(R.id.call_log_details))
        controller.start().resume()
        // After resuming, the voicemail details appear, which the transcription view shows.
        await { home.findViewById<View>(R.id.transcription) != null }
        slow.stop(0)
    }

    @Test
    fun aVoicemailRowShowsTheTranscriptionThatATapExpands() {
        val rows = home.findViewById<android.widget.ListView>(R.id.history_list)
        rows.adapter.getView(0, null, rows).performClick()
        await { home.findViewById<RecyclerView>(R.id.call_log_details) != null }
        val list = home.findViewById<RecyclerView>(R.id.call_log_details)
        await { list.findViewById<View>(R.id.transcription) != null }
        assertEquals("Bob", home.findViewById<Toolbar>(R.id.call_log_details_toolbar).title)
        val text = list.findViewById<android.widget.TextView>(R.id.transcription)
        assertEquals("Call me back", text.text.toString())
        // The transcription starts collapsed to two lines, and a tap lifts the limit to
        // Int.MAX_VALUE.
        assertEquals(2, text.maxLines)
        text.performClick()
        await { list.findViewById<android.widget.TextView>(R.id.transcription).maxLines == Int.MAX_VALUE }
        // Voicemail details use their own adapter, which holds three items here.
        assertTrue((list.adapter as RemoteCallLogVoiceMailDetailsAdapter).itemCount == 3)
        assertFalse(home.isFinishing)
        // After recreation, the details screen and its title are restored.
        home = controller.recreate().get()
        await { home.findViewById<View>(R.id.transcription) != null }
        assertEquals("Bob", home.findViewById<Toolbar>(R.id.call_log_details_toolbar).title)
    }
}
