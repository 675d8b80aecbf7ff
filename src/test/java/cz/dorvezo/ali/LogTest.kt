/*
 * Robolectric tests of the logging layer. A logged line reaches both logcat and the shared
 * in-memory cache. The cache keeps a bounded number of the newest entries and empties when dumped.
 * The API-level helpers compare against the running SDK level.
 */
package cz.dorvezo.ali

import android.os.Build
import cz.dorvezo.ali.logging.CachingLogSink
import cz.dorvezo.ali.logging.LogSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {
    /**
     * Flattens each entry to "scope level entity message" so assertions compare plain strings. The
     * timestamp and thread flag are left out.
     */
    private class Lines : LogSink {
        val lines = mutableListOf<String>()
        override fun log(scope: Array<String>, level: Int, entityName: String, timestampMicro: Long, thisThread: Boolean, message: String) {
            lines += "${scope.joinToString("/")} $level $entityName $message"
        }
    }

    @Test
    fun linesReachLogcatAndTheCache() {
        ShadowLog.clear()
        // A warning arrives as level 2 in the sink and as WARN in logcat. The class's simple name
        // becomes the entity and is appended to the logcat message.
        Log(LogTest::class.java).warning("value %s", 42)
        val logcat = ShadowLog.getLogs().last()
        assertEquals("ali", logcat.tag)
        assertEquals(android.util.Log.WARN, logcat.type)
        assertEquals("value 42\n[LogTest]", logcat.msg)
        val dump = Lines()
        Log.getCache().dumpAllAndWipe(dump)
        assertTrue(dump.lines.contains("ali 2 LogTest value 42"))
    }

    @Test
    fun cacheKeepsTheNewestEntriesAndEmptiesOnDump() {
        val cache = CachingLogSink()
        // Logging 4100 entries into a cache that holds 4096 drops the oldest four, so the first
        // dumped line is m4.
        repeat(4100) { cache.log(arrayOf("x"), 1, "n", it.toLong(), false, "m$it") }
        val dump = Lines()
        cache.dumpAllAndWipe(dump)
        assertEquals(4096, dump.lines.size)
        assertEquals("x 1 n m4", dump.lines.first())
        val again = Lines()
        cache.dumpAllAndWipe(again)
        assertTrue(again.lines.isEmpty())
    }

    @Test
    fun apiHelpersFollowTheSdkLevel() {
        assertEquals("new", APIUtil.ifAPIOrElse(Build.VERSION.SDK_INT, { "new" }, "old"))
        // SDK_INT + 1 is one level above the running system, so the fallback is chosen and the
        // block never runs.
        assertEquals("old", APIUtil.ifAPIOrElse(Build.VERSION.SDK_INT + 1, { "new" }, "old"))
        var ran = false
        APIUtil.ifAPI(Build.VERSION.SDK_INT + 1) { ran = true }
        assertEquals(false, ran)
    }
}
