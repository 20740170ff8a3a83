/*
 * Describes one alarm with a code string, an int priority, a Boolean newAlarm flag and a list of
 * string params; NmeaRequestData carries one instance.
 */
package com.torrozo.android.sdk.lib.data;

import java.util.ArrayList;

public class SdkAlarm {
    private String code;
    /**
     * Stored as a plain int; AlarmInfo.PRIORITY.toInt() yields 0, 1 or 2, but setPriority accepts
     * any int.
     */
    private int priority;
    private Boolean newAlarm;
    private ArrayList<String> params;

    public int getPriority() {
        return priority;
    }

    public String getCode() {
        return code;
    }

    public Boolean getNewAlarm() { return newAlarm; }

    public ArrayList<String> getParams() {
        return params;
    }

    public void setPriority(int value) { priority = value; }

    public void setCode(String value) { code = value; }

    public void setNewAlarm(Boolean value) { newAlarm = value; }

    public void setParams(ArrayList<String> value) { params = value; }
}
