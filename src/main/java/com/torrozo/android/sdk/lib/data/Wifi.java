/*
 * Holds three ints, enable, rec and intv, all 0 by default. This is a different type from
 * WifiData, which NmeaRequestData uses for its list elements.
 */
package com.torrozo.android.sdk.lib.data;

public class Wifi {
    private int enable;
    private int rec;
    private int intv;

    public int getEnable() {
        return enable;
    }

    public int getRec() {
        return rec;
    }

    public int getIntv() {
        return intv;
    }

    public void setEnable(int value) { enable = value; }

    public void setRec(int value) { rec = value; }

    public void setIntv(int value) { intv = value; }
}
