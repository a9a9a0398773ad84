/*
 * Lists each archived plug session from Util.LoadDataPlugedFromArray in stored order as two lines:
 * the plug state with start and end date, time and percent, then the passed time and percent
 * change. Sessions are separated by blank lines and shown through showReport.
 */
package com.norbemex.batteryToast

import android.app.Activity
import android.os.Bundle

/** Plug report: the archived plug sessions, newest first. */
class ReportPlugedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dateFormat = Util.getDateFormat2(this)
        val report = Util.LoadDataPlugedFromArray(this).map {
            String.format(
                "%s  %s(%d%%) ~ %s(%d%%)\n%s %s",
                it.pluged, dateFormat.format(it.seedtime), it.start_percent,
                dateFormat.format(it.changeTime), it.current_percent, it.sPassedTime, it.sUsedPercent
            )
        }
        showReport(report.joinToString("\n\n"))
    }
}
