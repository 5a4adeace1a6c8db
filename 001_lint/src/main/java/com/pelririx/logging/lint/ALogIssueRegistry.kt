/*
 * Lists the two issues that UseALogDetector defines, so lint can load them, and reports the lint
 * API level the registry was built against along with vendor details for its findings.
 */
package com.pelririx.logging.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.CURRENT_API
import com.android.tools.lint.detector.api.Issue

/**
 * Registry for ALog lint checks.
 */
@Suppress("UnstableApiUsage")
class ALogIssueRegistry : IssueRegistry() {

    /**
     * A new list is built on each read, and an issue added to UseALogDetector is not run until it
     * is listed here as well.
     */
    override val issues: List<Issue>
        get() = listOf(
            UseALogDetector.ISSUE_LOG_IMPORT,
            UseALogDetector.ISSUE_LOG_CALL,
        )

    /**
     * CURRENT_API is a compile-time constant, so this reports the lint API of the library the
     * registry was compiled against.
     */
    override val api: Int
        get() = CURRENT_API

    override val minApi: Int
        get() = 8 // Minimum API level for compatibility

    override val vendor: Vendor
        get() = Vendor(
            vendorName = "Example Vendor",
            feedbackUrl = "https://tracker.example/issues",
            contact = "contact@vendor.example",
        )
}
