/*
 * Keeps the SDK's device and account settings in one private SharedPreferences file, storing every
 * value, whatever its Java type, as an AesCipher-encrypted string under a fixed key. Typed getters
 * decrypt and parse the text and fall back to a per-setting default. Typed setters turn the value
 * into text, encrypt it and commit it, one key at a time. The three apply methods copy a server
 * login, register or profile response into these keys, and clearAll overwrites a subset of them
 * with blank or sentinel values. populateDefaults copies the stored settings into the static
 * Default fields, then sets App.logger from the resulting debug flag.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.data.LoginResponseFullData;
import com.torrozo.android.sdk.lib.local.data.ProfileResponseFullData;
import com.torrozo.android.sdk.lib.local.data.RegisterResponseFullData;
import com.torrozo.android.sdk.lib.log.Log4jHelper;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.service.App;

/**
 * Instances share state only through the preferences file and the static Default fields. Each
 * setter commits on its own and there is no batch write, so while an apply method runs, a reader
 * can see some settings from the new response and others still from the old one.
 */
public class ConfigPrefs {
    /**
     * Opened once in the constructor, and every get and put goes through this handle, so it stays
     * bound to the file name in effect at construction.
     */
    private final SharedPreferences prefs;
    /**
     * Field initializers run before the constructor body, so the constructor always opens the file
     * named by Default.CONFIG_FILE_NAME.
     */
    private String configFileName = Default.CONFIG_FILE_NAME;
    /**
     * These strings are the keys written into the file. Changing the text of any of them leaves
     * values saved under the old key unread, and the matching getter then returns its fallback.
     */
    private String statusPref = "PrefStatus";
    private String foregroundPref = "PrefForeground";
    private String backgroundPref = "PrefBackground";
    private String hibernatePref = "PrefHibernate";
    private String additionalIntervalPref = "PrefAdditionalInterval";
    private String configIntervalPref = "PrefConfigInterval";
    private String serviceUrlPref = "PrefServiceUrl";
    private String serviceKeyPref = "PrefServiceKey";
    private String mediationUrlPref = "PrefMediationUrl";
    private String mediationKeyPref = "PrefMediationKey";
    private String altitudePref = "PrefAltitude";
    private String longitudePref = "PrefLongitude";
    private String latitudePref = "PrefLatitude";
    private String accuracyPref = "PrefAccuracy";
    private String speedPref = "PrefSpeed";
    private String directionPref = "PrefDirection";
    private String lastLbsTimePref = "PrefLastLbsDT";
    private String mockPref = "PrefMock";
    private String tagPref = "PrefTag";
    private String appIdPref = "PrefAppID";
    private String vehicleNoPref = "PrefVehicleNo";
    private String vehicleModelPref = "PrefVehicleModel";
    private String vehicleDriverPref = "PrefVehicleDriver";
    private String sendLbsPref = "PrefSendLbs";
    private String sendLongitudePref = "PrefSendLongitude";
    private String sendLatitudePref = "PrefSendLatitude";
    private String namePref = "PrefName";
    private String loginNamePref = "PrefLoginName";
    private String runningPref = "PrefRunning";
    private String resetConfigServicePref = "PrefResetConfigService";
    private String resetDgnssServicePref = "PrefResetDgnessService";
    private String sosModePref = "PrefSosMode";
    private String sosForegroundPref = "PrefSosForeground";
    private String sosBackgroundPref = "PrefSosBackground";
    private String sosHibernatePref = "PrefSosHibernate";
    private String sosBufferSecPref = "PrefSosBufferSec";
    private String wifiScanIntervalPref = "PrefWifiScanInterval";
    private String wifiMaxPref = "PrefWifiMax";
    private String bufferSecPref = "PrefBufferSec";
    private String sosTurnOffPref = "PrefSosTurnOff";
    private String vibEnablePref = "PrefVibEnable";
    private String vibFreqPref = "PrefVibFreq";
    private String dymEnablePref = "PrefDymEnable";
    private String dymSpeedPref = "PrefDymSpeed";
    private String dymDegreePref = "PrefDymDegree";
    private String wifiEnablePref = "PrefWifiEnable";
    private String rptPwdPref = "PrefRptPwd";
    private String rptChgPref = "PrefRptChg";
    private String rptGpsPref = "PrefRptGps";
    private String rptNetPref = "PrefRptNet";
    private String rptSdPref = "PrefRptSd";
    private String debugPref = "PrefDebug";
    private String lbsPref = "PrefLbs";
    private String gzipPref = "PrefGzip";
    private String gpsProviderPref = "PrefGpsProvider";
    private String almBatteryHighPref = "PrefAlmBatteryHigh";
    private String almBatteryMediumPref = "PrefAlmBatteryMedium";
    private String almBatteryLowPref = "PrefAlmBatteryLow";
    private String almSpeedHighPref = "PrefAlmSpeedHigh";
    private String almSpeedMediumPref = "PrefAlmSpeedMedium";
    private String almSpeedLowPref = "PrefAlmSpeedLow";
    private String staffIdPref = "PrefStaffId";

    /**
     * Uses MODE_PRIVATE, so the file belongs to the app. AesCipher.init() runs after the handle is
     * opened and before any getter or setter of this instance calls AesCipher.
     */
    public ConfigPrefs(Context context) {
        prefs = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        AesCipher.init();
    }

    /**
     * Only changes the name reported by getConfigFileName; prefs was opened in the constructor and
     * is not reopened here.
     */
    protected void setConfigFileName(String fileName) {
        configFileName = fileName;
    }

