/*
 * Callback set for GNSS events; it takes both the newer GnssStatus form and the older GpsStatus
 * form, so one implementation serves either platform API.
 */
package com.torrozo.android.sdk.lib.listener;

import android.location.GnssStatus;
import android.location.GpsStatus;

/**
 * Receives what NmeaLocationService relays from the LocationManager.
 */
public interface GpsServiceListener {
    void onNmeaMessage(String message, long timestamp);

    void onGnssStarted();

    void onGnssStopped();

    void onGnssFirstFix(int ttffMillis);

    void onSatelliteStatusChanged(GnssStatus status);

    void onGpsStatusChanged(int event, GpsStatus status);
}
