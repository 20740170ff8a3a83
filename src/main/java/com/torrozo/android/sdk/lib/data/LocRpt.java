/*
 * Stores four ints, fg, bg, hib and bfr, each 0 until set; Sos repeats the same four and adds
 * turnOff.
 */
package com.torrozo.android.sdk.lib.data;

public class LocRpt {
    private int fg;
    private int bg;
    private int hib;
    private int bfr;

    public int getFg() { return fg; }
    public int getBg() { return bg; }
    public int getHib() { return hib; }
    public int getBfr() { return bfr; }

    public void setFg(int value) { fg = value; }
    public void setBg(int value) { bg = value; }
    public void setHib(int value) { hib = value; }
    public void setBfr(int value) { bfr = value; }
}
