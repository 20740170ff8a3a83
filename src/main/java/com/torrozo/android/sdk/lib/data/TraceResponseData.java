/*
 * Holds a traceId string with two ints, intv and dur; the ints start at 0 and the string starts
 * null. NmeaRequestData also carries a traceId field.
 */
package com.torrozo.android.sdk.lib.data;

public class TraceResponseData {
    private String traceId;
    private int intv;
    private int dur;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String value) {
        traceId = value;
    }

    public int getIntv() {
        return intv;
    }

    public void setIntv(int value) {
        intv = value;
    }

    public int getDur() {
        return dur;
    }

    public void setDur(int value) {
        dur = value;
    }
}
