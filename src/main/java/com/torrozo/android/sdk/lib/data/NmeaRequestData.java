/*
 * Collects what one request carries: a long timestamp, an nmea0183 string, Lbs data, Properties,
 * an SdkAlarm, a list of alarm strings, a list of WifiData, a refId, a Checkin and a traceId.
 * Except for timestamp, which starts at 0, every field stays null until its setter runs.
 */
package com.torrozo.android.sdk.lib.data;

import java.util.ArrayList;

public class NmeaRequestData {
    private long timestamp;
    private String nmea0183;
    private Lbs lbs;
    private Properties properties;
    private SdkAlarm sdkAlarm;
    private ArrayList<String> alarms;
    private ArrayList<WifiData> wifi;
    private String refId;
    private Checkin checkin;
    private String traceId;

    public long getTimestamp() {
        return timestamp;
    }

    public String getNmea0183() {
        return nmea0183;
    }

    public Lbs getLbs() {
        return lbs;
    }

    public Properties getProperties() {
        return properties;
    }

    public ArrayList<String> getAlarms() {
        return alarms;
    }

    public ArrayList<WifiData> getWifi() {
        return wifi;
    }

    public SdkAlarm getSdkAlarm() {
        return sdkAlarm;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * Named checkin() rather than getCheckin(), so tools that find properties by get-prefixed
     * names will not see it, even though setCheckin follows the set pattern.
     */
    public Checkin checkin() {
        return checkin;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTimestamp(long value) { timestamp = value; }

    public void setNmea0183(String value) { nmea0183 = value; }

    public void setLbs(Lbs value) { lbs = value; }

    public void setProperties(Properties value) { properties = value; }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list also show up
     * here.
     */
    public void setAlarms(ArrayList<String> value) { alarms = value; }

    public void setWifi(ArrayList<WifiData> value) { wifi = value; }

    public void setSdkAlarm(SdkAlarm value) { sdkAlarm = value; }

    public void setRefId(String value) { refId = value; }

    public void setCheckin(Checkin value) {checkin = value;  }

    public void setTraceId(String value) {traceId = value;  }
}
