/*
 * Robolectric tests of MainActivity's cards, history list, dialogs and menu, the two report
 * screens, and the Util helpers the screen relies on. Each test seeds state through Util files and
 * preferences, or through battery broadcasts to a started MainService. It then opens a fresh
 * MainActivity with open() and checks its views. Entries sit at minute offsets from local
 * midnight, with time set to "t" plus the percent so shown text identifies them. Shared text is
 * read from the started chooser intent.
 */
package com.norbemex.batteryToast

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.norbemex.batteryToast.service.MainService
import lecho.lib.hellocharts.view.LineChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is the same midnight as Util.startOfToday, so offsets of zero or more count as today
     * and negative ones as yesterday.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    private val minute = 60 * 1000L

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun entry(percent: Int, seedtime: Long, desc: String = "") =
        DisplayData().apply { this.percent = percent; this.seedtime = seedtime; this.desc = desc; time = "t$percent" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * The started activity is a chooser whose EXTRA_INTENT carries the shared text; the !! checks
     * fail the test when nothing was shared.
     */
    private fun sharedText(activity: MainActivity): String =
        shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun startOpensTheScreenAndAsksForTheService() {
        val activity = open()
        assertNotNull(activity.findViewById(R.id.cardScreenOnOff))
        assertEquals(MainService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUpdate).visibility)
        // Opening the screen turns the foreground flag on, which is the state ServiceJobsTest
        // starts from.
        assertTrue(Util.GetStateForeground(app))

        Util.saveDarkTheme(app, true)
        // A second open after saving the dark setting must paint the content root black.
        val dark = open().findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        assertEquals(Color.BLACK, (dark.background as ColorDrawable).color)
    }

    @Test
    fun updateCheckRunsOnlyWhenTheStoreHasOne() {
        val activity = open()
        val store = FakeAppUpdateManager(activity)
        var shown = 0
        // FakeAppUpdateManager starts with no update, so the first call must not run the callback;
        // after setUpdateAvailable(2) it runs exactly once. idle() lets the posted success
        // listener run.
        Util.processUpdate(activity, store) { shown++ }
        idle()
        assertEquals(0, shown)
        store.setUpdateAvailable(2)
        Util.processUpdate(activity, store) { shown++ }
        idle()
        assertEquals(1, shown)
    }

    @Test
    fun plugCardShowsTheSession() {
        Util.SaveStateForeground(app, true)
        Robolectric.buildService(MainService::class.java).create().startCommand(0, 1)
        // The session starts at 40 on AC; with no change yet the card shows " 0%", with a space
        // where the sign would be.
        app.deliver(battery(40, BatteryManager.BATTERY_PLUGGED_AC))
        app.deliver(battery(40, BatteryManager.BATTERY_PLUGGED_AC))
        var activity = open()
        assertEquals(" 0%", activity.findViewById<TextView>(R.id.txtPlugged).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.txtAmpereList).text.contains("40%"))
        activity.findViewById<CheckBox>(R.id.chkAmpere).isChecked = false
        assertEquals(View.GONE, activity.findViewById<View>(R.id.crdAmpere).visibility)

        app.deliver(battery(55, BatteryManager.BATTERY_PLUGGED_AC))
        activity = open()
        // Reaching 55 after starting at 40 gives +15%.
        assertEquals("+15%", activity.findViewById<TextView>(R.id.txtPlugged).text.toString())
        assertEquals("AC", activity.findViewById<TextView>(R.id.txtCable).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.txtPassed).text.endsWith("(55%)"))
        assertEquals(55, activity.findViewById<ProgressBar>(R.id.prgBattery).secondaryProgress)

        // Unplugging at 55 ends the session; share item 1 then begins with its change.
        app.deliver(battery(55))
        activity.findViewById<View>(R.id.fab).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        assertTrue(sharedText(activity).startsWith("+15%     "))
    }

    @Test
    fun screenCardListsLitTimes() {
        // Newest first: off at 40, on at 10, off at 5 and on at 0 minutes. The lit spans are 10 to
        // 40 and 0 to 5, so the longest is 30:00 and the total 35:00. The off line at 40 carries
        // the 30:00 span, and the oldest on line has none. substringAfter drops the text before
        // the first space.
        val log = listOf(false to 40 * minute, true to 10 * minute, false to 5 * minute, true to 0L)
        Util.SaveScreenOnOffData(app, ArrayList(log.map { (on, time) -> ScreenOnOffData().apply { screenOn = on; seedtime = today + time } }))
        val activity = open()
        val lines = activity.findViewById<TextView>(R.id.txtScreenOnOff).text.lines()
        assertEquals(" screen Off \uD83D\uDCA130:00 ", lines[1].substringAfter(" "))
        assertEquals(" screen On", lines[4].substringAfter(" "))
        // The expected text is exact, including the double space, the line break and getTimes'
        // trailing space.
        val totals = "long time : 30:00  \ntotal screen on time: 35:00 "
        assertEquals(totals, activity.findViewById<TextView>(R.id.txtMaxLightTime).text.toString())
        activity.findViewById<Button>(R.id.btnShareLightHistory).performClick()
        assertTrue(sharedText(activity).endsWith(totals))
    }

    @Test
    fun historyRowsAndTwoTapReport() {
        // Newest first: 100% at 90 minutes, 55% at 30 and 20% at midnight.
        Util.SaveData(app, arrayListOf(entry(100, today + 90 * minute, "(+)"), entry(55, today + 30 * minute, "(+)"), entry(20, today)))
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.lstMain)
        val rows = (0..2).map { list.adapter.getView(it, null, list) }
        val colours = rows.map { (it.findViewById<View>(R.id.lnItem).background as ColorDrawable).color }
        assertEquals(listOf(Color.parseColor("#5e735c"), Color.parseColor("#353535"), Color.parseColor("#787878")), colours)
        // A row's interval is the gap to the next older entry, so 30 to 0 minutes gives 30:00; the
        // oldest row has no older entry and shows "....".
        assertEquals("30:00 ", rows[1].findViewById<TextView>(R.id.txtInterval).text.toString())
        assertEquals("....", rows[2].findViewById<TextView>(R.id.txtInterval).text.toString())

        // Tapping a row marks it as the start; tapping the same row again clears the choice.
        list.performItemClick(rows[0], 0, 0)
        assertEquals("battery History > from t100 100% ...", activity.title.toString())
        list.performItemClick(rows[0], 0, 0)
        assertEquals("battery History > please select start item.", activity.title.toString())
        // Starting at the oldest row and ending at the newest gives 90 minutes passed and 100
        // minus 20, which is 80%, listed oldest first.
        list.performItemClick(rows[2], 2, 2)
        list.performItemClick(rows[0], 0, 0)
        assertEquals("1:30:00 passed. 80%\nt20 20%\nt100 100%", shadowOf(latestDialog()).message.toString())
    }

    @Test
    fun chartShowsHourlyPercents() {
        var activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtNoGraphData).visibility)
        Util.SaveData(app, arrayListOf(entry(80, today + 130 * minute), entry(90, today)))
        activity = open()
        val chart = activity.findViewById<LineChartView>(R.id.chart)
        assertEquals(View.VISIBLE, chart.visibility)
        val points = chart.lineChartData.lines[0].values.map { it.y.toInt() }
        // Entries at 00:00 with 90% and at 02:10 with 80% are expected to end the line as 90, 90,
        // 80.
        assertEquals(listOf(90, 90, 80), points.takeLast(3))
        activity.findViewById<CheckBox>(R.id.chkChart).isChecked = false
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardChart).visibility)
    }

    @Test
    fun todayCardShowsLowestAndShortestGap() {
        // The 10% entry lies before midnight, so today's lowest is 40. The gaps are 30 minutes (50
        // to 20) and 20 minutes (20 to 0); the pair reaching back to yesterday is not counted. The
        // shortest gap is therefore 20:00, dated at the 20-minute entry.
        Util.SaveData(app, arrayListOf(entry(40, today + 50 * minute), entry(60, today + 20 * minute), entry(70, today), entry(10, today - 60 * minute)))
        val activity = open()
        assertEquals("40%", activity.findViewById<TextView>(R.id.txtPercent).text.toString())
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.prgUsed).progress)
        assertEquals("20:00 ", activity.findViewById<TextView>(R.id.txtInterval).text.toString())
        assertEquals(Util.getDateFormat2(app).format(today + 20 * minute), activity.findViewById<TextView>(R.id.txtTime2).text.toString())
    }

    @Test
    fun actionMenu() {
        Util.SaveData(app, arrayListOf(entry(50, today)))
        val activity = open()
        val fab = activity.findViewById<View>(R.id.fab)
        fab.performClick()
        // The menu has seven items, and each step below reopens it before choosing.
        assertEquals(7, latestDialog().listView.adapter.count)
        shadowOf(latestDialog()).clickOnItem(0)
        assertTrue(sharedText(activity).startsWith("t50>     50%"))

        fab.performClick()
        // Item 4 opens the limit list, where item index 20 saves a limit of 20.
        shadowOf(latestDialog()).clickOnItem(4)
        shadowOf(latestDialog()).clickOnItem(20)
        assertEquals(20, Util.GetStateLimit(app))

        fab.performClick()
        // Item 5 switches to 12-hour time and restarts MainActivity.
        shadowOf(latestDialog()).clickOnItem(5)
        assertTrue(Util.is12HTimeFormat(app))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        fab.performClick()
        shadowOf(latestDialog()).clickOnItem(6)
        assertTrue(Util.isDarkTheme(app))

        fab.performClick()
        // The day report is a button in the menu dialog rather than a list item.
        latestDialog().findViewById<Button>(R.id.btnDayReport).performClick()
        assertEquals(ReportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        fab.performClick()
        shadowOf(latestDialog()).clickOnItem(2)
        assertTrue(Util.LoadData(app, null).isEmpty())

        fab.performClick()
        // Item 3 sends action_close to MainService and must also close the dialog.
        shadowOf(latestDialog()).clickOnItem(3)
        assertEquals("action_close", shadowOf(activity).allStartedServices.last().action)
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun toastPositionIsAskedWhenTheToastIsTurnedOn() {
        val toast = open().findViewById<CheckBox>(R.id.chkToast)
        // Turning the toast box off and on again asks for a position; picking 4 saves it and
        // leaves the toast state on.
        toast.isChecked = false
        toast.isChecked = true
        shadowOf(latestDialog()).clickOnItem(4)
        assertEquals(4, Util.GetMode(app))
        assertTrue(Util.GetState(app))
    }

    @Test
    fun reportScreens() {
        val empty = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        assertEquals("", textOf(empty))
        Util.SaveData(app, arrayListOf(entry(90, today + 10 * minute), entry(70, today), entry(30, today - 60 * minute)))
        val session = PlugedStatusData().apply { pluged = "AC"; start_percent = 40; current_percent = 55; sPassedTime = "30:00 passed."; sUsedPercent = "+15%" }
        Util.SaveDataPlugedToArray(app, arrayListOf(session))
        // Two entries today and one yesterday give two day lines. Today's comes first, with high
        // 90, low 70 and two entries.
        val days = textOf(Robolectric.buildActivity(ReportActivity::class.java).setup().get()).lines()
        assertEquals(2, days.size)
        assertTrue(days[0].endsWith("high 90%  low 70%  2 entries"))
        val plugs = textOf(Robolectric.buildActivity(ReportPlugedActivity::class.java).setup().get())
        // seedtime and changeTime are left at 0, so only the plug state at the start and the
        // ending with percent, passed time and change are checked.
        assertTrue(plugs.startsWith("AC  ") && plugs.endsWith("(55%)\n30:00 passed. +15%"))
    }

    /**
     * The content root is showReport's ScrollView, and its only child is the report TextView.
     */
    private fun textOf(report: android.app.Activity) =
        (report.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() }

    @Test
    fun batteryCapacity() {
        val activity = open()
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        // A charge counter of 3000000 at 60% gives 3000000 × 100 / 60 = 5000000. Int.MIN_VALUE,
        // which BatteryManager reports for an unsupported property, must give 0.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 60)
        assertEquals(5000000L, activity.getBatteryCapacity(app))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, Int.MIN_VALUE)
        assertEquals(0L, activity.getBatteryCapacity(app))
    }
}
