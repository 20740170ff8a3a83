/*
 * Maps the numeric GGA quality field to named constants. Each constant stores its code, and
 * valueOf(int) scans values() for the matching code, so codes outside 0 to 8 give null.
 */
package com.torrozo.android.sdk.lib.local.nmea.util;

/**
 * The fix-quality field of a GGA sentence.
 */
public enum FixQuality {
    INVALID(0),
    GPS(1),
    DGPS(2),
    PPS(3),
    RTK(4),
    FLOAT_RTK(5),
    ESTIMATED(6),
    MANUAL(7),
    SIMULATED(8);

    private final int value;

    FixQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The quality with that field value, or null for an unknown one.
     */
    public static FixQuality valueOf(int value) {
        // This int overload sits beside the enum's own valueOf(String), which throws for unknown
        // names; here an unknown code such as 9 falls through the loop to null.
        for (FixQuality quality : values()) {
            if (quality.value == value) {
                return quality;
            }
        }
        return null;
    }
}
