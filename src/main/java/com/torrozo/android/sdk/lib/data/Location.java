/*
 * Wraps the per-mode Interval in a package-visible field that stays null until set.
 */
package com.torrozo.android.sdk.lib.data;

public class Location {
    Interval interval;

    public Interval getInterval() { return interval; }

    public void setInterval(Interval value) { interval = value; }
}
