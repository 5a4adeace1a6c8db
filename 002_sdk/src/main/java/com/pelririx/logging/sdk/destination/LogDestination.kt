package com.pelririx.logging.sdk.destination

import com.pelririx.logging.sdk.LogEntry

/**
 * Output target for log entries. ALog calls every registered destination for each entry that
 * passes the filter.
 */
interface LogDestination {
    fun log(entry: LogEntry)
}
