package com.pelririx.logging.sdk

/**
 * Fluent builder for accumulating contextual key-value data for structured logging.
 */
class LogDataBuilder internal constructor(
    private val level: LogLevel,
    private val tag: String,
    private val message: String,
    private val throwable: Throwable?
) {
    
    /**
     * Insertion-ordered. A repeated key replaces the value but keeps its first position.
     */
    private val dataMap = mutableMapOf<String, Any?>()
    private val maxSanitizationDepth = 5
    
    /**
     * Add a key-value pair to the log entry.
     * 
     * Values are stored as-is. If empty key is provided, the pair is ignored.
     * 
     * @param key Data key
     * @param value Data value (can be any type)
     * @return This builder for chaining
     */
    fun data(key: String, value: Any?): LogDataBuilder {
        if (key.isNotEmpty()) {
            dataMap[key] = value
        }
        return this
    }
    
    /**
     * Add multiple key-value pairs to the log entry.
     * 
     * Pairs are processed in the format: data(key1, value1, key2, value2, ...)
     * 
     * @param pairs Vararg array in format key1, value1, key2, value2, ...
     * @return This builder for chaining
     */
    fun data(vararg pairs: Any?): LogDataBuilder {
        var i = 0
        // An odd count drops the trailing key. With five items, only indices 0-1 and 2-3 are read.
        // Non-String or empty keys skip their pair without shifting the alignment.
        while (i < pairs.size - 1) {
            val key = pairs[i]
            val value = pairs[i + 1]
            if (key is String && key.isNotEmpty()) {
                dataMap[key] = value
            }
            i += 2
        }
        return this
    }
    
    /**
     * Dispatch the log entry.
     */
    fun log() {
        try {
            // An entry without data carries null rather than an empty map.
            val sanitizedData = if (dataMap.isNotEmpty()) {
                dataMap.mapValues { (_, value) -> sanitizeValue(value, 0) }
            } else {
                null
            }
            
            val entry = LogEntry(
                level = level,
                tag = tag,
                message = message,
                throwable = throwable,
                timestamp = System.currentTimeMillis(),
                data = sanitizedData
            )
            
            // Only Exception is caught, so logging failures never reach the caller, but Errors
            // still propagate.
            ALog.dispatchEntry(entry)
        } catch (e: Exception) {
            // Swallow all failures
        }
    }
    
    /**
     * Sanitize a value for inclusion in the log entry.
     * Checks primitives/primitive-wrappers first (fast path), then recursively
     * sanitizes collections to catch nested unsupported types.
     */
    private fun sanitizeValue(value: Any?, depth: Int): Any? {
        // Types not listed, such as Short, Byte or Char, become strings.
        return when (value) {
            null -> null
            // Fast path: primitives and primitive wrappers are safe
            is String, is Int, is Long, is Float, is Double, is Boolean -> value
            // Check collections for nested unsupported types
            is List<*>, is Map<*, *>, is Set<*> -> sanitizeCollection(value, depth)
            // Everything else: convert to string (covers Date, UUID, custom objects, etc.)
            else -> value.toString()
        }
    }
    
    /**
     * Recursively sanitize collections, converting unsupported types to strings.
     */
    private fun sanitizeCollection(collection: Any, depth: Int): String {
        // A top-level collection starts at depth 0, so collections nested five levels below it
        // fall back to plain toString.
        if (depth >= maxSanitizationDepth) {
            return collection.toString()
        }
        
        return try {
            when (collection) {
                is List<*> -> {
                    collection.joinToString(", ", "[", "]") { 
                        sanitizeValue(it, depth + 1).toString() 
                    }
                }
                is Map<*, *> -> {
                    collection.entries.joinToString(", ", "{", "}") { 
                        "${sanitizeValue(it.key, depth + 1)}=${sanitizeValue(it.value, depth + 1)}" 
                    }
                }
                is Set<*> -> {
                    collection.joinToString(", ", "[", "]") { 
                        sanitizeValue(it, depth + 1).toString() 
                    }
                }
                else -> collection.toString()
            }
        } catch (e: Exception) {
            // Any exception while rendering, for example from concurrent modification, falls back
            // to toString.
            collection.toString()
        }
    }
}
