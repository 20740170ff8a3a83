/*
 * Produces device identifiers from several sources: build property lengths, the Android ID, the
 * telephony device id, IMEIs from DeviceIdentity, or a random UUID. getGenericUniqueId ties them
 * together and persists its choice in a private SharedPreferences file, so later calls return the
 * same value. It prefers stored ids, then the IMEI list passed in, then the device, Android and
 * random ids in that order. The single-source getters turn any exception into null, which lets
 * that fallback chain move on.
 */
package com.torrozo.android.sdk.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torrozo.android.sdk.lib.device.DeviceIdentity;

import java.util.ArrayList;
import java.util.UUID;

public class UniqueDeviceUtil {
    /**
     * The preferences file and the keys that hold the persisted primary id and, when a second IMEI
     * was given, the secondary one.
     */
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_DEVICE_ID2 = "device_id2";
    protected Context mContext;
    private DeviceIdentity simInfo;

    public UniqueDeviceUtil(Context context){
        mContext = context;
        simInfo = new DeviceIdentity(context);
    }

    public static String getBuildMixedID() {
        String ret = null;
        try {
            // The expression starts with a String, so each term is concatenated, not added, and %
            // binds before +. Each of the 13 fields therefore adds one digit, the last digit of
            // its length: a BOARD of length 12 adds 2 and a BRAND of length 10 adds 0, for a
            // 15-character result.
            ret = "99" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    public String getAndroidID(String prefix) {

        String ret = null;

        try {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // This Android ID value is not accepted
            final String UNSUPPORT_ANDROID_ID = "9774d56d682e549c";

            // When the value matches this rejected id, ret stays null so that callers fall back to
            // another source.
            if (!UNSUPPORT_ANDROID_ID.equals(androidId)) {
                ret = (null == prefix ? "" : prefix) + androidId;
            }
        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    public String getDeviceID(String prefix) {
        String ret = null;

        try {
            // getDeviceId can throw, for example without phone permission, and the catch then
            // returns null.
            String data = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            if (null != data) {
                ret = (null == prefix ? "" : prefix) + data;
            }

        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    public String getRandomID() {/*XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX, 36 chars*/
        return UUID.randomUUID().toString();
    }

    public static String getBuildID(String prefix) {
        String ret = null;
        try {
            // Same digit scheme as getBuildMixedID, but the given prefix, or nothing when it is
            // null, takes the place of 99.
            ret = (null == prefix ? "" : prefix) + Build.BOARD.length()
                    % 10 + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    public ArrayList<String> getIMEI() {
        // This local DeviceIdentity shadows the field, so a new instance is queried on every call.
        DeviceIdentity simInfo = new DeviceIdentity(mContext);
        return simInfo.getImeiList();
    }

    // Returns the stored IDs, else stores and returns the IMEIs,
    // else stores and returns a device, Android or random ID.
    public ArrayList<String> getGenericUniqueId(ArrayList<String> imeiList) {
        ArrayList<String> ids = new ArrayList<>();
        String ret = null;
        try {
            final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            String id2 = prefs.getString(PREFS_DEVICE_ID2, null);

            if (mContext == null) {
                return null;
            } else {
                //return the stored IDs
                if (id != null) {
                    if (id != null) ids.add(id);
                    if (id2 != null) ids.add(id2);
                    return ids;
                }

                //store the IMEIs and return them
                if (imeiList != null && imeiList.size() > 0) {
                    // A non-empty second IMEI is stored as the secondary id and a non-empty first
                    // IMEI as the primary. The list itself is returned as given, even when its
                    // entries were empty and nothing was stored.
                    if (imeiList.size() > 1) {
                        ret = imeiList.get(1);
                        if (null != ret && 0 < ret.length()) {
                            prefs.edit().putString(PREFS_DEVICE_ID2, ret)
                                    .commit();
                        }
                    }
                    ret = imeiList.get(0);
                    if (null != ret && 0 < ret.length()) {
                        prefs.edit().putString(PREFS_DEVICE_ID, ret)
                                .commit();
                    }
                    return imeiList;
                }
            }

            // for non-cell phone
            ret = getDeviceID(null);
            if (null == ret) {
                ret = getAndroidID(null);
            }
            if (null == ret) {
                ret = getRandomID();
            }
            // Only the primary key is written here, and the result is a one-element list; an
            // exception anywhere returns null instead.
            prefs.edit().putString(PREFS_DEVICE_ID, ret).commit();
        } catch (Exception e) {
            return null;
        }

        ids.add(ret);

        return ids;
    }
}
