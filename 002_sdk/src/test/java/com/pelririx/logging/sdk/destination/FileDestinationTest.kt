/*
 * Robolectric tests for FileDestination, which writes to logs/log.txt under the app cache
 * directory. They check the line format with no formatter, with DefaultLogFormatter and when a
 * formatter throws. They also check rotation of the active file into log.1.txt to log.4.txt at its
 * size limit, and that clearLogs removes every file while later writes still work. Each test
 * starts with a VERBOSE minimum and a reset AdbLoggingController, and ends by clearing
 * ALogConfig.formatter and removing the destination.
 */
package com.pelririx.logging.sdk.destination

import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.AdbLoggingController
import com.pelririx.logging.sdk.LogEntry
import com.pelririx.logging.sdk.LogFilter
import com.pelririx.logging.sdk.LogLevel
import com.pelririx.logging.sdk.config.ALogConfig
import com.pelririx.logging.sdk.format.DefaultLogFormatter
import com.pelririx.logging.sdk.format.LogFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileDestinationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logDir = File(context.cacheDir, "logs")
    private val destination = FileDestination(context)

    private fun file(name: String) = File(logDir, name)
    /**
     * A fixed INFO entry with timestamp 0 and no throwable, used to call the destination directly.
     */
    private fun entry(message: String) = LogEntry(LogLevel.INFO, "Tag", message, null, 0L)

    @Before
    fun setUp() {
        AdbLoggingController.reset()
        LogFilter.minimumLevel = LogLevel.VERBOSE
    }

    @After
    fun tearDown() {
        // The formatter is a shared ALogConfig setting, so it is set back to null for the other
        // tests.
        ALogConfig.formatter = null
        ALogConfig.removeDestination(destination)
    }

    @Test
    fun appendsEntriesWithTheConfiguredFormatterOrTheFallbackLine() {
        ALogConfig.addDestination(destination)
        ALog.i("Tag", "fallback")
        // DefaultLogFormatter switches to a bracketed timestamp with a T separator and a lowercase
        // level letter.
        ALogConfig.formatter = DefaultLogFormatter()
        ALog.w("Tag", "formatted")
        // When the formatter throws, the expected output falls back to the plain line followed by
        // the throwable's first stack trace line.
        ALogConfig.formatter = object : LogFormatter {
            override fun format(entry: LogEntry): String = throw IllegalStateException()
        }
        ALog.e("Tag", "formatter failed", RuntimeException("boom")).log()

        val lines = file("log.txt").readLines()
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \[INFO] Tag: fallback""")))
        assertTrue(lines[1], lines[1].matches(Regex("""\[\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}] w Tag: formatted""")))
        assertTrue(lines[2], lines[2].endsWith(" [ERROR] Tag: formatter failed"))
        assertEquals("java.lang.RuntimeException: boom", lines[3])
    }

    @Test
    fun rotatesAtFiveMegabytesKeepingFourOldFiles() {
        logDir.mkdirs()
        // 5 242 879 single-byte characters is one byte below 5 × 1 048 576 = 5 242 880. The first
        // entry is therefore still appended to log.txt, and rotation happens before the second
        // entry.
        file("log.txt").writeText("x".repeat(5_242_879))
        (1..4).forEach { file("log.$it.txt").writeText("old $it") }

        destination.log(entry("under the limit"))
        destination.log(entry("after rotation"))

        assertTrue(file("log.1.txt").readText().endsWith("Tag: under the limit\n"))
        // Old files shift up by one, and the oldest, log.4.txt, is discarded instead of becoming
        // log.5.txt.
        assertEquals(listOf("old 1", "old 2", "old 3"), (2..4).map { file("log.$it.txt").readText() })
        assertFalse(file("log.5.txt").exists())
        // The new log.txt holds only the entry written after rotation.
        assertEquals(1, file("log.txt").readLines().size)
        assertTrue(file("log.txt").readText().contains("Tag: after rotation"))
    }

    @Test
    fun clearLogsDeletesActiveAndRotatedFiles() {
        logDir.mkdirs()
        (1..4).forEach { file("log.$it.txt").writeText("old") }
        destination.log(entry("active"))

        destination.clearLogs()

        // The directory must be empty, with the rotated files gone as well as the active one.
        assertEquals(emptyList<String>(), logDir.list()!!.toList())
        // Logging after a clear recreates log.txt containing just the new line.
        destination.log(entry("after clear"))
        assertEquals(1, file("log.txt").readLines().size)
    }
}