    protected String getConfigFileName() {
        return configFileName;
    }

    /**
     * Reads the encrypted text for the key, decrypts it and parses it as an int. If decrypt
     * returns null the fallback is kept, and any exception is printed and turned into the
     * fallback, so callers never see one. Example: setForeground(10) stores the encryption of
     * "10", and reading it back decrypts to "10" and parses to 10.
     */
    public int getIntPref(String key, int defaultVal) {
        try {
            int ret = defaultVal;
            // When the key is absent, getString returns the plain decimal text of defaultVal, and
            // that text still goes through decrypt. The null check and the catch below decide
            // whether the fallback or a parsed value comes out.
            String encryData = prefs.getString(key, String.valueOf(defaultVal));
            String decryData = AesCipher.decrypt(encryData);
            if (decryData != null) {
                // A value written by putFloat, such as "10.0", fails Integer.parseInt here and
                // lands in the catch, which yields defaultVal.
                ret = Integer.parseInt(decryData);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultVal;
        }
    }

    /**
     * Same path as getIntPref without a parse step. The decrypted text is returned as is, and a
     * null from decrypt or any exception gives defaultVal.
     */
    public String getStringPref(String key, String defaultVal) {
        try {
            String ret = defaultVal;
            String encryData = prefs.getString(key, defaultVal);
            String decryData = AesCipher.decrypt(encryData);
            if (decryData != null) {
                ret = decryData;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultVal;
        }
    }

    /**
     * Float variant. Keys written by putInt, such as "10", still parse here and give 10.0f.
     */
    private float getFloatPref(String key, float defaultVal) {
        try {
            float ret = defaultVal;
            String encryData = prefs.getString(key, String.valueOf(defaultVal));
            String decryData = AesCipher.decrypt(encryData);
            if (decryData != null) {
                ret = Float.parseFloat(decryData);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultVal;
        }
    }

    /**
     * Long variant, used here only for the last LBS time. An integer string parses, but a float
     * string such as "1.5" throws and yields defaultVal.
     */
    private long getLongPref(String key, long defaultVal) {
        try {
            long ret = defaultVal;
            String encryData = prefs.getString(key, String.valueOf(defaultVal));
            String decryData = AesCipher.decrypt(encryData);
            if (decryData != null) {
                ret = Long.parseLong(decryData);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultVal;
        }
    }

    /**
     * The fallback is 1. clearAll does not write this key, so the stored status survives a clear.
     */
    public int getStatus() {
        return getIntPref(statusPref, 1);
    }

    public int getForeground() {
        return getIntPref(foregroundPref, 10);
    }

    public int getBackground() {
        return getIntPref(backgroundPref, 10);
    }

    /**
     * The fallback is 900, while foreground and background fall back to 10. clearAll stores 0 in
     * all three keys, and these getters pass 0 through unchanged because only the config interval
     * is guarded.
     */
    public int getHibernate() {
        return getIntPref(hibernatePref, 900);
    }

    /**
     * Any stored value of zero or below, such as one left by an older write, is read as 60, so
     * this getter always returns a positive interval.
     */
    public int getConfigInterval() {
        int value = getIntPref(configIntervalPref, 60);
        if (value <= 0) value = 60;
        return value;
    }

    /**
     * The fallback is "", and the same holds for the service key and the mediation URL and key
     * below.
     */
    public String getServiceUrl() {
        return getStringPref(serviceUrlPref, "");
    }

    public String getServiceKey() {
        return getStringPref(serviceKeyPref, "");
    }

    /**
     * Every apply method writes 0 here, so after any response is applied this holds 0 rather than
     * falling back to 30.
     */
    protected int getAdditionalInterval() {
        return getIntPref(additionalIntervalPref, 30);
    }

    protected String getMediationUrl() {
        return getStringPref(mediationUrlPref, "");
    }

    protected String getMediationKey() {
        return getStringPref(mediationKeyPref, "");
    }

    /**
     * Coordinates fall back to 0, so a caller cannot tell a stored 0 from a missing or unreadable
     * value.
     */
    public float getLongitude() {
        return getFloatPref(longitudePref, 0);
    }

    public float getLatitude() {
        return getFloatPref(latitudePref, 0);
    }

    public float getAccuracy() {
        return getFloatPref(accuracyPref, 0);
    }

    // ==== ~ Location > Altitude ====
    public float getAltitude() {
        return getFloatPref(altitudePref, 0);
    }

    // ==== ~ Location > Speed ====
    public float getSpeed() {
        return getFloatPref(speedPref, 0);
    }

    // ==== ~ Location > Direction ====
    public float getDirection() {
        return getFloatPref(directionPref, 0);
    }

    // ==== ~ Location > LastLbsTime ====
    public long getLastLbsTime() {
        // Read through getLongPref, so values outside the int range are kept intact.
        return getLongPref(lastLbsTimePref, 0);
    }

    // ==== ~ AppId ====
    public String getAppId() {
        return getStringPref(appIdPref, "");
    }

    public String getTag() {
        return getStringPref(tagPref, "");
    }

    /**
     * Flags such as this one are kept as text, not booleans, and their fallback is the string
     * "FALSE". clearAll writes "" here, unlike the running and reset flags, which it sets to
     * "FALSE".
     */
    public String getMock() {
        return getStringPref(mockPref, "FALSE");
    }

    public String getVehicleNo() {
        return getStringPref(vehicleNoPref, "");
    }

    public String getVehicleModel() {
        return getStringPref(vehicleModelPref, "");
    }

    public String getVehicleDriver() {
        return getStringPref(vehicleDriverPref, "");
    }

    public String getSendLbs() {
        return getStringPref(sendLbsPref, "FALSE");
    }

    public float getSendLongitude() {
        return getFloatPref(sendLongitudePref, 0);
    }

    public float getSendLatitude() {
        return getFloatPref(sendLatitudePref, 0);
    }

    public String getName() {
        return getStringPref(namePref, "");
    }

    public String getLoginName() {
        return getStringPref(loginNamePref, "");
    }

    public String getRunning() {
        return getStringPref(runningPref, "FALSE");
    }

    public String getResetConfigService() {
        return getStringPref(resetConfigServicePref, "FALSE");
    }

    public String getResetDgnssService() {
        return getStringPref(resetDgnssServicePref, "FALSE");
    }

    // ==== ~ SOS > Foreground ====
    public int getSosForeground() {
        // Falls back to the current static Default.sosForeground, which populateDefaults
        // overwrites with this getter's result. Once populated, the fallback is therefore the last
        // value loaded. The other Default-backed getters behave the same way.
        return getIntPref(sosForegroundPref, Default.sosForeground);
    }

    // ==== ~ SOS > Background ====
    public int getSosBackground() {
        return getIntPref(sosBackgroundPref, Default.sosBackground);
    }

    // ==== ~ SOS > Hibernate ====
    public int getSosHibernate() {
        return getIntPref(sosHibernatePref, Default.sosHibernate);
    }

    // ==== ~ SOS > BufferSec ====
    public int getSosBufferSec() {
        return getIntPref(sosBufferSecPref, Default.sosBufferSec);
    }

    // ==== ~ WiFi > ScanInterval ====
    public int getWifiScanInterval() {
        return getIntPref(wifiScanIntervalPref, Default.wifiScanInterval);
    }

    // ==== ~ WiFi > Max ====
    public int getWifiMax() {
        // Reads the wifi max key but falls back to Default.wifiMaxList, and populateDefaults
        // writes the result back into that same field.
        return getIntPref(wifiMaxPref, Default.wifiMaxList);
    }

    /**
     * Converts the int to decimal text, encrypts it and commits it under valueKey. If encrypt
     * returns null nothing is written and the earlier stored value remains. Exceptions are printed
     * and swallowed, so callers get no signal that a write failed.
     */
    private void putInt(String valueKey, int value) {
        try {
            SharedPreferences.Editor mEditor = prefs.edit();
            String encryData = AesCipher.encrypt(String.valueOf(value));
            if (encryData == null) {
                return;
            }
            mEditor.putString(valueKey, encryData);
            // commit() writes synchronously and its boolean result is ignored, so each put is a
            // separate disk write.
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the text as given, with no conversion, and handles a null from encrypt and
     * exceptions the same way putInt does.
     */
    private void putString(String valueKey, String value) {
        try {
            SharedPreferences.Editor mEditor = prefs.edit();
            String encryData = AesCipher.encrypt(value);
            if (encryData == null) {
                return;
            }
            mEditor.putString(valueKey, encryData);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String.valueOf always gives a decimal point, so 0 is stored as "0.0". Reading this key with
     * getIntPref would fail to parse and return that getter's default.
     */
    private void putFloat(String valueKey, float value) {
        try {
            SharedPreferences.Editor mEditor = prefs.edit();
            String encryData = AesCipher.encrypt(String.valueOf(value));
            if (encryData == null) {
                return;
            }
            mEditor.putString(valueKey, encryData);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as putInt but for long values, stored as their decimal text.
     */
    private void putLong(String valueKey, long value) {
        try {
            SharedPreferences.Editor mEditor = prefs.edit();
            String encryData = AesCipher.encrypt(String.valueOf(value));
            if (encryData == null) {
                return;
            }
            mEditor.putString(valueKey, encryData);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatus(int value) {
        putInt(statusPref, value);
    }

    public void setForeground(int value) {
        putInt(foregroundPref, value);
    }

    public void setBackground(int value) {
        putInt(backgroundPref, value);
    }

    public void setHibernate(int value) {
        putInt(hibernatePref, value);
    }

    public void setAdditionalInterval(int value) {
        putInt(additionalIntervalPref, value);
    }

    /**
     * Zero or negative input is replaced with 60 before storing. For example, clearAll's
     * setConfigInterval(0) stores 60.
     */
    public void setConfigInterval(int value) {
        if (value <= 0) value = 60;
        putInt(configIntervalPref, value);
    }

    public void setServiceUrl(String value) {
        putString(serviceUrlPref, value);
    }

    public void setServiceKey(String value) {
        putString(serviceKeyPref, value);
    }

    public void setMediationUrl(String value) {
        putString(mediationUrlPref, value);
    }

    public void setMediationKey(String value) {
        putString(mediationKeyPref, value);
    }

    public void setLongitude(float longitude) {
        putFloat(longitudePref, longitude);
    }

    public void setLatitude(float latitude) {
        putFloat(latitudePref, latitude);
    }

    public void setAccuracy(float accuracy) {
        putFloat(accuracyPref, accuracy);
    }

    // ==== ~ Location > Altitude ====
    public void setAltitude(float altitude) {
        putFloat(altitudePref, altitude);
    }

    // ==== ~ Location > Speed ====
    public void setSpeed(float speed) {
        putFloat(speedPref, speed);
    }

    // ==== ~ Location > Direction ====
    public void setDirection(float direction) {
        putFloat(directionPref, direction);
    }

    // ==== ~ Location > LastLbsTime ====
    public void setLastLbsTime(long lastLbsDT) {
        // Stored as a long through putLong, so getLastLbsTime reads it back without int
        // truncation.
        putLong(lastLbsTimePref, lastLbsDT);
    }

    // ==== ~ AppId ====
    public void setAppId(String value) {
        putString(appIdPref, value);
    }

    public void setTag(String value) {
        putString(tagPref, value);
    }

    public void setMock(String value) {
        putString(mockPref, value);
    }

    public void setVehicleNo(String value) {
        putString(vehicleNoPref, value);
    }

    public void setVehicleModel(String value) {
        putString(vehicleModelPref, value);
    }

    public void setVehicleDriver(String value) {
        putString(vehicleDriverPref, value);
    }

    public void setSendLbs(String value) {
        putString(sendLbsPref, value);
    }

    public void setSendLongitude(float longitude) {
        putFloat(sendLongitudePref, longitude);
    }

    public void setSendLatitude(float latitude) {
        putFloat(sendLatitudePref, latitude);
    }

    public void setName(String value) {
        putString(namePref, value);
    }

    public void setLoginName(String value) {
        putString(loginNamePref, value);
    }

    public void setRunning(String value) {
        putString(runningPref, value);
    }

    public void setResetConfigService(String value) {
        putString(resetConfigServicePref, value);
    }

    public void setResetDgnssService(String value) {
        putString(resetDgnssServicePref, value);
    }

    // ==== ~ SOS > Foreground ====
    public void setSosForeground(int value) {
        putInt(sosForegroundPref, value);
    }

    // ==== ~ SOS > Background ====
    public void setSosBackground(int value) {
        putInt(sosBackgroundPref, value);
    }

    // ==== ~ SOS > Hibernate ====
    public void setSosHibernate(int value) {
        putInt(sosHibernatePref, value);
    }

    // ==== ~ SOS > BufferSec ====
    public void setSosBufferSec(int value) {
        putInt(sosBufferSecPref, value);
    }

    // ==== ~ WiFi > ScanInterval ====
    public void setWifiScanInterval(int value) {
        putInt(wifiScanIntervalPref, value);
    }

    // ==== ~ WiFi > Max ====
    public void setWifiMax(int value) {
        putInt(wifiMaxPref, value);
    }

    //GpsProvider
    public void setGpsProvider(int value) {
        // Not written by any of the apply methods or by clearAll; it changes only through this
        // setter.
        putInt(gpsProviderPref, value);
    }

    public int getGpsProvider() {
        return getIntPref(gpsProviderPref, Default.enabled);
    }

    // ==== ~ BufferSec ====
    public void setBufferSec(int value) {
        putInt(bufferSecPref, value);
    }

    // ==== ~ SOS > SosTurnOff ====
    public void setSosTurnOff(int value) {
        putInt(sosTurnOffPref, value);
    }

    // ==== ~ VibEnable ====
    public void setVibEnable(int value) {
        putInt(vibEnablePref, value);
    }

    // ==== ~ VibFreq ====
    public void setVibFreq(int value) {
        putInt(vibFreqPref, value);
    }

    // ==== ~ DymEnable ====
    public void setDymEnable(int value) {
        putInt(dymEnablePref, value);
    }

    // ==== ~ DymSpeed ====
    public void setDymSpeed(int value) {
        putInt(dymSpeedPref, value);
    }

    // ==== ~ DymDegree ====
    public void setDymDegree(int value) {
        putInt(dymDegreePref, value);
    }

    // ==== ~ WifiEnable ====
    public void setWifiEnable(int value) {
        putInt(wifiEnablePref, value);
    }

    // ==== ~ RptPwd ====
    public void setRptPwd(int value) {
        putInt(rptPwdPref, value);
    }

    // ==== ~ RptChg ====
    public void setRptChg(int value) {
        putInt(rptChgPref, value);
    }

    // ==== ~ RptGps ====
    public void setRptGps(int value) {
        putInt(rptGpsPref, value);
    }

    // ==== ~ RptNet ====
    public void setRptNet(int value) {
        putInt(rptNetPref, value);
    }

    // ==== ~ RptSd ====
    public void setRptSd(int value) {
        putInt(rptSdPref, value);
    }

    // ==== ~ Debug ====
    public void setDebug(int value) {
        putInt(debugPref, value);
    }

    // ==== ~ Lbs ====
    public void setLbs(int value) {
        putInt(lbsPref, value);
    }

    // ==== ~ Gzip ====
    public void setGzip(int value) {
        putInt(gzipPref, value);
    }

    // ==== ~ AlmBat ====
    public void setAlmBatteryHigh(Integer value) {
        putInt(almBatteryHighPref, value);
    }

    public void setAlmBatteryMedium(Integer value) {
        putInt(almBatteryMediumPref, value);
    }

    public void setAlmBatteryLow(Integer value) {
        putInt(almBatteryLowPref, value);
    }

    // ==== ~ AlmSpd ====
    public void setAlmSpeedHigh(Integer value) {
        putInt(almSpeedHighPref, value);
    }

    public void setAlmSpeedMedium(Integer value) {
        putInt(almSpeedMediumPref, value);
    }

    public void setAlmSpeedLow(Integer value) {
        putInt(almSpeedLowPref, value);
    }

    // ==== ~ StaffId ====
    public void setStaffId(String value) {
        putString(staffIdPref, value);
    }

    // ==== ~ BufferSec ====
    public int getBufferSec() {
        return getIntPref(bufferSecPref, Default.bufferSec);
    }

    // ==== ~ SOS > SosTurnOff ====
    public int getSosTurnOff() {
        return getIntPref(sosTurnOffPref, Default.sosTurnOff);
    }

    // ==== ~ VibEnable ====
    public int getVibEnable() {
        return getIntPref(vibEnablePref, Default.vibEnable);
    }

    // ==== ~ VibFreq ====
    public int getVibFreq() {
        return getIntPref(vibFreqPref, Default.vibFreq);
    }

    // ==== ~ DymEnable ====
    public int getDymEnable() {
        return getIntPref(dymEnablePref, Default.dymEnable);
    }

    // ==== ~ DymSpeed ====
    public int getDymSpeed() {
        return getIntPref(dymSpeedPref, Default.dymSpeed);
    }

    // ==== ~ DymDegree ====
    public int getDymDegree() {
        return getIntPref(dymDegreePref, Default.dymDegree);
    }

    // ==== ~ WifiEnable ====
    public int getWifiEnable() {
        return getIntPref(wifiEnablePref, Default.wifiEnable);
    }

    // ==== ~ RptPwd ====
    public int getRptPwd() {
        return getIntPref(rptPwdPref, Default.rptPwd);
    }

    // ==== ~ RptChg ====
    public int getRptChg() {
        return getIntPref(rptChgPref, Default.rptChg);
    }

    // ==== ~ RptGps ====
    public int getRptGps() {
        return getIntPref(rptGpsPref, Default.rptGps);
    }

    // ==== ~ RptNet ====
    public int getRptNet() {
        return getIntPref(rptNetPref, Default.rptNet);
    }

    // ==== ~ RptSd ====
    public int getRptSd() {
        return getIntPref(rptSdPref, Default.rptSd);
    }

    // ==== ~ Debug ==== (always enabled in debug builds)
    public int getDebug() {
        return Default.isDebug ? Default.enabled : getIntPref(debugPref, Default.disabled);
    }

    // ==== ~ Lbs ====
    public int getLbs() {
        return getIntPref(lbsPref, Default.lbs);
    }

    // ==== ~ Gzip ====
    public int getGzip() {
        // Unlike most Default-backed getters, this falls back to Default.enabled rather than the
        // field populateDefaults fills (Default.gzip).
        return getIntPref(gzipPref, Default.enabled);
    }

    // ==== ~ AlmBat ====
    public Integer getAlmBatteryHigh() {
        // Boxed return, but never null: the value comes from getIntPref with a fallback of -1, the
        // same sentinel the apply methods and clearAll write when no thresholds are present.
        return getIntPref(almBatteryHighPref, -1);
    }

    public Integer getAlmBatteryMedium() {
        return getIntPref(almBatteryMediumPref, -1);
    }

    public Integer getAlmBatteryLow() {
        return getIntPref(almBatteryLowPref, -1);
    }

    // ==== ~ AlmSpd ====
    public Integer getAlmSpeedHigh() {
        return getIntPref(almSpeedHighPref, -1);
    }

    public Integer getAlmSpeedMedium() {
        return getIntPref(almSpeedMediumPref, -1);
    }

    public Integer getAlmSpeedLow() {
        return getIntPref(almSpeedLowPref, -1);
    }

    // ==== ~ StaffId ====
    public String getStaffId() {
        return getStringPref(staffIdPref, "");
    }

    /**
     * Copies a login response into the stored settings field by field and returns true when every
     * step ran without throwing. A null obj gives false and writes nothing. Because each setter
     * has already committed, a failure partway leaves the earlier fields at their new values and
     * the later ones at their old values.
     */
    public boolean applyLoginResponse(LoginResponseFullData obj) {
        if (obj == null) return false;
        try {
            // Only the vehicle info, login info, alarm section and leaf strings are null-checked.
            // The config, location report, mediation, SOS, vibration, dym, wifi and device report
            // sections must all be non-null, or the exception is caught and the method returns
            // false.
            setForeground(obj.getConfigInfo().getLocRpt().getFg());
            setBackground(obj.getConfigInfo().getLocRpt().getBg());
            setHibernate(obj.getConfigInfo().getLocRpt().getHib());
            setConfigInterval(obj.getConfigInfo().getConfigSync());
            // Reset to 0 on every applied response, overwriting any earlier additional interval.
            setAdditionalInterval(0);
            // Null strings from the response are replaced with "" before storing, so putString
            // never gets a null from these fields.
            setMediationUrl(obj.getConfigInfo().getMed().getUrl() == null ? "" : obj.getConfigInfo().getMed().getUrl());
            setMediationKey(obj.getConfigInfo().getMed().getKey() == null ? "" : obj.getConfigInfo().getMed().getKey());
            // A missing vehicle section clears all three vehicle fields rather than keeping the
            // old ones.
            if (obj.getVehicleInfo() == null) {
                setVehicleNo("");
                setVehicleModel("");
                setVehicleDriver("");
            } else {
                setVehicleNo(obj.getVehicleInfo().getNo() == null ? "" : obj.getVehicleInfo().getNo());
                setVehicleModel(obj.getVehicleInfo().getModel() == null ? "" : obj.getVehicleInfo().getModel());
                setVehicleDriver(obj.getVehicleInfo().getDriver() == null ? "" : obj.getVehicleInfo().getDriver());
            }
            setName(obj.getName() == null ? "" : obj.getName());
            setStaffId(obj.getStaffId() == null ? "" : obj.getStaffId());
            if (obj.getLoginInfo() == null) {
                setLoginName("");
            } else {
                setLoginName(obj.getLoginInfo().getName() == null ? "" : obj.getLoginInfo().getName());
            }
            // This method writes only to the preferences file. The static Default fields and
            // App.logger keep their old values until populateDefaults is called.
            setDebug(obj.getConfigInfo().getDebug());
            setLbs(obj.getConfigInfo().getLbs());
            setGzip(obj.getConfigInfo().getGzip());
            setBufferSec(obj.getConfigInfo().getLocRpt().getBfr());
            setSosForeground(obj.getConfigInfo().getSos().getFg());
            setSosBackground(obj.getConfigInfo().getSos().getBg());
            setSosHibernate(obj.getConfigInfo().getSos().getHib());
            setSosBufferSec(obj.getConfigInfo().getSos().getBfr());
            setSosTurnOff(obj.getConfigInfo().getSos().getTurnOff());
            setVibEnable(obj.getConfigInfo().getVibMode().getEnable());
            setVibFreq(obj.getConfigInfo().getVibMode().getFreq());
            setDymEnable(obj.getConfigInfo().getDymMode().getEnable());
            setDymSpeed(obj.getConfigInfo().getDymMode().getSpd());
            setDymDegree(obj.getConfigInfo().getDymMode().getDeg());
            setWifiEnable(obj.getConfigInfo().getWifi().getEnable());
            // The wifi rec value goes to the wifi max key, and intv goes to the scan interval key.
            setWifiMax(obj.getConfigInfo().getWifi().getRec());
            setWifiScanInterval(obj.getConfigInfo().getWifi().getIntv());
            setRptPwd(obj.getConfigInfo().getDevRpt().getPwr());
            setRptChg(obj.getConfigInfo().getDevRpt().getChg());
            setRptGps(obj.getConfigInfo().getDevRpt().getGps());
            setRptNet(obj.getConfigInfo().getDevRpt().getNet());
            setRptSd(obj.getConfigInfo().getDevRpt().getSd());
            // The list is read by position: index 0 is low, 1 is medium and 2 is high. A list
            // shorter than three throws IndexOutOfBoundsException, and a null element throws when
            // unboxed; either way the catch returns false after the earlier positions are saved.
            // Example: bat [10, 20, 30] stores low 10, medium 20 and high 30.
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getBat() == null) {
                setAlmBatteryLow(-1);
                setAlmBatteryMedium(-1);
                setAlmBatteryHigh(-1);
            } else {
                setAlmBatteryLow(obj.getConfigInfo().getAlm().getBat().get(0));
                setAlmBatteryMedium(obj.getConfigInfo().getAlm().getBat().get(1));
                setAlmBatteryHigh(obj.getConfigInfo().getAlm().getBat().get(2));
            }
            // Speed thresholds follow the same positional rule. All three are set to -1 when the
            // alarm section or its speed list is absent.
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getSpd() == null) {
                setAlmSpeedLow(-1);
                setAlmSpeedMedium(-1);
                setAlmSpeedHigh(-1);
            } else {
                setAlmSpeedLow(obj.getConfigInfo().getAlm().getSpd().get(0));
                setAlmSpeedMedium(obj.getConfigInfo().getAlm().getSpd().get(1));
                setAlmSpeedHigh(obj.getConfigInfo().getAlm().getSpd().get(2));
            }
            Logger.Log("LoginResponseData setParameters completed");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same field mapping, null handling and partial-write behavior as applyLoginResponse, applied
     * to a register response.
     */
    public boolean applyRegisterResponse(RegisterResponseFullData obj) {
        if (obj == null) return false;
        try {
            setForeground(obj.getConfigInfo().getLocRpt().getFg());
            setBackground(obj.getConfigInfo().getLocRpt().getBg());
            setHibernate(obj.getConfigInfo().getLocRpt().getHib());
            setConfigInterval(obj.getConfigInfo().getConfigSync());
            setAdditionalInterval(0);
            setMediationUrl(obj.getConfigInfo().getMed().getUrl() == null ? "" : obj.getConfigInfo().getMed().getUrl());
            setMediationKey(obj.getConfigInfo().getMed().getKey() == null ? "" : obj.getConfigInfo().getMed().getKey());
            if (obj.getVehicleInfo() == null) {
                setVehicleNo("");
                setVehicleModel("");
                setVehicleDriver("");
            } else {
                setVehicleNo(obj.getVehicleInfo().getNo() == null ? "" : obj.getVehicleInfo().getNo());
                setVehicleModel(obj.getVehicleInfo().getModel() == null ? "" : obj.getVehicleInfo().getModel());
                setVehicleDriver(obj.getVehicleInfo().getDriver() == null ? "" : obj.getVehicleInfo().getDriver());
            }
            setName(obj.getName() == null ? "" : obj.getName());
            setStaffId(obj.getStaffId() == null ? "" : obj.getStaffId());
            if (obj.getLoginInfo() == null) {
                setLoginName("");
            } else {
                setLoginName(obj.getLoginInfo().getName() == null ? "" : obj.getLoginInfo().getName());
            }
            setDebug(obj.getConfigInfo().getDebug());
            setLbs(obj.getConfigInfo().getLbs());
            setGzip(obj.getConfigInfo().getGzip());
            setBufferSec(obj.getConfigInfo().getLocRpt().getBfr());
            setSosForeground(obj.getConfigInfo().getSos().getFg());
            setSosBackground(obj.getConfigInfo().getSos().getBg());
            setSosHibernate(obj.getConfigInfo().getSos().getHib());
            setSosBufferSec(obj.getConfigInfo().getSos().getBfr());
            setSosTurnOff(obj.getConfigInfo().getSos().getTurnOff());
            setVibEnable(obj.getConfigInfo().getVibMode().getEnable());
            setVibFreq(obj.getConfigInfo().getVibMode().getFreq());
            setDymEnable(obj.getConfigInfo().getDymMode().getEnable());
            setDymSpeed(obj.getConfigInfo().getDymMode().getSpd());
            setDymDegree(obj.getConfigInfo().getDymMode().getDeg());
            setWifiEnable(obj.getConfigInfo().getWifi().getEnable());
            setWifiMax(obj.getConfigInfo().getWifi().getRec());
            setWifiScanInterval(obj.getConfigInfo().getWifi().getIntv());
            setRptPwd(obj.getConfigInfo().getDevRpt().getPwr());
            setRptChg(obj.getConfigInfo().getDevRpt().getChg());
            setRptGps(obj.getConfigInfo().getDevRpt().getGps());
            setRptNet(obj.getConfigInfo().getDevRpt().getNet());
            setRptSd(obj.getConfigInfo().getDevRpt().getSd());
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getBat() == null) {
                setAlmBatteryLow(-1);
                setAlmBatteryMedium(-1);
                setAlmBatteryHigh(-1);
            } else {
                setAlmBatteryLow(obj.getConfigInfo().getAlm().getBat().get(0));
                setAlmBatteryMedium(obj.getConfigInfo().getAlm().getBat().get(1));
                setAlmBatteryHigh(obj.getConfigInfo().getAlm().getBat().get(2));
            }
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getSpd() == null) {
                setAlmSpeedLow(-1);
                setAlmSpeedMedium(-1);
                setAlmSpeedHigh(-1);
            } else {
                setAlmSpeedLow(obj.getConfigInfo().getAlm().getSpd().get(0));
                setAlmSpeedMedium(obj.getConfigInfo().getAlm().getSpd().get(1));
                setAlmSpeedHigh(obj.getConfigInfo().getAlm().getSpd().get(2));
            }
            Logger.Log("RegisterResponseData setParameters completed");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same mapping as applyLoginResponse, except that the mediation URL and key are not touched,
     * so values saved by an earlier login or register remain.
     */
    public boolean applyProfileResponse(ProfileResponseFullData obj) {
        if (obj == null) return false;
        try {
            setForeground(obj.getConfigInfo().getLocRpt().getFg());
            setBackground(obj.getConfigInfo().getLocRpt().getBg());
            setHibernate(obj.getConfigInfo().getLocRpt().getHib());
            setConfigInterval(obj.getConfigInfo().getConfigSync());
            setAdditionalInterval(0);
            if (obj.getVehicleInfo() == null) {
                setVehicleNo("");
                setVehicleModel("");
                setVehicleDriver("");
            } else {
                setVehicleNo(obj.getVehicleInfo().getNo() == null ? "" : obj.getVehicleInfo().getNo());
                setVehicleModel(obj.getVehicleInfo().getModel() == null ? "" : obj.getVehicleInfo().getModel());
                setVehicleDriver(obj.getVehicleInfo().getDriver() == null ? "" : obj.getVehicleInfo().getDriver());
            }
            setName(obj.getName() == null ? "" : obj.getName());
            setStaffId(obj.getStaffId() == null ? "" : obj.getStaffId());
            if (obj.getLoginInfo() == null) {
                setLoginName("");
            } else {
                setLoginName(obj.getLoginInfo().getName() == null ? "" : obj.getLoginInfo().getName());
            }
            setDebug(obj.getConfigInfo().getDebug());
            setLbs(obj.getConfigInfo().getLbs());
            setGzip(obj.getConfigInfo().getGzip());
            setBufferSec(obj.getConfigInfo().getLocRpt().getBfr());
            setSosForeground(obj.getConfigInfo().getSos().getFg());
            setSosBackground(obj.getConfigInfo().getSos().getBg());
            setSosHibernate(obj.getConfigInfo().getSos().getHib());
            setSosBufferSec(obj.getConfigInfo().getSos().getBfr());
            setSosTurnOff(obj.getConfigInfo().getSos().getTurnOff());
            setVibEnable(obj.getConfigInfo().getVibMode().getEnable());
            setVibFreq(obj.getConfigInfo().getVibMode().getFreq());
            setDymEnable(obj.getConfigInfo().getDymMode().getEnable());
            setDymSpeed(obj.getConfigInfo().getDymMode().getSpd());
            setDymDegree(obj.getConfigInfo().getDymMode().getDeg());
            setWifiEnable(obj.getConfigInfo().getWifi().getEnable());
            setWifiMax(obj.getConfigInfo().getWifi().getRec());
            setWifiScanInterval(obj.getConfigInfo().getWifi().getIntv());
            setRptPwd(obj.getConfigInfo().getDevRpt().getPwr());
            setRptChg(obj.getConfigInfo().getDevRpt().getChg());
            setRptGps(obj.getConfigInfo().getDevRpt().getGps());
            setRptNet(obj.getConfigInfo().getDevRpt().getNet());
            setRptSd(obj.getConfigInfo().getDevRpt().getSd());
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getBat() == null) {
                setAlmBatteryLow(-1);
                setAlmBatteryMedium(-1);
                setAlmBatteryHigh(-1);
            } else {
                setAlmBatteryLow(obj.getConfigInfo().getAlm().getBat().get(0));
                setAlmBatteryMedium(obj.getConfigInfo().getAlm().getBat().get(1));
                setAlmBatteryHigh(obj.getConfigInfo().getAlm().getBat().get(2));
            }
            if (obj.getConfigInfo().getAlm() == null || obj.getConfigInfo().getAlm().getSpd() == null) {
                setAlmSpeedLow(-1);
                setAlmSpeedMedium(-1);
                setAlmSpeedHigh(-1);
            } else {
                setAlmSpeedLow(obj.getConfigInfo().getAlm().getSpd().get(0));
                setAlmSpeedMedium(obj.getConfigInfo().getAlm().getSpd().get(1));
                setAlmSpeedHigh(obj.getConfigInfo().getAlm().getSpd().get(2));
            }
            Logger.Log("ProfileResponseData setParameters completed");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites settings with blank or sentinel values instead of removing the keys. Keys it does
     * not list keep their stored values: status, additional interval, last LBS time, the
     * send-location fields, and the SOS, wifi, report, vibration, dym, debug, lbs, gzip and GPS
     * provider settings.
     */
    public void clearAll() {
        setLatitude(0);
        setLongitude(0);
        setAccuracy(0);
        setAltitude(0);
        setSpeed(0);
        setDirection(0);
        setAppId("");
        // Mock gets "" here, while its getter's fallback and the flags further down use "FALSE".
        setMock("");
        setTag("");
        setServiceUrl("");
        setServiceKey("");
        setMediationUrl("");
        setMediationKey("");
        setVehicleNo("");
        setVehicleModel("");
        setVehicleDriver("");
        setName("");
        setStaffId("");
        setLoginName("");
        // setConfigInterval turns 0 into 60, so this stores 60. Foreground, background and
        // hibernate below are stored as 0, with no such guard.
        setConfigInterval(0);
        setForeground(0);
        setBackground(0);
        setHibernate(0);
        setRunning("FALSE");
        setResetConfigService("FALSE");
        setResetDgnssService("FALSE");
        // -1 matches the sentinel the apply methods store for absent alarm thresholds.
        setAlmBatteryHigh(-1);
        setAlmBatteryMedium(-1);
        setAlmBatteryLow(-1);
        setAlmSpeedHigh(-1);
        setAlmSpeedMedium(-1);
        setAlmSpeedLow(-1);
    }

    /**
     * Loads stored settings into the static Default fields, then rebuilds App.logger from the new
     * Default.debug. For Default-backed keys, each getter's fallback is the field being assigned,
     * so an unset or unreadable key leaves that field as it was. Foreground, background, hibernate
     * and the GPS provider are not copied here. Any exception is logged and printed, and the
     * assignments made before it stay in place.
     */
    public void populateDefaults() {
        try {
            Default.configInterval = getConfigInterval();
            // getDebug returns Default.enabled whenever Default.isDebug is set, regardless of the
            // stored value.
            Default.debug = getDebug();
            // lbs falls back to Default.lbs, but gzip below falls back to Default.enabled, so an
            // unset gzip key sets Default.gzip to Default.enabled.
            Default.lbs = getLbs();
            Default.gzip = getGzip();
            Default.bufferSec = getBufferSec();
            Default.sosForeground = getSosForeground();
            Default.sosBackground = getSosBackground();
            Default.sosHibernate = getSosHibernate();
            Default.sosBufferSec = getSosBufferSec();
            Default.sosTurnOff = getSosTurnOff();
            Default.vibEnable = getVibEnable();
            Default.vibFreq = getVibFreq();
            Default.dymEnable = getDymEnable();
            Default.dymSpeed = getDymSpeed();
            Default.dymDegree = getDymDegree();
            Default.wifiEnable = getWifiEnable();

            Default.wifiMaxList = getWifiMax();
            Default.wifiScanInterval = getWifiScanInterval();

            Default.rptPwd = getRptPwd();
            Default.rptChg = getRptChg();
            Default.rptGps = getRptGps();
            Default.rptNet = getRptNet();
            Default.rptSd = getRptSd();
            Default.almBatteryHigh = getAlmBatteryHigh();
            Default.almBatteryMedium = getAlmBatteryMedium();
            Default.almBatteryLow = getAlmBatteryLow();
            Default.almSpeedHigh = getAlmSpeedHigh();
            Default.almSpeedMedium = getAlmSpeedMedium();
            Default.almSpeedLow = getAlmSpeedLow();
            // Must run after Default.debug is assigned above, because initLogger reads it.
            initLogger();
        } catch (Exception ex) {
            Logger.Log("PopulateDefault Error");
            ex.printStackTrace();
        }
    }

    /**
     * Creates the shared logger when Default.debug equals the literal 1 and sets App.logger to
     * null for any other value; the comparison is with 1, not Default.enabled. If this throws,
     * App.logger keeps whatever it held before, and the error goes to the platform log.
     */
    private static void initLogger() {
        try {
            if (Default.debug == 1) {
                App.logger = Log4jHelper.getLogger("torrozo_lib");
            } else {
                App.logger = null;
            }
        } catch (final Exception ex) {
            // Uses android.util.Log directly, which does not depend on App.logger being set.
            Log.e("torrozo_lib", "Logger Fail: " + (ex == null ? "" : ex.toString()));
        }
    }
}
