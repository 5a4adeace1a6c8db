package com.pelririx.logging.sdk

/**
 * Controls whether logs should be emitted based on level filtering.
 * 
 * The minimum level is only used when the ADB setting is not set (null).
 */
object LogFilter {
    
    /**
     * Minimum level for logging.
     * Logs below this level will be filtered out.
     * ADB enabled overrides this.
     */
    @Volatile
    var minimumLevel: LogLevel = LogLevel.DEBUG
    
    /**
     * Determines if a log at the given level should be emitted.
     * 
     * @param level The log level to check
     * @return true if the log should be emitted
     */
    fun shouldLog(level: LogLevel): Boolean {
        // A non-null ADB result decides for every level, including VERBOSE. minimumLevel applies
        // only when it is null.
        return AdbLoggingController.isLoggingEnabled()
            ?: (level.ordinal >= minimumLevel.ordinal)
    }
}
