/*
 * Gathers the configuration blocks LocRpt, Sos, VibMode, DymMode, Wifi, DevRpt, Med and Alm
 * together with four int settings: configSync, debug, lbs and gzip. The object fields start null
 * and the ints start at 0 until a setter runs.
 */
package com.torrozo.android.sdk.lib.data;

public class ConfigInfo {
    /**
     * These fields are package-private, unlike the private ints below, so classes in this package
     * can read and write them without the accessors.
     */
    LocRpt locRpt;
    Sos sos;
    VibMode vibMode;
    DymMode dymMode;
    Wifi wifi;
    DevRpt devRpt;
    Med med;
    Alm alm;
    /**
     * Each int is 0 when unset, and callers cannot tell that apart from an explicit 0.
     */
    private int configSync;
    private int debug;
    private int lbs;
    private int gzip;

    public LocRpt getLocRpt() {
        return locRpt;
    }

    public Sos getSos() { return sos; }

    public VibMode getVibMode() {
        return vibMode;
    }

    public DymMode getDymMode() {
        return dymMode;
    }

    public Wifi getWifi() {
        return wifi;
    }

    public DevRpt getDevRpt() { return devRpt; }

    public Med getMed() { return med; }

    public int getConfigSync() {
        return configSync;
    }

    public int getDebug() {
        return debug;
    }

    public int getLbs() {
        return lbs;
    }

    public int getGzip() {
        return gzip;
    }

    /**
     * May return null, and Alm's own lists may also be null, so a read like
     * getAlm().getBat().size() needs two null checks.
     */
    public Alm getAlm() { return alm; }

    public void setLocRpt(LocRpt value) { locRpt = value; }

    public void setSos(Sos value) { sos = value; }

    public void setVibMode(VibMode value) { vibMode = value; }

    public void setDymMode(DymMode value) { dymMode = value; }

    public void setWifi(Wifi value) { wifi = value; }

    public void setDevRpt(DevRpt value) { devRpt = value; }

    public void setMed(Med value) { med = value; }

    public void setConfigSync(int value) { configSync = value; }

    public void setDebug(int value) { debug = value; }

    public void setLbs(int value) { lbs = value; }

    public void setGzip(int value) { gzip = value; }

    public void setAlm(Alm value) { alm = value; }
}
