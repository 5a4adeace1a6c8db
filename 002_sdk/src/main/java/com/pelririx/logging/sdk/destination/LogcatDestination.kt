package com.pelririx.logging.sdk.destination

import android.util.Log
import com.pelririx.logging.sdk.LogEntry

/**
 * Destination that outputs logs to Android logcat.
 */
class LogcatDestination : LogDestination {
    override fun log(entry: LogEntry) {
        try {
            val formattedMessage = formatMessage(entry)

            if (formattedMessage.length <= MAX_LOG_LENGTH) {
                writeToLogcat(entry, formattedMessage)
            } else {
                // Chunk the message if it exceeds limit
                writeChunkedMessage(entry, formattedMessage)
            }
        } catch (e: Exception) {
            // Defense-in-depth: should never occur, but don't crash the app
        }
    }

    /**
     * Formats the entry message including throwable stack trace if present.
     */
    private fun formatMessage(entry: LogEntry): String {
        return if (entry.throwable != null) {
            "${entry.message}\n${Log.getStackTraceString(entry.throwable)}"
        } else {
            entry.message
        }
    }

    /**
     * Writes a single message to logcat.
     * Tries system Log class first, falls back to System.err if that fails.
     */
    private fun writeToLogcat(entry: LogEntry, message: String) {
        try {
            Log.println(entry.level.toLogcatPriority(), entry.tag, message)
        } catch (e: Exception) {
            // Used when Log.println throws.
            try {
                System.err.println("${entry.tag}: $message")
            } catch (e2: Exception) {
                // Even this failed - give up
            }
        }
    }

    /**
     * Writes a long message in chunks with continuation markers.
     * Format: "[1/N] message" for each chunk.
     */
    private fun writeChunkedMessage(entry: LogEntry, message: String) {
        // For example, a 10,000-character message gives 3 chunks. Each marker "[n/3] " is 6
        // characters, leaving 3,994 for text, so the chunks are 3,994, 3,994 and 2,012 characters.
        val totalChunks = calculateTotalChunks(message.length)
        val markerLength = calculateMarkerLength(totalChunks)
        val availableSpace = MAX_LOG_LENGTH - markerLength
        var start = 0
        var chunkNumber = 1

        while (chunkNumber <= totalChunks) {
            // minOf makes the last chunk shorter instead of reading past the end of the message.
            val end = minOf(start + availableSpace, message.length)
            val chunk = message.substring(start, end)
            val marker = "[$chunkNumber/$totalChunks] "
            val chunkedMessage = marker + chunk
            writeToLogcat(entry, chunkedMessage)
            start = end
            chunkNumber++
        }
    }

    /**
     * Calculate the number of chunks by iterating until consistent.
     */
    private fun calculateTotalChunks(messageLength: Int): Int {
        // Start with estimate
        var totalChunks = kotlin.math.ceil(messageLength.toDouble() / (MAX_LOG_LENGTH - 10)).toInt()

        // Iterate 2 times to converge to correct number
        repeat(2) {
            // The marker length depends on the chunk count, and the chunk count depends on the
            // space left after the marker. Re-estimating settles the count when the digit count
            // changes.
            val markerLength = calculateMarkerLength(totalChunks)
            val availableSpace = MAX_LOG_LENGTH - markerLength
            totalChunks = kotlin.math.ceil(messageLength.toDouble() / availableSpace).toInt()
        }

        return totalChunks
    }

    /**
     * Calculate marker length: "[chunkNum/total] " format.
     */
    private fun calculateMarkerLength(totalChunks: Int): Int {
        val digitsInTotal = totalChunks.toString().length
        // "[" + digits(chunkNum) + "/" + digits(total) + "] "
        // Worst case: both have same number of digits
        return 1 + digitsInTotal + 1 + digitsInTotal + 2 // "[" + "/" + "] "
    }

    companion object {
        // Maximum characters per logcat message
        private const val MAX_LOG_LENGTH = 4000
    }
}
