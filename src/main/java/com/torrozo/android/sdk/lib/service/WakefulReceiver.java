/*
 * On each broadcast, starts CoreService under a wake lock through WakefulBroadcastReceiver and
 * sets an exact RTC_WAKEUP alarm that delivers this receiver's broadcast again one minute later.
 * Each delivery schedules the next one, so the alarms form a repeating chain.
 */
package com.torrozo.android.sdk.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver {

    static final String PERIOD = "period";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("torrozo_lib","WakefulReceiver onReceive");
        Intent startServiceIntent = new Intent(context, CoreService.class);

        // Fixed at 60000 ms, so the period check below is always true.
        long period = 1000*60; //1min

        // WakefulBroadcastReceiver holds a wake lock for the started service until that service
        // completes the wakeful intent.
        startWakefulService(context, startServiceIntent);

        if (period > 0) {
            scheduleExactAlarm(context, (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE), period);
        }
    }

    static void scheduleExactAlarm(Context context, AlarmManager alarms,
                                   long period) {
        // Rounds down to a whole second; for example, 1234567 + 60000 = 1294567 becomes 1294000.
        long mSecs = (System.currentTimeMillis() + period) / 1000 * 1000;
        Log.d("torrozo_lib","scheduleExactAlarm");
        Intent i = new Intent(context, WakefulReceiver.class);
        // The same request code and intent give the same PendingIntent, so each new alarm replaces
        // the previous one instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                0,
                i,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Uses the most exact alarm call the device's API level supports; on Marshmallow and later
        // the alarm also fires in Doze idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //Before KitKat
            alarms.set(AlarmManager.RTC_WAKEUP, mSecs, pi);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //KitKat or newer
            alarms.setExact(AlarmManager.RTC_WAKEUP, mSecs, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only for Marshmallow and newer versions
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mSecs, pi);
        }
    }
}
