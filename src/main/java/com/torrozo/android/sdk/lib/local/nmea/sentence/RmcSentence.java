/*
 * Immutable result of NmeaUtil.parseRmc that keeps the raw RMC values, so any conversion, such as
 * knots to km/h through NmeaUtil.convertSpeed, is left to the reader.
 */
package com.torrozo.android.sdk.lib.local.nmea.sentence;

/**
 * The motion fields of an RMC sentence.
 */
public class RmcSentence {
    private final double speed;
    private final double direction;

    public RmcSentence(double speed, double direction) {
        this.speed = speed;
        this.direction = direction;
    }

    /**
     * Speed over ground in knots.
     */
    public double getSpeed() { return speed; }

    /**
     * Course over ground in degrees from true north.
     */
    public double getDirection() { return direction; }
}
