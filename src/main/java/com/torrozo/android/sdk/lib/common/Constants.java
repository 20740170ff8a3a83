/*
 * Gathers the string keys and integer codes that components share: broadcast action names, Intent
 * extra keys, alarm and response labels, and numeric status, mode and reason codes. The nested
 * interfaces only act as namespaces. Their fields are implicitly public static final compile-time
 * constants, so callers inline the values and must be recompiled when one changes.
 */
package com.torrozo.android.sdk.lib.common;

public class Constants {

    /**
     * Broadcast action names; a sender and a receiver match only when they use the same string.
     */
    public static final String BROADCAST_UPDATE_LOG = "UPDATE_LOG";
    public static final String BROADCAST_UPDATE_CONFIG = "UPDATE_CONFIG";
    public static final String BROADCAST_SERVER_RESPONSE = "SERVER_RESPONSE";
    public static final String BROADCAST_STOP_SERVICE = "STOP_SERVICE";

    public interface ALARM_SPEED {
        String HIGH = "VEL-H-H";
        String MEDIUM = "VEL-H-M";
        String LOW = "VEL-H-L";

    }

    public interface ALARM_BATTERY {
        String HIGH = "BAT-L-H";
        String MEDIUM = "BAT-L-M";
        String LOW = "BAT-L-L";

    }

    /**
     * INDEX counts from 0 while ALARM_PRIORITY below counts from 1, so the same level differs by
     * one between them, e.g. MIDDLE is 1 as an index and 2 as a priority.
     */
    public interface INDEX {
        int LOW = 0;
        int MIDDLE = 1;
        int HIGH = 2;
    }

    public interface ALARM_PRIORITY {
        int LOW = 1;
        int MIDDLE = 2;
        int HIGH = 3;
    }

    public interface INTERNAL_MSG {
        int STOP_FOREGROUND_SERVICE = 20;
    }

    /**
     * REASON_CODE is the extra key, and the nested REASON values are what it carries, e.g. 4 for
     * NO_CONFIG.
     */
    public interface EXTRA_STOP{
        String REASON_CODE = "REASON_CODE";
        interface REASON {
            int AUTH_ERROR = 1;
            int MOCK_LOCATION = 2;
            int STOP_SOS = 3;
            int NO_CONFIG = 4;
        }
    }

    public interface EXTRA_LOCAL{
        String LOCATION_OBJECT = "LOCATION_OBJECT";
        String PROIVER_STATUS = "PROIVER_STATUS";
        String NMEA = "NMEA";
    }

    public interface EXTRA{
        String TAG = "TAG";
        String LOG = "LOG";
        String NOTIFICATION_INFO_OBJECT = "NOTIFICATION_INFO_OBJECT";
        interface RESPONSE {
            String RESPONSE_OBJECT = "RESPONSE_OBJECT";
            String RESPONSE_CONFIG = "RESPONSE_CONFIG";
        }

        interface SEND {
            String SEND_OBJECT = "SEND_OBJECT";
        }
    }

    /**
     * These strings name the same three modes that RUNNING_MODE codes as 10, 11 and 12.
     */
    public interface RUNNING_MODE_MSG{
        String FOREGROUND = "FOREGROUND";
        String BACKGROUND = "BACKGROUND";
        String HIBERNATE = "HIBERNATE";
    }

    public interface RESPONSE_MSG{
        public String MISSING_LOCATION = "MISSING LOCATION";
    }

    public interface RESPONSE_TYPE{
        String BATCH_TASK = "BATCH";
        String DATA_TASK = "DATA";
        String CONFIG_TASK = "CONFIG";
        String ALARM_TASK = "ALARM";
        String TURNING_DETECTION = "TURNING_DETECTION";
        String SPEED_DETECTION = "SPEED_DETECTION";
        String BATTERY_DETECTION = "BATTERY_DETECTION";
        String LOCATION_DATA = "LOCATION";
        String CHECK_IN = "CHECKIN";

    }
    /**
     * Codes are grouped by tens (30s to 70s), and none equals a value from INTERNAL_MSG (20),
     * RUNNING_MODE (10 to 12) or NOTIFICATION_ID (101).
     */
    public interface DEVICE_STATUS {
        int SOS_ON = 30;
        int SOS_OFF = 31;
        int ACC_ON = 32;
        int ACC_OFF = 33;
        int VOLTAGE = 34;
        int SDCARD_MOUNTED = 40;
        int SDCARD_EJECTED = 41;
        int ALARM = 50;
        int ALARM_RESERVED = 51;
        int SEND_BUFFER_ON = 60;
        int SEND_BUFFER_OFF = 61;
        int SEND_LOCATION = 70;
        int CHECK_IN = 71;
        int TRACE_MODE = 72;
    }

    public interface RUNNING_MODE {
        int FOREGROUND = 10;
        int BACKGROUND = 11;
        int HIBERNATE = 12;
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;

    }

    /**
     * Each action string starts with the library package name followed by ".action.", which keeps
     * it apart from actions that use a different prefix.
     */
    public interface ACTION {
        String MAIN_ACTION = "com.torrozo.android.sdk.lib.action.main";
        String START_FOREGROUND_ACTION = "com.torrozo.android.sdk.lib.action.startforeground";
        String STOP_FOREGROUND_ACTION = "com.torrozo.android.sdk.lib.action.stopforeground";
    }

}
