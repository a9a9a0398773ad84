package com.norbemex.batteryToast.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norbemex.batteryToast.DisplayData;
import com.norbemex.batteryToast.MainActivity;
import com.norbemex.batteryToast.PlugedStatusData;
import com.norbemex.batteryToast.R;
import com.norbemex.batteryToast.ScreenOnOffData;
import com.norbemex.batteryToast.Util;
import com.norbemex.batteryToast.receiver.AlarmReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records battery-level changes, plug sessions, screen on/off events and a current log, and
 * re-arms a restart alarm when destroyed.
 */
public class MainService extends Service {

    public static String	FROM_UI = "FROM_UI";
    public static String	FROM_EVENT = "FROM_EVENT";
    public static String	FROM_TYPE = "FROM_TYPE";

    private static final int REBOOT_DELAY_TIMER = 10 * 1000;
    String callType = "";
    ScreenOnReceiver screenOnReceiver = null;

    public String action=null;

    public Context ctx = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            // A running instance no longer needs the restart alarm that the last onDestroy set.
            unregisterRestartAlarm();
            createReceiverScreenOnOff();
        }catch (Exception e){}
    }

    private void createReceiverScreenOnOff() {
        screenOnReceiver = new ScreenOnReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( Intent.ACTION_SCREEN_ON );
        intentFilter.addAction( Intent.ACTION_SCREEN_OFF );
        registerReceiver( screenOnReceiver, intentFilter );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the foreground flag off, nothing is registered, but START_STICKY still lets the
        // system restart the service.
        if(!Util.GetStateForeground(getApplicationContext()))
            return START_STICKY;//서비스 종료시 다시 실행한다.

        ctx=this;

        Log.d(MainService.class.getName(), "Start");

        try {
            // Guarded by bFirst, so repeated start commands register the receiver and call
            // startForeground only once per instance.
            registerBatteryLevelReceiver();
        }catch (Exception e){

        }

        if(intent!=null){
            String action = intent.getAction();
            if(action==null)
                return START_STICKY;
            switch (action){
                case "action_launch":
                    launchSystemBatteryView();
                    break;
                case "action_close":
                    stopBatteryService();
                    break;
            }
        }
        return START_STICKY;
    }
    private void launchSystemBatteryView() {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
    private void stopBatteryService() {
        // The flag is cleared first so a restart from the alarm returns early at the foreground
        // check.
        Util.SaveStateForeground(getApplicationContext(),false);
        Util.removeNoti(getApplicationContext());
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try{
            // The battery receiver is registered only once the foreground flag let it (bFirst off).
            if(!bFirst)
                unregisterReceiver(battery_receiver);
            registerRestartAlarm();

            if(screenOnReceiver!=null)
                unregisterReceiver(screenOnReceiver);
        }catch (Exception e){}
        super.onDestroy();
    }

    // Thread에서 일정시간동안 sleep
    void Wait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void CloseService()
    {
        stopSelf();
    }

    private void addNewPlugedItem(PlugedStatusData obPulgedCur)
    {
        ArrayList<PlugedStatusData> dataList=new ArrayList<PlugedStatusData>();
        //목록이 오래되면 지워준다.
        try {
            dataList=Util.LoadDataPlugedFromArray(ctx);
        } catch (Exception e) {}
        try {
            // Newest entries are at index 0, so trimming drops the 10 oldest from the tail: 1000
            // entries become 990, then 991 after the insert.
            if(dataList.size()>=1000){//1000개이상이면 10개를 삭제한다.
                for (int i=0;i<10;i++)
                    dataList.remove(dataList.size() - 1);
            }
            //새로운 정보를 추가한다.
            dataList.add(0,obPulgedCur);
            //추가된 목록을 디비에 저장한다
            Util.SaveDataPlugedToArray(ctx, dataList);
        } catch (Exception e) {}
    }

    /**
     * Three cases: no saved session starts one; a changed plug type archives the old session and
     * starts a new one; the same plug type only refreshes the elapsed time and percent change.
     */
    private void processPluggedStatus(int percent,int plugged) {

        String strPlugType=getPlugTypeString(plugged);
        PlugedStatusData data=null;
        try {
            data=Util.LoadDataPluged(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(data==null){
            data=new PlugedStatusData();
            data.seedtime=System.currentTimeMillis();
            data.start_percent=percent;
            data.current_percent=percent;
            data.pluged=strPlugType;
            data.sPassedTime="";
            data.sUsedPercent="";
        }
        else if(!strPlugType.equals(data.pluged)){//상태가 바꼈으면
            data.changeTime=System.currentTimeMillis();
            data.current_percent=percent;
            //이전에 연결되어졌던 정보를 따로 저장한다.
            addNewPlugedItem(data);
            data.seedtime=System.currentTimeMillis();
            data.start_percent=percent;
            data.pluged=strPlugType;
            data.sPassedTime="";
            data.sUsedPercent="";
        }
        else{
            data.sPassedTime= Util.getTimes(System.currentTimeMillis()-data.seedtime)+"passed.";
            data.sUsedPercent=Integer.toString(percent-data.start_percent)+"%";
            // A gain gets "+" and no change gets a leading space, so start 40 and now 55 gives
            // "+15%" and equal values give " 0%"; a loss already carries "-".
            if(percent-data.start_percent>0)
                data.sUsedPercent="+"+data.sUsedPercent;
            else if(percent-data.start_percent==0)
                data.sUsedPercent=" "+data.sUsedPercent;

        }
        try {
            Util.SaveDataPluged(getApplicationContext(), data);
            sendBroadcast(new Intent(MainActivity.BATTERY_INFO_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkLowBatteryAlarm(int percent , ArrayList<DisplayData> dataList)
    {
        int percentLimite= Util.GetStateLimit(getApplicationContext());
        // Rings only below the limit and only when the newest entry is lower than the one before
        // it, so with limit 20 a drop from 20 to 19 rings.
        if(percent<percentLimite) {//제한값 미만에서 배터리가 줄었으면 알람을 울려준다.
            if(dataList.size()>1) {
                DisplayData data =  dataList.get(0);
                DisplayData preData= dataList.get(1);

                long percentDiff=data.percent-preData.percent;
                if(percentDiff<0)
                    PlayRingtone(getApplicationContext());
            }
        }
    }

    private void checkFullChargeAlarm(int percent) {
        if(percent == 100) {//완충 소리.
            PlayRingtone(getApplicationContext());
        }
    }

    /**
     * Returns the list newest first; callers read index 0 and 1 as the current and previous
     * readings.
     */
    private ArrayList<DisplayData> saveBatteryChangedData(Context context, DisplayData data) {
        ArrayList<DisplayData> dataList= null;
        try {
            dataList = Util.LoadData(context,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataList==null)
            dataList=new ArrayList<DisplayData>();

        if(dataList.size()>=1000){//1000개이상이면 10개를 삭제한다.
            for (int i=0;i<10;i++)
                dataList.remove(dataList.size() - 1);
        }
        //새로운 정보를 추가한다.
        dataList.add(0,data);
        //추가된 목록을 디비에 저장한다
        try {
            Util.SaveData(context, dataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    public static double getBatteryCurrentNowInAmperes(Context context)
    {
        int nowMicroAmps;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            if(bm!=null)
                nowMicroAmps = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            else
                nowMicroAmps =0;
        }
        else
            nowMicroAmps = 0;//BatteryManager.BATTERY_PROPERTY_CURRENT_NOW is only available in API 21 + devices.

        // The platform returns Integer.MIN_VALUE when the property is unsupported; both that and 0
        // are reported as 0 A.
        if(nowMicroAmps == 0 || nowMicroAmps == Integer.MIN_VALUE)//Fix if device doesn't support BatteryManager.BATTERY_PROPERTY_CURRENT_NOW or value is corrupted
            nowMicroAmps = 0;

        // Microamperes to amperes: -350000 becomes -0.35.
        return nowMicroAmps / 1E6;
    }

    private void saveAmpere(String time,int percent,String strTechnology,double voltage) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            double nowInAmperes=getBatteryCurrentNowInAmperes(this);
            //소모 전류값을 추가한다.
            int savedPercent=Util.GetPercent(MainService.this);
            // Util.GetPercent still holds the previous percent here, because onReceive saves the
            // new one only later, so the log resets once per percent change.
            if(savedPercent != percent) {
                initAmpereLog();
            }
            try {
                //여기에 소모전류 용량을 저장한다.
                String old= Util.LoadAmpereLog(this);

                String sAmpere;
                // Readings beyond ±10000 A are logged as a placeholder without the leading emoji.
                if(nowInAmperes>10000||nowInAmperes<-10000) { //오류값
                    sAmpere ="🤔A";

                    String time2 = String.format("%s %d%% %s %.2fv %s \n"
                            , time,percent,sAmpere, voltage,strTechnology);
                    sAmpere = time2 +old;
                }
                else{  //사용중인 배터리용량(전류)출력
                    // A negative current gets the battery emoji and any other value the plug
                    // emoji; new lines are prepended, so the log reads newest first.
                    String  emoji= nowInAmperes<0 ? "\uD83D\uDD0B": "\uD83D\uDD0C";
                    sAmpere=String.format("%s %s %d%% %.5fA %.2fv %s \n"
                            ,emoji, time,percent,nowInAmperes, voltage,strTechnology);
                    sAmpere = sAmpere +old;
                }
                Util.SaveAmpereLog(this,sAmpere);
            } catch (Exception e) {
                initAmpereLog();
            }
        }
    }

    private void initAmpereLog() {
        try {
            Util.SaveAmpereLog(this,"👉 low accuracy..\n");
        } catch (Exception e) { }
    }

    private void PlayRingtone(Context context) {
        try {
            Uri	uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            ringtone.play();
        }catch (Exception e){}
    }

    private void DisplayMessage( String Msg ) {
        Toast.makeText(ctx, Msg, Toast.LENGTH_LONG).show();
    }

    boolean bFirst = true;
    private void registerBatteryLevelReceiver()
    {
        if(!bFirst)
            return;

        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);

            //일정시간마다 수신되며 변화가 있으면 이벤트를 발생한다..
            registerReceiver(battery_receiver, intentFilter);
        bFirst=false;

        // Runs once, right after the battery receiver is registered, with the fixed notification id
        // that Util updates and removes.
        startForegroundService();
    }
    void startForegroundService() {
        int type = 0;
        // Below Android R no foreground type is passed, so the type stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        startForeground(
                Util.NOTI_ID,
                        Util.ForegroundyNoti(getApplicationContext(),
                                            "when battery percent changed it will recording\n",
                                            "\uD83D\uDD0Bbattery history(pull down) ",
                                                0,type));
    }

    private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temperature=intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int percent=0;

            Bundle	b = intent.getExtras();

            Log.i("BatteryLevel", b.toString());

            // Integer percent: level 3 on scale 4 gives 75; a missing level or scale leaves 0.
            if(rawlevel >= 0 && scale > 0)
                percent= rawlevel*100 / scale;

            DateFormat dateFormat = Util.getDateFormat2(getApplicationContext());
            Date nowDate = new Date();
            String strDateTime = dateFormat.format(nowDate);

            // Millivolts to volts: 4123 becomes 4.123.
            double sVoltage= intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            if(sVoltage!=0)
                sVoltage=sVoltage/1000;

            // Both calls run on every broadcast, before the duplicate check, so the current log
            // and plug session update even when the percent is unchanged.
            saveAmpere(strDateTime, percent,strTechnology,sVoltage);

            processPluggedStatus(percent,plugged);

            int	 percentLimit= Util.GetStateLimit(getApplicationContext());
            // With the limit at 100 this rings on every broadcast at 100%, including repeats at
            // the same percent.
            if(percentLimit==100)
                checkFullChargeAlarm(percent);

            int prevPercent = Util.GetPercent(context);

            //이벤트의 경우 중복되는 경우가 있음 이때는 무시한다.
            if(prevPercent == percent) {
                return;
            }

            Util.SavePercent(context, percent);

            String strStatus = getStatusString(status);

            DisplayData data = new DisplayData();
            data.desc = strStatus;
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date curDate=new Date();
                data.time = df.format(curDate);
                data.percent = percent;
                data.seedtime=curDate.getTime();
                // An empty task list or a lookup failure throws into the catch below, leaving
                // data.status unset for this entry.
                String strApp=getAppName(getTopActivity());

                String strScreenOn=isOnScrren() ? "[screen on]" : "[screen off]";

                // Temperature arrives in tenths of a degree, so 312 is shown as 31.
                data.status=getPlugTypeString(plugged)+"\n "+strApp+strScreenOn
                        +"\n"+Integer.toString(temperature/10);
            } catch (Exception e) {}

            //마지막 데이터를 저장한다.
            ArrayList<DisplayData> dataList=saveBatteryChangedData(context,data);
            //토스트 or 노티피케이션 처리...
            if(Util.GetState(context)) {
                String strTime = "";
                String str = "";
                if(dataList.size()>1){
                    DisplayData data1,data2;
                    data1=dataList.get(0);
                    data2=dataList.get(1);
                    // Elapsed time between the two newest history entries, which getTimes formats.
                    long millisecond=data1.seedtime-data2.seedtime;
                    str=String.format("%d%% to %d%% ",data2.percent,data1.percent);
                    strTime= getTimes(millisecond);
                    str+=strTime+"time passed.";
                }
                BatteryInfoToast(ctx, percent, strStatus,strTime);
                Util.ReceivedBatteryNoti(context,str,percent+"%", percent);

                checkFullChargeAlarm(percent);

                // At 100% only the full-charge alarm applies.
                if (percent != 100) {
                    checkLowBatteryAlarm(percent,dataList);
                }
            }
            MainService.this.sendBroadcast(new Intent(MainActivity.BATTERY_INFO_CHANGED));
        }
    };

    public void BatteryInfoToast(Context context, int percent, String strStatus, String passTime) {
        int[]	aiVerticalScreenGravity = {
                Gravity.TOP|Gravity.LEFT,
                Gravity.TOP|Gravity.CENTER,
                Gravity.TOP|Gravity.RIGHT,
                Gravity.CENTER|Gravity.LEFT,
                Gravity.CENTER,
                Gravity.CENTER|Gravity.RIGHT,
                Gravity.BOTTOM|Gravity.LEFT,
                Gravity.BOTTOM|Gravity.CENTER,
                Gravity.BOTTOM|Gravity.RIGHT,
                -1// don't show
        };
        int	iMode= Util.GetMode(getApplicationContext());

        // Modes of 10 or more fall back to index 0; index 9 means the toast is not shown.
        if (iMode >= 10) {
            iMode = 0;
        }
        int	screenGravity = aiVerticalScreenGravity[iMode];

        if (screenGravity == -1) {
            return;
        }

        // custom_toast.xml 파일을 로드합니다.
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );
        View layout = inflater.inflate(
                R.layout.custom_toast,
                null);

        TextView txtPassTime = layout.findViewById(R.id.txtPassTime);
        txtPassTime.setText(passTime);

        TextView txtPercent = layout.findViewById(R.id.txtPercent);
        txtPercent.setText(percent+"%");

        Toast toast = new Toast(context);
        //toast위치 설정 변경
        toast.setGravity(screenGravity, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        //마지막으로 LENGTH 길이와 함께 show toast 호출
        toast.show();
    }

    private String getTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.get(0).topActivity.getPackageName();
    }
    public String getAppName(String packageName) {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {}

        return  (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }
    private void registerRestartAlarm() {
        Log.d("PersistentService", "registerRestartAlarm()");
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");

        // Intent, action and request code 0 must match unregisterRestartAlarm so that cancel finds
        // this PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        long firstTime = SystemClock.elapsedRealtime();

        firstTime += REBOOT_DELAY_TIMER;

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Wakes the device 10 s from now and then every 10 s until cancelled.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, REBOOT_DELAY_TIMER, sender);
    }

    private void unregisterRestartAlarm() {
        Log.d("PersistentService", "unregisterRestartAlarm()");
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }
    class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction=intent.getAction();

            if(strAction.equals(Intent.ACTION_SCREEN_ON)) {
                ScreenOnOffData data = new ScreenOnOffData();
                data.screenOn = true;
                data.seedtime=System.currentTimeMillis();
                //마지막 데이터를 저장한다.
                saveScreenOnOffData(context, data);
                MainService.this.sendBroadcast(new Intent(MainActivity.BATTERY_INFO_CHANGED));
            }
            else if(strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                ScreenOnOffData data = new ScreenOnOffData();
                data.screenOn = false;
                data.seedtime=System.currentTimeMillis();
                //마지막 데이터를 저장한다.
                saveScreenOnOffData(context, data);
                MainService.this.sendBroadcast(new Intent(MainActivity.BATTERY_INFO_CHANGED));
            }
        }

        private void saveScreenOnOffData(Context context, ScreenOnOffData data) {
            ArrayList<ScreenOnOffData> dataList= null;
            try {
                dataList = Util.LoadScreenOnOffData(context,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dataList==null)
                dataList=new ArrayList<ScreenOnOffData>();

            // Same cap as the other histories: at 1000 or more entries the 10 oldest at the tail
            // are dropped before the newest is inserted at the head.
            if(dataList.size()>=1000){//1000개이상이면 10개를 삭제한다.
                for (int i=0;i<10;i++)
                    dataList.remove(dataList.size() - 1);
            }
            //새로운 정보를 추가한다.
            dataList.add(0,data);
            //추가된 목록을 디비에 저장한다
            try {
                Util.SaveScreenOnOffData(context, dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private boolean isOnScrren() {
        PowerManager powerManager=(PowerManager) getSystemService( Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }
    public String getTimes(long millisecond)
    {
        // Under an hour the format is minutes:seconds, so 125000 ms gives "02:05 "; otherwise
        // hours are added, so 3723000 ms gives "1:02:03 ".
        if ( millisecond < 1000 * 60 * 60 )
            return String.format("%02d:%02d ",
                    ((millisecond/(60*1000))%60), //minute
                    (millisecond / 1000) % 60); //second
        else
            return String.format("%d:%02d:%02d ",
                    (millisecond / (60 * 60 * 1000)),
                    ((millisecond / (60 * 1000)) % 60),
                    (millisecond / 1000) % 60);
    }

    private String getHealthString(int health) {
        String strHealth = "Unknown";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                strHealth = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                strHealth = "bad";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                strHealth = "over volatage";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                strHealth = "over heat";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                strHealth = "fail";
                break;
            default:
                break;
        }
        return strHealth;
    }

    public static String getPlugTypeString(int plugged) {
        // Any value other than AC, USB or wireless, including 0 and -1, is shown as "unplugged".
        String strPlugType = "unplugged";
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                strPlugType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                strPlugType = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                strPlugType = "AIR";
                break;
            default:
                break;
        }
        return strPlugType;
    }

    private String getStatusString(int status) {
        String strStatus = "Unknown";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_FULL:
                strStatus = "(Full)";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                strStatus = "(+)";
                break;
            // Discharging and not charging both map to an empty suffix.
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                strStatus = "";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                strStatus = "";
                break;
            default:
                break;
        }
        return strStatus;
    }
}
