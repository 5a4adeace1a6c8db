package com.pelririx.logging.sdk.format

import android.util.Log
import com.pelririx.logging.sdk.LogEntry
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Formats a log entry as JSON using kotlinx.serialization.
 * 
 * Features:
 * - Uses kotlinx.serialization for reliable JSON generation
 * - Handles null/empty values gracefully
 * - Escapes special characters properly
 * - Provides fallback for serialization failures
 * 
 * Example output with kotlinx.serialization:
 * ```json
 * {
 *   "timestamp": 1357627200000,
 *   "level": "ERROR", 
 *   "tag": "MyActivity",
 *   "message": "User authentication failed",
 *   "throwable": "java.lang.SecurityException: Invalid token",
 *   "data": {
 *     "user_id": "12345",
 *     "action": "login"
 *   }
 * }
 * ```
 * 
 * Example output without data:
 * ```json
 * {
 *   "timestamp": 1357627200000,
 *   "level": "DEBUG",
 *   "tag": "PerformanceMonitor", 
 *   "message": "Frame rendered in 16ms",
 *   "throwable": null
 * }
 * ```
 */
internal class JsonLogFormatter : LogFormatter {
    
    // Internal serializable data class - completely decoupled from public LogEntry
    @Serializable
    private data class SerializableLogEntry(
        val timestamp: Long,
        val level: String,  // Convert enum to string for JSON
        val tag: String,
        val message: String,
        val throwable: String?,  // Convert throwable to string
        val data: Map<String, String?>? = null  // Convert any values to strings
    )
    
    companion object {
        // Configure JSON serializer with clean, readable output
        private val json = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            // With encodeDefaults off, a null data map (its default) is left out of the output.
            // The throwable field has no default, so it is still written as null.
            encodeDefaults = false
        }
    }
    
    override fun format(entry: LogEntry): String {
        // On failure the fallback keeps only level, tag and message, plus an error marker. The
        // timestamp, throwable and data are lost.
        return try {
            // Convert LogEntry to our internal serializable format
            val serializableEntry = SerializableLogEntry(
                timestamp = entry.timestamp,
                level = entry.level.name,
                tag = entry.tag,
                message = entry.message,
                throwable = entry.throwable?.let { getStackTraceString(it) },
                data = entry.data?.let { convertDataToStringMap(it) }?.takeIf { it.isNotEmpty() }
            )
            
            // Serialize to JSON
            json.encodeToString(serializableEntry)
        } catch (e: Exception) {
            // Fallback to a simple JSON structure if serialization fails
            buildFallbackJson(entry)
        }
    }
    
    /**
     * Converts a data map to a string map for serialization
     */
    private fun convertDataToStringMap(data: Map<String, Any?>): Map<String, String?> {
        return try {
            // If any value's toString throws, the whole map becomes empty. format then drops it,
            // so data is omitted rather than partly written.
            data.mapValues { (_, value) ->
                when (value) {
                    null -> null
                    else -> value.toString()
                }
            }
        } catch (e: Exception) {
            // If conversion fails, return empty map
            emptyMap()
        }
    }
    
    /**
     * Extracts a clean stack trace string from a throwable
     */
    private fun getStackTraceString(throwable: Throwable): String {
        return try {
            val androidStackTrace = Log.getStackTraceString(throwable)
            // Log.getStackTraceString returns an empty string when the cause chain contains an
            // UnknownHostException. In that case the trace comes from printStackTrace instead.
            if (androidStackTrace.isNotEmpty()) {
                androidStackTrace
            } else {
                // Fallback to Java printStackTrace
                val stringWriter = StringWriter()
                val printWriter = PrintWriter(stringWriter)
                throwable.printStackTrace(printWriter)
                stringWriter.toString()
            }
        } catch (e: Exception) {
            // Final fallback to basic exception info
            throwable.toString()
        }
    }
    
    
    
    /**
     * Fallback JSON builder for when kotlinx.serialization fails
     */
    private fun buildFallbackJson(entry: LogEntry): String {
        return try {
            // The level is an enum constant name, so only the tag and message need escaping.
            val safeTag = escapeJsonString(entry.tag)
            val safeMessage = escapeJsonString(entry.message)
            """
            {
              "error": "FORMATTING_ERROR",
              "level": "${entry.level.name}",
              "tag": "$safeTag",
              "message": "$safeMessage"
            }
            """.trimIndent()
        } catch (e: Exception) {
            // Absolute final fallback
            """{"error":"FORMATTING_ERROR"}"""
        }
    }
    
    /**
     * Escapes backslashes, quotes, newlines, carriage returns and tabs for JSON
     */
    private fun escapeJsonString(str: String): String {
        // Backslashes must be escaped first. Otherwise the backslashes added for quotes and
        // control characters would be doubled, turning a quote into \\" instead of \".
        return str
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
}
