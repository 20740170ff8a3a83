/*
 * Checks whether the app is exempt from battery optimization and, when it is not, opens the system
 * screen that asks the user to grant that exemption.
 */
package com.torrozo.android.sdk.lib.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class PowerUtil {
    Context context;

    public PowerUtil(Context ctx) {
        this.context = ctx;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isIgnoreBatteryControl() {
        if(context==null) {Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference"); return false; }

        // The exemption API exists only from API 23, so older devices report true.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                Intent localIntent = null;
                String packageName = context.getPackageName();
                PowerManager mPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if(mPm.isIgnoringBatteryOptimizations(packageName)) {
                    return true;
                } else {
                    localIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    localIntent.setData(Uri.parse("package:"+packageName));
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A non-activity Context needs FLAG_ACTIVITY_NEW_TASK to start the prompt.
                    // After launching it, the method falls through and returns false, because the
                    // user has not answered yet.
                    context.startActivity(localIntent);
                }
            } catch(Exception ex) {
                // Any exception is reported as true, the same result as for an exempted app.
                ex.printStackTrace();
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

}
