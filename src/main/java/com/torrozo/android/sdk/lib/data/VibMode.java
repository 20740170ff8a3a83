/*
 * Holds two ints, enable and freq, both 0 until their setters run; no checks limit the values.
 */
package com.torrozo.android.sdk.lib.data;

public class VibMode {
    private int enable;
    private int freq;

    public int getEnable() {
        return enable;
    }

    public int getFreq() {
        return freq;
    }

    public void setEnable(int value) { enable = value; }

    public void setFreq(int value) { freq = value; }
}
