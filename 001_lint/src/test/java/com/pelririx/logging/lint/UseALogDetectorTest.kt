/*
 * Writes a small Android project of Java and Kotlin sources into a temporary folder and runs lint
 * once per class with only the two UseALog checks enabled. Each SARIF result is flattened into a
 * Report, and the tests then filter those reports by file name and rule id. The checks cover three
 * cases: imports of Log are flagged with a fix only for the single import, each Log call maps to
 * an expected message and fix text, and a fully qualified call is reported once with a replacement
 * that covers the package.
 */
package com.pelririx.logging.lint

import com.android.tools.lint.Main
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Runs the Android Lint host in-process with the built check jar on a small project, and reads its
 * SARIF report, which carries each quick fix.
 */
class UseALogDetectorTest {

    /**
     * One SARIF result in flattened form. file is the last path segment of the artifact URI, and
     * snippet is the source text of the region. fix is the trimmed inserted text of the first
     * replacement of the first fix, and replacedLength is that replacement's deleted character
     * count. Both fix and replacedLength are null when the result has no fixes.
     */
    data class Report(
        val file: String, val snippet: String, val id: String, val message: String, val fix: String?, val replacedLength: Int?,
    )

    companion object {
        @ClassRule
        @JvmField
        val folder = TemporaryFolder()

        /**
         * Filled once by runLint and read by every test, so lint runs a single time for the whole
         * class.
         */
        lateinit var reports: List<Report>

        /**
         * Project files keyed by path relative to the project root. Imports.java and KImports.kt
         * each hold one single and one wildcard import. Calls.java mixes four Log calls with a
         * call to its own static d, which is not a Log call. Qualified.java reaches Log with no
         * import at all.
         */
        private val sources = mapOf(
            "AndroidManifest.xml" to """<manifest package="com.example" />""",
            "src/com/example/Imports.java" to """
                package com.example;
                import android.util.Log;
                import android.util.*;
                class Imports {}
            """,
            "src/com/example/KImports.kt" to """
                package com.example
                import android.util.Log
                import android.util.*
                class KImports
            """,
            "src/com/example/Calls.java" to """
                package com.example;
                import android.util.Log;
                class Calls {
                    static void d(String message) {}
                    void run() {
                        Log.d("T", "debug");
                        Log.wtf("T", "fatal");
                        Log.println(Log.INFO, "T", "printed");
                        boolean loggable = Log.isLoggable("T", Log.VERBOSE);
                        Calls.d("not a Log call");
                    }
                }
            """,
            "src/com/example/Qualified.java" to """
                package com.example;
                class Qualified {
                    void run() { android.util.Log.v("T", "verbose"); }
                }
            """,
        )

        @BeforeClass
        @JvmStatic
        fun runLint() {
            val project = folder.newFolder("project")
            // Trims the raw-string indentation from each source and creates its parent directories
            // before writing.
            sources.forEach { (path, text) ->
                project.resolve(path).apply { parentFile.mkdirs() }.writeText(text.trimIndent())
            }
            // The report goes outside the project directory that lint is pointed at.
            val sarif = folder.root.resolve("report.sarif")
            // Paths to the built check jar and android.jar come from the lint.jar and android.jar
            // system properties, and only the two UseALog issues are checked.
            val code = Main().run(arrayOf(
                "--lint-rule-jars", System.getProperty("lint.jar"),
                "--libraries", System.getProperty("android.jar"),
                "--check", "UseALogInsteadOfLogImport,UseALogInsteadOfLogCall",
                "--disable", "LintError",
                "--sarif", sarif.path,
                project.path,
            ))
            // The run must exit with 0 even though it produces findings.
            assertEquals(0, code)
            // Only the first run in the SARIF log is read, and each entry of its results array is
            // one finding.
            val results = JsonParser.parseString(sarif.readText()).asJsonObject
                .getAsJsonArray("runs")[0].asJsonObject.getAsJsonArray("results")
            reports = results.map { it.asJsonObject }.map { result ->
                val location = result.getAsJsonArray("locations")[0].asJsonObject
                    .getAsJsonObject("physicalLocation")
                // A result without a fixes array yields a null replacement, which gives a null fix
                // and replacedLength. When fixes are present, only the first fix, artifact change
                // and replacement are read.
                val replacement = result.getAsJsonArray("fixes")?.get(0)?.asJsonObject
                    ?.getAsJsonArray("artifactChanges")?.get(0)?.asJsonObject
                    ?.getAsJsonArray("replacements")?.get(0)?.asJsonObject
                // Trimming means whitespace around the inserted text does not affect the
                // comparisons.
                val fix = replacement?.getAsJsonObject("insertedContent")?.get("text")?.asString?.trim()
                // Keeping only the name after the last slash lets tests match on a name like
                // Calls.java whatever the temporary path is.
                Report(
                    file = location.getAsJsonObject("artifactLocation").get("uri").asString.substringAfterLast('/'),
                    snippet = location.getAsJsonObject("region").getAsJsonObject("snippet").get("text").asString,
                    id = result.get("ruleId").asString,
                    message = result.getAsJsonObject("message").get("text").asString,
                    fix = fix,
                    replacedLength = replacement?.getAsJsonObject("deletedRegion")?.get("charLength")?.asInt,
                )
            }
        }

        /**
         * Reports of one rule in one file, kept in SARIF order.
         */
        private fun reportsIn(file: String, id: String) = reports.filter { it.file == file && it.id == id }
    }

