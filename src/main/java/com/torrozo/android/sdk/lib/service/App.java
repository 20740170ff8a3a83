/*
 * An Application subclass whose static fields serve as a process-wide store for the SDK. It holds
 * the context, interval and retry counters, pending send strings, GPS and RMC readings, device
 * event flags, alarm thresholds and trace settings. Most members are plain getters and setters
 * with no locking and no checks. The exception is nmeaDataList, a synchronized list that producers
 * fill. getAllNmea, getAllNmeaOutput and clearNmeaList each walk it while holding its lock, and
 * clearNmeaList trims aged entries from its head. None of these values last beyond the process.
 */
package com.torrozo.android.sdk.lib.service;

import android.app.Application;
import android.content.Context;

import com.torrozo.android.sdk.lib.data.SdkAlarm;
import com.torrozo.android.sdk.lib.data.WifiData;
import com.torrozo.android.sdk.lib.local.data.NmeaData;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class App extends Application {

    /**
     * Stays null until setContext is called. Log4jHelper checks for this.
     */
    private static Context context;
    public static void setContext(Context context) {
        App.context = context;
    }

    public static Context getContext() {
        return context;
    }

    //Interval & Retry
    private static int runningInterval = 10, additionalInterval = 0, retryCount = 0, maxRetry = 3;
    /**
     * The interval settings start at running 10 and additional 0. The retry count starts at 0, and
     * maxRetry stays at 3 because it has no setter.
     */
    protected static void setRunningInterval(int interval) {
        runningInterval = interval;
    }
    protected static int getRunningInterval() {
        return runningInterval;
    }
    protected static void setAdditionalInterval(int interval) {
        additionalInterval = interval;
    }
    protected static int getAdditionalInterval() {
        return additionalInterval;
    }
    protected static void setRetry(int count) {
        retryCount = count;
    }
    protected static int getRetry() {
        return retryCount;
    }
    protected static int getMaxRetry() {
        return maxRetry;
    }
    /**
     * Simple sum. For example, running 10 plus additional 5 gives 15, in whatever unit the caller
     * uses.
     */
    protected static int getTotalRunningInterval() {
        return runningInterval + additionalInterval;
    }


    //SDK Sending & GPS
    private static String IMEI = "", nmeaData = "", currentMode = "";
    /**
     * Starts as true, so the provider counts as enabled until someone reports otherwise.
     */
    private static boolean providerStatus = true; //true: enabled, false: disabled
    protected static String getIMEI() {
        return IMEI;
    }
    protected static void setIMEI(String input) {
        IMEI = input;
    }

    /**
     * Each single call on a synchronized list is locked, but iterating it is not. That is why
     * every loop below holds the list's own monitor.
     */
    public static List<NmeaData> nmeaDataList = Collections.synchronizedList(new ArrayList<NmeaData>());
    /**
     * Builds one line per entry. An entry with null data still adds an empty line, and an empty
     * list returns "".
     */
    protected static String getAllNmea() {
        String ret = "";
        try {
            synchronized (nmeaDataList) {
                for (NmeaData entry : nmeaDataList) {
                    ret += (entry.getData() == null ? "" : entry.getData()) + "\n";
                }
            }

            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Like getAllNmea, but each line starts with the entry time formatted as "yyyy-MM-dd HH:mm:ss"
     * and a space.
     */
    protected static String getAllNmeaOutput() {
        String ret = "";
        try {
            synchronized (nmeaDataList) {
                for (NmeaData entry : nmeaDataList) {
                    ret += convertTimeStamp(entry.getTimestamp()) + " " + (entry.getData() == null ? "" : entry.getData()) + "\n";
                }
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Assumes entries are stored oldest first. It finds the first entry younger than expirySec,
     * removes everything before it and returns how many were removed. Example: with ages 30 s, 20
     * s and 5 s and expirySec 10, the first young entry is at i=2, so idx=1 and two entries are
     * removed. If the first entry is already young, idx=-1 and nothing is removed. An empty list
     * also gives idx=-1.
     */
    protected static int clearNmeaList(double expirySec) {
        int ret = 0, idx = -1;
        double sec =  0;
        long current = System.currentTimeMillis();
        if (nmeaDataList == null)
            return 0;
        try {
            synchronized (nmeaDataList) {
                int size = nmeaDataList.size();
                // With no entry younger than expirySec, every entry is expired.
                idx = size - 1;
                for(int i =0; i < size; i++) {
                    // The age is an absolute value, so a timestamp 30 s in the future is treated
                    // as 30 s old.
                    float ageMs = Math.abs(current - nmeaDataList.get(i).getTimestamp());
                    sec = ageMs / 1000;
                    if (expirySec > sec) {
                        idx = i - 1;
                        // Setting i to size ends the scan at the first young entry, so later
                        // entries are never looked at.
                        i = size;
                    }
                }
                if (idx >= 0) {
                    // Remove the expired entries at the head of the list
                    for(int i = 0;i <= idx; i++) {
                        // Always removes index 0, because each removal shifts the list left. This
                        // runs idx+1 times.
                        nmeaDataList.remove(0);
                        ret++;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class cannot be shared between
     * threads. It uses the default locale and time zone, and returns null if formatting throws.
     */
    public static String convertTimeStamp(long time) {
        try {
            Date date = new java.util.Date(time);
            Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<String> nmeaList;
    public static ArrayList<Long> nmeaTimeList;

    /**
     * Unlike the overload that takes an age, this one empties the list no matter how old the
     * entries are.
     */
    protected static void clearNmeaList() {
        nmeaDataList.clear();
    }

    /**
     * Gives the same result as getAllNmea.
     */
    protected static String getNMEA() {
        return getAllNmea();
    }

    protected static String getCurrentMode() {
        return currentMode;
    }
    protected static void setCurrentMode(String data) {
        currentMode = data;
    }

    protected static boolean getProviderStatus() {
        return providerStatus;
    }
    protected static void setProviderStatus(boolean value) {
        providerStatus = value;
    }


    //SDK Sending
    private static String sendingNmea = "", previousNmea = "", sendingJson = "", sendingJsonFail = "";
    protected static String getSendingNmea() {
        return sendingNmea;
    }
    protected static void setSendingNmea(String nmea) {
        sendingNmea = nmea;
    }
    protected static String getPreviousNmea() {
        return previousNmea;
    }
    protected static void setPreviousNmea(String nmea) {
        previousNmea = nmea;
    }

    protected static String getSendingJson() {
        return sendingJson;
    }
    protected static void setSendingJson(String nmea) {
        sendingJson = nmea;
    }
    protected static String getSendingJsonFail() {
        return sendingJsonFail;
    }
    protected static void setSendingJsonFail(String nmea) {
        sendingJsonFail = nmea;
    }

    //Log
    public static String log = "";
    /**
     * Null until assigned. Logger.Log checks for null and skips logging when it is.
     */
    public static Logger logger;


    //GPS
    private static boolean sos = false;
    private static int gpsFixQuality = 0;
    protected static boolean getSos() {
        return sos;
    }
    /**
     * This takes a Boolean but stores it in a boolean, so passing null throws
     * NullPointerException. The Long and Double setters below behave the same way.
     */
    protected static void setSos(Boolean value) {
        sos = value;
    }
    protected static void setGpsFixQuality(int value) {
        gpsFixQuality = value;
    }
    protected static int getGpsFixQuality() {
        return gpsFixQuality;
    }


    //Event
    private static Boolean powerOnStatus, chargingStatus, sdCardOn;
    /**
     * These Boolean fields start as null, so their getters return null until the first report.
     */
    protected static void setPowerOnStatus(Boolean value) {
        powerOnStatus = value;
    }
    protected static Boolean getPowerOnStatus() {
        return powerOnStatus;
    }
    protected static void setChargingStatus(Boolean value) {
        chargingStatus = value;
    }
    protected static Boolean getChargingStatus() {
        return chargingStatus;
    }
    protected static void setSdCardOn(Boolean value) {
        sdCardOn = value;
    }
    protected static Boolean getSdCardOn() {
        return sdCardOn;
    }

    private static ArrayList<WifiData> wifiDataList;
    private static boolean isSubmitWifiData = false;
    /**
     * The caller's list is stored itself rather than copied, so later changes the caller makes
     * show up here.
     */
    protected static void setWifiDataList(ArrayList<WifiData> list) {
        wifiDataList = list;
    }
    protected static ArrayList<WifiData> getWifiDataList() {
        return wifiDataList;
    }
    protected static void setSubmitWifiData(boolean value) {
        isSubmitWifiData = value;
    }
    protected static boolean getSubmitWifiData() {
        return isSubmitWifiData;
    }

    private static long vibrationCount = 0;
    public static ArrayList<Long> vibrationCountList;
    private static boolean isVibrating = false;
    protected static void setVibrating(Boolean value) {
        isVibrating = value;
    }
    protected static boolean getVibrating() {
        return isVibrating;
    }
    protected static void setVibrationCount(Long value) {
        vibrationCount = value;
    }
    protected static long getVibrationCount() {
        return vibrationCount;
    }

    /**
     * These start at 0.0 and null. Previous direction is kept beside the current one so callers
     * can compare the two.
     */
    private static double rmcDirection, rmcSpeed, rmcPreviousDirection;
    private static String rmcSentence;
    private static boolean isTurning = false;
    private static int turningCount = 0;
    protected static void setRmcDirection(Double value) { rmcDirection = value; }
    protected static double getRmcDirection() { return rmcDirection; }
    protected static void setRmcSpeed(Double value) { rmcSpeed = value; }
    protected static double getRmcSpeed() { return rmcSpeed; }
    protected static void setRmcPreviousDirection(Double value) { rmcPreviousDirection = value; }
    protected static double getRmcPreviousDirection() { return rmcPreviousDirection; }
    protected static void setTurning(boolean value) { isTurning = value; }
    protected static boolean getTurning() { return isTurning; }

    private static boolean isSendData = false;
    private static long maxVibrationCount = 0;
    private static double maxSpeed = 0.0;
    protected static void setMaxVibrationCount(long value) { maxVibrationCount = value; }
    protected static long getMaxVibrationCount() { return maxVibrationCount; }
    protected static void setMaxSpeed(double value) { maxSpeed = value; }
    protected static double getMaxSpeed() { return maxSpeed; }
    protected static void setSendData(boolean value) { isSendData = value; }
    protected static boolean getSendData() { return isSendData; }
    protected static void setTurningCount(int value) { turningCount = value; }
    protected static int getTurningCount() { return turningCount; }

    private static SdkAlarm sdkAlarm;
    protected static SdkAlarm getSdkAlarm() {
        return sdkAlarm;
    }
    protected static void setSdkAlarm(SdkAlarm value) {
        sdkAlarm = value;
    }

    /**
     * Starts as true.
     */
    private static boolean sendBufferData = true;
    protected static void setSendBufferData(boolean value) {
        sendBufferData = value;
    }
    protected static boolean getSendBufferData() {
        return sendBufferData;
    }

    protected static void setRmcSentence(String value) {
        rmcSentence = value;
    }
    protected static String getRmcSentence() {
        return rmcSentence;
    }

    //Alarm
    public static int detectionSpeedCount = 0, detectionBatteryCount = 0;
    /**
     * -1 means no battery reading has been stored yet.
     */
    public static int  batteryLevel = -1;
    public static String previousAlmBatteryMsg = "", almBatteryMsg = "";
    public static boolean batteryHigh = false, batteryMedium = false, batteryLow = false;
    public static String previousAlmSpeedMsg = "", almSpeedMsg = "";
    public static boolean speedHigh = false, speedMedium = false, speedLow = false;

    /**
     * null means the value is still unknown, which is different from false or 0.
     */
    public static Boolean accOn = null;
    public static Double voltage = null;

    //Trace
    public static String traceId = "";
    /**
     * An empty traceId and zero times mean no trace has been configured.
     */
    public static int traceInterval = 0, traceDuration = 0;
    public static long traceStartTime = 0, traceEndTime = 0;


}
