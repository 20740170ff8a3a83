/*
 * Immutable pairing of a sentence with its arrival time; both fields are final and are set only by
 * the constructor.
 */
package com.torrozo.android.sdk.lib.local.data;

/**
 * One NMEA sentence with the time, in milliseconds, at which it arrived.
 */
public class NmeaData {
    private final long timestamp;
    private final String data;

    public NmeaData(long timestamp, String data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() { return timestamp; }
    public String getData() { return data; }
}
