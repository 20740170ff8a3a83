/*
 * Acts as the host app for the tracking tests. It registers and logs in an account on the stub,
 * starts CoreService through a ServiceController and binds for its Messenger. It then builds the
 * location services that CoreService asked to start, and records the service's local broadcasts
 * under a lock. resetState clears the static state that App, CoreService and LbsRunnable keep
 * between tests. stopTracking stops the static timer and the recording. Helpers feed NMEA, network
 * fixes and battery state through the platform shadows, and wait for stub reports or
 * SERVER_RESPONSE replies.
 */
package com.torrozo.android.sdk.lib.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrozo.android.sdk.lib.StubTestBase;
import com.torrozo.android.sdk.lib.common.NotificationInfo;
import com.torrozo.android.sdk.lib.common.ResponseData;
import com.torrozo.stub.StubServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for the tracking service: starts CoreService as a host app does, runs the
 * location services it starts, feeds NMEA and records the service's broadcasts.
 */
public abstract class TrackingTestBase extends StubTestBase {
    /**
     * CoreService is started with this action, and the matching stopforeground action stops it.
     */
    public static final String START = "com.torrozo.android.sdk.lib.action.startforeground";

    protected ServiceController<CoreService> core;
    /**
     * Each service is built only once per test, from the first start intent of its class.
     */
    protected ServiceController<NmeaLocationService> nmeaService;
    protected ServiceController<LbsLocationService> lbsService;
    /**
     * Built from CoreService's onBind binder, it carries the numbered mode and device messages.
     */
    protected Messenger messenger;
    protected final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver adds entries while the helpers read them, so both sides lock the same
            // list.
            synchronized (broadcasts) {
                broadcasts.add(intent);
            }
        }
    };

    /** Short report intervals, so that a test waits seconds. */
    @Override
    protected void configure(StubServer.Settings settings) {
        // The intervals are fg 2, bg 3 and hib 4, and the mode tests read these numbers back.
        settings.configInfo.getAsJsonObject("locRpt").addProperty("fg", 2);
        settings.configInfo.getAsJsonObject("locRpt").addProperty("bg", 3);
        settings.configInfo.getAsJsonObject("locRpt").addProperty("hib", 4);
    }

    protected Intent startIntent() {
        // The NotificationInfo extra supplies the foreground notification's icon, title and text.
        return new Intent(app, CoreService.class).setAction(START)
                .putExtra("NOTIFICATION_INFO_OBJECT", new NotificationInfo(CoreService.class,
                        android.R.drawable.ic_menu_mylocation, "Tracking", "Reporting your position"));
    }

    /** The process-wide state that one test's service run leaves behind. */
    @org.junit.Before
    public void resetState() {
        App.setSos(false);
        App.accOn = null;
        App.voltage = null;
        App.setSdCardOn(null);
        App.setSdkAlarm(null);
        App.setPreviousNmea("");
        App.nmeaDataList.clear();
        App.setRmcSpeed(0d);
        App.setMaxSpeed(0);
        App.setRmcDirection(0d);
        App.setRmcPreviousDirection(0d);
        App.setTurningCount(0);
        // The static counters are reset so that a new run does not start partway through a config
        // sync or buffer count.
        CoreService.runningCounter = 0;
        CoreService.configCounter = 0;
        // one Application per test here, one per process on a device: drop the previous test's
        // LocationManager that LbsRunnable keeps
        try {
            java.lang.reflect.Field manager = com.torrozo.android.sdk.lib.runnable.LbsRunnable.class.getDeclaredField("mLocationManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving the old LocationManager
            // in place.
            throw new AssertionError(e);
        }
    }

    /** A network fix as the network provider reports it, delivered once LbsRunnable listens. */
    protected void feedNetworkFix(double lat, double lng, boolean mock) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled before the wait, or the listener would have nothing to
        // register on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The wait runs past LbsRunnable's start delay, so its listener is registered before the
        // fix is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Every fix has accuracy 25, the value the tests check in ConfigPrefs.
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        // The fix is given both the wall-clock time and the elapsed-realtime time.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        fix.setMock(mock);
        shadowOf(lm).simulateLocation(fix);
        // The main looper is idled so the fix is delivered before the caller checks prefs or
        // broadcasts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The battery state that the system keeps as a sticky broadcast. */
    protected void setBattery(int percent, boolean plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, plugged ? android.os.BatteryManager.BATTERY_STATUS_CHARGING : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING);
        // As a sticky broadcast, it is still handed to a receiver that registers later.
        app.sendStickyBroadcast(battery);
    }

    protected void startTracking(Intent intent) throws Exception {
        startTracking(intent, config -> { });
    }

    /**
     * Registers an account, changes its settings on the stub, logs in (which stores them) and
     * starts the service with the given start intent.
     */
    protected void startTracking(Intent intent, java.util.function.Consumer<com.google.gson.JsonObject> settings) throws Exception {
        register("REG-2026", "amy", "pw-1");
        // The stub's settings are changed before login, so the login stores the changed values.
        settings.accept(stub.config("amy"));
        login("amy", "pw-1");
        startService(intent);
    }

    /**
     * Starts CoreService with the intent, binds for its Messenger and runs the location services
     * it starts, recording its broadcasts.
     */
    protected void startService(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        IntentFilter filter = new IntentFilter();
        // Only these four actions are recorded, and broadcasts(action) filters from them.
        for (String action : new String[]{"UPDATE_LOG", "UPDATE_CONFIG", "SERVER_RESPONSE", "STOP_SERVICE"}) {
            filter.addAction(action);
        }
        // The recorder is registered before the service is created, so no early broadcast is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        core = Robolectric.buildService(CoreService.class, intent).create();
        // The service is bound before startCommand, so the Messenger exists as soon as the service
        // runs.
        messenger = new Messenger(core.get().onBind(intent));
        core.startCommand(0, 1);
        Intent started;
        // The queue of started services is drained, and a service already built or of another
        // class is skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(NmeaLocationService.class.getName()) && nmeaService == null) {
                nmeaService = Robolectric.buildService(NmeaLocationService.class, started).create().startCommand(0, 1);
            } else if (started.getComponent().getClassName().equals(LbsLocationService.class.getName()) && lbsService == null) {
                lbsService = Robolectric.buildService(LbsLocationService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @After
    public void stopTracking() {
        if (core != null) {
            // The static timer would otherwise keep ticking into the next test.
            CoreService.stopTimerTask();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    protected void send(int what) throws Exception {
        send(what, new android.os.Bundle());
    }

    protected void send(int what, android.os.Bundle data) throws Exception {
        // The message has no target handler, and the Messenger delivers it to the service's
        // handler.
        Message message = Message.obtain(null, what);
        message.setData(data);
        messenger.send(message);
    }

    /** Waits for the stub to hold more reports than given, and returns the newest. */
    protected StubServer.Report nextReport(int seen) {
        // Counting past the given number ignores reports that were sent before the caller's
        // action.
        await(() -> stub.reports().size() > seen);
        List<StubServer.Report> reports = stub.reports();
        return reports.get(reports.size() - 1);
    }

    /** The SERVER_RESPONSE broadcasts so far, oldest first. */
    protected List<ResponseData> responses() {
        List<ResponseData> found = new ArrayList<>();
        for (Intent intent : broadcasts("SERVER_RESPONSE")) {
            found.add(intent.getParcelableExtra("RESPONSE_OBJECT"));
        }
        return found;
    }

    /** Waits for a SERVER_RESPONSE of that report type. */
    protected ResponseData response(String type) {
        // The array lets the lambda hand back the match, which is the oldest reply of that type.
        ResponseData[] found = new ResponseData[1];
        await(() -> {
            for (ResponseData data : responses()) {
                if (type.equals(data.getType())) {
                    found[0] = data;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected void feedNmea(String stream) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // Splitting on '$' leaves an empty piece before the first sentence, and that piece is
        // skipped. Each sentence is sent again with its '$' and CRLF, all with the same timestamp.
        for (String part : stream.split("\\$")) {
            if (!part.trim().isEmpty()) {
                shadowOf(lm).simulateNmeaMessage("$" + part.trim() + "\r\n", now);
            }
        }
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The matching intents are copied under the lock, so the caller can loop over them while
        // more broadcasts arrive.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    found.add(intent);
                }
            }
        }
        return found;
    }
}
