/*
 * Combines an int status, 0 by default, with an Interval reference that stays null until
 * setInterval runs.
 */
package com.torrozo.android.sdk.lib.data;

public class Nmea {
    private int status;
    Interval interval;

    public int getStatus() {
        return status;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setStatus(int value) { status = value; }

    public void setInterval(Interval value) { interval = value; }
}
