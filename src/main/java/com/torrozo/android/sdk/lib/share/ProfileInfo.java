/*
 * Assembles a ProfileResponseData snapshot from values kept in ConfigPrefs: login name, vehicle
 * details, report intervals, staff id, and battery and speed alarm thresholds. The constructor
 * needs a non-null Context because it creates the ConfigPrefs that getProfileInfo reads. Without
 * one, both fields stay null and getProfileInfo logs an error and returns null. Each call builds
 * fresh objects, so the result reflects the prefs at the moment of the call.
 */
package com.torrozo.android.sdk.lib.share;

import android.content.Context;
import android.util.Log;

import com.torrozo.android.sdk.lib.data.AlarmInfo;
import com.torrozo.android.sdk.lib.data.ConfigDataInfo;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.ProfileResponseData;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;

import java.util.ArrayList;

public class ProfileInfo {
    private Context context;
    private ConfigPrefs configUtil;

    /**
     * On a null Context the constructor returns early and leaves context and configUtil null,
     * which getProfileInfo checks before reading anything.
     */
    public ProfileInfo(Context ctx) {
        if(ctx==null) {
            Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference");
            return;
        }

        this.context = ctx;
        this.configUtil = new ConfigPrefs(ctx);
    }

    //User profile information
    public ProfileResponseData getProfileInfo() {
        if(context==null || configUtil==null) {Log.e("torrozo_lib", this.getClass().getName() + " " + "context null object reference"); return null; }

        //  Profile info.
        LoginInfo loginInfo = new LoginInfo();
        VehicleInfo vehicleInfo = new VehicleInfo();
        ConfigDataInfo configInfo = new ConfigDataInfo();
        ProfileResponseData profileData = new ProfileResponseData();

        loginInfo.setName(configUtil.getLoginName());

        vehicleInfo.setNo(configUtil.getVehicleNo());
        vehicleInfo.setModel(configUtil.getVehicleModel());
        vehicleInfo.setDriver(configUtil.getVehicleDriver());

        // The Default objects must be attached first, because the next lines call setters on the
        // config and location objects they return.
        configInfo.setConfig(Default.newConfig());
        configInfo.setLocation(Default.newLocation());

        configInfo.getConfig().setInterval(configUtil.getConfigInterval());

        configInfo.getLocation().getInterval().setForeground(configUtil.getForeground());
        configInfo.getLocation().getInterval().setBackground(configUtil.getBackground());
        configInfo.getLocation().getInterval().setHibernate(configUtil.getHibernate());

        profileData.setName(configUtil.getName());
        profileData.setLoginInfo(loginInfo);
        profileData.setVehicleInfo(vehicleInfo);
        profileData.setConfigInfo(configInfo);
        profileData.setStaffId(configUtil.getStaffId());

        //  Alarm info.
        profileData.getConfigInfo().setAlarmInfo(Default.newAlarmInfo());
        AlarmInfo alarmInfo = new AlarmInfo();

        ArrayList<Integer> batteryAlarm = new ArrayList<Integer>();
        ArrayList<Integer> speedAlarm = new ArrayList<Integer>();

        // Thresholds go in the fixed order low, medium, high, so index 0 is low and index 2 is
        // high in both lists.
        batteryAlarm.add(configUtil.getAlmBatteryLow());
        batteryAlarm.add(configUtil.getAlmBatteryMedium());
        batteryAlarm.add(configUtil.getAlmBatteryHigh());

        speedAlarm.add(configUtil.getAlmSpeedLow());
        speedAlarm.add(configUtil.getAlmSpeedMedium());
        speedAlarm.add(configUtil.getAlmSpeedHigh());

        alarmInfo.setBattery(batteryAlarm);
        alarmInfo.setSpeed(speedAlarm);

        // This replaces the Default alarm info set above with the one built from the stored
        // thresholds.
        profileData.getConfigInfo().setAlarmInfo(alarmInfo);

        return profileData;
    }

}
