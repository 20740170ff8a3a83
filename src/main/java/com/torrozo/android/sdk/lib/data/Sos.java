/*
 * Holds the same four ints as LocRpt, fg, bg, hib and bfr, plus turnOff. Every value starts at 0
 * and is kept exactly as set, with no range checks.
 */
package com.torrozo.android.sdk.lib.data;

public class Sos {
    private int fg;
    private int bg;
    private int hib;
    private int bfr;
    private int turnOff;

    public int getFg() { return fg; }
    public int getBg() { return bg; }
    public int getHib() { return hib; }
    public int getBfr() { return bfr; }
    public int getTurnOff() { return turnOff; }

    public void setFg(int value) { fg = value; }
    public void setBg(int value) { bg = value; }
    public void setHib(int value) { hib = value; }
    public void setBfr(int value) { bfr = value; }
    public void setTurnOff(int value) { turnOff = value; }
}
