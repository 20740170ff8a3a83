/*
 * Answers two questions about background work. The first is whether a given Service class of this
 * app is among the running services that ActivityManager reports. The second is whether the
 * running flag stored in ConfigPrefs marks a task as active. Both methods log their answer through
 * Logger with the package name.
 */
package com.torrozo.android.sdk.lib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.log.Logger;

public class ServiceUtil {
    Context context;
    ConfigPrefs configUtil;

    public ServiceUtil(Context ctx)  {
        this.context = ctx;
        this.configUtil = new ConfigPrefs(context);
    }

    public boolean isServiceExists(Class<?> svc) {
        if(context==null) { Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference"); return  false; }

        String packageName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. A match needs the class name and,
        // ignoring case, this app's package, so a same-named service of another app does not
        // count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (svc.getName().equals(service.service.getClassName())) {
                if(service.service.getPackageName().equalsIgnoreCase(packageName)) {
                    Logger.Log("torrozo_lib", "[" + packageName + "] Service exists");
                    return true;
                }
            }
        }

        Logger.Log("torrozo_lib", "[" + packageName + "] Service not exists");

        return false;
    }

    // Checks the stored running flag.
    public boolean isTaskRunning() {
        String packageName = context.getPackageName();

        // The flag is compared to TRUE ignoring case, and SetupUtil writes FALSE on each setup
        // call.
        if(configUtil.getRunning().equalsIgnoreCase("TRUE")) {
            Logger.Log("torrozo_lib", "["+ packageName +"] Task running");
            return true;
        } else {
            Logger.Log("torrozo_lib", "["+ packageName +"] Task not running");
            return false;
        }
    }
}
