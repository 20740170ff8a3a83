/*
 * Runs as a sticky Android service that ties the system LocationManager to GPS updates,
 * satellite-status callbacks and NMEA sentence callbacks. onCreate stores the running instance and
 * builds the LocationListener; onStartCommand then gets the LocationManager, requests GPS updates
 * with that listener and adds the status and NMEA listeners. Nougat and later use the GnssStatus
 * and OnNmeaMessageListener APIs, and earlier releases use the GpsStatus ones. Each NMEA sentence
 * goes to every registered GpsServiceListener, is saved through FileUtil when the Default flags
 * ask for it, and is sent trimmed as a local broadcast. Provider enable and disable changes are
 * broadcast as a boolean.
 */
package com.torrozo.android.sdk.lib.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrozo.android.sdk.lib.listener.GpsServiceListener;
import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.utils.FileUtil;
import com.torrozo.android.sdk.lib.local.utils.VersionUtil;
import com.torrozo.android.sdk.lib.log.Logger;

import java.util.ArrayList;

public final class NmeaLocationService extends Service {

    private static final String TAG = NmeaLocationService.class.getName();
    /**
     * Set in onCreate and cleared in onDestroy, so static callers can tell whether a service
     * instance is alive without holding a reference to it.
     */
    private static NmeaLocationService mInstance = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    /**
     * Because ping always returns true, the result is true exactly while mInstance is non-null,
     * that is, between onCreate and onDestroy.
     */
    public static boolean isServiceCreated() {
        try {
            return mInstance != null && mInstance.ping();
        } catch (NullPointerException e) {
            return false;
        }
    }

    private boolean ping() {
        return true;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service is used only through
        // startService.
        return null;
    }

    /**
     * Reused as the buffer passed to getGpsStatus, so each legacy status event refills the same
     * object instead of allocating a new one.
     */
    private GpsStatus mLegacyStatus;
    private GpsStatus.Listener mLegacyStatusListener;
    private GpsStatus.NmeaListener mLegacyNmeaListener;
    private GnssStatus mGnssStatus;
    private GnssStatus.Callback mGnssStatusListener;
    private GnssMeasurementsEvent.Callback mGnssMeasurementsListener;
    private OnNmeaMessageListener mOnNmeaMessageListener;
    private GnssNavigationMessage.Callback mGnssNavMessageListener;

    private FileUtil fileUtil = null;

    /**
     * Appended to by addListener and iterated on every NMEA and status event.
     */
    private ArrayList<GpsServiceListener> mGpsServiceListeners = new ArrayList<>();
    /**
     * Minimum time between GPS updates in milliseconds; a distance of 0 meters turns off the
     * distance filter.
     */
    private static int LOCATION_INTERVAL = 1000;
    private static float LOCATION_DISTANCE = 0;

    /**
     * Action strings of the local broadcasts; the NMEA broadcast carries a String extra and the
     * provider broadcast carries a boolean extra.
     */
    public static final String BROADCAST_NMEA = "NMEA_LOCATION_CHANGE";
    public static final String BROADCAST_PROVIDER_STATUS = "PROVIDER_STATUS";

    /**
     * Shared by both send methods and replaced with a new Intent on each send.
     */
    private static Intent broadcastIntent;

