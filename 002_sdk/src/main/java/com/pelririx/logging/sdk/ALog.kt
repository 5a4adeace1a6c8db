/*
 * Routes log calls at six levels to a shared, lock-guarded list of LogDestination objects, which
 * starts with a LogcatDestination. Each level method first asks LogFilter.shouldLog whether the
 * level is enabled. If it is, the plain and lambda variants build a timestamped LogEntry and pass
 * it to dispatchToDestinations, which copies the list under its lock and calls each destination
 * outside it. Variants that return a LogDataBuilder dispatch nothing themselves; they only settle
 * the tag and message. A missing tag is filled in by walking the call stack for the first class
 * outside ALog, and the internal add, remove and snapshot methods share the same lock and compare
 * by reference.
 */
package com.pelririx.logging.sdk

import com.pelririx.logging.sdk.destination.LogDestination
import com.pelririx.logging.sdk.destination.LogcatDestination

object ALog {
    /**
     * Changed only inside synchronized(destinations) blocks in this object. Readers copy it under
     * the same lock, so no caller iterates the live list.
     */
    private val destinations = mutableListOf<LogDestination>()

    /**
     * Runs once, when the object is first touched, so Logcat output is in place before any
     * destination is added. removeDestinationInternal can take it out like any other destination.
     */
    init {
        // Default destination
        destinations.add(LogcatDestination())
    }

    /**
     * Returns true only when the instance was appended. Duplicates are judged by reference (===),
     * so two separate destinations that are equal under equals() are both kept. Registering the
     * same object a second time returns false.
     */
    internal fun addDestinationInternal(destination: LogDestination): Boolean {
        return try {
            synchronized(destinations) {
                if (destinations.any { it === destination }) {
                    false
                } else {
                    destinations.add(destination)
                    true
                }
            }
        } catch (e: Exception) {
            // Any exception while locking or adding comes back as false rather than being thrown.
            // A false result can therefore mean either a duplicate or a failure.
            false
        }
    }

