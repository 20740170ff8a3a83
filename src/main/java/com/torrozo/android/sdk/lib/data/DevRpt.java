/*
 * Holds five int values, pwr, chg, gps, net and sd, each starting at 0. ConfigInfo carries one
 * instance through getDevRpt, which may return null.
 */
package com.torrozo.android.sdk.lib.data;

public class DevRpt {
    private int pwr;
    private int chg;
    private int gps;
    private int net;
    private int sd;

    public int getPwr() { return pwr; }
    public int getChg() { return chg; }

    public int getGps() { return gps; }
    public int getNet() { return net; }
    public int getSd() { return sd; }

    public void setPwr(int value) { pwr = value; }
    public void setChg(int value) { chg = value; }

    public void setGps(int value) { gps = value; }
    public void setNet(int value) { net = value; }
    public void setSd(int value) { sd = value; }
}
