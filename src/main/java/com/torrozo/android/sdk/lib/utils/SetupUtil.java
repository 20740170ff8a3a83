/*
 * Saves connection settings or an app id into ConfigPrefs, creating the prefs wrapper anew on each
 * call. Both methods also reset the running flag to FALSE, which ServiceUtil.isTaskRunning reads,
 * so after setup no task is marked as running.
 */
package com.torrozo.android.sdk.lib.utils;

import android.content.Context;
import android.util.Log;

import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;

public class SetupUtil {
    Context context;
    ConfigPrefs configUtil = null;

    public SetupUtil(Context ctx)  {
        this.context = ctx;
    }

    /**
     * Returns true only when every value was written; a null Context or any exception while
     * writing gives false.
     */
    public boolean setupConnection(String serviceDomainPort, String serviceKey) {
        try {
            if (context == null) {
                Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference");
                return false;
            }

            configUtil = new ConfigPrefs(context);
            if (configUtil == null) {
                return false;
            }

            configUtil.setServiceUrl(serviceDomainPort);
            configUtil.setServiceKey(serviceKey);

            configUtil.setRunning("FALSE");

            return true;
        } catch(Exception ex) {}

        return false;
    }

    public boolean setupAppId(String appId) {
        try {
            if(context==null) {Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference"); return  false; }

            configUtil = new ConfigPrefs(context);
            if(configUtil==null) { return false; }

            configUtil.setAppId(appId);

            // Reset as in setupConnection, so changing the app id also clears the running state.
            configUtil.setRunning("FALSE");

            return true;
        } catch(Exception ex) {}

        return false;
    }
}