    @Test
    fun importsOfLogAreReportedAndOnlyTheSingleImportGetsAFix() {
        // Runs the same expectations on the Java and Kotlin files, passing the file name as the
        // assertion message so a failure shows which one broke.
        for (file in listOf("Imports.java", "KImports.kt")) {
            // Trailing semicolons are removed from the Java snippets so that both files produce
            // the same keys. The set comparison then requires both imports and no others.
            val byImport = reportsIn(file, "UseALogInsteadOfLogImport").associateBy { it.snippet.trimEnd(';') }
            assertEquals(file, setOf("import android.util.Log", "import android.util.*"), byImport.keys)
            // The single import is expected to be rewritten to the fully qualified ALog class,
            // while the wildcard import is reported with no fix.
            assertEquals("com.pelririx.logging.sdk.ALog", byImport.getValue("import android.util.Log").fix)
            assertEquals(null, byImport.getValue("import android.util.*").fix)
        }
    }

    @Test
    fun logCallsAreReportedWithTheMatchingALogMethod() {
        // Messages become map keys, so each call needs a distinct message. Log.println is expected
        // to get the same fix text as Log.d, and Log.isLoggable gets a report with no fix.
        val calls = reportsIn("Calls.java", "UseALogInsteadOfLogCall").associate { it.message to it.fix }
        assertEquals(
            mapOf(
                "Use ALog.d() instead of Log.d()" to "ALog.d",
                "Use ALog.a() instead of Log.wtf()" to "ALog.a",
                "Use ALog.d() instead of Log.println()" to "ALog.d",
                "Replace Log.isLoggable() with appropriate ALog method" to null,
            ),
            calls,
        )
    }

    @Test
    fun fullyQualifiedLogCallIsReportedOnceAndItsFixReplacesThePackageToo() {
        // single() fails if the qualified call is reported twice or not at all.
        val qualified = reportsIn("Qualified.java", "UseALogInsteadOfLogCall").single()
        assertEquals("Use ALog.v() instead of Log.v()", qualified.message)
        assertEquals("ALog.v", qualified.fix)
        // The deleted length spans the whole qualified name, so applying the fix removes the
        // package along with the class and method name.
        assertEquals("android.util.Log.v".length, qualified.replacedLength)
        // A snippet that starts with the package shows that the reported region begins at the
        // qualified name and not at Log.
        assertTrue(qualified.snippet.startsWith("android.util.Log.v("))
    }
}
