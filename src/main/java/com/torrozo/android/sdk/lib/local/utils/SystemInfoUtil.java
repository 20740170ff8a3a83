/*
 * Reads battery level, charging state and plug state on demand by registering a null receiver for
 * the battery broadcast, which returns the last sticky intent without subscribing to updates. Each
 * getter fetches a fresh intent, so nothing is cached between calls, and a missing intent yields
 * -1 or false.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state read from the sticky battery broadcast.
 */
public class SystemInfoUtil {
    private final Context context;

    public SystemInfoUtil(Context context) {
        this.context = context;
    }

    private Intent batteryStatus() {
        // A null receiver registers nothing, so there is nothing to unregister afterwards.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Battery level in percent, or -1 when unknown.
     */
    public int getBatteryLevel() {
        Intent battery = batteryStatus();
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // The level is scaled by EXTRA_SCALE because it is not always out of 100: level 45 with
        // scale 50 gives 90, and 1 with scale 3 gives 33.
        return Math.round(level * 100f / scale);
    }

    /**
     * True while the battery is charging or full on power.
     */
    public Boolean getChargingStatus() {
        Intent battery = batteryStatus();
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as charging. Discharging, not charging, unknown, and a missing extra read as
        // -1 all give false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * True while a charger (AC, USB or wireless) is connected.
     */
    public Boolean getPowerOnStatus() {
        Intent battery = batteryStatus();
        // Any non-zero plug type counts, and a missing extra defaults to 0, which means unplugged.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
