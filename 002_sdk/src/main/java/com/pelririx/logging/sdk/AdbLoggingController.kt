package com.pelririx.logging.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Controls logging via ADB system properties.
 *
 * Logging is enabled based on:
 * - debuggable=true in manifest → always log
 * - debug.pelririx.alog.all=true → always log (overrides debuggable=false)
 * - debug.pelririx.alog.apps=true → log only apps
 * - debug.pelririx.alog.libs=true → log only libraries
 *
 * Usage:
 * ```
 * // In Application.onCreate() (for apps):
 * AdbLoggingController.initialize(context, ConsumerType.APP)
 *
 * // In library initialization (for libs):
 * AdbLoggingController.initialize(context, ConsumerType.LIBRARY)
 * ```
 *
 * Enable via ADB:
 * ```
 * adb shell setprop debug.pelririx.alog.all true
 * adb shell setprop debug.pelririx.alog.all false
 * ```
 */
object AdbLoggingController {

    const val PROP_LOGGING_ALL = "debug.pelririx.alog.all"
    const val PROP_LOGGING_APPS = "debug.pelririx.alog.apps"
    const val PROP_LOGGING_LIBS = "debug.pelririx.alog.libs"

    /**
     * Consumer type for priority lookup.
     */
    enum class ConsumerType {
        APP,      // Application - checks the apps property
        LIBRARY,  // Library - checks the libs property
        UNSPECIFIED
    }

    @Volatile
    var consumerType: ConsumerType = ConsumerType.UNSPECIFIED
        set(value) {
            // Invalidating here lets a new consumer type take effect on the next check instead of
            // after the cache window.
            field = value
            invalidateCache()
        }

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var isDebuggable: Boolean? = null

    // Cached result of the last property evaluation
    @Volatile
    private var cachedLoggingEnabled: Boolean? = null

    @Volatile
    private var lastCacheUpdateTime: Long = 0L

    @Volatile
    internal var cacheDurationMs: Long = 1000L

    @Volatile
    internal var systemPropertyProvider: SystemPropertyProvider = DefaultSystemPropertyProvider()

    /**
     * Initialize the controller with context for debuggable check.
     *
     * @param context Application context
     * @param consumerType Whether this is being initialized from an app or library
     */
    @JvmOverloads
    fun initialize(context: Context, consumerType: ConsumerType = ConsumerType.UNSPECIFIED) {
        // Any exception is swallowed, so the fields may be left partly set and isDebuggable may
        // stay null.
        try {
            appContext = context.applicationContext
            this.consumerType = consumerType
            // Must follow the appContext assignment, because checkIsDebuggable returns false
            // without a context.
            isDebuggable = checkIsDebuggable()
            invalidateCache()
        } catch (e: Exception) {
        }
    }

    private fun checkIsDebuggable(): Boolean {
        return try {
            val context = appContext ?: return false
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if app is debuggable (from AndroidManifest.xml).
     */
    fun isAppDebuggable(): Boolean = isDebuggable ?: false

    /**
     * Check if logging is enabled based on system properties and consumer type.
     * The result is cached for [cacheDurationMs] milliseconds.
     *
     * @return true if logging is enabled, false if disabled, null if no property is set
     */
    fun isLoggingEnabled(): Boolean? {
        val currentTime = System.currentTimeMillis()
        // Gated on elapsed time alone, so a cached null is returned like any other result. After
        // an update at 5000 ms with the 1000 ms window, calls up to 5999 reuse it and 6000
        // recomputes.
        if (currentTime - lastCacheUpdateTime < cacheDurationMs) {
            return cachedLoggingEnabled
        }
        val result = computeLoggingEnabled()
        cachedLoggingEnabled = result
        lastCacheUpdateTime = currentTime
        return result
    }

    private fun computeLoggingEnabled(): Boolean? {
        // 1. Global override always wins
        val allValue = systemPropertyProvider.get(PROP_LOGGING_ALL)
        // An empty value means the property is unset and evaluation falls through. Any other value
        // except "true" (any case), such as "1", disables logging.
        if (allValue.isNotEmpty()) {
            return allValue.equals("true", ignoreCase = true)
        }

        // 2. Debuggable apps always log
        if (isDebuggable == true) {
            return true
        }

        // 3. Consumer-type specific property
        when (consumerType) {
            ConsumerType.APP -> {
                val appsValue = systemPropertyProvider.get(PROP_LOGGING_APPS)
                if (appsValue.isNotEmpty()) {
                    return appsValue.equals("true", ignoreCase = true)
                }
            }
            ConsumerType.LIBRARY -> {
                val libsValue = systemPropertyProvider.get(PROP_LOGGING_LIBS)
                if (libsValue.isNotEmpty()) {
                    return libsValue.equals("true", ignoreCase = true)
                }
            }
            // The apps property wins here. apps=false returns false even when libs=true.
            ConsumerType.UNSPECIFIED -> {
                // Try apps first, then libs
                val appsValue = systemPropertyProvider.get(PROP_LOGGING_APPS)
                if (appsValue.isNotEmpty()) {
                    return appsValue.equals("true", ignoreCase = true)
                }
                val libsValue = systemPropertyProvider.get(PROP_LOGGING_LIBS)
                if (libsValue.isNotEmpty()) {
                    return libsValue.equals("true", ignoreCase = true)
                }
            }
        }
        // Null means no property decided, and callers fall back to level filtering.
        return null
    }

    /**
     * Invalidate cached values, forcing re-read of system properties.
     */
    fun invalidateCache() {
        // Zero makes the elapsed time exceed the window, so the next isLoggingEnabled call
        // recomputes.
        lastCacheUpdateTime = 0L
        cachedLoggingEnabled = null
    }

    /**
     * Reset the controller state. For testing only.
     */
    internal fun reset() {
        consumerType = ConsumerType.UNSPECIFIED
        appContext = null
        isDebuggable = null
        cachedLoggingEnabled = null
        lastCacheUpdateTime = 0L
        cacheDurationMs = 1000L
        systemPropertyProvider = DefaultSystemPropertyProvider()
    }

    class DefaultSystemPropertyProvider : SystemPropertyProvider {
        // Using reflection to access SystemProperties since it's a hidden API.
        @SuppressLint("PrivateApi")
        override fun get(key: String): String {
            return try {
                // A failed lookup yields "", so logging then depends only on debuggable state or
                // the level filter.
                val systemProperties = Class.forName("android.os.SystemProperties")
                val getMethod = systemProperties.getMethod("get", String::class.java)
                // The null receiver is used because SystemProperties.get is static. A non-String
                // result becomes empty, which reads as unset.
                val result = getMethod.invoke(null, key)
                (result as? String) ?: ""
            } catch (e: Exception) {
                // Silently return empty on any reflection failure
                ""
            }
        }
    }

    interface SystemPropertyProvider {
        fun get(key: String): String
    }
}
