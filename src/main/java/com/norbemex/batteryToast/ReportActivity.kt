package com.norbemex.batteryToast

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat

/** Day report: one line a day of the battery history, newest day first. */
class ReportActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dayFormat = SimpleDateFormat("yyyy/MM/dd")
        // The history is newest first, so the days come out newest first too.
        val days = Util.LoadData(this, null).groupBy { dayFormat.format(it.seedtime) }
        val report = days.map { (day, items) ->
            String.format("%s  high %d%%  low %d%%  %d entries", day, items.maxOf { it.percent }, items.minOf { it.percent }, items.size)
        }
        showReport(report.joinToString("\n"))
    }
}

/** The report text in a scrolling view, shared by both report screens. */
fun Activity.showReport(text: String) {
    setContentView(ScrollView(this).apply {
        addView(TextView(context).apply {
            this.text = text
            setPadding(30, 30, 30, 30)
        })
    })
}