    /**
     * Runs on every start request, so FileUtil is rebuilt and the updates and listeners are
     * requested again each time. requestLocationUpdates comes first: if it throws, for example for
     * a missing permission, the status and NMEA listeners are never added. The exception is only
     * logged, and START_STICKY still asks the system to restart the service if it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // A restarted sticky service receives a null intent, so the extras are read only when
            // the intent exists.
            Bundle mBundle = intent == null ? null : intent.getExtras();
            Logger.Log(getClass(), "onStartCommand");
            fileUtil = new FileUtil(getApplicationContext());
            Logger.Log(getClass(), "onStartCommand Interval: "+LOCATION_INTERVAL+" Distance: "+LOCATION_DISTANCE);
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_INTERVAL, LOCATION_DISTANCE,
                    locationListener);

            addStatusListener();
            addNmeaListener();

        } catch (Exception e1) {
            Logger.Log(getClass(),e1.toString());
        }
        return Service.START_STICKY;
    }


    @Override
    public void onCreate() {
        try {
            // Assigned before anything that can throw, so isServiceCreated reports true even if
            // setup fails.
            mInstance = this;
            Logger.Log(getClass(), "onCreate");
            initLocationManager();
            // Must run before onStartCommand, which hands the listener built here to
            // requestLocationUpdates.
            registerListener();
        } catch (Exception ex) {
            Logger.Log(getClass(),ex.toString());
        }
    }

    @Override
    public void onDestroy() {
        Logger.Log(getClass(), "onDestroy - NmeaLocationService");
        super.onDestroy();
        try {
            // The NMEA and status listeners are removed on the same API branch that added them.
            mInstance = null;
            // If this call throws, the catch skips every removal that follows it.
            locationManager.removeUpdates(locationListener);
            if(VersionUtil.isAtLeastNougat())
            {
                if (locationManager != null && mOnNmeaMessageListener != null) {
                    Logger.Log("onDestroy - removeNmeaListener mOnNmeaMessageListener");
                    locationManager.removeNmeaListener(mOnNmeaMessageListener);
                }
                if (locationManager != null && mGnssStatusListener != null) {
                    locationManager.unregisterGnssStatusCallback(mGnssStatusListener);
                }
            }
            else
            {
                if (locationManager != null && mLegacyNmeaListener != null) {
                    Logger.Log("onDestroy - removeNmeaListener mLegacyNmeaListener");
                    locationManager.removeNmeaListener(mLegacyNmeaListener);
                }
                if (locationManager != null && mLegacyStatusListener != null) {
                    locationManager.removeGpsStatusListener(mLegacyStatusListener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * LocalBroadcastManager delivers the sentence, under the extra key NMEA, only to receivers
     * registered inside this app process.
     */
    private void sendBroadcastNmeaMessage(String provider) {
        broadcastIntent = new Intent(BROADCAST_NMEA);
        broadcastIntent.putExtra("NMEA", provider);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers must read the boolean using this exact key string.
     */
    private void sendBroadcastProviderMessage(boolean provider) {
        broadcastIntent = new Intent(BROADCAST_PROVIDER_STATUS);
        broadcastIntent.putExtra("PROIVER_STATUS", provider);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }


    /**
     * Makes sure locationManager is set before onStartCommand uses it. When GPS or network is
     * enabled, it also looks up the best enabled provider under default Criteria and reads that
     * provider's last known location.
     */
    private void initLocationManager()
    {
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        boolean isGpsProviderEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean isNetworkProviderEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        if (isGpsProviderEnabled || isNetworkProviderEnabled) {
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, true);
            Location location = locationManager.getLastKnownLocation(provider);
        }
    }

