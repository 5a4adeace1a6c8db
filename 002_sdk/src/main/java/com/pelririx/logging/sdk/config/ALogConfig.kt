package com.pelririx.logging.sdk.config

import android.content.Context
import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.AdbLoggingController
import com.pelririx.logging.sdk.LogFilter
import com.pelririx.logging.sdk.LogLevel
import com.pelririx.logging.sdk.destination.LogDestination
import com.pelririx.logging.sdk.format.LogFormatter

/**
 * ALogConfig is the public configuration API for the ALog logging SDK.
 * All methods are defensive and never throw exceptions that could crash the application.
 */
object ALogConfig {

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var initialized = false

    /**
     * Volatile so a formatter set on one thread is seen by FileDestination writes on other
     * threads.
     */
    @Volatile
    var formatter: LogFormatter? = null
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
                // Defense-in-depth: should never occur
            }
        }

    /**
     * Gets or sets the minimum log level.
     *
     * Getter: Returns the current minimum level (never null)
     * Setter: Updates both in-memory configuration and persistent storage
     */
    var minimumLevel: LogLevel
        get() = LogFilter.minimumLevel
        set(level) {
            try {
                LogFilter.minimumLevel = level

                // Store in SharedPreferences for persistence
                persistMinimumLevel(level)
            } catch (e: Exception) {
                // Defense-in-depth: should never occur, but silently handle if it does
            }
        }

    /**
     * Initializes the ALog SDK with Android context.
     * Persisted configuration is loaded only on the first call.
     *
     * @param context Any Android Context (Application, Activity, Service).
     *                The SDK will internally convert to Application Context.
     * @param consumerType The type of consumer, passed on to AdbLoggingController.
     *                     Default is UNSPECIFIED.
     */
    @JvmOverloads
    fun initialize(context: Context, consumerType: AdbLoggingController.ConsumerType = AdbLoggingController.ConsumerType.UNSPECIFIED) {
        try {
            // Keeps the application context, so a passed Activity or Service is not held by this
            // object.
            appContext = context.applicationContext

            // Initialize AdbLoggingController (always initialize)
            AdbLoggingController.initialize(context, consumerType)

            // Setting appContext and initializing AdbLoggingController both happen before this
            // guard, so they run on every call; only loading persisted configuration is limited to
            // the first successful call.
            if (initialized) {
                return
            }

            // Load SDK configuration from SharedPreferences
            loadPersistedConfiguration()
            // Set only after loading finishes. If AdbLoggingController.initialize throws, the
            // catch below skips this line, and a later call tries the load again.
            initialized = true
        } catch (e: Exception) {
            // Defense-in-depth: should never occur, fail gracefully
        }
    }

    /**
     * Adds a new log destination programmatically.
     * Can be called anytime after initialize() or before initialization.
     * The destinations will be persisted and restored on SDK restart.
     *
     * @param destination The destination to add
     * @return true if destination was added, false otherwise
     */
    fun addDestination(destination: LogDestination): Boolean {
        return try {
            val added = ALog.addDestinationInternal(destination)
            if (added) {
                // Persists only when the registry changed, so failed or repeated adds do not
                // rewrite preferences.
                persistDestinations()
            }
            added
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Removes a log destination.
     * Updated configuration will be persisted.
     *
     * @param destination The destination to remove
     * @return true if destination was removed, false otherwise
     */
    fun removeDestination(destination: LogDestination): Boolean {
        return try {
            val removed = ALog.removeDestinationInternal(destination)
            if (removed) {
                persistDestinations()
            }
            removed
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Query all active log destinations from the registry.
     *
     * @return List of active destinations
     */
    internal fun getDestinationsInternal(): List<LogDestination> {
        return ALog.getDestinationsSnapshot()
    }

    /**
     * Persists the minimum level to SharedPreferences.
     */
    private fun persistMinimumLevel(level: LogLevel) {
        try {
            // Before initialize() there is no context, so the level changes in memory only.
            // Loading at initialize() then replaces it with the saved level, or ERROR if none is
            // saved.
            val appContext = appContext ?: return
            val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ?: return
            val editor = prefs.edit() ?: return
            editor.putString(KEY_MINIMUM_LEVEL, level.name)
            editor.apply()
        } catch (e: Exception) {
            // Ignore persistence errors
        }
    }

    /**
     * Persists the current list of destinations to SharedPreferences as class names.
     */
    private fun persistDestinations() {
        try {
            val appContext = appContext
            val prefs = appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val destinations = ALog.getDestinationsSnapshot()
            // Only class names are stored, as a set. Two instances of one class become one name,
            // and order is not kept.
            val classNames = destinations.map { it.javaClass.name }.toSet()
            // Before initialize() prefs is null, so nothing is written.
            val editor = prefs?.edit() ?: return
            editor.putStringSet(KEY_DESTINATIONS, classNames)
            editor.apply()
        } catch (e: Exception) {
            // Ignore persistence errors
        }
    }

    /**
     * Loads persisted configuration from SharedPreferences.
     * Restores minimum level and destinations.
     */
    private fun loadPersistedConfiguration() {
        try {
            val appContext = appContext
            val prefs = appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

            // Restore minimum level
            val savedLevel = prefs?.getString(KEY_MINIMUM_LEVEL, null)
            if (savedLevel != null) {
                try {
                    // valueOf throws IllegalArgumentException for a name that no longer matches a
                    // LogLevel constant, which falls through to the ERROR default.
                    val level = LogLevel.valueOf(savedLevel)
                    LogFilter.minimumLevel = level
                } catch (e: IllegalArgumentException) {
                    // If the stored value is invalid, fall back to defaults
                    applyDefaultMinimumLevel()
                }
            } else {
                // If not previously set, apply defaults
                applyDefaultMinimumLevel()
            }

            // Restore destinations
            val destinations = prefs?.getStringSet(KEY_DESTINATIONS, null)
            // A missing or empty set leaves the current destinations as they are.
            if (destinations != null && destinations.isNotEmpty()) {
                loadDestinations(destinations)
            }
        } catch (e: Exception) {
            // On any error, fall back to defaults and continue
            applyDefaultMinimumLevel()
        }
    }

    /**
     * Loads destinations from class name strings and registers them.
     * Skips LogcatDestination.
     */
    private fun loadDestinations(classNames: Set<String>) {
        try {
            for (className in classNames) {
                try {
                    // Skip LogcatDestination
                    if (className.contains("LogcatDestination")) continue

                    // The class must have an accessible no-argument constructor. A class without
                    // one, such as a destination taking a Context, throws here and is skipped.
                    val clazz = Class.forName(className)
                    val instance = clazz.getDeclaredConstructor().newInstance()
                    if (instance is LogDestination) {
                        ALog.addDestinationInternal(instance)
                    }
                } catch (e: Exception) {
                    // Skip this destination if it can't be loaded
                }
            }
        } catch (e: Exception) {
            // Ignore reflection errors
        }
    }

    /**
     * Applies the default minimum level (ERROR).
     * Called when no valid persisted configuration exists.
     */
    private fun applyDefaultMinimumLevel() {
        try {
            LogFilter.minimumLevel = LogLevel.ERROR
        } catch (e: Exception) {
            // Any error - use ERROR as safe default
            LogFilter.minimumLevel = LogLevel.ERROR
        }
    }

    private const val PREF_NAME = "alog_configuration"
    private const val KEY_MINIMUM_LEVEL = "alog_minimum_level"
    private const val KEY_DESTINATIONS = "alog_destinations"
}
