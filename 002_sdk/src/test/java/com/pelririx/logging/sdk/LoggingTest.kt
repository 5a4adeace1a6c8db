/*
 * Robolectric tests for ALog dispatch. ShadowLog captures what reaches logcat, and a
 * RecordingDestination registered through ALogConfig captures each LogEntry. Every test starts
 * from a reset AdbLoggingController and a VERBOSE minimum on LogFilter, then checks one rule. The
 * rules covered are level filtering, lazy-message tags, builder data sanitising, throwable output,
 * adb property overrides and their caching, and splitting of long logcat messages. Only the
 * recorder is removed after each test; the level and controller settings are reset at the start of
 * the next test.
 */
package com.pelririx.logging.sdk

import android.util.Log
import com.pelririx.logging.sdk.config.ALogConfig
import com.pelririx.logging.sdk.destination.LogDestination
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.util.UUID

/** Keeps every entry it receives; its no-argument constructor lets ALogConfig restore it. */
class RecordingDestination : LogDestination {
    val entries = mutableListOf<LogEntry>()
    override fun log(entry: LogEntry) {
        entries += entry
    }
}

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * JUnit creates a new test instance for each method, so every test starts with an empty
     * recorder.
     */
    private val recorder = RecordingDestination()

    @Before
    fun setUp() {
        // Called first because tests here change the controller's cacheDurationMs, consumerType
        // and initialization.
        AdbLoggingController.reset()
        LogFilter.minimumLevel = LogLevel.VERBOSE
        // Added here and removed in tearDown, so entries from one test do not land in another
        // test's recorder.
        ALogConfig.addDestination(recorder)
    }

    @After
    fun tearDown() {
        ALogConfig.removeDestination(recorder)
    }

    @Test
    fun eachLevelReachesLogcatAndEveryDestination() {
        ALog.v("Tag", "v"); ALog.d("Tag", "d"); ALog.i("Tag", "i")
        ALog.w("Tag", "w"); ALog.e("Tag", "e"); ALog.a("Tag", "a")

        // Logcat priorities must arrive in call order, and LogLevel.entries must list its levels
        // in that same order, one for each of the six calls.
        val expected = listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT)
        assertEquals(expected, ShadowLog.getLogsForTag("Tag").map { it.type })
        assertEquals(listOf("v", "d", "i", "w", "e", "a"), recorder.entries.map { it.message })
        assertEquals(LogLevel.entries.toList(), recorder.entries.map { it.level })
    }

    @Test
    fun levelsBelowTheMinimumAreDropped() {
        // WARNING drops both the INFO call and the lazy DEBUG call.
        LogFilter.minimumLevel = LogLevel.WARNING
        ALog.i("Tag", "dropped")
        ALog.d { "dropped too" }
        ALog.w("Tag", "kept")

        assertEquals(listOf("kept"), recorder.entries.map { it.message })
    }

    @Test
    fun lazyMessageDerivesTheTagFromTheCallingClass() {
        // The lazy form takes no tag, and the expected tag is the simple name of this test class.
        ALog.d { "lazy" }
        // A message lambda that throws is expected to log a fixed error text instead of
        // propagating the exception.
        ALog.e { throw IllegalStateException("boom") }
        var evaluated = false
        // With ASSERT as the minimum, the INFO lambda must not run, which the evaluated flag
        // checks.
        LogFilter.minimumLevel = LogLevel.ASSERT
        ALog.i { evaluated = true; "never built" }

        assertEquals(listOf("LoggingTest" to "lazy", "LoggingTest" to "Error evaluating log message"),
            recorder.entries.map { it.tag to it.message })
        assertEquals(false, evaluated)
    }

    @Test
    fun builderDispatchesSanitisedDataOnLog() {
        val builder = ALog.dBuilder("Tag", "with data").data("user", 42).data("a", 1.5, "b", true)
        // Building the entry dispatches nothing; the entry only goes out when log() is called.
        assertTrue(recorder.entries.isEmpty())
        builder.log()

        val entry = recorder.entries.single()
        assertEquals(LogLevel.DEBUG, entry.level)
        // Int, Double and Boolean values keep their types in entry.data.
        assertEquals(mapOf("user" to 42, "a" to 1.5, "b" to true), entry.data)
        assertEquals("Tag", ShadowLog.getLogsForTag("Tag").single().tag)
    }

    @Test
    fun builderSanitisingRules() {
        val id = UUID(0, 1)
        // A list that contains itself. The expected rendering stops after five levels of brackets
        // and then uses the list's own toString instead of recursing.
        val selfContaining = mutableListOf<Any>().apply { add(this) }
        ALog.iBuilder("Tag", "rules")
            .data("", "empty key ignored")
            .data("short", 7.toShort())
            .data("uuid", id)
            .data("none", null)
            .data("list", listOf(id, mapOf("k" to id)))
            .data("deep", selfContaining)
            .data("x", 1, 2, "number key skipped", "odd", "trailing", "dropped")
            .data("x", "replaced")
            .log()

        val data = recorder.entries.single().data!!
        // Insertion order is kept. The empty key is dropped, the pair with the numeric key 2 is
        // skipped along with its value, and the lone trailing value is discarded. Re-adding x
        // keeps its first position but takes the new value.
        assertEquals(listOf("short", "uuid", "none", "list", "deep", "x", "odd"), data.keys.toList())
        // Short and UUID values are stored as strings, collections as their toString text, and
        // null stays null.
        assertEquals("7", data["short"])
        assertEquals(id.toString(), data["uuid"])
        assertEquals(null, data["none"])
        assertEquals("[$id, {k=$id}]", data["list"])
        assertEquals("[".repeat(5) + selfContaining + "]".repeat(5), data["deep"])
        assertEquals("replaced", data["x"])
        assertEquals("trailing", data["odd"])
        // A builder with no data calls gives null data, not an empty map.
        ALog.iBuilder("Tag", "no data").log()
        assertEquals(null, recorder.entries.last().data)
    }

    @Test
    fun throwableFormsCarryTheStackTraceToLogcat() {
        val error = IllegalStateException("boom")
        // The first three calls end with log() and the lazy one does not, yet all four must reach
        // logcat.
        ALog.e("Tag", "failed", error).log()
        ALog.e("Tag", IllegalArgumentException()).log()
        ALog.w(error, "Tag").log()
        ALog.i("Tag", { "lazy failed" }, error)

        val messages = ShadowLog.getLogsForTag("Tag").map { it.msg }
        // The expected first lines are, in order: the given message, the simple class name of an
        // exception with no message, the exception's own message for the throwable-first call, and
        // the lazy message.
        assertEquals(listOf("failed", "IllegalArgumentException", "boom", "lazy failed"),
            messages.map { it.substringBefore('\n') })
        // Each logcat message continues with a stack trace whose frames include this test class.
        messages.forEach { assertTrue(it, it.contains("\tat com.pelririx.logging.sdk.LoggingTest")) }
        assertTrue(messages[0].contains("java.lang.IllegalStateException: boom"))
        assertEquals(error, recorder.entries[0].throwable)
    }

    @Test
    fun adbPropertiesOverrideTheMinimumLevel() {
        // ERROR on its own would drop every call below, so any kept entry here must come from a
        // property override.
        LogFilter.minimumLevel = LogLevel.ERROR
        // A zero cache duration lets each following override take effect on the very next call.
        AdbLoggingController.cacheDurationMs = 0
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_ALL, "true")
        ALog.v("Tag", "all=true")
        // 1 is not read as true, and it drops even an ASSERT call that the ERROR minimum would let
        // through.
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_ALL, "1")
        ALog.a("Tag", "all=1 disables")
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_ALL, "")

        // The libs property matches TRUE regardless of case, but it only applies while
        // consumerType is LIBRARY.
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_LIBS, "TRUE")
        AdbLoggingController.consumerType = AdbLoggingController.ConsumerType.LIBRARY
        ALog.d("Tag", "libs=true for a library")
        AdbLoggingController.consumerType = AdbLoggingController.ConsumerType.APP
        ALog.d("Tag", "libs ignored for an app")
        // apps=false with an UNSPECIFIED consumer drops an ERROR call that the minimum level would
        // allow.
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_APPS, "false")
        AdbLoggingController.consumerType = AdbLoggingController.ConsumerType.UNSPECIFIED
        ALog.e("Tag", "apps=false wins when unspecified")

        assertEquals(listOf("all=true", "libs=true for a library"), recorder.entries.map { it.message })
    }

    @Test
    fun debuggableAppLogsEveryLevelAndResultsAreCached() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The application is marked debuggable before initialize so the controller can see the
        // flag.
        context.applicationInfo.flags = context.applicationInfo.flags or
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
        // ASSERT would drop a VERBOSE call, so a kept first entry shows that the debuggable app
        // logs every level.
        LogFilter.minimumLevel = LogLevel.ASSERT
        AdbLoggingController.initialize(context)
        ALog.v("Tag", "debuggable")

        // With a 60 s cache, the all=false override is not seen by the next call. invalidateCache
        // forces a reread, after which the call is dropped.
        AdbLoggingController.cacheDurationMs = 60_000
        ShadowSystemProperties.override(AdbLoggingController.PROP_LOGGING_ALL, "false")
        ALog.v("Tag", "cached")
        AdbLoggingController.invalidateCache()
        ALog.v("Tag", "dropped")

        assertEquals(listOf("debuggable", "cached"), recorder.entries.map { it.message })
    }

    @Test
    fun longLogcatMessagesAreSplitIntoMarkedChunks() {
        // 4000 characters fit in a single logcat message with no prefix.
        ALog.i("Short", "x".repeat(4000))
        ALog.i("Long", "y".repeat(10_000))

        assertEquals(listOf(4000), ShadowLog.getLogsForTag("Short").map { it.msg.length })
        val chunks = ShadowLog.getLogsForTag("Long").map { it.msg }
        // 10 000 characters become three chunks, each with a six-character "[i/n] " prefix. The
        // chunks carry 3994, 3994 and 2012 characters of text (3994 × 2 + 2012 = 10 000), so no
        // chunk exceeds 4000 with its prefix.
        assertEquals(listOf("[1/3] ", "[2/3] ", "[3/3] "), chunks.map { it.take(6) })
        assertEquals(listOf(4000, 4000, 2018), chunks.map { it.length })
        assertEquals("y".repeat(10_000), chunks.joinToString("") { it.drop(6) })
    }
}
