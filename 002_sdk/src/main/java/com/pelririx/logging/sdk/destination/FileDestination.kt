package com.pelririx.logging.sdk.destination

import android.content.Context
import android.util.Log
import com.pelririx.logging.sdk.LogEntry
import com.pelririx.logging.sdk.config.ALogConfig
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FileDestination writes logs to persistent files with automatic rotation and retention management.
 *
 * Architecture:
 * - Writes to a single active file (log.txt) while app is running
 * - Rotates files when active file reaches MAX_FILE_SIZE (rename to log.1.txt)
 * - Maintains past N rotated files (log.1.txt, log.2.txt, ..., log.N.txt)
 * - Deletes oldest file (log.N.txt) when rotating
 * - Flushes on every write for safety
 */
class FileDestination(
    private val context: Context
) : LogDestination {

    /**
     * Writes a log entry to the active log file.
     * Checks for rotation before writing.
     * Stores: timestamp, level, tag, message, throwable (stack trace if present).
     * If a formatter is set in ALogConfig, uses it for formatting; otherwise uses fallback format.
     */
    override fun log(entry: LogEntry) {
        // One lock per instance serializes rotation, writer setup and writes between threads.
        synchronized(fileLock) {
            try {
                ensureLogDirectoryExists()

                // Check if rotation is needed before writing
                if (shouldRotate()) {
                    // The size check runs before the write, so the file can pass the limit by one
                    // entry. For example, a file at 5,242,879 bytes still takes the next entry,
                    // which may be several kilobytes.
                    rotateFiles()
                }

                // Initialize writer if needed
                ensureWriterInitialized()

                // Format the log entry
                val formattedMessage = formatLogEntry(entry)

                // Write entry
                writer?.write(formattedMessage)
                writer?.newLine()

                // Flush immediately for safety
                writer?.flush()
            } catch (e: Exception) {
                // Defense-in-depth: should never occur, but don't crash the app
                handleWriteError(entry, e)
            }
        }
    }

    /**
     * Clears all log files (active + rotated).
     */
    fun clearLogs() {
        synchronized(fileLock) {
            try {
                // Close writer first
                closeWriter()

                // Delete active file
                if (activeLogFile.exists()) {
                    activeLogFile.delete()
                }

                // Delete rotated files
                for (i in 1..MAX_ROTATED_FILES) {
                    // Covers indexes 1 through 4, matching the names rotateFiles produces.
                    val rotatedFile = File(logDir, "${ACTIVE_LOG_FILE.removeSuffix(".txt")}.$i.txt")
                    if (rotatedFile.exists()) {
                        rotatedFile.delete()
                    }
                }
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
        }
    }

    // ===== Private Implementation =====

    /**
     * Ensures the log directory exists.
     */
    private fun ensureLogDirectoryExists() {
        try {
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
        } catch (e: Exception) {
            // Ignore - will fail on write if necessary
        }
    }

    /**
     * Checks if rotation should occur based on file size.
     */
    private fun shouldRotate(): Boolean {
        return try {
            // Each write is flushed, so length() includes every entry written so far.
            activeLogFile.exists() && activeLogFile.length() >= MAX_FILE_SIZE
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Rotates log files:
     * 1. Close current writer
     * 2. Delete log.N.txt (oldest)
     * 3. Rename log.(N-1).txt -> log.N.txt
     * 4. Rename log.(N-2).txt -> log.(N-1).txt
     * ... (continues until log.1.txt -> log.2.txt)
     * 5. Rename log.txt -> log.1.txt
     * 6. Next write will create new log.txt
     */
    private fun rotateFiles() {
        try {
            // Closing first means the next ensureWriterInitialized opens a fresh log.txt instead
            // of writing into the renamed file.
            closeWriter()

            // Delete oldest rotated file
            val oldestFile = File(logDir, "${ACTIVE_LOG_FILE.removeSuffix(".txt")}.$MAX_ROTATED_FILES.txt")
            if (oldestFile.exists()) {
                oldestFile.delete()
            }

            // Rotate older files (e.g., log.3.txt -> log.4.txt, log.2.txt -> log.3.txt, etc.)
            for (i in (MAX_ROTATED_FILES - 1) downTo 1) {
                val currentFile = File(logDir, "${ACTIVE_LOG_FILE.removeSuffix(".txt")}.$i.txt")
                val nextFile = File(logDir, "${ACTIVE_LOG_FILE.removeSuffix(".txt")}.${i + 1}.txt")
                if (currentFile.exists()) {
                    currentFile.renameTo(nextFile)
                }
            }

            // Rotate active file: log.txt -> log.1.txt
            if (activeLogFile.exists()) {
                val firstRotated = File(logDir, "${ACTIVE_LOG_FILE.removeSuffix(".txt")}.1.txt")
                activeLogFile.renameTo(firstRotated)
            }

            // Next write will create a new active file
        } catch (e: Exception) {
            // Ignore - rotation failed but we can continue
            // Active file remains and will grow beyond limit
        }
    }

    /**
     * Ensures the writer is initialized and writable.
     */
    private fun ensureWriterInitialized() {
        try {
            if (writer == null) {
                // Append mode, so a new instance or a restart continues the existing log.txt
                // instead of truncating it.
                writer = BufferedWriter(FileWriter(activeLogFile, true))
            }
        } catch (e: Exception) {
            // Writer initialization error - writer stays null and the write is skipped
        }
    }

    /**
     * Closes the writer safely.
     */
    private fun closeWriter() {
        try {
            writer?.close()
            writer = null
        } catch (e: Exception) {
            // Ignore - we'll set to null anyway
            writer = null
        }
    }

    /**
     * Formats a log entry using the configured formatter or a fallback format.
     *
     * Priority order:
     * 1. Configured formatter (ALogConfig.formatter)
     * 2. Fallback format: timestamp [LEVEL] tag: message (with throwable if present)
     *
     * @param entry The log entry to format
     * @return The formatted log entry string
     */
    private fun formatLogEntry(entry: LogEntry): String {
        return try {
            // Read once into a local, so a concurrent change to the formatter cannot land between
            // the null check and the call.
            val formatter = ALogConfig.formatter
            if (formatter != null) {
                formatter.format(entry)
            } else {
                formatWithFallback(entry)
            }
        } catch (e: Exception) {
            // Defense-in-depth: use fallback if formatter throws
            formatWithFallback(entry)
        }
    }

    /**
     * Provides a fallback format when no formatter is configured.
     * Format: timestamp [LEVEL] tag: message [\nstacktrace]
     */
    private fun formatWithFallback(entry: LogEntry): String {
        // SimpleDateFormat is not thread-safe. It is only reached from log() while fileLock is
        // held.
        val timestamp = dateFormatter.format(Date(entry.timestamp))
        val baseMessage = "$timestamp [${entry.level}] ${entry.tag}: ${entry.message}"
        return if (entry.throwable != null) {
            "$baseMessage\n${Log.getStackTraceString(entry.throwable)}"
        } else {
            baseMessage
        }
    }

    /**
     * Handles errors during file write operations.
     */
    private fun handleWriteError(entry: LogEntry, error: Exception) {
        try {
            // Last-ditch: report the error and the entry on stderr
            System.err.println("FileDestination write failed: ${error.message}")
            System.err.println("${entry.tag}: ${entry.message}")
        } catch (e: Exception) {
            // Even this failed - give up
        }
    }

    companion object {
        /**
         * Maximum file size before rotation (5MB = 5,242,880 bytes).
         */
        private const val MAX_FILE_SIZE = 5_242_880L

        /**
         * Maximum number of rotated files to keep (log.1.txt through log.4.txt = 4 files).
         * This means we keep a total of 5 files (log.txt + 4 rotated).
         */
        private const val MAX_ROTATED_FILES = 4

        /**
         * Name of the active log file.
         */
        private const val ACTIVE_LOG_FILE = "log.txt"

        /**
         * Subdirectory within cacheDir where logs are stored.
         */
        private const val LOG_DIRECTORY = "logs"
    }

    // ===== Directory and File Management =====

    private val logDir: File = File(context.cacheDir, LOG_DIRECTORY)
    /**
     * The directory is under cacheDir, which the system may clear when storage is low.
     */
    private val activeLogFile: File = File(logDir, ACTIVE_LOG_FILE)
    private var writer: BufferedWriter? = null
    private val fileLock = Any()
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
}