    /**
     * Removes at most one entry: the first that is the very same object as destination. Returns
     * false when that reference is not registered.
     */
    internal fun removeDestinationInternal(destination: LogDestination): Boolean {
        return try {
            synchronized(destinations) {
                // Searching with === rather than calling remove(destination) keeps an equal but
                // distinct destination from being removed by an equals() match.
                val index = destinations.indexOfFirst { it === destination }
                if (index >= 0) {
                    destinations.removeAt(index)
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns a copy taken under the lock, so later adds or removes do not show up in it. If an
     * exception occurs it yields an empty list instead of throwing.
     */
    internal fun getDestinationsSnapshot(): List<LogDestination> {
        return try {
            synchronized(destinations) {
                destinations.toList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Delivers one entry to every destination registered at the moment of the copy, in
     * registration order. That order starts with the default Logcat destination unless it has been
     * removed.
     */
    private fun dispatchToDestinations(entry: LogEntry) {
        try {
            // The copy is taken under the lock and iterated outside it. A slow destination
            // therefore does not block add or remove calls, and a destination that changes the
            // list from inside log cannot disturb this loop.
            val destinationsCopy = synchronized(destinations) { destinations.toList() }
            for (destination in destinationsCopy) {
                try {
                    // A destination that throws an Exception misses this entry only. The remaining
                    // destinations still receive it, and the caller never sees the failure.
                    destination.log(entry)
                } catch (e: Exception) {
                    // Destination failed, continue with others
                }
            }
        } catch (e: Exception) {
            // Dispatch failed, continue execution
        }
    }

    /**
     * Lets other code in the module send a ready-made LogEntry. No LogFilter check happens on this
     * path, so the entry goes out at whatever level it carries.
     */
    internal fun dispatchEntry(entry: LogEntry) {
        dispatchToDestinations(entry)
    }

    /**
     * Picks a tag from the simple class name of the nearest caller. A call from
     * com.example.app.MainActivity yields MainActivity. A nested class com.example.Outer$Inner
     * yields Outer$Inner, because only the text after the last dot is kept.
     */
    private fun deriveTag(): String {
        return try {
            val callerClass = Thread.currentThread().stackTrace
                .firstOrNull { 
                    // Skips any frame whose class name contains ALog, which covers this object and
                    // any other class with those letters in its name. Also skips the
                    // java.lang.Thread and dalvik.system frames that Thread.getStackTrace puts at
                    // the top of the trace.
                    it.className != null && 
                    !it.className.contains("ALog") && 
                    !it.className.startsWith("java.lang.Thread") &&
                    !it.className.startsWith("dalvik.system")
                }
            val callerName = callerClass?.className?.substringAfterLast('.')
            // A null or empty result falls through to a second pass over a fresh Throwable's
            // trace, which starts at the method that created it.
            if (!callerName.isNullOrEmpty()) return callerName
            // Fallback to using Throwable stack trace
            val fallbackClass = Throwable().stackTrace
                .firstOrNull { 
                    it.className != null && 
                    !it.className.contains("ALog")
                }
            val fallbackName = fallbackClass?.className?.substringAfterLast('.')
            // When neither pass finds a usable name, the literal tag ALog is returned. This is the
            // same value returned when the walk throws.
            if (!fallbackName.isNullOrEmpty()) fallbackName else "ALog"
        } catch (e: Exception) {
            "ALog"
        }
    }

    /**
     * Runs the caller's lambda and replaces any Exception it throws with fixed placeholder text,
     * so a failing message builder still produces an entry. Errors are not caught here.
     */
    private fun evaluateMessage(lazyMessage: () -> String): String {
        return try {
            lazyMessage()
        } catch (e: Exception) {
            "Error evaluating log message"
        }
    }

    // Verbose
    fun v(tag: String, msg: String) {
        // In the explicit-tag form the tag is used as given and no stack walk happens, which makes
        // it the cheapest path per call.
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) return
        // The timestamp is taken when the entry is built, in milliseconds since the epoch, just
        // before dispatch.
        val entry = LogEntry(LogLevel.VERBOSE, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * Returns a builder instead of logging; this method sends nothing to the destinations.
     */
    fun vBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) {
            // With the level disabled, a missing tag becomes ALog instead of calling deriveTag. No
            // stack trace is captured for output the filter has already turned down.
            return LogDataBuilder(LogLevel.VERBOSE, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.VERBOSE, actualTag, message, null)
    }

    /**
     * With the tag left out, the lambda can be written as a trailing block, as in ALog.v { "x" },
     * and the tag is then derived from the caller.
     */
    fun v(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) return
        val actualTag = tag ?: deriveTag()
        // The lambda runs only after the filter passes, so building the string costs nothing at a
        // disabled level. The timestamp is read after the lambda returns, so a slow lambda makes
        // it later.
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.VERBOSE, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * Builds the same builder as the overload taking the throwable before the message; the two
     * differ only in parameter order.
     */
    fun v(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) {
            return LogDataBuilder(LogLevel.VERBOSE, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.VERBOSE, actualTag, message, throwable)
    }

    fun v(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.VERBOSE, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun v(tag: String? = null, throwable: Throwable, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) {
            return LogDataBuilder(LogLevel.VERBOSE, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.VERBOSE, actualTag, message, throwable)
    }

    fun v(tag: String? = null, throwable: Throwable, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.VERBOSE, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun v(tag: String? = null, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.VERBOSE)) {
            // Without a message, the exception's simple class name stands in.
            // IllegalStateException() gives "IllegalStateException", while
            // IllegalStateException("bad") gives "bad". This runs even when the level is disabled.
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.VERBOSE, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.VERBOSE, actualTag, message, throwable)
    }

    // Debug
    fun d(tag: String, msg: String) {
        // Follows the same filter-then-dispatch flow as v, at DEBUG.
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) return
        val entry = LogEntry(LogLevel.DEBUG, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun dBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) {
            return LogDataBuilder(LogLevel.DEBUG, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.DEBUG, actualTag, message, null)
    }

    /**
     * The message lambda is skipped entirely when DEBUG is filtered out.
     */
    fun d(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.DEBUG, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun d(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) {
            return LogDataBuilder(LogLevel.DEBUG, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.DEBUG, actualTag, message, throwable)
    }

    fun d(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.DEBUG, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * Takes the throwable before the lambda; the entry it builds is identical to the one from the
     * lambda-then-throwable overload above.
     */
    fun d(tag: String? = null, throwable: Throwable, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.DEBUG, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * In this throwable-only builder, a disabled level still takes the message from the throwable
     * but uses ALog for a missing tag.
     */
    fun d(tag: String? = null, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.DEBUG)) {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.DEBUG, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.DEBUG, actualTag, message, throwable)
    }

    // Info
    fun i(tag: String, msg: String) {
        // INFO mirrors the other levels; the only change is the LogLevel passed to LogFilter and
        // to the entry.
        if (!LogFilter.shouldLog(LogLevel.INFO)) return
        val entry = LogEntry(LogLevel.INFO, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun iBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.INFO)) {
            return LogDataBuilder(LogLevel.INFO, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.INFO, actualTag, message, null)
    }

    fun i(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.INFO)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.INFO, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun i(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.INFO)) {
            return LogDataBuilder(LogLevel.INFO, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.INFO, actualTag, message, throwable)
    }

    fun i(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.INFO)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.INFO, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * Here the throwable precedes a plain message; the tag and level are handled as in the
     * message-first builder.
     */
    fun i(tag: String? = null, throwable: Throwable, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.INFO)) {
            return LogDataBuilder(LogLevel.INFO, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.INFO, actualTag, message, throwable)
    }

    fun i(tag: String? = null, throwable: Throwable, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.INFO)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.INFO, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun i(tag: String? = null, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.INFO)) {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.INFO, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.INFO, actualTag, message, throwable)
    }

    // Warning
    fun w(tag: String, msg: String) {
        // WARNING uses LogLevel.WARNING both for the filter check and inside the entry.
        if (!LogFilter.shouldLog(LogLevel.WARNING)) return
        val entry = LogEntry(LogLevel.WARNING, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun wBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) {
            return LogDataBuilder(LogLevel.WARNING, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.WARNING, actualTag, message, null)
    }

    /**
     * A lambda that throws still produces a WARNING entry, carrying the placeholder text from
     * evaluateMessage.
     */
    fun w(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.WARNING, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun w(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) {
            return LogDataBuilder(LogLevel.WARNING, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.WARNING, actualTag, message, throwable)
    }

    fun w(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.WARNING, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun w(tag: String? = null, throwable: Throwable, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) {
            return LogDataBuilder(LogLevel.WARNING, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.WARNING, actualTag, message, throwable)
    }

    fun w(tag: String? = null, throwable: Throwable, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.WARNING, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * Here the throwable comes first and the tag second, so w(ex) compiles positionally. The
     * throwable-only builders of the other levels take the tag first, so they need the throwable
     * passed by name.
     */
    fun w(throwable: Throwable, tag: String? = null): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.WARNING)) {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.WARNING, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.WARNING, actualTag, message, throwable)
    }

    // Error
    fun e(tag: String, msg: String) {
        // ERROR entries follow the same path, and destinations receive LogLevel.ERROR.
        if (!LogFilter.shouldLog(LogLevel.ERROR)) return
        val entry = LogEntry(LogLevel.ERROR, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun eBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ERROR)) {
            return LogDataBuilder(LogLevel.ERROR, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.ERROR, actualTag, message, null)
    }

    /**
     * The ERROR lambda form derives the tag before the lambda runs, so deriveTag's stack walk
     * happens even if the lambda then throws.
     */
    fun e(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.ERROR)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.ERROR, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun e(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ERROR)) {
            return LogDataBuilder(LogLevel.ERROR, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.ERROR, actualTag, message, throwable)
    }

    fun e(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.ERROR)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.ERROR, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * The message comes from the throwable as in the other levels; a throwable whose message is an
     * empty string keeps that empty message, because only null triggers the class-name fallback.
     */
    fun e(tag: String? = null, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ERROR)) {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.ERROR, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.ERROR, actualTag, message, throwable)
    }

    // Assert
    fun a(tag: String, msg: String) {
        // ASSERT is the last level handled here; filtering and dispatch match the other levels.
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) return
        val entry = LogEntry(LogLevel.ASSERT, tag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun aBuilder(tag: String? = null, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) {
            return LogDataBuilder(LogLevel.ASSERT, tag ?: "ALog", message, null)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.ASSERT, actualTag, message, null)
    }

    /**
     * Only runs the lambda and the stack walk when LogFilter allows ASSERT.
     */
    fun a(tag: String? = null, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.ASSERT, actualTag, msg, null, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    fun a(tag: String? = null, message: String, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) {
            return LogDataBuilder(LogLevel.ASSERT, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.ASSERT, actualTag, message, throwable)
    }

    fun a(tag: String? = null, message: () -> String, throwable: Throwable) {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.ASSERT, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * The message string is used exactly as given, even when it is empty.
     */
    fun a(tag: String? = null, throwable: Throwable, message: String): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) {
            return LogDataBuilder(LogLevel.ASSERT, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        return LogDataBuilder(LogLevel.ASSERT, actualTag, message, throwable)
    }

    fun a(tag: String? = null, throwable: Throwable, message: () -> String) {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) return
        val actualTag = tag ?: deriveTag()
        val msg = evaluateMessage(message)
        val entry = LogEntry(LogLevel.ASSERT, actualTag, msg, throwable, System.currentTimeMillis())
        dispatchToDestinations(entry)
    }

    /**
     * A builder is returned whether or not the level is enabled, so callers always get a non-null
     * object to work with.
     */
    fun a(tag: String? = null, throwable: Throwable): LogDataBuilder {
        if (!LogFilter.shouldLog(LogLevel.ASSERT)) {
            val message = throwable.message ?: throwable.javaClass.simpleName
            return LogDataBuilder(LogLevel.ASSERT, tag ?: "ALog", message, throwable)
        }
        val actualTag = tag ?: deriveTag()
        val message = throwable.message ?: throwable.javaClass.simpleName
        return LogDataBuilder(LogLevel.ASSERT, actualTag, message, throwable)
    }
}