    /**
     * Of the listener's callbacks, only provider enable and disable have an effect; they broadcast
     * true and false through sendBroadcastProviderMessage.
     */
    private void registerListener() {
        this.locationListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.e(TAG, "onProviderDisabled: " + provider);
                sendBroadcastProviderMessage(false);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.e(TAG, "onProviderEnabled: " + provider);
                sendBroadcastProviderMessage(true);
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                switch (status) {
                    case LocationProvider.AVAILABLE:
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        break;
                }
            }
        };
    }


    private void messageNmeaDataService(String nmeaData) {
        Message msg = Message.obtain();
        Bundle bundledata = new Bundle();
        bundledata.putString("nmea", nmeaData);
        msg.setData(bundledata);
    }





    private void nmeaProgress(String rawNmea) {

        String[] rawNmeaSplit = rawNmea.split(",");
        if (rawNmeaSplit[0].equalsIgnoreCase("$GPGGA")) {

            Message msg = new Message();
            msg.obj = rawNmea;

        }
    }





    /**
     * Validate NMEA data
     *
     * @param nmeaSentence the raw NMEA sentence
     * @return boolean
     */
    private boolean isValidForNmea(String nmeaSentence) {
        byte[] stringBytes = nmeaSentence.getBytes();
        // Kept as a byte so that XOR over ASCII characters stays between 0 and 0x7F; a parsed
        // checksum above 0x7F can never match it.
        byte calculatedChecksum = 0;
        int starIndex = nmeaSentence.indexOf("*");
        int checksum = 0;
        boolean valid = true;
        String tempChecksum;

        // An empty string makes charAt(0) throw, which the catch turns into false.
        try {
            // Validate the first character is $ and there is a *.
            if (nmeaSentence.charAt(0) != '$' || starIndex == -1) {
                valid = false;
            }
            if (valid) {
                // The checksum follows the *.
                tempChecksum = nmeaSentence.substring(starIndex + 1, nmeaSentence.length()).trim();
                // Convert the hex checksum to an integer; a non-hex value throws.
                checksum = Integer.parseInt(tempChecksum, 16);
                // XOR every character between the $ and *.
                for (int i = 1; i < starIndex; i++) {
                    calculatedChecksum ^= stringBytes[i];

                }
                // For example, with "$AB*03", 'A' (0x41) XOR 'B' (0x42) gives 0x03, "03" parses to
                // 3, and the sentence is valid.
                if (checksum != calculatedChecksum) {
                    valid = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return valid;
    }



    /**
     * Duplicates are not filtered, so a listener added twice receives every event twice.
     */
    void addListener(GpsServiceListener listener) {
        this.mGpsServiceListeners.add(listener);
    }

    private void addNmeaListener() {
        // Nougat and later use OnNmeaMessageListener; earlier releases use the legacy
        // GpsStatus.NmeaListener.
        if (VersionUtil.isAtLeastNougat()) {
            Logger.Log("NMEA Listener (Advanced)");
            addNmeaListenerAndroidN();
        } else {
            Logger.Log("NMEA Listener (Legacy)");
            addLegacyNmeaListener();
        }
    }


    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void addNmeaListenerAndroidN() {
        // The callback is built once and kept, so each later onStartCommand re-adds the same
        // object.
        if (mOnNmeaMessageListener == null) {
            mOnNmeaMessageListener = (message, timestamp) -> {
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onNmeaMessage(message, timestamp);
                }
                // Relies on fileUtil, which onStartCommand creates before it adds this listener.
                if (Default.isSaveNmea())
                    this.fileUtil.saveNmea(message);
                if (Default.isSaveNmeaExternal()) {
                    this.fileUtil.saveNmeaExternal(message);
                }
                // Listeners and the file savers receive the message even when it is null; only the
                // broadcast, which needs trim, is skipped.
                if (message != null) {
                    sendBroadcastNmeaMessage(message.trim());
                }
            };
        }
        locationManager.addNmeaListener(mOnNmeaMessageListener);
    }

    @SuppressLint("MissingPermission")
    private void addLegacyNmeaListener() {
        if (mLegacyNmeaListener == null) {
            // The legacy callback passes its arguments as (timestamp, sentence), so they are
            // swapped to match GpsServiceListener's (message, timestamp) order.
            mLegacyNmeaListener = (timestamp, nmea) -> {
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onNmeaMessage(nmea, timestamp);
                }
                if (Default.isSaveNmea())
                    this.fileUtil.saveNmea(nmea);
                if (Default.isSaveNmeaExternal()) {
                    this.fileUtil.saveNmeaExternal(nmea);
                }
                if (nmea != null) {
                    sendBroadcastNmeaMessage(nmea.trim());
                }
            };
        }
        locationManager.addNmeaListener(mLegacyNmeaListener);
    }


    /**
     * Uses the same version test as addNmeaListener, so onDestroy can remove both listeners on one
     * branch.
     */
    private void addStatusListener() {
        if (VersionUtil.isAtLeastNougat()) {
            addGnssStatusListener();
        } else {
            addLegacyStatusListener();
        }
    }



    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.N)
    private void addGnssStatusListener() {
        // Unlike the NMEA listener, a new callback is built on every call, so the previous one is
        // unregistered first.
        if (mGnssStatusListener != null) {
            locationManager.unregisterGnssStatusCallback(mGnssStatusListener);
        }
        mGnssStatusListener = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onGnssStarted();
                }
            }

            @Override
            public void onStopped() {
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onGnssStopped();
                }
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onGnssFirstFix(ttffMillis);
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                // The latest status is cached in the field before it is passed to the listeners.
                mGnssStatus = status;
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onSatelliteStatusChanged(mGnssStatus);
                }
            }
        };
        locationManager.registerGnssStatusCallback(mGnssStatusListener);
    }

    @SuppressLint("MissingPermission")
    private void addLegacyStatusListener() {
        if (mLegacyStatusListener != null) {
            locationManager.removeGpsStatusListener(mLegacyStatusListener);
        }
        mLegacyStatusListener = new GpsStatus.Listener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onGpsStatusChanged(int event) {
                // The first call passes null, which allocates a new GpsStatus; later calls refill
                // that same object.
                mLegacyStatus = locationManager.getGpsStatus(mLegacyStatus);
                // A separate fresh snapshot is read for the time to first fix and the satellite
                // list.
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);


                switch (event) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        Log.d(TAG, "GPS_EVENT_STARTED");
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        Log.d(TAG, "GPS_EVENT_STOPPED");
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        int ttff = gpsStatus.getTimeToFirstFix();
                        Log.d(TAG, "GPS_EVENT_FIRST_FIX");
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        Iterable<GpsSatellite> mGpsSatellites = gpsStatus.getSatellites();
                        // Counts the satellites that report a signal-to-noise ratio above zero.
                        int mSatellitesInUse = 0;
                        for (GpsSatellite sat : mGpsSatellites) {
                            if (sat.getSnr() > 0.0f) {
                                mSatellitesInUse++;
                            }
                        }
                        break;
                }
                // Every event, of any type, is forwarded together with the refilled mLegacyStatus.
                for (GpsServiceListener listener : mGpsServiceListeners) {
                    listener.onGpsStatusChanged(event, mLegacyStatus);
                }
            }
        };
        locationManager.addGpsStatusListener(mLegacyStatusListener);
    }
}
