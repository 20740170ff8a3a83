/*
 * Holds two integer lists, bat and spd, that stay null until set, unlike AlarmInfo, whose
 * constructor creates empty lists.
 */
package com.torrozo.android.sdk.lib.data;

import java.util.ArrayList;

public class Alm {
    ArrayList<Integer> bat;
    ArrayList<Integer> spd;

    public Alm() {
        bat = null;
        spd = null;
    }

    /**
     * Callers must null-check these results unless a setter has already run.
     */
    public ArrayList<Integer> getBat() { return bat; }
    public ArrayList<Integer> getSpd() { return spd; }

    public void setBat(ArrayList<Integer> value) { bat = value; }
    public void setSpd(ArrayList<Integer> value) { spd = value; }
}
