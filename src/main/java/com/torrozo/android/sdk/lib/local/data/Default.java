/*
 * Holds process-wide SDK settings as static members. These are fixed path segments and message
 * strings, mutable flags and numbers, and factory methods that build data objects preset with
 * default values. Public fields are written directly, and private ones go through static getters
 * and setters. Either way every reader in the process sees the latest write. Each factory builds a
 * fresh object on each call from its own literals, many of which repeat the initial value of a
 * matching field. Changing a field at runtime therefore does not change what the factories
 * produce.
 */
package com.torrozo.android.sdk.lib.local.data;

import com.torrozo.android.sdk.lib.data.AlarmInfo;
import com.torrozo.android.sdk.lib.data.Config;
import com.torrozo.android.sdk.lib.data.DevRpt;
import com.torrozo.android.sdk.lib.data.DymMode;
import com.torrozo.android.sdk.lib.data.Interval;
import com.torrozo.android.sdk.lib.data.LocRpt;
import com.torrozo.android.sdk.lib.data.Location;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.Sos;
import com.torrozo.android.sdk.lib.data.VehicleInfo;
import com.torrozo.android.sdk.lib.data.VibMode;
import com.torrozo.android.sdk.lib.data.Wifi;

import java.util.ArrayList;

public final class Default {
    public static final String DEFAULT_SERVICE_URL = "";
    public static final String DEFAULT_SERVICE_KEY = "";

    public static final String DEFAULT_MEDIATION_URL = "";
    public static final String DEFAULT_MEDIATION_KEY = "";

    /**
     * Relative path segments for requests. SUB_PATH_CONFIG and SUB_PATH_PROFILE are both
     * "account", so those two requests share one path.
     */
    public static final String SUB_PATH_LOGIN = "account/login";
    public static final String SUB_PATH_REGISTER = "account/register";
    public static final String SUB_PATH_LOGOUT = "account/logout";
    public static final String SUB_PATH_NMEA = "data";
    public static final String SUB_PATH_CONFIG = "account";
    public static final String SUB_PATH_PROFILE = "account";
    public static final String SUB_PATH_PASSWORD = "account/chgPwd";
    public static final String SUB_PATH_CHECKIN_RESULT = "account/nfcResult";
    public static final String SUB_PATH_TRACE = "account/trace";

    public static final String SDK_VERSION = "v2";

    public static final String APP_ID = "";

    public static final String SUB_PATH_SERVICE = "sdk-api";
    public static final String SUB_PATH_MEDIATION = "api";
    public static final String SUB_PATH_BATCH = "batch";

    public static final String TAG = "torrozo_lib";
    /**
     * isDebug is public and written directly, unlike the private flags below, which are reached
     * only through their accessors.
     */
    public static boolean isDebug = false;
    /**
     * isSendData starts true, while the save flags below start false.
     */
    private static boolean isSendData = true;
    private static boolean isSaveNmea = false;
    private static boolean isSaveNmeaExternal = false;
    private static boolean isSaveBufferData = false;
    /**
     * These are reached only through setRetryPolicy/getRetryPolicy,
     * setTimeoutPolicy/getTimeoutPolicy and setBackoffPolicy/getBackoffPolicy. Their initial
     * values are 0, 2500 and 1f.
     */
    private static int retryPolicy = 0;
    private static int timeoutPolicy = 2500;
    private static float backoffPolicy = 1f;

    /**
     * bufferSec is public and also wrapped by setBufferSec/getBufferSec, so both paths write the
     * same field. newLocRpt does not read it and uses its own literal 900.
     */
    public static int bufferSec = 900; // default 15 minutes
    public static final String NULL_CONTEXT = "context null object reference";
    public static final String EMPTY_SETTINGS = "Empty Settings";
    public static final String EMPTY_MEDIATION = "Empty Mediation";

    public static final int ANDROID_10 = 29;

    /**
     * The initial values match newSos: 5, 5, 5, 60 * 60 = 3600 and 0. newSos uses literals, so
     * reassigning these fields does not affect it.
     */
    public static int sosForeground = 5;
    public static int sosBackground = 5;
    public static int sosHibernate = 5;
    public static int sosBufferSec = 60 * 60;
    public static int sosTurnOff = 0;

    /**
     * newWifi does not read these fields. It sets enable 0, rec 10 and intv 60 from its own
     * literals.
     */
    public static int wifiScanInterval = 0;
    public static int wifiMaxList = 10;
    public static int wifiEnable = 0;

    /**
     * The private 60 is exposed publicly as defaultConfig. It is also the value newLocRpt,
     * newLocation and configInterval start from.
     */
    private static final int defaultInterval = 60;
    public static final int defaultConfig = defaultInterval;

    public static boolean isVibration = false;
    public static boolean isDynamic = false;
    public static int maxTurningCount = 5;

    /**
     * The rpt* fields below copy these values once, at class initialisation. Reassigning enabled
     * or disabled later leaves those copies unchanged.
     */
    public static int enabled = 1;
    public static int disabled = 0;

    public static int vibEnable = 0;
    public static int vibFreq = 0;

    public static int dymEnable = 0;
    public static int dymSpeed = 0;
    public static int dymDegree = 0;

    /**
     * The initial values match newDevRpt: pwr, chg, gps and net 1, sd 0.
     */
    public static int rptPwd = enabled;
    public static int rptChg = enabled;
    public static int rptGps = enabled;
    public static int rptNet = enabled;
    public static int rptSd = disabled;
    public static int lbs = disabled;
    public static int gzip = enabled;
    public static int debug = disabled;

    public static int configInterval = defaultInterval; // default 1 minute

