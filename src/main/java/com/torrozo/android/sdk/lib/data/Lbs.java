/*
 * Plain mutable value object for one network fix; each float or long field has a matching getter
 * and setter and stays 0 until set, so a fix that was never filled reads as position 0,0.
 */
package com.torrozo.android.sdk.lib.data;

/**
 * A network (LBS) fix as reported beside the NMEA text.
 */
public class Lbs {
    private float altitude;
    private float accuracy;
    /**
     * As a float, a coordinate near 100 degrees has a step of about 0.0000076 degrees, which is
     * under a metre on the ground.
     */
    private float latitude;
    private float longitude;
    private float speed;
    private float direction;
    private long timestamp;

    public float getAltitude() { return altitude; }
    public float getAccuracy() { return accuracy; }
    public float getLatitude() { return latitude; }
    public float getLongitude() { return longitude; }
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public long getTimestamp() { return timestamp; }

    public void setAltitude(float value) { altitude = value; }
    public void setAccuracy(float value) { accuracy = value; }
    public void setLatitude(float value) { latitude = value; }
    public void setLongitude(float value) { longitude = value; }
    public void setSpeed(float value) { speed = value; }
    public void setDirection(float value) { direction = value; }
    public void setTimestamp(long value) { timestamp = value; }
}
