/*
 * Registers a location listener for network-provider updates. It saves each non-mock fix into
 * ConfigPrefs and sends local broadcasts for every fix and for provider enable or disable events.
 * All state is static and shared by every instance. The constructor sets the context and prefs.
 * Each run() first removes the old listener and then registers a new one, so running it again
 * replaces the listener instead of adding another. A mock fix only sets the mock flag and is not
 * saved, but it is still broadcast.
 */
package com.torrozo.android.sdk.lib.runnable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;

public class LbsRunnable implements Runnable {

    private static final String TAG = "torrozo_lib";
    /**
     * Updates are asked for every 1000 ms with a minimum distance of 0 m, so a fix is delivered
     * even when the device has not moved.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0f;
    /**
     * Created on the first run() and reused afterwards, so the provider-check block below runs
     * only that first time.
     */
    private static LocationManager mLocationManager = null;
    private static LocationListener listener;
    private static Context context;
    private static ConfigPrefs configUtil;
    private static String msgTurnOnGPS = "Please turn on GPS";
    private static String msgWarningMockLocation = "Mock location is not allowed!";
    private static Intent broadcastIntent;

    /**
     * These action names are what receivers such as LbsLocationService must filter on.
     */
    public static final String BROADCAST_LOCATION_CHANGED = "LOCATION_CHANGED",
                               BROADCAST_PROVIDER_STATUS = "PROVIDER_STATUS";

    /**
     * Overwrites the static context and prefs for all instances and clears any mock flag left over
     * from before.
     */
    public LbsRunnable(Context context) {
        LbsRunnable.context = context;
        configUtil = new ConfigPrefs(context);
        if (configUtil != null)
            configUtil.setMock("");
    }

    @Override
    public void run() {
        try {
            // Must come before listener is replaced; otherwise the old listener would stay
            // registered and fixes would arrive twice.
            removeUpdates();
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The criteria lookup runs only if GPS or network is enabled. getBestProvider(...,
                // true) considers only enabled providers.
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Criteria mCriteria = new Criteria();
                    mCriteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH );
                    mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                    mCriteria.setBearingRequired(true);
                    mCriteria.setSpeedRequired(true);
                    String provider = mLocationManager.getBestProvider(mCriteria, true);

                    mLocationManager.getLastKnownLocation(provider);
                }
            }

            listener = new LocationListener() {

                final Handler handler = new Handler();

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onLocationChanged(final Location location) {
                    // Warn if mock location is enabled
                    if (configUtil != null) {
                        if (location ==  null) {
                            Log.e(TAG, "onLocationChanged empty");
                            return;
                        }
                        // The flag is reset on every fix, so it always describes the most recent
                        // location only.
                        configUtil.setMock("");
                        boolean result = true;
                        // isFromMockProvider exists only from API 18. On older devices every fix
                        // is treated as real.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider()) {
                            configUtil.setMock("TRUE");
                            result = false;
                            Log.e(TAG, msgWarningMockLocation);
                        }
                        // Latitude, longitude and altitude are narrowed to float before being
                        // stored, so they keep only about 7 significant digits.
                        if (result) {
                            configUtil.setSendLbs("FALSE");
                            configUtil.setAltitude((float) location.getAltitude());
                            configUtil.setAccuracy(location.getAccuracy());
                            configUtil.setLatitude((float) location.getLatitude());
                            configUtil.setLongitude((float) location.getLongitude());
                            configUtil.setSpeed(location.getSpeed());
                            configUtil.setDirection(location.getBearing());
                            configUtil.setLastLbsTime(location.getTime());
                        }
                        // Send broadcast
                        sendBroadcastLocationChangedMessage(location);
                    } else {
                        Log.e(TAG, "onLocationChanged empty");
                    }
                }

                @Override
                public void onProviderDisabled(final String provider) {
                    Log.e(TAG, "onProviderDisabled: " + provider);

                    // Only the enabled or disabled state reaches prefs and the broadcast; the
                    // provider name is only logged.
                    configUtil.setGpsProvider(Default.disabled);
                    sendBroadcastProviderMessage(false);
                }

                @Override
                public void onProviderEnabled(final String provider) {
                    Log.e(TAG, "onProviderEnabled: " + provider);

                    configUtil.setGpsProvider(Default.enabled);
                    sendBroadcastProviderMessage(true);
                }

                @Override
                public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                    switch (status) {
                        default:
                            break;
                    }
                }
            };

            // Updates always come from the network provider. Callbacks are delivered on the Looper
            // of the thread that calls run().
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_INTERVAL,
                    LOCATION_DISTANCE,
                    listener);

        } catch (java.lang.SecurityException ex) {
            // Thrown when location permission is missing. It is logged, and no listener is
            // registered for this run.
            Log.d(TAG, "Fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Network provider does not exist, " + ex.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Does nothing before the first run(). The listener field is not cleared, so calling this
     * twice only repeats the removal.
     */
    public void removeUpdates() {
        if (mLocationManager != null && listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }

    // Send an Intent with an action named "LOCATION_CHANGED".
    private static void sendBroadcastLocationChangedMessage(Location location) {
        // Location is Parcelable, so the whole fix travels under the "LOCATION_OBJECT" extra.
        broadcastIntent = new Intent(BROADCAST_LOCATION_CHANGED);
        broadcastIntent.putExtra("LOCATION_OBJECT", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private static void sendBroadcastProviderMessage(Boolean status) {
        broadcastIntent = new Intent(BROADCAST_PROVIDER_STATUS);
        // Receivers must read this extra using the key exactly as it is spelled here.
        broadcastIntent.putExtra("PROIVER_STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