    /**
     * The -1 starting values match the three -1 entries newAlarmInfo puts in its battery and speed
     * lists.
     */
    public static int almBatteryHigh = -1;
    public static int almBatteryMedium = -1;
    public static int almBatteryLow = -1;
    public static int maxDetectionBatteryCount = 5; // default 5 times
    public static int almSpeedHigh = -1;
    public static int almSpeedMedium = -1;
    public static int almSpeedLow = -1;
    public static int maxDetectionSpeedCount = 5; // default 5 times

    public static final boolean isSendData() {
        return isSendData;
    }

    public static final void setSendData(boolean isSendData) {
        Default.isSendData = isSendData;
    }

    public static final void setSaveNmea(boolean isSaveNmea) {
        Default.isSaveNmea = isSaveNmea;
    }

    public static final boolean isSaveNmea() {
        return isSaveNmea;
    }

    public static final void setSaveNmeaExternal(boolean isSaveNmeaExternal) {
        Default.isSaveNmeaExternal = isSaveNmeaExternal;
    }

    public static final boolean isSaveNmeaExternal() {
        return isSaveNmeaExternal;
    }

    public static final void setBufferSec(int sec) {
        // No range check, so 0 or a negative number is stored as given.
        bufferSec = sec;
    }

    /**
     * Configuration file name
     */
    public static String CONFIG_FILE_NAME = "com.torrozo.android.sdk.lib.config";


    /**
     * Sets the retry policy
     *
     * @param value Retry policy
     */
    public static final void setRetryPolicy(int value) {
        // Stored without a check, like every setter in this class.
        retryPolicy = value;
    }

    /**
     * Get retry policy
     *
     * @return Retry policy
     */
    public static final int getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Sets the timeout policy.
     *
     * @param value Timeout policy
     */
    public static final void setTimeoutPolicy(int value) {
        timeoutPolicy = value;
    }

    /**
     * Get Timeout policy
     *
     * @return Timeout policy
     */
    public static final int getTimeoutPolicy() {
        return timeoutPolicy;
    }

    /**
     * Sets the backoff multiplier for the policy.
     *
     * @param value Backoff multiplier for the policy
     */
    public static final void setBackoffPolicy(float value) {
        backoffPolicy = value;
    }

    public static final float getBackoffPolicy() {
        return backoffPolicy;
    }

    /**
     * Buffer duration in seconds
     *
     * @return buffer duration in seconds
     */
    public static final int getBufferSec() {
        return bufferSec;
    }

    public static final void setSaveBufferData(boolean value) {
        isSaveBufferData = value;
    }

    public static final boolean isSaveBufferData() {
        return isSaveBufferData;
    }

    /**
     * fg, bg and hib get defaultInterval (60), and bfr gets the literal 900, equal to bufferSec's
     * initial value.
     */
    public static LocRpt newLocRpt() {
        LocRpt res = new LocRpt();
        res.setFg(defaultInterval);
        res.setBg(defaultInterval);
        res.setHib(defaultInterval);
        res.setBfr(900);
        return res;
    }

    /**
     * All values here are literals, even though sosForeground and the related fields hold the same
     * numbers.
     */
    public static Sos newSos() {
        Sos res = new Sos();
        res.setFg(5);
        res.setBg(5);
        res.setHib(5);
        res.setBfr(3600);
        res.setTurnOff(0);
        return res;
    }

    public static VibMode newVibMode() {
        VibMode res = new VibMode();
        res.setEnable(0);
        res.setFreq(0);
        return res;
    }

    public static DymMode newDymMode() {
        DymMode res = new DymMode();
        // deg 15 and spd 10 come from literals and differ from the 0 that dymDegree and dymSpeed
        // start at.
        res.setDeg(15);
        res.setEnable(0);
        res.setSpd(10);
        return res;
    }

    public static Wifi newWifi() {
        Wifi res = new Wifi();
        res.setEnable(0);
        res.setRec(10);
        res.setIntv(60);
        return res;
    }

    public static DevRpt newDevRpt() {
        DevRpt res = new DevRpt();
        // Power, charge, GPS and network reports start at 1 and SD at 0, matching the rpt* fields.
        res.setChg(1);
        res.setGps(1);
        res.setNet(1);
        res.setPwr(1);
        res.setSd(0);
        return res;
    }

    public static LoginInfo newLoginInfo() {

        LoginInfo res = new LoginInfo();
        // Empty strings rather than nulls, so callers reading these fields get a non-null value.
        res.setName("");
        res.setOpwd("");
        res.setPwd("");
        return res;
    }

    public static VehicleInfo newVehicleInfo() {
        VehicleInfo res = new VehicleInfo();
        res.setDriver("");
        res.setModel("");
        res.setNo("");
        return res;
    }

    public static Config newConfig() {
        Config res = new Config();
        // defaultConfig is 60, the same value configInterval starts with.
        res.setInterval(defaultConfig);
        return res;
    }

    public static Location newLocation() {
        Location res = new Location();
        // A new Interval is built per call, with all three intervals at 60.
        Interval interval = new Interval();
        interval.setBackground(defaultInterval);
        interval.setForeground(defaultInterval);
        interval.setHibernate(defaultInterval);
        res.setInterval(interval);
        return res;
    }

    public static AlarmInfo newAlarmInfo() {
        AlarmInfo res = new AlarmInfo();
        // One list of three -1 entries is given to both setBattery and setSpeed.
        ArrayList<Integer> ret = new ArrayList<>();
        ret.add(-1);
        ret.add(-1);
        ret.add(-1);
        res.setBattery(ret);
        res.setSpeed(ret);
        return res;
    }
}
