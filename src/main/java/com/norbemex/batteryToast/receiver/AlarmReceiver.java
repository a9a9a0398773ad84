/*
 * Starts MainService again when the restart alarm's broadcast arrives, ignoring any other action.
 */
package com.norbemex.batteryToast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norbemex.batteryToast.service.MainService;

/** Starts MainService again from the restart alarm that a destroyed MainService sets. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"ACTION.Restart.PersistentService".equals(intent.getAction()))
            return;
        Intent service = new Intent(context, MainService.class);
        // From Android O on, a background start needs startForegroundService, and the started
        // service must then call startForeground promptly or the system ends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }
}
