package com.pelririx.logging.sdk

import android.util.Log

/**
 * Log severity levels matching Android's Log levels.
 * Ordered from lowest (VERBOSE) to highest (ASSERT) priority.
 */
enum class LogLevel {
    /**
     * Order matters: ordinals drive filtering and map VERBOSE 0 → 2 through ASSERT 5 → 7.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    ASSERT;
    
    /**
     * Converts to Android's Log priority constants.
     */
    fun toLogcatPriority(): Int = ordinal + Log.VERBOSE
}
