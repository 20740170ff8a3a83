/*
 * Carries the same two values as Checkin plus a sendBatch flag; the booleans default to false and
 * nfcId to null until the setters run.
 */
package com.torrozo.android.sdk.lib.data;

public class CheckinInfo {
    private  String nfcId;
    private boolean updDriver;
    private boolean sendBatch;

    public String getNfcId() { return nfcId; }
    public boolean getUpdDriver() { return updDriver; }
    public boolean getSendBatch() { return sendBatch; }

    public void setNfcId(String value) { nfcId = value; }
    public void setUpdDriver(boolean value) { updDriver = value; }
    public void setSendBatch(boolean value) { sendBatch = value; }
}
