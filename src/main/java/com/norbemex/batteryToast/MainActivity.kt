/*
 * Shows the battery history that other components record and store through Util: a list of
 * percentage entries, a 12-hour line chart, the current plug session, an ampere log and a screen
 * on/off log. onCreate starts MainService, builds the UI and registers Receiver for the
 * BATTERY_INFO_CHANGED broadcast. Each broadcast calls UIChanged, which reruns GetDBInfo on the UI
 * thread; GetDBInfo reloads the data and rebuilds the list and chart only when the entry count has
 * changed. Settings such as toast position, card visibility, alert limit, time format and theme
 * are saved through Util and read back, and changing the time format or theme restarts the
 * activity. Tapping two list entries reports the time and percentage between them.
 */
package com.norbemex.batteryToast

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.norbemex.batteryToast.receiver.AlarmReceiver
import com.norbemex.batteryToast.service.MainService

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView

/**
 * Single activity of the screen; it is also its own View.OnClickListener, and any click routed to
 * it opens the action dialog.
 */
class MainActivity : Activity(), View.OnClickListener {
    var lineChartView: LineChartView? = null

    companion object {
        @JvmField
        var BATTERY_INFO_CHANGED = "com.norbemex.batteryToast.MainActivity.AlarmOn"

        /**
         * Delay in milliseconds for setTooLongAliveTimer: 360000 ms is 6 minutes.
         */
        private const val LONG_TIME_OUT = 360000L
    }

    /**
     * Loaded history entries, shared by the list, chart, log export and today summary. The code
     * treats index 0 as the newest: intervals are an entry's seedtime minus the next entry's, and
     * index 0 is charted as "now".
     */
    var Items: ArrayList<DisplayData>? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Entry count at the last rebuild; GetDBInfo compares it with the freshly loaded size to skip
     * redundant rebuilds.
     */
    var mItemCount = 0
    /**
     * Set by protectADButton and cleared by the delayed task in setTooLongAliveTimer.
     */
    var isWatchingFullAD = false
    var adapter: NotiListAdapter? = null
    /**
     * Makes the horizontal menu scroll reset to the start only on the first refresh.
     */
    var isFirstRun = true
    /**
     * Broadcast PendingIntent aimed at AlarmReceiver, created in onCreate with FLAG_IMMUTABLE so
     * the intent cannot be altered by whoever holds it.
     */
    var sender: PendingIntent? = null
    var chkToast: CheckBox? = null
    var MenuScroll: HorizontalScrollView? = null
    var lstMain: ListView? = null
    var txtPassed: TextView? = null
    var txtPlugged: TextView? = null
    var txtFrom: TextView? = null
    var txtCable: TextView? = null
    var chkChart: CheckBox? = null
    var chkAmpere: CheckBox? = null
    var cardChart: CardView? = null
    var crdAmpere: CardView? = null

