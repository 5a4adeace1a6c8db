package com.pelririx.logging.sdk.format

import android.os.Build
import android.util.Log
import com.pelririx.logging.sdk.LogEntry
import com.pelririx.logging.sdk.LogLevel
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Default log formatter implementation with standardized output format.
 *
 * Produces human-readable log entries in the format:
 * `[ISO8601_TIMESTAMP] L TAG: message DATA_KEY=value STACK_TRACE`
 *
 * **Features:**
 * - ISO8601 timestamps in UTC
 * - Single-letter log levels (v/d/i/w/e/a)
 * - Structured data appended as KEY=value pairs
 * - Stack traces on new lines
 *
 * @see LogFormatter
 */
class DefaultLogFormatter : LogFormatter {

    override fun format(entry: LogEntry): String {
        // Any exception drops the timestamp, data and stack trace. The fallback keeps only the
        // level, tag and message.
        return try {
            val builder = StringBuilder(256)

            // Timestamp in ISO8601 format
            builder.append('[')
            builder.append(formatTimestamp(entry.timestamp))
            builder.append(']')
            builder.append(' ')

            // Log level as single letter
            builder.append(levelToLetter(entry.level))
            builder.append(' ')

            // Tag
            builder.append(entry.tag)
            builder.append(':')
            builder.append(' ')

            // Message
            builder.append(entry.message)

            // Structured data (if present)
            if (entry.data != null && entry.data.isNotEmpty()) {
                builder.append(' ')
                builder.append(formatStructuredData(entry.data))
            }

            // Throwable/stack trace (if present)
            if (entry.throwable != null) {
                // Stack traces make the entry span several lines. Everything else stays on the
                // first line.
                builder.append('\n')
                builder.append(getStackTraceString(entry.throwable))
            }

            builder.toString()
        } catch (e: Exception) {
            // Fallback format in case of error
            "[ERROR_FORMATTING] ${levelToLetter(entry.level)} ${entry.tag}: ${entry.message}"
        }
    }

    /**
     * Format structured data as KEY=value pairs.
     *
     * Keys are escaped if they contain whitespace or special characters.
     * Values are wrapped in quotes if they contain whitespace or special characters.
     *
     * @param data Map of metadata
     * @return Formatted string of KEY=value pairs
     */
    private fun formatStructuredData(data: Map<String, Any?>): String {
        // One failing value, such as a toString that throws, discards every pair. The space
        // appended before this call still stays.
        return try {
            data.entries.joinToString(separator = " ") { (key, value) ->
                val escapedKey = escapeKey(key)
                val formattedValue = formatValue(value)
                "$escapedKey=$formattedValue"
            }
        } catch (e: Exception) {
            // If data formatting fails, return empty string
            ""
        }
    }

    /**
     * Escape keys that contain whitespace or special characters.
     */
    private fun escapeKey(key: String): String {
        // Replace spaces, equals signs, newlines, carriage returns and tabs with underscores
        return key
            .replace(" ", "_")
            .replace("=", "_")
            .replace("\n", "_")
            .replace("\r", "_")
            .replace("\t", "_")
    }

    /**
     * Format value with quoting if necessary.
     */
    private fun formatValue(value: Any?): String {
        // Null prints as null, which cannot be told apart from the string "null".
        if (value == null) {
            return "null"
        }

        val stringValue = value.toString()

        // Check if value contains whitespace, quotes, or special characters
        val needsQuoting = stringValue.contains(' ') ||
                stringValue.contains('"') ||
                stringValue.contains('\\') ||
                stringValue.contains('\n') ||
                stringValue.contains('\r') ||
                stringValue.contains('\t')

        // Backslashes must be doubled before the other escapes run, or the backslashes they add
        // would be doubled again. For example, a"b c becomes "a\"b c". A value containing '=' but
        // no whitespace stays unquoted.
        return if (needsQuoting) {
            // Escape quotes and backslashes within the value
            val escapedValue = stringValue
                .replace("\\", "\\\\")  // Escape backslashes first
                .replace("\"", "\\\"")  // Escape quotes
                .replace("\n", "\\n")   // Escape newlines
                .replace("\r", "\\r")   // Escape carriage returns
                .replace("\t", "\\t")   // Escape tabs
            "\"$escapedValue\""
        } else {
            stringValue
        }
    }

    /**
     * Format timestamp as ISO8601 in UTC with millisecond precision.
     */
    private fun formatTimestamp(timestamp: Long): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = Instant.ofEpochMilli(timestamp)
            modernDateFormatter.format(instant)
        } else {
            // Fallback for older API levels using legacy SimpleDateFormat
            synchronized(legacyDateFormat) {
                // SimpleDateFormat keeps mutable state, so concurrent calls must not share it
                // unlocked.
                legacyDateFormat.format(Date(timestamp))
            }
        }
    }

    /**
     * Get stack trace string from throwable using Android's Log utility.
     */
    private fun getStackTraceString(throwable: Throwable): String {
        // If extraction throws, only the class name and message remain, e.g.
        // java.lang.IllegalStateException: boom.
        return try {
            // Use Android's Log.getStackTraceString
            val androidStackTrace = Log.getStackTraceString(throwable)
            // Log.getStackTraceString returns an empty string when an UnknownHostException is in
            // the cause chain, so the full trace is printed directly instead.
            if (androidStackTrace.isNotEmpty()) {
                androidStackTrace
            } else {
                // Fallback to manual extraction
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                sw.toString()
            }
        } catch (e: Exception) {
            // If stack trace extraction fails, return throwable toString
            throwable.toString()
        }
    }

    companion object {
        /**
         * Convert log level to single-letter representation.
         */
        private fun levelToLetter(level: LogLevel): Char {
            // This when is exhaustive, so a new LogLevel fails compilation until it gets a letter.
            return when (level) {
                LogLevel.VERBOSE -> 'v'
                LogLevel.DEBUG -> 'd'
                LogLevel.INFO -> 'i'
                LogLevel.WARNING -> 'w'
                LogLevel.ERROR -> 'e'
                LogLevel.ASSERT -> 'a'
            }
        }

        /**
         * DateTimeFormatter for API 26+.
         * Thread-safe and cached.
         */
        @get:androidx.annotation.RequiresApi(Build.VERSION_CODES.O)
        private val modernDateFormatter: DateTimeFormatter by lazy {
            // Lazy, so java.time is only loaded once this is first used, which happens only on API
            // 26+. There is no zone suffix. Epoch 0 formats as 1970-01-01T00:00:00.000, the same
            // text as the legacy formatter.
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .withZone(ZoneId.of("UTC"))
        }

        /**
         * SimpleDateFormat for API levels below 26.
         * Thread-safe via synchronization.
         */
        private val legacyDateFormat: SimpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
    }
}
