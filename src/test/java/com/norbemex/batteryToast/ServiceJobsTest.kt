/*
 * Robolectric tests of MainService while it runs. Battery broadcasts built by battery(), screen
 * events and notification actions go in. The tests check the saved history, plug sessions, current
 * log, screen log, toast, notification, alarm sounds and the restart alarm. battery() fixes the
 * scale at 100, so the level is the percent, and sets a fixed voltage of 4123 and a fixed
 * technology.
 */
package com.norbemex.batteryToast

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.norbemex.batteryToast.receiver.AlarmReceiver
import com.norbemex.batteryToast.service.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** A battery broadcast as the device sends it. */
fun battery(percent: Int, plugged: Int = 0, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING): Intent =
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")

/** Sends an intent to the registered receivers and lets them run. */
fun Context.deliver(intent: Intent) {
    sendBroadcast(intent)
    // sendBroadcast only queues delivery; without idling, the receivers would not have run before
    // the next assertion.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<MainService>

    /** The service as MainActivity leaves it: foreground flag on, started. */
    @Before
    fun startService() {
        Util.SaveStateForeground(app, true)
        service = Robolectric.buildService(MainService::class.java).create().startCommand(0, 1)
    }

    private fun notificationText(): String? {
        // 9993 is Util.NOTI_ID; null means no notification is posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9993)
        return notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    @Test
    fun batteryChangeIsRecordedAtTheHeadAndCapped() {
        // These are 1000 old entries at 90%, with seedtime 1 to 1000 from index 0.
        val old = ArrayList((1..1000).map { DisplayData().apply { percent = 90; seedtime = it.toLong() } })
        Util.SaveData(app, old)
        app.deliver(battery(50))
        app.deliver(battery(50))
        var items = Util.LoadData(app, null)
        // Expecting 991 entries, with item 990 at seedtime 990, means one new 50% head, none added
        // for the repeated 50, and the old list cut to its first 990.
        assertEquals(991, items.size)
        assertEquals(50, items[0].percent)
        assertEquals(990L, items[990].seedtime)
        // The screen is opened before the next change, so its row count shows whether it was
        // refreshed.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.deliver(battery(49))
        items = Util.LoadData(app, null)
        assertEquals(49, items[0].percent)
        // BATTERY_INFO_CHANGED reloads the open screen
        assertEquals(992, screen.findViewById<ListView>(R.id.lstMain).adapter.count)
    }

    @Test
    fun changeShowsToastAndNotification() {
        // A notification is posted as soon as the started service runs.
        assertNotNull(notificationText())
        app.deliver(battery(50))
        app.deliver(battery(49))
        // The text covers the last step, 50 to 49, and the time between the two deliveries, which
        // shows as 00:00 here.
        assertEquals("50% to 49% 00:00 time passed.", notificationText())
        val toast = ShadowToast.getLatestToast()
        assertEquals("49%", toast.view!!.findViewById<TextView>(R.id.txtPercent).text.toString())
        // position "none": no toast; check box off: no notification either
        Util.SaveMode(app, 9)
        app.deliver(battery(48))
        assertEquals(toast, ShadowToast.getLatestToast())
        Util.SaveState(app, false)
        app.deliver(battery(47))
        // The 47 change leaves the text from the 48 change in place.
        assertEquals("49% to 48% 00:00 time passed.", notificationText())
    }

    @Test
    fun alarmsRingBelowTheLimitAndAtFullCharge() {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The default notification sound is given a 60000 ms length so the shadow player can
        // prepare and start it; every player created is collected, and those started are counted
        // as rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(60000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val rings = { players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }
        Util.SaveStateLimit(app, 20)
        app.deliver(battery(21))
        // With a limit of 20, neither 21 nor exactly 20 rings; the first ring comes at 19, below
        // the limit.
        app.deliver(battery(20))
        assertEquals(0, rings())
        app.deliver(battery(19))
        assertEquals(1, rings())
        // A full status at 100% on AC rings a second time as the full-charge alarm.
        app.deliver(battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL))
        assertEquals(2, rings())
    }

    @Test
    fun currentLogRestartsWhenThePercentChanges() {
        // -350000 µA shows as -0.35000A and the 4123 mV voltage as 4.12v in the first log line.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000)
        app.deliver(battery(50))
        app.deliver(battery(50))
        var lines = Util.LoadAmpereLog(app).lines()
        assertEquals(4, lines.size)
        assertTrue(lines[0], lines[0].startsWith("\uD83D\uDD0B") && lines[0].endsWith("50% -0.35000A 4.12v Li-ion "))
        assertEquals("👉 low accuracy..", lines[2])
        // A new percent starts the log over, so it drops back to three lines headed by 49%.
        app.deliver(battery(49))
        lines = Util.LoadAmpereLog(app).lines()
        assertEquals(3, lines.size)
        assertTrue(lines[0].contains(" 49% "))
    }

    @Test
    fun plugChangeArchivesTheSession() {
        // The session starts at 40 on AC; reaching 55 updates the current session to +15% without
        // archiving it.
        app.deliver(battery(40, BatteryManager.BATTERY_PLUGGED_AC))
        app.deliver(battery(55, BatteryManager.BATTERY_PLUGGED_AC))
        assertEquals("+15%", Util.LoadDataPluged(app).sUsedPercent)
        assertTrue(Util.LoadDataPlugedFromArray(app).isEmpty())
        // Unplugging archives the AC session from 40 to 55 and starts an unplugged session at 55.
        app.deliver(battery(55))
        val archived = Util.LoadDataPlugedFromArray(app).single()
        assertEquals("AC", archived.pluged)
        assertEquals(40, archived.start_percent)
        assertEquals(55, archived.current_percent)
        val current = Util.LoadDataPluged(app)
        assertEquals("unplugged", current.pluged)
        assertEquals(55, current.start_percent)
    }

    @Test
    fun screenEventsAreLogged() {
        app.deliver(Intent(Intent.ACTION_SCREEN_OFF))
        app.deliver(Intent(Intent.ACTION_SCREEN_ON))
        // The log is newest first, so the later SCREEN_ON comes before SCREEN_OFF.
        val log = Util.LoadScreenOnOffData(app, null)
        assertEquals(listOf(true, false), log.map { it.screenOn })
    }

    @Test
    fun notificationActions() {
        val summary = IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        val settings = ComponentName("com.android.settings", "PowerUsageSummary")
        // The settings activity is registered for ACTION_POWER_USAGE_SUMMARY so that action_launch
        // has an activity to resolve and start.
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, summary)
        service.withIntent(Intent("action_launch")).startCommand(0, 2)
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app).nextStartedActivity.action)
        // action_close clears the foreground flag, stops the service and removes its notification.
        service.withIntent(Intent("action_close")).startCommand(0, 3)
        assertEquals(false, Util.GetStateForeground(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notificationText())
    }

    @Test
    fun destroyedServiceComesBackThroughTheAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Destroying the service arms a repeating restart alarm every 10000 ms.
        service.destroy()
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(10000L, alarm.interval)
        // The receiver is given the restart action directly and must start MainService.
        AlarmReceiver().onReceive(app, Intent("ACTION.Restart.PersistentService"))
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val restarted = Robolectric.buildService(MainService::class.java).create()
        // Creating the service again cancels that pending alarm.
        assertNull(alarms.peekNextScheduledAlarm())
        // With the foreground flag off the battery receiver never registers; destroy still re-arms and releases.
        Util.SaveStateForeground(app, false)
        restarted.startCommand(0, 4).destroy()
        assertNotNull(alarms.peekNextScheduledAlarm())
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) })
    }
}