    /**
     * Returning true lets the options menu show, but no items are added here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    var txtScreenOnOff: TextView? = null
    var txtMaxLightTime: TextView? = null
    /**
     * Any matching broadcast triggers a refresh; the intent's extras are not read.
     */
    private val Receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            UIChanged()
        }
    }
    /**
     * Matches only the BATTERY_INFO_CHANGED action, so other broadcasts never reach Receiver.
     */
    private val Filter = IntentFilter(BATTERY_INFO_CHANGED)
    /**
     * Index of the first tapped list entry, or -1 when no start entry is selected.
     */
    var mStartIndx = -1
    /**
     * Two-tap selection: the first tap stores a start index, tapping the same row again cancels,
     * and tapping another row shows the elapsed time and percent change between the two, then
     * resets to -1.
     */
    var listViewClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        view.isSelected = false
        val it = Items!![position]
        if (mStartIndx == -1) {
            mStartIndx = position
            PrintSelectItemInfo("from " + it.time + " " + it.percent + "% ...")
        } else if (mStartIndx == position) {
            mStartIndx = -1
            PrintSelectItemInfo("please select start item.")
        } else {
            val it_s = Items!![mStartIndx]
            val it_e = Items!![position]
            // The sign depends on tap order (tapping an older entry first gives a negative value),
            // so it is made positive before formatting; e.g. start seedtime 1000000 and end
            // 4600000 give -3600000, shown as one hour.
            val interval = it_s.seedtime - it_e.seedtime
            PrintResultDialog(Util.getTimes(if (interval < 0) -1 * interval else interval) + "passed. " + Math.abs(it_s.percent - it_e.percent) + "%\n" + it_s.time + " " + it_s.percent + "%\n" + it_e.time + " " + it_e.percent + "%")
            mStartIndx = -1
        }
    }

    /**
     * Order matters: bottom-bar styling runs before setContentView, the layout is picked by theme,
     * then the service is started, the views are bound and filled, and only then is Receiver
     * registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationPermmisionSDK_V33()

        setBottomBar()

        setContentView(
            if (Util.isDarkTheme(this)) R.layout.activity_main_2
            else R.layout.activity_main
        )

        // FROM_TYPE tells MainService the start came from the UI rather than from another path.
        val intent = Intent(this, MainService::class.java)
        intent.putExtra(MainService.FROM_TYPE, MainService.FROM_UI)
        sender = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, AlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        startService(intent)
        setUpUIAndDB()
        // On TIRAMISU and later the flagged overload is used; RECEIVER_EXPORTED also lets
        // broadcasts from outside the app reach Receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(Receiver, Filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(Receiver, Filter)
        }
        // Must be set before any setFirebaseEvent call, since that method dereferences it with !!.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setFirebaseEvent("oncreate")
        Toast.makeText(this, "👉", Toast.LENGTH_LONG).show()

        // The callback reveals the update button; tapping it opens the app's store listing through
        // ACTION_VIEW and finishes this activity.
        Util.processUpdate(this) {
            Toast.makeText(applicationContext, "update available", Toast.LENGTH_LONG).show()
            findViewById<Button>(R.id.btnUpdate).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=com.norbemex.batteryToast")
                    startActivity(browserIntent)
                    finish()
                }
            }
        }
    }

    /**
     * On M and later, POST_NOTIFICATIONS is requested with request code 1 whenever the system
     * reports no rationale is needed, which is the case on the first request and after a permanent
     * denial.
     */
    private fun notificationPermmisionSDK_V33() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }


    /**
     * setupUI must run first: it binds the views and creates the empty Items list that GetDBInfo
     * hands to Util.LoadData.
     */
    private fun setUpUIAndDB() {
        setupUI()
        GetDBInfo()
    }

    /**
     * Marks an ad as being watched, shows a wait toast and schedules the flag to clear after
     * LONG_TIME_OUT.
     */
    private fun protectADButton() {
        isWatchingFullAD = true
        Toast.makeText(this, "please wait", Toast.LENGTH_LONG).show()
        setTooLongAliveTimer()
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the UI thread.
     */
    private fun setTooLongAliveTimer() {
        Handler().postDelayed({
            isWatchingFullAD = false
            resources.getDrawable(R.drawable.ic_baseline_phonelink_lock_24)
                .setBounds(0, 0, 60, 60)
        }, LONG_TIME_OUT)
    }

    /**
     * Logs a SELECT_CONTENT event with a fixed item id and the given name; it throws if called
     * before mFirebaseAnalytics is assigned in onCreate.
     */
    private fun setFirebaseEvent(sName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PSW_MAINACTIVITY")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, sName)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Entry point for Receiver; runOnUiThread runs the refresh at once when already on the UI
     * thread, and posts it otherwise.
     */
    fun UIChanged() {
        runOnUiThread { GetDBInfo() }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Fills the screen log card. A failed or null load becomes an empty list, which yields empty
     * text and zero totals. For each "screen off" entry the lit duration is its seedtime minus the
     * next (older) entry's; the maximum and the sum are kept for the summary line.
     */
    private fun showScreenOnOffData() {
        var its_screen: ArrayList<ScreenOnOffData>? = null
        try {
            its_screen = Util.LoadScreenOnOffData(this, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (its_screen == null) {
            its_screen = ArrayList()
        }
        var txt = ""
        var longtime: Long = 0
        var total: Long = 0
        var i = 0
        val it_length = its_screen.size

        while (i < it_length) {
            val it = its_screen[i++]
            var off_time: Long = 0
            var txt1 = ""
            var txt2 = ""
            val time = Util.getDateFormat(applicationContext).format(it.seedtime)
            if (!it.screenOn) {
                // the screen stayed lit from the previous (older) entry until this one
                if (i < its_screen.size) {
                    // For example, off at 10:30 with the next entry at 10:00 adds 30 minutes to
                    // total and raises longtime to at least 30 minutes; the last entry has no
                    // older one, so it contributes no duration.
                    off_time = it.seedtime - its_screen[i].seedtime
                    longtime = Math.max(longtime, off_time)
                    total += off_time
                    txt2 = "\uD83D\uDCA1" + Util.getTimes(off_time)
                }
                txt1 = " screen Off $txt2"
            } else {
                txt1 = " screen On"
            }
            txt += "\n$time $txt1"
        }

        // The views are looked up again on every refresh because this method runs before and
        // independently of the other bindings.
        txtScreenOnOff = findViewById(R.id.txtScreenOnOff)
        txtScreenOnOff!!.setText(txt)
        txtMaxLightTime = findViewById(R.id.txtMaxLightTime)

        var txt_total = String.format("long time : %s \ntotal screen on time: %s", Util.getTimes(longtime), Util.getTimes(total))
        txtMaxLightTime!!.setText(txt_total)

        // The share listener is rebound on every refresh; it reads the text from the views at
        // click time, so it always shares what is currently shown.
        findViewById<Button>(R.id.btnShareLightHistory).setOnClickListener {
            val it = Intent(Intent.ACTION_SEND)
            it.type = "text/plain"
            it.putExtra(Intent.EXTRA_SUBJECT, "Screen log")
            // trimIndent removes the common indentation and the blank first and last lines,
            // leaving the two text blocks on separate lines.
            it.putExtra(
                Intent.EXTRA_TEXT,
                """
     ${txtScreenOnOff!!.text.toString()}
     ${txtMaxLightTime!!.text}
     """.trimIndent()
            )
            startActivity(Intent.createChooser(it, "Screen log"))
        }
    }

    /**
     * Each checkbox gets its saved state before its listener is attached, so restoring the state
     * neither saves it again nor opens the position picker.
     */
    fun setupUI() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        chkToast = findViewById(R.id.chkToast)
        chkToast!!.isChecked = Util.GetState(this)

        chkToast!!.setButtonDrawable(R.drawable.select_check)
        chkChart = findViewById(R.id.chkChart)
        chkChart!!.isChecked = Util.GetStateChart(this)
        chkChart!!.setButtonDrawable(R.drawable.select_check)
        chkAmpere = findViewById(R.id.chkAmpere)
        chkAmpere!!.isChecked = Util.GetStateAmpere(this)
        chkAmpere!!.setButtonDrawable(R.drawable.select_check)
        val blinkanimation = AlphaAnimation(0.3f, 1.0f)
        blinkanimation.duration = 10000
        blinkanimation.fillAfter = true
        blinkanimation.repeatCount = Animation.INFINITE
        txtPlugged = findViewById(R.id.txtPlugged)
        txtPassed = findViewById(R.id.txtPassed)
        txtFrom = findViewById(R.id.txtFrom)
        txtCable = findViewById(R.id.txtCable)
        MenuScroll = findViewById(R.id.scrHMain)
        // Saves the toast setting; turning it on immediately asks where the toast should appear.
        chkToast!!.setOnCheckedChangeListener { buttonView, isChecked ->
            Util.SaveState(applicationContext, isChecked)
            if (isChecked) SelectMode()
        }
        cardChart = findViewById(R.id.cardChart)
        // setChartCardVisible both saves the new state and applies it.
        chkChart!!.setOnCheckedChangeListener { buttonView, isChecked ->
            setChartCardVisible(
                isChecked,
                applicationContext
            )
        }
        crdAmpere = findViewById(R.id.crdAmpere)
        // Shows or hides the ampere card, then saves the choice.
        chkAmpere!!.setOnCheckedChangeListener { buttonView, isChecked ->
            setAmpereDisplay(isChecked, crdAmpere)
            Util.SaveStateAmpere(applicationContext, isChecked)
        }
        // Applies the saved visibility at startup; setChartCardVisible also writes the same value
        // back.
        setAmpereDisplay(Util.GetStateAmpere(this), crdAmpere)
        setChartCardVisible(Util.GetStateChart(applicationContext), applicationContext)
        // Starts empty so GetDBInfo always has a non-null list to pass to Util.LoadData.
        Items = ArrayList()
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view -> showActionDialog() }

        resizeViews()

    }

    /**
     * Picks black for the dark theme and light gray otherwise; the bar colour is only set on
     * LOLLIPOP and later.
     */
    private fun setBottomBar() {
        setOverSystemMenu()
        val color =
            if (Util.isDarkTheme(this)) "#000000"
            else "#aaaaaa"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBottomSystemBarColor(Color.parseColor(color))
        }
    }

    /**
     * Each card becomes 440/480 of the screen width and fills its parent's height (-1 is
     * MATCH_PARENT); multiplying before dividing keeps integer precision, e.g. 1080 px gives 1080
     * * 440 / 480 = 990 px.
     */
    private fun resizeViews() {
        fun resizeCardById(id: Int) {
            val width = resources.displayMetrics.widthPixels * 440 / 480
            val crd = findViewById<CardView>(id)
            crd.layoutParams = LinearLayout.LayoutParams(width, -1)
            crd.setMarginDp(10f, 10f, 10f, 10f)
        }

        listOf(
            R.id.cardFirst,
            R.id.cardList,
            R.id.crdAmpere,
            R.id.cardScreenOnOff
        ).forEach {
            resizeCardById(it)
        }
    }

    /**
     * Uses GONE rather than INVISIBLE so a hidden card takes no space; a null card throws.
     */
    private fun setAmpereDisplay(isChecked: Boolean, scrAmpere: CardView?) {
        if (isChecked) scrAmpere!!.visibility = View.VISIBLE else scrAmpere!!.visibility = View.GONE
    }


    /**
     * Saves the state and reads it back to decide the chart card's visibility. Reassigning
     * cardList's own layout params afterwards requests a new layout for that card once the chart
     * card has appeared or disappeared.
     */
    private fun setChartCardVisible(isChecked: Boolean, ctx: Context) {
        Util.SaveStateChart(ctx, isChecked)
        val info = findViewById<CardView>(R.id.cardList)
        val param_old = info.layoutParams
        if (Util.GetStateChart(ctx)) {
            cardChart!!.visibility = View.VISIBLE
        } else {
            cardChart!!.visibility = View.GONE
        }
        info.layoutParams = param_old
    }

    /**
     * Draws one point per hour for the last 12 hours. Precondition: its is non-empty, because
     * its[0] sets the starting hour; GetDBInfo calls this only when entries exist. Slot 0 is the
     * newest entry and is stored at array index 11, so after the x-axis labels are reversed the
     * newest point sits on the right under "now". Always returns 0.
     */
    private fun DisplayChart(its: ArrayList<DisplayData>): Int {
        setChartEnable()
        val axisData = ArrayList<String>()
        val dataForHours = IntArray(12)
        var nOldHour = -1
        var nCurHour = -1
        var index = 0
        var nLong: Long = -1

        //12 hour about 1 hour data------
        val cal = Calendar.getInstance()
        cal.time = Date(its[0].seedtime)
        // Labels are "now" followed by 11 hours counting down from the newest entry's hour and
        // wrapping below 0 to 23; e.g. hour 2 gives now, 2, 1, 0, 23, ..., which reversed puts the
        // oldest hour first.
        var nStartHour = cal[Calendar.HOUR_OF_DAY]

        var x = 0
        var interval: Long = 0
        while (x < 12) {
            if (x == 0) {
                axisData.add("now")
            } else {
                if (nStartHour < 0) nStartHour = 23
                axisData.add(Integer.toString(nStartHour))
                nStartHour--
            }
            x++
        }
        axisData.reverse()
        //-------------------------------------------------
        val it_length = its.size
        for (i in 0 until it_length) {
            val it = its[i]
            cal.time = Date(it.seedtime)
            nCurHour = cal[Calendar.HOUR_OF_DAY]
            // Whole hours between the last plotted entry and this one; for i == 0, nLong is still
            // -1, but the value is ignored because gap filling only happens for i != 0.
            interval = (nLong - it.seedtime) / (60 * 60 * 1000)
            // Only the first entry seen for each hour of the day is plotted; further entries in
            // the same hour are skipped.
            if (i != 0 && nOldHour == nCurHour) continue
            val nInterval = interval.toInt()
            if (i != 0) {
                if (nInterval > 1) {
                    // fill the hours skipped since the previous entry
                    val nEnd = nInterval + index - 1
                    while (index < nEnd && index <= 11) {
                        dataForHours[11 - index] = its[i].percent
                        index++
                    }
                }
            }
            // Stops once all 12 slots are filled; slots never reached keep 0, so the line drops to
            // 0 for hours without data.
            if (index > 11) break
            dataForHours[11 - index] = it.percent
            nLong = it.seedtime
            nOldHour = nCurHour
            index++
        }
        // setData
        var nPos = 0
        val pos_result = ArrayList<PointValue>()
        val axisValues = ArrayList<AxisValue>()
        val line = Line(pos_result).setColor(Color.parseColor("#333333"))
        for (i in axisData.indices) axisValues.add(i, AxisValue(i.toFloat()).setLabel(axisData[i]))

        // yLeft values
        for (i in 0..12 - 1) {
            nPos = dataForHours[i]
            pos_result.add(PointValue(i.toFloat(), nPos.toFloat()))
        }

        // setData Control-----
        val lines = ArrayList<Line>().apply { add(line) }
        val data = LineChartData()
        data.lines = lines

        // xBottom values--
        val xAxis = Axis()
        xAxis.values = axisValues
        xAxis.maxLabelChars = 1

        xAxis.textSize = 13
        xAxis.textColor = Color.parseColor("#333333")
        data.axisXBottom = xAxis

        //yLeft values
        val yAxis = Axis()
        yAxis.name = "12 Hours"
        yAxis.textColor = Color.parseColor("#333333")
        yAxis.textSize = 13
        data.axisYLeft = yAxis

        // assign to graphView
        lineChartView!!.lineChartData = data

        //set maxViewport
        val viewport = Viewport(lineChartView!!.maximumViewport)
        // The top is pinned at 100 so the y range always covers full battery percentage, whatever
        // the highest value.
        viewport.top = 100f
        lineChartView!!.maximumViewport = viewport
        lineChartView!!.currentViewport = viewport
        //--graph drawing is finished
        return 0
    }

    /**
     * Also binds lineChartView; DisplayChart depends on this assignment before it dereferences the
     * chart.
     */
    private fun setChartEnable() {
        val chartNoData = findViewById<TextView>(R.id.txtNoGraphData)
        chartNoData.visibility = View.GONE
        lineChartView = findViewById(R.id.chart)
        lineChartView!!.visibility = View.VISIBLE
    }

    /**
     * Shows the no-data text in place of the chart; GetDBInfo calls it when the list is empty.
     */
    private fun setChartDisable() {
        val chartNoData = findViewById<TextView>(R.id.txtNoGraphData)
        chartNoData.visibility = View.VISIBLE
        lineChartView = findViewById(R.id.chart)
        lineChartView!!.visibility = View.GONE
    }

    /**
     * resolveActivity is checked first because startActivity throws ActivityNotFoundException when
     * no app handles the power usage screen.
     */
    fun showBatteryInfo() {
        val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        val resolveInfo = packageManager.resolveActivity(intent, 0)
        if (resolveInfo != null) {
            startActivity(intent)
        }
    }

    /**
     * Refresh path used at startup and on each broadcast. Errors in the screen log are ignored,
     * and the plug session is always redrawn. If the loaded entry count equals mItemCount, the
     * method returns early, skipping the list, chart, scroll reset and today summary; e.g. the
     * first load with 0 entries matches the initial 0 and returns right after disabling the chart.
     */
    fun GetDBInfo() {
        try {
            showScreenOnOffData()
        } catch (e: Exception) {
        }
        GetPluggedInfo()
        try {
            Items = Util.LoadData(this, Items)
            if (Items == null) Items = ArrayList()
            val it_length = Items!!.size
            if (it_length == 0) setChartDisable()
            if (it_length == mItemCount) return
            mItemCount = it_length
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (Items != null) {
            // A new adapter is created on every rebuild instead of updating the existing one, and
            // the click listener is attached again with it.
            adapter = NotiListAdapter(this, R.layout.list_percent, Items!!)
            lstMain = findViewById(R.id.lstMain)
            lstMain!!.adapter = adapter
            lstMain!!.onItemClickListener = listViewClickListener
            lstMain!!.isClickable = true
            adapter!!.notifyDataSetChanged()
            if (mItemCount > 0) DisplayChart(Items!!)
        }
        MenuScroll = findViewById(R.id.scrHMain)
        // Posting defers the scroll until the view has been laid out; isFirstRun limits the reset
        // to one time.
        MenuScroll!!.post(Runnable {
            if (!isFirstRun) return@Runnable
            MenuScroll!!.scrollTo(0, 0)
            isFirstRun = false
        })
        setTodayInfoMain()
    }

    /**
     * Fills the plug session card and the ampere card. When sUsedPercent is set, the displayed
     * percent is current_percent plus the number inside sUsedPercent, e.g. 40 and " 12%" give 52.
     * A string that cannot be parsed throws NumberFormatException; the catch below then leaves the
     * remaining views unchanged.
     */
    fun GetPluggedInfo() {
        try {
            val pluggedInfo = Util.LoadDataPluged(applicationContext)
            val current_per = if (pluggedInfo.sUsedPercent == "") pluggedInfo.current_percent else pluggedInfo.current_percent + pluggedInfo.sUsedPercent.replace(
                "%",
                ""
            ).trim().toInt()
            txtPassed!!.text =
                if (pluggedInfo.sPassedTime == "") "" else pluggedInfo.sPassedTime + " (" + current_per + "%)"
            txtPlugged!!.text = pluggedInfo.sUsedPercent
            txtCable!!.text = pluggedInfo.pluged
            txtFrom!!.text =
                Util.getDateFormat(
                    applicationContext
                ).format(pluggedInfo.seedtime) + "(" + Integer.toString(
                    pluggedInfo.start_percent
                ) + "%)"
            // Shows the device model and Android release string in the ampere card header.
            findViewById<TextView>(R.id.txtAmpere).text = Build.MODEL + "(" + Build.VERSION.RELEASE + ")"
            val sAmperList = Util.LoadAmpereLog(applicationContext)
            findViewById<TextView>(R.id.txtAmpereList).text = sAmperList
            val prgBattery = findViewById<ProgressBar>(R.id.prgBattery)
            // findViewById returns null when the inflated layout has no prgBattery, so the bar is
            // only set where it exists.
            if (prgBattery != null) {
                prgBattery.max = 100
                // The primary bar shows the session's start percent and the secondary bar the
                // computed current percent; both are 0 while no session text exists.
                prgBattery.progress =
                    if (pluggedInfo.sUsedPercent == "") 0 else pluggedInfo.start_percent
                prgBattery.secondaryProgress =
                    if (pluggedInfo.sUsedPercent == "") 0 else current_per
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Estimates capacity from the charge counter and the current percent; Int.MIN_VALUE is what
     * getIntProperty returns for unsupported properties, in which case 0 is returned, as it is
     * below LOLLIPOP. Example: counter 2000000 and 50 % give 2000000 / 50 * 100 = 4000000.
     */
    @SuppressLint("NewApi")
    fun getBatteryCapacity(context: Context): Long {
        var capacity: Long = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            val capacityPercent =
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (chargeCounter != Int.MIN_VALUE && capacityPercent != Int.MIN_VALUE) {
                capacity = (chargeCounter / capacityPercent * 100).toLong()
            }
        }
        return capacity
    }

    /**
     * Below 30 is red, 30 to 69 yellow and 70 or more green, but entries marked "(-)" are always
     * gray; e.g. 25 % shows red only for "(+)" or "(!)" entries.
     */
    private fun setPercentColor(txtPercent: TextView, percent: Int, sDesc: String) {
        val sColor = if (percent < 30) "#FF0000"
        else if (percent in 30..69) "#FFFF00"
        else "#30FF30"
        if (sDesc != "(-)") txtPercent.setTextColor(Color.parseColor(sColor))
        else txtPercent.setTextColor(Color.GRAY)
    }

    /**
     * Builds the shareable battery log from Items, newest first: time and percent, then a marker
     * ("(!)" at 100 %, "(+)" if desc is "(+)", otherwise "(-)"), the status, and the time until
     * the next older entry, or "...." for the last. Items must be non-null, which setupUI
     * guarantees.
     */
    val logData: String
        get() {
            //Items
            val sb = StringBuilder()
            var i = 0
            val it_length = Items!!.size
            while (i < it_length) {
                val it = Items!![i++]
                val inte_text = if (i == it_length) "...." else Util.getTimes(
                    it.seedtime - Items!![i].seedtime
                )
                val sDesc = if (it.percent == 100) "(!)"
                else if (it.desc == "(+)") "(+)"
                else "(-)"
                val sStatus = if (it.status == null) " " else it.status
                sb.append(String.format("%s>     %d%%\n", it.time, it.percent))
                sb.append(
                    String.format(
                        "%s %s\n%s passed time\n\n",
                        sDesc,
                        sStatus,
                        inte_text
                    )
                )
            }
            return sb.toString()
        }

    /**
     * Builds the plug history text; a load failure yields a single space. Each record shows used
     * percent, passed time and cable type, then the date and the start and change times with their
     * percentages.
     */
    val logDataPlugged: String
        get() {
            var logs: ArrayList<PlugedStatusData>? = null
            try {
                logs = Util.LoadDataPlugedFromArray(this)
                if (logs == null) logs = ArrayList()
            } catch (e: Exception) {
                e.printStackTrace()
                return " "
            }
            val sb = StringBuilder()
            var i = 0
            val it_length = logs!!.size
            while (i < it_length) {
                val it = logs[i++]
                sb.append(
                    String.format(
                        "%s     %s     %s\n", it.sUsedPercent,
                        it.sPassedTime, it.pluged
                    )
                )
                val dateFormat =
                    Util.getDateFormat(applicationContext)
                // trimIndent drops the blank first and last lines and the shared indent, so each
                // record ends with an empty line that separates it from the next.
                sb.append(
                    """
                ${SimpleDateFormat("MM/dd").format(it.seedtime)}> ${
                        dateFormat.format(
                            it.seedtime
                        )
                    }(${it.start_percent}%)~${dateFormat.format(it.changeTime)}(${it.current_percent}%)
                
                
                """.trimIndent()
                )
            }
            return sb.toString()
        }

    override fun onClick(v: View) {
        showActionDialog()
    }

    /**
     * Themed action dialog: a custom header view with three navigation buttons above a list from
     * actionItems. The which values below are positions in that array, so the two must stay in the
     * same order.
     */
    private fun showActionDialog() {
        val theme =
            if (Util.isDarkTheme(applicationContext)) R.style.AlertDialogCustom
            else R.style.AlertDialogCustom2
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, theme))
        val view = layoutInflater.inflate(R.layout.list_action2, null)
        builder.setView(view)
        builder.setItems(actionItems, object : DialogInterface.OnClickListener {
            var it: Intent? = null
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> {
                        it = Intent(Intent.ACTION_SEND)
                        it!!.type = "text/plain"
                        it!!.putExtra(Intent.EXTRA_SUBJECT, "Battery log")
                        it!!.putExtra(Intent.EXTRA_TEXT, this@MainActivity.logData)
                        this@MainActivity.startActivity(
                            Intent.createChooser(
                                it,
                                "Battery log"
                            )
                        )
                        setFirebaseEvent("Battery log")
                    }

                    1 -> {
                        it = Intent(Intent.ACTION_SEND)
                        it!!.type = "text/plain"
                        it!!.putExtra(Intent.EXTRA_SUBJECT, "(un)plugged log")
                        it!!.putExtra(Intent.EXTRA_TEXT, this@MainActivity.logDataPlugged)
                        this@MainActivity.startActivity(
                            Intent.createChooser(
                                it,
                                "(un)plugged log"
                            )
                        )
                        setFirebaseEvent("(un)plugged log")
                    }

                    // Empties the stored battery, ampere and plug data and restarts. finish does
                    // not stop this code, so the screen log is still cleared afterwards in its own
                    // try block.
                    2 -> {
                        try {
                            val data = ArrayList<DisplayData>()
                            Util.SaveData(applicationContext, data)
                            Util.SaveAmpereLog(applicationContext, "")
                            Util.DeleteDataPluged(applicationContext)
                            Util.DeleteDataPlugedToArray(applicationContext)
                            restartActivity()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            val screenOnOffDatas = ArrayList<ScreenOnOffData>()
                            Util.SaveScreenOnOffData(applicationContext, screenOnOffDatas)
                            findViewById<TextView>(R.id.txtScreenOnOff).text = ""
                            findViewById<TextView>(R.id.txtMaxLightTime).text = ""
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Sends the close request to MainService both as the intent action and as an
                    // extra, then closes this screen.
                    3 -> {
                        val serviceIntent = Intent(applicationContext, MainService::class.java)
                        serviceIntent.action = "action_close"
                        serviceIntent.putExtra("action_whitch", "action_close")
                        startService(serviceIntent)
                        Toast.makeText(
                            applicationContext,
                            "service will start when app is launched again.",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        if (!isFinishing) showLimitDialog()
                    }

                    4 -> {
                        showLimitDialog()
                    }

                    // Flips the stored 12/24-hour setting and restarts so all times are
                    // reformatted.
                    5 -> {
                        val bls = Util.is12HTimeFormat(applicationContext).not()
                        Util.Save12HTimeFormat(applicationContext, bls)
                        restartActivity()
                    }

                    // Flips the stored theme and restarts, because onCreate picks the layout and
                    // colours from it.
                    6 -> {
                        if (Util.isDarkTheme(applicationContext).not()) {
                            Util.saveDarkTheme(applicationContext, true)
                        } else {
                            Util.saveDarkTheme(applicationContext, false)
                        }
                        restartActivity()

                    }
                }
            }
        })
        val alertDialog = builder.create()
        // The divider colour follows the theme so it stays visible against the dialog background.
        val lv = alertDialog.listView
        lv.divider =
            if (Util.isDarkTheme(applicationContext)) ColorDrawable(Color.DKGRAY)
            else ColorDrawable(Color.WHITE)
        lv.dividerHeight = 1
        alertDialog.show()
        // The header buttons are wired after show; the inflated view already exists, so its
        // buttons can be found.
        view.findViewById<Button>(R.id.btnSystem).setOnClickListener {
            showBatteryInfo()
        }
        view.findViewById<Button>(R.id.btnDayReport).setOnClickListener {
            startActivity(
                Intent(this@MainActivity, ReportActivity::class.java)
            )
        }
        view.findViewById<Button>(R.id.btnPlug).setOnClickListener {
            startActivity(
                Intent(this@MainActivity, ReportPlugedActivity::class.java)
            )
        }
    }

    /**
     * Finishes this instance and starts a new one, so the theme, layout and time format are read
     * again from the saved settings.
     */
    private fun restartActivity() {
        finish()
        startActivity(
            Intent(applicationContext, MainActivity::class.java)
        )
    }

    /**
     * Fills the summary card from Util's helpers. The interval text is split on "_" and used only
     * when it has at least two parts; nothing changes when getMinPercentInfo returns null.
     * Requires Items to be non-null.
     */
    fun setTodayInfoMain() {
        val info = Util.getMinPercentInfo(this, Items!!)
        val txtPercent = findViewById<TextView>(R.id.txtPercent)
        val txtTime = findViewById<TextView>(R.id.txtTime)
        val txtTime2 = findViewById<TextView>(R.id.txtTime2)
        val prgUsed = findViewById<ProgressBar>(R.id.prgUsed)
        val txtInterval = findViewById<TextView>(R.id.txtInterval)
        val lnRank = findViewById<LinearLayout>(R.id.lnRank)
        if (info != null) {
            val txts = Util.getMinIntervalInfo(this, Items!!).split("_").toTypedArray()
            if (txts.size > 1) {
                txtInterval.text = txts[0]
                txtTime2.text = txts[1]
            }

            txtPercent.text = String.format("%d%%", info.percent)
            txtTime.text =
                Util.getDateFormat2(this).format(info.seedtime)
            prgUsed.max = 100
            prgUsed.progress = info.percent
        }
    }

    /**
     * The time format and theme entries name the option the user would switch to, i.e. the
     * opposite of the current setting.
     */
    val actionItems: Array<CharSequence>
        get() {
            val sTimeFormat =
                if (!Util.is12HTimeFormat(this)) "\u2022 12 hour format"
                else "\u2022 24 hour format"
            val sTheme =
                if (!Util.isDarkTheme(this)) "\u2022 dark theme"
                else "\u2022 light theme"
            return arrayOf(
                "\u2022 Battery log share",
                "\u2022 Plugged log share",
                "\u2022 clear data",
                "\u2022 stop service & close app",
                "\u2022 battery alert",
                sTimeFormat,
                sTheme
            )
        }

    /**
     * Lists 101 choices: "0%" to "99%" and, at index 100, the full-charge alarm; the saved limit
     * is tagged " [set]". The tapped index is saved directly, so index equals percent, e.g.
     * tapping "20%" saves 20.
     */
    fun showLimitDialog() {
        val items = ArrayList<CharSequence>()
        val nLimit = Util.GetStateLimit(applicationContext)
        for (i in 0..100) {
            val sSet = if (nLimit == i) " [set]" else ""
            items.add(if (i < 100) Integer.toString(i) + "%" + sSet else "Full-Charge Alarm $sSet")
        }
        val theme =
            if (Util.isDarkTheme(applicationContext)) R.style.AlertDialogCustom
            else R.style.AlertDialogCustom2
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, theme))
        builder.setTitle("warning % (low or full-charge)")
        builder.setItems(items.toTypedArray(), object : DialogInterface.OnClickListener {
            var it: Intent? = null
            override fun onClick(dialog: DialogInterface, which: Int) {
                Util.SaveStateLimit(applicationContext, which)
            }
        })
        builder.create().show()
    }

    /**
     * Records in Util's store that the activity is visible each time it starts.
     */
    override fun onStart() {
        super.onStart()
        Util.SaveStateForeground(applicationContext, true)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Pairs with registerReceiver in onCreate; it runs before super.onDestroy.
     */
    override fun onDestroy() {
        unregisterReceiver(Receiver)
        super.onDestroy()
    }

    private fun initAdBanner() {

    }

    private fun initAdFull() {

    }

    private fun initNativeAd() {

    }

    private fun launchFullAd() {

    }

    /**
     * Shows the selection hint in the window title.
     */
    fun setMessage(str: String) {
        title = "battery History > $str"
    }

    /**
     * Shows the comparison result from listViewClickListener in a themed dialog.
     */
    fun PrintResultDialog(str: String?) {
        val theme =
            if (Util.isDarkTheme(applicationContext)) R.style.AlertDialogCustom
            else R.style.AlertDialogCustom2
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, theme))
        builder.setMessage(str).setTitle("report")

        //Creating dialog box
        val dialog = builder.create()
        dialog.show()
    }

    //global action message----
    fun PrintSelectItemInfo(str: String) {
        setMessage(str)
        val locations = intArrayOf(
            Gravity.TOP or Gravity.LEFT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            Gravity.TOP or Gravity.RIGHT,
            Gravity.CENTER_VERTICAL or Gravity.LEFT,
            Gravity.CENTER,
            Gravity.CENTER_VERTICAL or Gravity.RIGHT,
            Gravity.BOTTOM or Gravity.LEFT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM or Gravity.RIGHT,
            -1
        )
        val position = Util.GetMode(applicationContext)
        val n_position = locations[if (position < 10) position else 0]
        if (n_position == -1) return

        //Display custom toast
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.custom_select, null)
        val txtDay = layout.findViewById<TextView>(R.id.txtDay)
        txtDay.text = str
        val toast = Toast(applicationContext)
        toast.setGravity(n_position, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    /**
     * The label order here must match the locations array in PrintSelectItemInfo, since the tapped
     * index is saved and later used as an index into it.
     */
    fun SelectMode() {
        val items = arrayOf<CharSequence>(
            "top-left",
            "top-center",
            "top-right",
            "center-left",
            "center-center",
            "center-right",
            "bottom-left",
            "bottom-center",
            "bottom-right",
            "none"
        )
        val theme =
            if (Util.isDarkTheme(applicationContext)) R.style.AlertDialogCustom
            else R.style.AlertDialogCustom2
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, theme))
        builder.setTitle("notification posititon")
            .setItems(items, DialogInterface.OnClickListener { di, which ->
                Util.SaveMode(applicationContext, which)
                di.dismiss()
            })

        //Creating dialog box
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    inner class ViewHolder {
        var txtPercent: TextView? = null
        var txtTime: TextView? = null
        var txtDesc: TextView? = null
        var txtDetail: TextView? = null
        var txtInterval: TextView? = null
        var lnItem: LinearLayout? = null
    }

    /**
     * Inner class, so it can use the activity's applicationContext and setPercentColor. It reads
     * from its own Items reference, which shadows the activity's property; UpdateItems swaps that
     * list and redraws.
     */
    inner class NotiListAdapter // Constructor
        (
        var ctx: Context,
        var itemLayout: Int,
        var Items: ArrayList<DisplayData>?
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return Items!!.size
        }

        override fun getItem(position: Int): Any {
            return Items!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun UpdateItems(mItems: ArrayList<DisplayData>) {
            Items = mItems
            notifyDataSetChanged()
        }

        // Every colour is set on each call because recycled rows keep the previous row's colours.
        // A "(+)" entry gets a dark style and other entries a gray "(-)" style, and 100 %
        // overrides both with green and "(!)". The status text is split on newlines: with at least
        // two lines, the first is the summary and the second the detail, and with exactly three
        // the third is appended to the time as a temperature, e.g. "A\nB\n31" gives detail "B" and
        // time "..., temp: 31C".
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater =
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(itemLayout, parent, false)
                val viewHolder = ViewHolder()
                // txtDesc shows the description (R.id.txtDay), txtDetail the status detail.
                viewHolder.txtDesc = view.findViewById(R.id.txtDay)
                viewHolder.txtDetail = view.findViewById(R.id.txtDetail)
                viewHolder.txtTime = view.findViewById(R.id.txtHour)
                viewHolder.txtInterval = view.findViewById(R.id.txtInterval)
                viewHolder.txtPercent = view.findViewById(R.id.txtPercent)
                viewHolder.lnItem = view.findViewById(R.id.lnItem)
                view.tag = viewHolder
            }
            val holder = view!!.tag as ViewHolder
            val dateFormat = Util.getDateFormat(applicationContext)
            val cal = Calendar.getInstance()
            cal.timeInMillis = Items!![position].seedtime
            val am_pm = cal[Calendar.AM_PM]

            //at am pm
            if (am_pm == Calendar.AM) {
                holder.txtTime!!.setTextColor(Color.parseColor("#AAAAAA"))
            } else {
                holder.txtTime!!.setTextColor(Color.parseColor("#AAAAAA"))
            }

            holder.txtTime!!.text = dateFormat.format(Items!![position].seedtime)
            var sDesc = Items!![position].desc

            //plugged or unplugged color
            if (Items!![position].desc == "(+)") {
                holder.txtDesc!!.setTextColor(Color.WHITE)
                holder.txtInterval!!.setTextColor(Color.WHITE)
                holder.txtPercent!!.setBackgroundColor(Color.GRAY)
                holder.lnItem!!.setBackgroundColor(
                    Color.parseColor("#353535")
                )
                sDesc = "(+)"
            } else {
                holder.txtDesc!!.setTextColor(Color.LTGRAY)
                holder.txtInterval!!.setTextColor(Color.BLACK)
                holder.txtPercent!!.setBackgroundColor(Color.LTGRAY)
                holder.lnItem!!.setBackgroundColor(
                    Color.parseColor("#787878")
                )
                sDesc = "(-)"
            }

            //100 % battery capacity
            if (Items!![position].percent == 100) {
                holder.txtDesc!!.setTextColor(Color.GREEN)
                holder.lnItem!!.setBackgroundColor(
                    Color.parseColor("#5e735c")
                )
                sDesc = "(!)"
            }
            var sTemp: String
            var sStatus = " "
            var sDetail: String? = " "
            val status = Items!![position].status
            if (status != null) {
                // status lines: summary, detail and optionally temperature
                val status_temp = status.split("\n").toTypedArray()
                if (status_temp.size > 1) {
                    sStatus = status_temp[0]
                    sDetail = status_temp[1]
                    if (status_temp.size == 3) {
                        sTemp = status_temp[2]
                        holder.txtTime!!.text =
                            holder.txtTime!!.text.toString() + ", temp: " + sTemp + "C"
                    }
                }
            }
            holder.txtDesc!!.text = sDesc + "\t" + sStatus
            holder.txtDesc!!.isSelected = true
            if (sDetail != null) holder.txtDetail!!.text = sDetail

            // The last (oldest) row has no older entry, so it shows "...." instead of an interval.
            if (position == Items!!.size - 1) {
                holder.txtInterval!!.text = "...."
            } else {
                val seedtime = Items!![position + 1].seedtime
                val interval = Items!![position].seedtime - seedtime
                Log.d("XXX", Util.getTimes(interval))
                holder.txtInterval!!.text = Util.getTimes(interval)
            }
            view.findViewById<TextView>(R.id.txtPercent).text =
                Integer.toString(
                    Items!![position].percent
                ) + "%"
            // sDesc is "(+)", "(-)" or "(!)" here, so only non-"(-)" rows get the red, yellow or
            // green percent colour.
            setPercentColor(
                view.findViewById<TextView>(R.id.txtPercent),
                Items!![position].percent,
                sDesc
            )
            return view
        }
    }
}
