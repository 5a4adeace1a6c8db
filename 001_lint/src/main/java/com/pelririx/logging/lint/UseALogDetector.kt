/*
 * Flags uses of android.util.Log in source files through three UAST visitors that share the
 * constants and two issues in the companion. The import visitor reports explicit or wildcard
 * android.util imports. The call visitor keeps only known Log method names, confirms the owner is
 * android.util.Log either by receiver type or by the resolved method's class, and then hands off
 * to reportLogCall, which maps each name to an ALog method and builds the fix. The
 * qualified-reference visitor matches fully qualified text and skips any call that resolves, so
 * the same call is not reported twice.
 */
package com.pelririx.logging.lint

import com.android.tools.lint.client.api.UElementHandler
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.LintFix
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UImportStatement
import org.jetbrains.uast.UQualifiedReferenceExpression

/**
 * Detector that reports usages of android.util.Log and suggests
 * ALog as the preferred alternative.
 */
@Suppress("UnstableApiUsage")
class UseALogDetector : Detector(), SourceCodeScanner {

    companion object {
        private const val ANDROID_LOG_CLASS = "android.util.Log"
        private const val ALOG_CLASS = "com.pelririx.logging.sdk.ALog"

        @JvmField
        val ISSUE_LOG_IMPORT = Issue.create(
            id = "UseALogInsteadOfLogImport",
            briefDescription = "android.util.Log import detected",
            explanation = """
                This project uses ALog for logging instead of android.util.Log.

                ALog provides additional features like:
                - Automatic tag derivation from class name
                - Structured logging with key-value data
                - Configurable log filtering
                - Multiple log destinations

                Replace `import android.util.Log` with `import com.pelririx.logging.sdk.ALog`
            """.trimIndent(),
            category = Category.CORRECTNESS,
            priority = 6,
            severity = Severity.ERROR,
            implementation = Implementation(
                UseALogDetector::class.java,
                Scope.JAVA_FILE_SCOPE,
            ),
        )

        /**
         * Reported by reportLogCall and by visitQualifiedReferenceExpression.
         */
        @JvmField
        val ISSUE_LOG_CALL = Issue.create(
            id = "UseALogInsteadOfLogCall",
            briefDescription = "android.util.Log usage detected",
            explanation = """
                This project uses ALog for logging instead of android.util.Log.

                Replace Log.d(tag, message) with ALog.d(tag, message) or use the
                auto-tag feature: ALog.d(message)

                ALog provides additional features like:
                - Automatic tag derivation from class name
                - Structured logging with key-value data
                - Configurable log filtering
                - Multiple log destinations
            """.trimIndent(),
            category = Category.CORRECTNESS,
            priority = 6,
            severity = Severity.ERROR,
            implementation = Implementation(
                UseALogDetector::class.java,
                Scope.JAVA_FILE_SCOPE,
            ),
        )

        // Log methods to detect
        private val LOG_METHODS = setOf("v", "d", "i", "w", "e", "wtf", "println", "isLoggable")
    }

    /**
     * Each type listed here has a matching visit override in createUastHandler; lint calls no
     * other visit method of the handler.
     */
    override fun getApplicableUastTypes(): List<Class<out UElement>> {
        return listOf(
            UImportStatement::class.java,
            UCallExpression::class.java,
            UQualifiedReferenceExpression::class.java,
        )
    }

