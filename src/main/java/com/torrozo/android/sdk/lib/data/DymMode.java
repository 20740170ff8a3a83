/*
 * Holds three ints, enable, spd and deg, all starting at 0; no value is checked or limited, so any
 * int given to a setter is kept as it is.
 */
package com.torrozo.android.sdk.lib.data;

public class DymMode {
    private int enable;
    private int spd;
    private int deg;

    public int getEnable() {
        return enable;
    }

    public int getSpd() {
        return spd;
    }

    public int getDeg() {
        return deg;
    }

    public void setEnable(int value) { enable = value; }
    public void setSpd(int value) { spd = value; }
    public void setDeg(int value) { deg = value; }
}
