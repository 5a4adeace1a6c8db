package com.pelririx.logging.sdk

/**
 * Log entry representation.
 * 
 * @property level Log level
 * @property tag Log tag
 * @property message Log message
 * @property throwable Optional throwable for error logging
 * @property timestamp Log timestamp in milliseconds since epoch
 * @property data Optional structured data as key-value pairs
 */
data class LogEntry(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val timestamp: Long,
    val data: Map<String, Any?>? = null
)
