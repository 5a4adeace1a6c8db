/*
 * Robolectric tests for how ALogConfig saves state in the alog_configuration shared preferences.
 * The minimum level is stored by enum name under alog_minimum_level, and destination class names
 * are stored under alog_destinations. Before each test the static initialized flag is cleared so
 * that initialize reads the preferences again. After each test, every destination except
 * LogcatDestination is removed. The tests cover the default ERROR level, restoring a saved level
 * and destinations only once, falling back on an unknown level, and the saved names after adding
 * and removing destinations.
 */
package com.pelririx.logging.sdk.config

import android.content.Context
import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.LogFilter
import com.pelririx.logging.sdk.LogLevel
import com.pelririx.logging.sdk.RecordingDestination
import com.pelririx.logging.sdk.destination.FileDestination
import com.pelririx.logging.sdk.destination.LogcatDestination
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ALogConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The preferences file that the assertions expect ALogConfig to read and write.
     */
    private val prefs = context.getSharedPreferences("alog_configuration", Context.MODE_PRIVATE)

    /** ALogConfig loads saved configuration once per process; each test starts a new "process". */
    @Before
    fun forgetInitialization() {
        // setBoolean with a null receiver works because initialized is a static field.
        ALogConfig::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        LogFilter.minimumLevel = LogLevel.VERBOSE
    }

    @After
    fun removeAddedDestinations() {
        // Only LogcatDestination is kept, and the tests expect to find it first in the destination
        // list.
        ALog.getDestinationsSnapshot().filter { it !is LogcatDestination }.forEach { ALog.removeDestinationInternal(it) }
    }

    @Test
    fun initializeDefaultsToErrorAndSettingTheLevelSavesIt() {
        // With no saved level, initialize yields ERROR.
        ALogConfig.initialize(context)
        assertEquals(LogLevel.ERROR, ALogConfig.minimumLevel)

        // Setting the level through ALogConfig passes it on to LogFilter and saves its enum name.
        ALogConfig.minimumLevel = LogLevel.INFO
        assertEquals(LogLevel.INFO, LogFilter.minimumLevel)
        assertEquals("INFO", prefs.getString("alog_minimum_level", null))
    }

    @Test
    fun initializeRestoresTheSavedLevelAndNoArgumentDestinationsOnce() {
        // commit() writes synchronously, so the values are saved before initialize reads them.
        prefs.edit()
            .putString("alog_minimum_level", "WARNING")
            .putStringSet("alog_destinations", setOf(
                RecordingDestination::class.java.name,
                FileDestination::class.java.name,
                LogcatDestination::class.java.name,
                "com.example.Missing",
            ))
            .commit()

        ALogConfig.initialize(context)
        assertEquals(LogLevel.WARNING, ALogConfig.minimumLevel)
        val restored = ALog.getDestinationsSnapshot()
        // Only RecordingDestination is added from the saved names. FileDestination, which these
        // tests build from a Context, and the unknown class are skipped without failing
        // initialize, and LogcatDestination is not duplicated.
        assertEquals(listOf(LogcatDestination::class.java, RecordingDestination::class.java), restored.map { it.javaClass })

        // Because initialized is now set, a second initialize must ignore the changed level and
        // add no destinations.
        prefs.edit().putString("alog_minimum_level", "DEBUG").commit()
        ALogConfig.initialize(context)
        assertEquals(LogLevel.WARNING, ALogConfig.minimumLevel)
        assertEquals(restored, ALog.getDestinationsSnapshot())
    }

    @Test
    fun anUnknownSavedLevelFallsBackToError() {
        // LOUD names no LogLevel, so the default ERROR is used.
        prefs.edit().putString("alog_minimum_level", "LOUD").commit()
        ALogConfig.initialize(context)
        assertEquals(LogLevel.ERROR, ALogConfig.minimumLevel)
    }

    @Test
    fun addAndRemoveDestinationSaveTheClassNames() {
        ALogConfig.initialize(context)
        val first = RecordingDestination()
        val second = RecordingDestination()
        val names = { prefs.getStringSet("alog_destinations", null) }

        // An instance that is already present is refused, but a second instance of the same class
        // is accepted. The saved set holds each class name only once.
        assertTrue(ALogConfig.addDestination(first))
        assertFalse(ALogConfig.addDestination(first))
        assertTrue(ALogConfig.addDestination(second))
        assertEquals(setOf(LogcatDestination::class.java.name, RecordingDestination::class.java.name), names())
        assertEquals(listOf(LogcatDestination::class.java, RecordingDestination::class.java, RecordingDestination::class.java),
            ALogConfig.getDestinationsInternal().map { it.javaClass })

        // The recorders' class name disappears only once both are removed, and removing an absent
        // destination returns false.
        assertTrue(ALogConfig.removeDestination(first))
        assertTrue(ALogConfig.removeDestination(second))
        assertFalse(ALogConfig.removeDestination(second))
        assertEquals(setOf(LogcatDestination::class.java.name), names())
    }
}
