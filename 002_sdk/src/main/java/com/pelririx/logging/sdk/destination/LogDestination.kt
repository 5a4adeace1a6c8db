package com.pelririx.logging.sdk.destination

import com.pelririx.logging.sdk.LogEntry

/**
 * Output target for log entries. ALog calls every registered destination with each entry it
 * dispatches.
 */
interface LogDestination {
    fun log(entry: LogEntry)
}