    /**
     * One handler is built per file, and it captures that file's context for every report.
     */
    override fun createUastHandler(context: JavaContext): UElementHandler {
        return object : UElementHandler() {
            override fun visitImportStatement(node: UImportStatement) {
                // An on-demand import's reference is the package alone, so its ".*" is put back.
                val importRef = node.importReference?.asSourceString()
                    ?.let { if (node.isOnDemand) "$it.*" else it } ?: return

                // For example, "import android.util.*" arrives as the package "android.util" with
                // isOnDemand true and is rebuilt to "android.util.*", so it is flagged as well.
                if (importRef == ANDROID_LOG_CLASS || importRef == "android.util.*") {
                    // Only the explicit import gets a quick fix, turning "import android.util.Log"
                    // into "import com.pelririx.logging.sdk.ALog"; a wildcard import is reported
                    // without a fix.
                    val fix = if (importRef == ANDROID_LOG_CLASS) {
                        LintFix.create()
                            .replace()
                            .text(ANDROID_LOG_CLASS)
                            .with(ALOG_CLASS)
                            .build()
                    } else null

                    context.report(
                        issue = ISSUE_LOG_IMPORT,
                        scope = node,
                        location = context.getLocation(node),
                        message = "Use `$ALOG_CLASS` instead of `$ANDROID_LOG_CLASS`",
                        quickfixData = fix,
                    )
                }
            }

            override fun visitCallExpression(node: UCallExpression) {
                val methodName = node.methodName ?: return

                // The name check comes before any type resolution, so a call to a name outside
                // LOG_METHODS, such as Log.getStackTraceString, is never reported.
                if (methodName !in LOG_METHODS) return

                // Check if the receiver type is android.util.Log
                val receiverType = node.receiver?.getExpressionType()?.canonicalText
                // The early return keeps the resolve fallback below from reporting the same call a
                // second time.
                if (receiverType == ANDROID_LOG_CLASS) {
                    reportLogCall(context, node, methodName)
                    return
                }

                // Also check resolved method to catch Log.d() calls even when
                // receiver type resolution is incomplete
                val resolved = node.resolve()
                // A call that does not resolve gives null here and is not reported. A call with no
                // receiver, such as a statically imported d(...), is still caught when it resolves
                // to Log.
                val containingClass = resolved?.containingClass?.qualifiedName
                if (containingClass == ANDROID_LOG_CLASS) {
                    reportLogCall(context, node, methodName)
                }
            }

            /**
             * For the chain android.util.Log.d(x), the inner reference "android.util.Log" lacks
             * the trailing dot and is skipped, so only the outer reference matches below.
             */
            override fun visitQualifiedReferenceExpression(node: UQualifiedReferenceExpression) {
                val sourceString = node.asSourceString()

                // Check for fully qualified android.util.Log.x references
                if (sourceString.startsWith("$ANDROID_LOG_CLASS.")) {
                    // A call that resolves to android.util.Log is reported by visitCallExpression,
                    // with the matching ALog method; this text match covers what does not resolve.
                    val selectorClass = (node.selector as? UCallExpression)?.resolve()?.containingClass
                    if (selectorClass?.qualifiedName == ANDROID_LOG_CLASS) return

                    // The first match is used, and the word after "Log." is captured, for example
                    // "wtf" from "android.util.Log.wtf(tag, msg)".
                    val methodMatch = Regex("android\\.util\\.Log\\.(\\w+)").find(sourceString)
                    val methodName = methodMatch?.groupValues?.get(1)

                    // A constant such as android.util.Log.VERBOSE captures "VERBOSE", which is not
                    // in LOG_METHODS, so it is not reported.
                    if (methodName != null && methodName in LOG_METHODS) {
                        // Only the package-qualified prefix is swapped and the method name is
                        // kept, so android.util.Log.d(t, m) becomes ALog.d(t, m).
                        val fix = LintFix.create()
                            .replace()
                            .text("$ANDROID_LOG_CLASS.")
                            .with("ALog.")
                            .build()

                        context.report(
                            issue = ISSUE_LOG_CALL,
                            scope = node,
                            location = context.getLocation(node),
                            message = "Use `ALog.$methodName()` instead of `$ANDROID_LOG_CLASS.$methodName()`",
                            quickfixData = fix,
                        )
                    }
                }
            }
        }
    }

    /**
     * Used by both checks in visitCallExpression, so a call confirmed by either path produces the
     * same message and fix.
     */
    private fun reportLogCall(
        context: JavaContext,
        node: UCallExpression,
        methodName: String,
    ) {
        // println maps to d, wtf maps to a, isLoggable maps to null, and any other name in
        // LOG_METHODS keeps its own name.
        val alogMethod = when (methodName) {
            "println" -> "d" // println needs level, suggest debug
            "wtf" -> "a" // WTF = assert/fatal
            "isLoggable" -> null // No direct equivalent
            else -> methodName
        }

        // A null mapping gives a generic message that names no ALog method.
        val message = if (alogMethod != null) {
            "Use `ALog.$alogMethod()` instead of `Log.$methodName()`"
        } else {
            "Replace `Log.$methodName()` with appropriate ALog method"
        }

        // For receiver "Log" and method "wtf", the text "Log.wtf" is replaced by "ALog.a". When
        // there is no receiver, the text "Log" is used in its place.
        val fix = if (alogMethod != null && methodName != "isLoggable") {
            LintFix.create()
                .replace()
                // The receiver as written, so a fully qualified call loses its package prefix too.
                .text("${node.receiver?.asSourceString() ?: "Log"}.$methodName")
                .with("ALog.$alogMethod")
                .build()
        } else null

        // The report is placed on the whole call expression, so the flagged range covers the
        // arguments as well.
        context.report(
            issue = ISSUE_LOG_CALL,
            scope = node,
            location = context.getLocation(node),
            message = message,
            quickfixData = fix,
        )
    }
}
