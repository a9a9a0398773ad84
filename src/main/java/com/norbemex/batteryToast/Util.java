/*
 * Persists the app's state and holds helpers shared by the service and the screens. Each history
 * is one Java-serialized object per named file in getFilesDir: save writes the file whole, and
 * load reads it back, giving null for a missing or unreadable file. The list loaders refill the
 * caller's list through loadList. Today's figures expect a newest-first list and take local
 * midnight as the start of the day. The three notification methods share NOTI_ID, so there is only
 * ever one notification to update or cancel.
 */
package com.norbemex.batteryToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.norbemex.batteryToast.service.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Storage, settings, time formats, today's figures, notifications and the update check.
 * Histories are Java-serialized files in the app's private storage, settings are preferences.
 */
public class Util {
    /**
     * Channel creation and the builder both use this id, so renaming it on one side alone would
     * post to a channel that was never created.
     */
    private static final String CHANNEL_ID = "battery";
    /**
     * notify and cancel use this same id, so each ReceivedBatteryNoti call replaces the previous
     * notification and removeNoti clears it.
     */
    public static final int NOTI_ID = 9993;

    /**
     * Returns whatever object the file holds and leaves the cast to the caller; a missing file and
     * a failed read both give null, so callers cannot tell them apart.
     */
    private static Object load(Context ctx, String name) {
        File file = new File(ctx.getFilesDir(), name);
        if (!file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FileOutputStream without append truncates, so each call replaces the whole file; failures
     * are only printed, so the file can keep its old contents while the caller's list has moved
     * on.
     */
    private static void save(Context ctx, String name, Object value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(ctx.getFilesDir(), name)))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fills list (a new one when null) with what name holds, in its order. */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> loadList(Context ctx, String name, ArrayList<T> list) {
        Object stored = load(ctx, name);
        if (list == null)
            list = new ArrayList<T>();
        // Clearing first means a reused list ends up holding only the file's entries, and a
        // missing file leaves it empty rather than keeping stale rows.
        list.clear();
        if (stored != null)
            list.addAll((ArrayList<T>) stored);
        return list;
    }

    /**
     * A list that an adapter already shows can be passed in to be refilled in place; null gets a
     * new list.
     */
    public static ArrayList<DisplayData> LoadData(Context ctx, ArrayList<DisplayData> list) {
        return loadList(ctx, "battery", list);
    }

    public static void SaveData(Context ctx, ArrayList<DisplayData> list) {
        save(ctx, "battery", list);
    }

    /**
     * Gives null when no current session has been saved, or after DeleteDataPluged.
     */
    public static PlugedStatusData LoadDataPluged(Context ctx) {
        return (PlugedStatusData) load(ctx, "pluged");
    }

    public static void SaveDataPluged(Context ctx, PlugedStatusData data) {
        save(ctx, "pluged", data);
    }

    /**
     * The result of delete is ignored, so deleting a file that is not there does nothing.
     */
    public static void DeleteDataPluged(Context ctx) {
        new File(ctx.getFilesDir(), "pluged").delete();
    }

    public static ArrayList<PlugedStatusData> LoadDataPlugedFromArray(Context ctx) {
        return loadList(ctx, "pluged_array", null);
    }

    public static void SaveDataPlugedToArray(Context ctx, ArrayList<PlugedStatusData> list) {
        save(ctx, "pluged_array", list);
    }

    public static void DeleteDataPlugedToArray(Context ctx) {
        new File(ctx.getFilesDir(), "pluged_array").delete();
    }

    public static ArrayList<ScreenOnOffData> LoadScreenOnOffData(Context ctx, ArrayList<ScreenOnOffData> list) {
        return loadList(ctx, "screen", list);
    }

    public static void SaveScreenOnOffData(Context ctx, ArrayList<ScreenOnOffData> list) {
        save(ctx, "screen", list);
    }

    public static String LoadAmpereLog(Context ctx) {
        Object log = load(ctx, "ampere");
        return log == null ? "" : (String) log;
    }

    public static void SaveAmpereLog(Context ctx, String log) {
        save(ctx, "ampere", log);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return prefs(ctx).getBoolean(key, defValue);
    }

    /**
     * apply updates the in-memory preferences at once and writes the file in the background, so a
     * getter called right after sees the new value.
     */
    private static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    private static int getInt(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    private static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    /** Toast and notification on each change (chkToast). */
    public static boolean GetState(Context ctx) { return getBoolean(ctx, "toast", true); }
    public static void SaveState(Context ctx, boolean on) { putBoolean(ctx, "toast", on); }
    /**
     * The chart and current-log settings default to on, while the foreground flag defaults to off
     * until it is saved.
     */
    public static boolean GetStateChart(Context ctx) { return getBoolean(ctx, "chart", true); }
    public static void SaveStateChart(Context ctx, boolean on) { putBoolean(ctx, "chart", on); }
    public static boolean GetStateAmpere(Context ctx) { return getBoolean(ctx, "ampere", true); }
    public static void SaveStateAmpere(Context ctx, boolean on) { putBoolean(ctx, "ampere", on); }
    public static boolean GetStateForeground(Context ctx) { return getBoolean(ctx, "foreground", false); }
    public static void SaveStateForeground(Context ctx, boolean on) { putBoolean(ctx, "foreground", on); }
    /** Alarm limit 0..100; 100 is the full-charge alarm. */
    public static int GetStateLimit(Context ctx) { return getInt(ctx, "limit", 0); }
    public static void SaveStateLimit(Context ctx, int limit) { putInt(ctx, "limit", limit); }
    /** Toast position 0..8, 9 for none. */
    public static int GetMode(Context ctx) { return getInt(ctx, "mode", 0); }
    public static void SaveMode(Context ctx, int mode) { putInt(ctx, "mode", mode); }
    /** The last recorded percent. */
    public static int GetPercent(Context ctx) { return getInt(ctx, "percent", -1); }
    /**
     * GetPercent returns -1 until the first save, a value that no real percent takes.
     */
    public static void SavePercent(Context ctx, int percent) { putInt(ctx, "percent", percent); }
    public static boolean is12HTimeFormat(Context ctx) { return getBoolean(ctx, "12h", false); }
    public static void Save12HTimeFormat(Context ctx, boolean on) { putBoolean(ctx, "12h", on); }
    public static boolean isDarkTheme(Context ctx) { return getBoolean(ctx, "dark", false); }
    public static void saveDarkTheme(Context ctx, boolean on) { putBoolean(ctx, "dark", on); }

    /** "02:05 " under an hour, "1:02:03 " from an hour on, as MainService.getTimes. */
    public static String getTimes(long millisecond) {
        // Whole seconds are used and the remainder dropped: 125000 ms gives 125 s and "02:05 ",
        // while 3723000 ms gives "1:02:03 ". Hours are not wrapped, so 90000000 ms gives "25:00:00
        // ". Both forms end in a space.
        long seconds = millisecond / 1000;
        // The threshold is 3600000 ms, so exactly one hour already takes the long form, "1:00:00
        // ".
        return millisecond < 60 * 60 * 1000
                ? String.format("%02d:%02d ", seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d:%02d ", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Time of day. */
    public static DateFormat getDateFormat(Context ctx) {
        // A new formatter on each call picks up the current 12h setting; it uses the default
        // locale and time zone.
        return new SimpleDateFormat(is12HTimeFormat(ctx) ? "hh:mm a" : "HH:mm");
    }

    /** Date and time of day. */
    public static DateFormat getDateFormat2(Context ctx) {
        return new SimpleDateFormat(is12HTimeFormat(ctx) ? "MM/dd hh:mm a" : "MM/dd HH:mm");
    }

    /**
     * This is local midnight in the default time zone; entries whose seedtime is at or after it
     * count as today.
     */
    private static long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Today's entry with the lowest percent, or null when today has none. */
    public static DisplayData getMinPercentInfo(Context ctx, ArrayList<DisplayData> items) {
        // Scans every entry regardless of order. The strict comparison keeps the first of equal
        // lows, which in a newest-first list is the newest. An empty list, or one with no entries
        // today, gives null.
        long today = startOfToday();
        DisplayData min = null;
        for (DisplayData it : items) {
            // Example: percents 40, 60 and 70 today plus 10 yesterday give the 40 entry, since the
            // 10 lies before midnight.
            if (it.seedtime >= today && (min == null || it.percent < min.percent))
                min = it;
        }
        return min;
    }

    /** "gap_newer entry's date" for today's shortest gap between neighbours, "" without a pair. */
    public static String getMinIntervalInfo(Context ctx, ArrayList<DisplayData> items) {
        // The result joins the gap, in getTimes form with its trailing space, and the newer
        // entry's date and time with an underscore.
        long today = startOfToday();
        DisplayData newer = null;
        long minGap = Long.MAX_VALUE;
        // Newest first, so a pair is today's while its older entry is.
        for (int i = 0; i + 1 < items.size() && items.get(i + 1).seedtime >= today; i++) {
            long gap = items.get(i).seedtime - items.get(i + 1).seedtime;
            if (gap < minGap) {
                minGap = gap;
                newer = items.get(i);
            }
        }
        if (newer == null)
            return "";
        return getTimes(minGap) + "_" + getDateFormat2(ctx).format(newer.seedtime);
    }

    /** Runs onAvailable on the UI thread when the store has a newer version. */
    public static void processUpdate(Activity activity, Runnable onAvailable) {
        // Builds the store's update manager; the other overload takes a manager directly, which
        // lets tests pass FakeAppUpdateManager.
        processUpdate(activity, AppUpdateManagerFactory.create(activity), onAvailable);
    }

    public static void processUpdate(Activity activity, AppUpdateManager manager, Runnable onAvailable) {
        // Only a successful lookup reporting UPDATE_AVAILABLE runs the callback; a failed lookup,
        // or any other state such as an update already in progress, does nothing.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                activity.runOnUiThread(onAvailable);
        });
    }

    /**
     * Both actions use request code 0, but their intents differ in action, which
     * Intent.filterEquals compares. They therefore stay two separate PendingIntents instead of one
     * replacing the other.
     */
    private static PendingIntent serviceAction(Context ctx, String action) {
        Intent intent = new Intent(ctx, MainService.class).setAction(action);
        return PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The ongoing notification of MainService, with its two actions; a percent above 0 shows as
     * progress. type is not used: startForeground takes the type that the manifest declares.
     */
    public static Notification ForegroundyNoti(Context ctx, String text, String title, int percent, int type) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, so earlier versions skip this step;
        // IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "battery history", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(0, "battery usage", serviceAction(ctx, "action_launch"))
                .addAction(0, "close", serviceAction(ctx, "action_close"));
        // The bar runs from 0 to 100, so the percent maps directly; 0 or below shows no bar.
        if (percent > 0)
            builder.setProgress(100, percent, false);
        return builder.build();
    }

    /** Shows the latest change in the ongoing notification. */
    public static void ReceivedBatteryNoti(Context ctx, String text, String title, int percent) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The type argument is passed as 0 and not read; reposting under NOTI_ID updates the text
        // and progress in place.
        manager.notify(NOTI_ID, ForegroundyNoti(ctx, text, title, percent, 0));
    }

    public static void removeNoti(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTI_ID);
    }
}
