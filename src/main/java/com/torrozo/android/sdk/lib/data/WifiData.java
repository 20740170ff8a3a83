/*
 * Setter-only holder for one scanned access point's readings.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * One access point of a Wi-Fi scan; timestamp is in milliseconds since the epoch.
 */
public class WifiData {
    private String bssid;
    private int channel;
    private int frequency;
    private int signal;
    /**
     * This is a boxed Long, unlike the int fields, so it can stay null when no scan time is set.
     */
    private Long timestamp;

    public void setBssid(String value) { bssid = value; }
    public void setChannel(int value) { channel = value; }
    public void setFrequency(int value) { frequency = value; }
    public void setSignal(int value) { signal = value; }
    public void setTimestamp(Long value) { timestamp = value; }
}
