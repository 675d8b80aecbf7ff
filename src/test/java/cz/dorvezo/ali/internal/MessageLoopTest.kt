/*
 * Checks how the message loop behaves under the elevation state. Work posted with a delay stays
 * queued while the state manager reports Degraded, and it runs once an elevation handle is held.
 * Settings-change listeners are invoked from within the loop. Both tests drive Robolectric's main
 * looper by hand, so nothing runs until idle or idleFor is called.
 */
package cz.dorvezo.ali.internal

import android.os.Looper
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.preferences.CloudphonePreferences
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageLoopTest {
    @Test
    fun delayedWorkWaitsWhileDegradedAndRunsOnceElevated() {
        val looper = shadowOf(Looper.getMainLooper())
        // Drains whatever startup queued, so the state check below sees the settled state and no
        // earlier work is counted.
        looper.idle()
        val esm = ElevationStateManager.getInstance()
        assertEquals(ElevationStateManager.State.Degraded, esm.state)

        var runs = 0
        MessageLoop.getInstance().postDelayed({ runs++ }, 1000)
        // Two seconds is well past the one-second delay, so a count of zero shows the work is held
        // back by the Degraded state, not by its timing.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, runs)

        val handle = esm.requestElevationHandle("test")
        // Taking a handle switches the state. A plain idle, without advancing the clock, then lets
        // the already-due work run.
        looper.idle()
        assertEquals(1, runs)

        // elevated: a delayed wake-up is delivered when due
        MessageLoop.getInstance().postDelayed({ runs++ }, 500)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(2, runs)

        // Disposing the handle must bring the manager back to Degraded, and idle lets that change
        // be processed before the check.
        handle.dispose()
        looper.idle()
        assertEquals(ElevationStateManager.State.Degraded, esm.state)
    }

    @Test
    fun theEnginesSettingsChangesAreReportedFromTheLoop() {
        var from = emptyList<String>()
        // Records the class names on the call stack at the moment the listener fires, so the
        // assertion can tell which code delivered the change.
        Listeners.add(Listeners.OnSettingsChanged { from = Throwable().stackTrace.map { it.className } })
        CloudphonePreferences.instance().echoSuppression.set(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The whole recorded stack is the failure message, so a miss shows where the call came
        // from instead.
        assertTrue(from.toString(), MessageLoop::class.java.name in from)
    }
}
