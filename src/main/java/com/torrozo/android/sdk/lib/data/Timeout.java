/*
 * Wraps one int, additionalInterval, which is 0 after the empty constructor until
 * setAdditionalInterval runs.
 */
package com.torrozo.android.sdk.lib.data;

public class Timeout {
    private int additionalInterval;

    public Timeout() {}

    public int getAdditionalInterval() {
        return additionalInterval;
    }

    public void setAdditionalInterval(int value) { additionalInterval = value; }
}
