/*
 * Tests the two location services against the LocationManager shadow. NmeaLocationService relays
 * each NMEA sentence as a local broadcast and can save it to daily files. It also announces
 * provider changes and must stop relaying once destroyed or restarted. LbsLocationService stores
 * each network fix in ConfigPrefs and broadcasts it. A mock fix only sets the mock flag and is not
 * stored, and provider on or off is written to the same prefs. Every listener registered through
 * listen stays registered for the rest of the test and fills one shared list in arrival order.
 */
package com.torrozo.android.sdk.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The NMEA and network location services.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSourcesTest extends TrackingTestBase {
    /**
     * One RMC sentence with a valid checksum, reused as both the input and the expected output.
     */
    private static final String SENTENCE = "$GNRMC,093654.00,A,2220.501719,N,11408.435444,E,32.1,326.7,200720,2.2,W,A,V*7A";

    private final List<Intent> received = new ArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A new receiver is registered on each call and is never unregistered, so calling listen
        // twice would record each intent twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void nmeaIsBroadcastSavedWhenAskedAndProviderChangesAnnounced() throws Exception {
        listen("NMEA_LOCATION_CHANGE", "PROVIDER_STATUS");
        // These extras ask the service to save sentences both to internal storage and to the
        // public Downloads folder.
        startTracking(startIntent().putExtra("ENABLED_SAVE", true).putExtra("ENABLED_SAVE_EXTERNAL", true));
        feedNmea(SENTENCE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // feedNmea appends CRLF, but the broadcast carries the bare sentence.
        assertEquals(SENTENCE, received.get(0).getStringExtra("NMEA"));

        // There is one file per day, named with a US-locale yyyyMMdd date, so the name does not
        // depend on the device locale.
        String day = "nmea_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt";
        File internal = new File(new File(app.getFilesDir(), "nmea"), day);
        File external = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dgnss"), day);
        // Each saved sentence ends with a single newline.
        assertEquals(SENTENCE + "\n", new String(Files.readAllBytes(internal.toPath())));
        assertEquals(SENTENCE + "\n", new String(Files.readAllBytes(external.toPath())));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The extra key is read as the service spells it, and the default of true makes a missing
        // extra fail the check.
        assertFalse(received.get(received.size() - 1).getBooleanExtra("PROIVER_STATUS", true));

        // once destroyed it relays nothing
        nmeaService.destroy();
        // The count is taken after destroy, so any broadcast that arrives later would show up as
        // growth.
        int count = received.size();
        feedNmea(SENTENCE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(count, received.size());
        // These process-wide save flags are reset so that later tests in the same JVM write no
        // files.
        Default.setSaveNmea(false);
        Default.setSaveNmeaExternal(false);
    }

    @Test
    public void nmeaServiceRestartedWithoutIntentRelaysOnceAndLetsGoAtDestroy() {
        listen("NMEA_LOCATION_CHANGE");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The counter is held in an array so the anonymous listener can update it.
        int[] started = new int[1];
        NmeaLocationService service = Robolectric.buildService(NmeaLocationService.class).create().get();
        service.addListener(new com.torrozo.android.sdk.lib.listener.GpsServiceListener() {
            public void onNmeaMessage(String message, long timestamp) { }
            public void onGnssStarted() { started[0]++; }
            public void onGnssStopped() { }
            public void onGnssFirstFix(int ttffMillis) { }
            public void onSatelliteStatusChanged(android.location.GnssStatus status) { }
            public void onGpsStatusChanged(int event, android.location.GpsStatus status) { }
        });
        // a sticky restart passes no intent, and a start may come twice
        service.onStartCommand(null, 0, 1);
        // Two null-intent starts must still register only once, which is why exactly one broadcast
        // and one onGnssStarted are expected.
        service.onStartCommand(null, 0, 2);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        feedNmea(SENTENCE);
        shadowOf(lm).simulateGnssStatusStarted();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(1, started[0]);

        service.onDestroy();
        // A GNSS start after onDestroy must not reach the listener, which shows it was removed.
        shadowOf(lm).simulateGnssStatusStarted();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, started[0]);
    }

    @Test
    public void networkFixIsStoredAndBroadcastAndAMockFixIsFlagged() throws Exception {
        listen("LOCATION_CHANGED");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(LbsLocationService.class).create().startCommand(0, 1);
        feedNetworkFix(22.305, 114.171, false);
        ConfigPrefs prefs = new ConfigPrefs(app);
        // Prefs keep floats, so the check uses a tolerance of 1e-5 instead of exact equality.
        assertEquals(22.305f, prefs.getLatitude(), 1e-5);
        assertEquals(114.171f, prefs.getLongitude(), 1e-5);
        // 25 is the accuracy that feedNetworkFix puts on every fix.
        assertEquals(25f, prefs.getAccuracy(), 0);
        assertEquals(1, received.size());
        Location sent = received.get(0).getParcelableExtra("LOCATION_OBJECT");
        assertEquals(22.305, sent.getLatitude(), 1e-9);

        feedNetworkFix(1.0, 2.0, true);
        // The mock fix sets the flag, but the stored latitude stays at the earlier real fix.
        assertEquals("TRUE", prefs.getMock());
        assertEquals(22.305f, prefs.getLatitude(), 1e-5);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A provider change is stored as the Default.disabled or Default.enabled value, not as a
        // boolean.
        assertEquals(Default.disabled, prefs.getGpsProvider());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Default.enabled, prefs.getGpsProvider());
        // The first fix and at least one later broadcast, such as the provider change, must have
        // arrived.
        assertTrue(received.size() >= 2);
    }

    @Test
    public void networkServiceStoppedWithinASecondLeavesNoListener() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The service is destroyed before the main looper runs, so the network listener's setup is
        // still pending at that point.
        Robolectric.buildService(LbsLocationService.class).create().startCommand(0, 1).destroy();
        // Running 1.1 s passes the delay that feedNetworkFix also waits out, so a listener left
        // behind would have registered by now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}
