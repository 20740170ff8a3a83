/*
 * Holds battery and speed lists of integers, which the no-argument constructor starts as empty
 * lists, plus a PRIORITY enum that maps LOW, MEDIUM and HIGH to 0, 1 and 2.
 */
package com.torrozo.android.sdk.lib.data;

import java.util.ArrayList;

public class AlarmInfo {
    public static enum PRIORITY {
        LOW(0),
        MEDIUM(1),
        HIGH(2);

        private final int value;
        PRIORITY(int value) {
            this.value = value;
        }
        /**
         * Returns the number given in the constant's declaration, e.g. HIGH.toInt() is 2; unlike
         * ordinal(), this value stays the same if the constants are reordered.
         */
        public int toInt() {
            return value;
        }
    }

    ArrayList<Integer> battery;
    ArrayList<Integer> speed;

    public AlarmInfo()
    {
        battery = new ArrayList<Integer>();
        speed = new ArrayList<Integer>();
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this object.
     */
    public ArrayList<Integer> getBattery() { return battery; }
    public ArrayList<Integer> getSpeed() { return speed; }
    public void setBattery(ArrayList<Integer> value) { battery = value; }
    public void setSpeed(ArrayList<Integer> value) { speed = value; }
}
