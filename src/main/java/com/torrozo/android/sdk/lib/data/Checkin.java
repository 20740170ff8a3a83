/*
 * Carries an nfcId string and an updDriver flag; nfcId is null and the flag is false until set.
 */
package com.torrozo.android.sdk.lib.data;

public class Checkin {
    private  String nfcId;
    private boolean updDriver;

    public String getNfcId() { return nfcId; }
    public boolean getUpdDriver() { return updDriver; }

    public void setNfcId(String value) { nfcId = value; }
    public void setUpdDriver(boolean value) { updDriver = value; }
}
