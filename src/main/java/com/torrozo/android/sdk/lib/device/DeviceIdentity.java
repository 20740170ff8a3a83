/*
 * Gathers device identifiers: per-slot IMEIs and SIM readiness through DualSimInfo, a telephony
 * device id with an ANDROID_ID fallback, and a single unique id from UniqueDeviceUtil.
 * getUniqueDeviceId feeds the validated IMEI list into UniqueDeviceUtil only below Android Q and
 * returns the first id it produces.
 */
package com.torrozo.android.sdk.lib.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torrozo.android.sdk.lib.local.utils.DualSimInfo;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.utils.UniqueDeviceUtil;

import java.util.ArrayList;

public class DeviceIdentity {

    private Context context;
    /**
     * Built once in the constructor for the IMEI and readiness getters; getSimStatus and
     * getImeiList create fresh instances on each call.
     */
    private DualSimInfo telephonyInfo = null;

    public DeviceIdentity(Context context) {
        this.context = context;
        telephonyInfo = new DualSimInfo(context);
    }

    public String getImei1() {
        return telephonyInfo.getImei1();
    }

    public String getImei2() {
        return telephonyInfo.getImei2();
    }

    public boolean isImei1Valid() {
        return telephonyInfo.isSim1Ready();
    }

    public boolean isImei2Valid() {
        return telephonyInfo.isSim2Ready();
    }

    public String getDeviceId() {
        String deviceId = "";
        // Any exception, such as a missing phone permission, makes this return null rather than an
        // empty string.
        try {
            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony.getDeviceId() != null) {
                deviceId = mTelephony.getDeviceId();
            } else {
                // Falls back to ANDROID_ID when telephony reports no device id.
                deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return deviceId;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getUniqueDeviceId() {
        UniqueDeviceUtil uniqueDeviceUtil = new UniqueDeviceUtil(context);
        ArrayList<String> imeis = null;
        // From Android Q (API 29) on, IMEIs are not read and null is passed instead.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            imeis = getImeiList();
        }
        ArrayList<String> uid = uniqueDeviceUtil.getGenericUniqueId(imeis);
        // Returns the first generated id, or null when the list is empty.
        if(uid.size() >= 1)
            return uid.get(0);
        else
            return null;
    }

    public Boolean getSimStatus() {
        DualSimInfo telephonyInfo = new DualSimInfo(context);
        return telephonyInfo.hasDistinctImei2();
    }

    public ArrayList<String> getImeiList() {
        ArrayList<String> imeis = new ArrayList<>();

        DualSimInfo telephonyInfo = new DualSimInfo(context);
        if (telephonyInfo == null) {
            return null;
        }
        String imei1 = telephonyInfo.getImei1();
        String imei2 = telephonyInfo.getImei2();

        Logger.Log("IMEI1: " + (imei1 == null ? "null" : imei1));
        Logger.Log("IMEI2: " + (imei2 == null ? "null" : imei2));
        // Each IMEI is kept only if it is non-empty and valid, so the list holds zero to two
        // entries, slot 1 before slot 2.
        if (imei1 != null && imei1.length() > 0 && isValidImei(imei1)) {
            imeis.add(imei1);
        }

        if (imei2 != null && imei2.length() > 0 && isValidImei(imei2)) {
            imeis.add(imei2);
        }

        return imeis;
    }

    public boolean isValidImei(String imei) {
        try {
            // Numeric strings are valid unless they parse to zero, so "000000000000000" is
            // rejected. Any non-empty string that does not parse as a long, such as one containing
            // letters, is accepted.
            long val = Long.parseLong(imei);
            if (val != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            if (imei != null && !imei.isEmpty()) {
                return true;
            }
            return false;
        }
    }
}
