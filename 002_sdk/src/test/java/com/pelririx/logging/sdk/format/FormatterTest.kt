/*
 * Tests DefaultLogFormatter and JsonLogFormatter on hand-built LogEntry values. The default format
 * is one line of bracketed UTC timestamp, lowercase level letter, tag, message and key=value data,
 * followed by the throwable's stack trace. The JSON format is pretty-printed with the timestamp
 * first as epoch milliseconds and the level by name, and data values are written as strings.
 */
package com.pelririx.logging.sdk.format

import com.pelririx.logging.sdk.LogEntry
import com.pelririx.logging.sdk.LogLevel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FormatterTest {
    /**
     * Created inside this class so that its stack trace includes a FormatterTest frame.
     */
    private val error = IllegalStateException("boom")

    @Test
    fun defaultFormatterWritesTimestampLevelTagMessageDataAndStackTrace() {
        // A timestamp of 1000 ms is one second after the epoch, which appears as 00:00:01.000.
        val entry = LogEntry(LogLevel.INFO, "Tag", "hello", error, 1_000L, mapOf("user" to 42, "ok" to true))

        val lines = DefaultLogFormatter().format(entry).lines()

        assertEquals("[1970-01-01T00:00:01.000] i Tag: hello user=42 ok=true", lines[0])
        assertEquals("java.lang.IllegalStateException: boom", lines[1])
        assertTrue(lines[2], lines[2].startsWith("\tat com.pelririx.logging.sdk.format.FormatterTest"))
    }

    @Test
    fun defaultFormatterEscapesKeysQuotesValuesAndUsesUtc() {
        val zone = TimeZone.getDefault()
        // Tokyo is ahead of UTC, so a formatter using local time would show 09:00 for timestamp 0.
        // The original zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val data = mapOf(
                "a key=x\ty" to "plain=value",
                "quoted" to "say \"hi\" now",
                "path" to "C:\\dir",
                "lines" to "one\ntwo",
                "none" to null,
            )
            val text = DefaultLogFormatter().format(LogEntry(LogLevel.ASSERT, "T", "m", null, 0L, data))

            // Spaces, = and tabs in keys become underscores, and a value whose only special
            // character is = stays unquoted. Values containing quotes, backslashes or newlines are
            // quoted with those characters escaped, and null prints as null.
            assertEquals(
                "[1970-01-01T00:00:00.000] a T: m a_key_x_y=plain=value quoted=\"say \\\"hi\\\" now\" " +
                    "path=\"C:\\\\dir\" lines=\"one\\ntwo\" none=null",
                text,
            )
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun jsonFormatterWritesThePrettyPrintedEntry() {
        val entry = LogEntry(LogLevel.ERROR, "Tag", "say \"hi\"", error, 5L, mapOf("id" to 7, "none" to null))

        val text = JsonLogFormatter().format(entry)
        val json = Json.parseToJsonElement(text).jsonObject

        // The text must start with timestamp and then level, indented by two spaces, which fixes
        // the field order.
        assertTrue(text, text.startsWith("{\n  \"timestamp\": 5,\n  \"level\": \"ERROR\","))
        assertEquals("say \"hi\"", json["message"]!!.jsonPrimitive.content)
        assertEquals("Tag", json["tag"]!!.jsonPrimitive.content)
        assertTrue(json["throwable"]!!.jsonPrimitive.content.startsWith("java.lang.IllegalStateException: boom\n\tat "))
        // The Int 7 is expected as the string "7", while a null value stays a JSON null.
        assertEquals(mapOf("id" to "7", "none" to null),
            json["data"]!!.jsonObject.mapValues { (_, v) -> if (v is JsonNull) null else v.jsonPrimitive.content })
    }

    @Test
    fun jsonFormatterLeavesOutMissingOrEmptyDataButKeepsANullThrowable() {
        // Both null data and empty data leave out the data key, while a missing throwable is still
        // written as an explicit null.
        for (data in listOf(null, emptyMap<String, Any?>())) {
            val json = Json.parseToJsonElement(
                JsonLogFormatter().format(LogEntry(LogLevel.DEBUG, "Tag", "m", null, 0L, data)),
            ).jsonObject
            assertFalse(json.containsKey("data"))
            assertEquals(JsonNull, json["throwable"])
        }
    }
}
