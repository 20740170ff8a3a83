/*
 * Groups a Location, a Config and an AlarmInfo, each null until set. The getters return the same
 * instances that were stored, so changes made through them affect this object. LoginResponseData,
 * ProfileResponseData and RegisterResponseData each carry one of these in their configInfo field.
 */
package com.torrozo.android.sdk.lib.data;

public class ConfigDataInfo {
    private Location location;
    private Config config;
    private AlarmInfo alarmInfo;

    public Location getLocation() {
        return location;
    }

    public Config getConfig() {
        return config;
    }

    public AlarmInfo getAlarmInfo() {
        return alarmInfo;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setAlarmInfo(AlarmInfo alarmInfo) {
        this.alarmInfo = alarmInfo;
    }
}
