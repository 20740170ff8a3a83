/*
 * Drives CoreService the way a host app does: it starts the service, sends Messenger messages and
 * checks what the stub servers receive and what the service broadcasts. The reports, the config
 * sync, the mode and trace intervals, the NMEA list kept by App and the device-state properties
 * are all checked through the stub or App's static state. The configure override switches on
 * config sync and SD card reporting for every test in the class.
 */
package com.torrozo.android.sdk.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.torrozo.android.sdk.lib.common.LogData;
import com.torrozo.android.sdk.lib.common.ResponseData;
import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.android.sdk.lib.local.data.NmeaData;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.utils.ServiceUtil;
import com.torrozo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CoreService as a host app drives it, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest extends TrackingTestBase {

    @Test
    public void startsInTheForegroundAndStopsOnTheStopAction() throws Exception {
        startTracking(startIntent());
        // The title comes from the NotificationInfo in startIntent.
        assertEquals("Tracking", shadowOf(core.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(new ServiceUtil(app).isTaskRunning());
        assertNotNull(nmeaService);
        assertNotNull(lbsService);

        // message 20 takes the same stop path; the stop-reason tests go through it
        core.withIntent(new Intent(app, CoreService.class).setAction("com.torrozo.android.sdk.lib.action.stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(core.get()).isStoppedBySelf());
        assertTrue(shadowOf(core.get()).isForegroundStopped());
        // The stop must clear the static timer, so no tick outlives the service.
        assertNull(CoreService.serviceTimer);
        assertFalse(new ServiceUtil(app).isTaskRunning());
    }

    @Test
    public void reportsNmeaNetworkFixAndBatteryEveryInterval() throws Exception {
        // The battery is set before the start, so the first report already reads 80 percent on
        // charge.
        setBattery(80, true);
        startTracking(startIntent());
        feedNmea(Nmea.getTestData_MovingTrack());
        feedNetworkFix(22.31, 114.17, false);
        // Reports sent before the feeds are skipped, so the report checked below carries both the
        // NMEA and the network fix.
        int seen = stub.reports().size();
        JsonObject report = nextReport(seen).body;

        assertTrue(report.get("nmea0183").getAsString().contains("$GNRMC,093654.00,A,2220.501719,N"));
        assertEquals(22.31, report.getAsJsonObject("lbs").get("latitude").getAsDouble(), 1e-4);
        assertEquals(80, report.getAsJsonObject("properties").get("battery").getAsInt());
        assertTrue(report.getAsJsonObject("properties").get("chargingOn").getAsBoolean());

        ResponseData reply = response("DATA");
        // The reply turns ddmm.mmmm into degrees: 2220.501719 is 22 + 20.501719/60, about
        // 22.341695.
        assertEquals(22 + 20.501719 / 60, reply.getLatitude(), 1e-6);
        // 11408.435444 is 114 + 8.435444/60, about 114.140591.
        assertEquals(114 + 8.435444 / 60, reply.getLongitude(), 1e-6);
        // a host in another process gets the reply through a Parcel
        android.os.Parcel parcel = android.os.Parcel.obtain();
        reply.writeToParcel(parcel, 0);
        // The read position is rewound to the start, or createFromParcel would read past the
        // written data.
        parcel.setDataPosition(0);
        ResponseData received = (ResponseData) ResponseData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("DATA", received.getType());
        assertEquals(reply.getLongitude(), received.getLongitude(), 0);
        // gzip is on in the account settings: the body went out compressed
        await(() -> !broadcasts("UPDATE_LOG").isEmpty());
        LogData log = broadcasts("UPDATE_LOG").get(0).getParcelableExtra("SEND_OBJECT");
        // The logged body is marked with a [GZIP] prefix instead of holding the plain JSON.
        assertTrue(log.getSendJson().startsWith("[GZIP]"));
    }

    @Override
    protected void configure(StubServer.Settings settings) {
        // super keeps the short fg, bg and hib intervals that the other tests expect.
        super.configure(settings);
        settings.configInfo.addProperty("configSync", 2);
        // reports carry the SD card state only when devRpt.sd is on
        settings.configInfo.getAsJsonObject("devRpt").addProperty("sd", 1);
    }

    @Test
    public void configSyncStoresServerChangesAndAppliesThem() throws Exception {
        startTracking(startIntent());
        // The stub's copy of the account settings is changed, and the service picks it up on its
        // next sync.
        stub.config("amy").getAsJsonObject("locRpt").addProperty("fg", 7);
        stub.config("amy").getAsJsonObject("locRpt").addProperty("bg", 9);
        await(() -> !broadcasts("UPDATE_CONFIG").isEmpty());
        assertEquals(7, new ConfigPrefs(app).getForeground());
        assertEquals(9, new ConfigPrefs(app).getBackground());
        // The service runs in foreground mode, so the running interval follows fg.
        await(() -> App.getRunningInterval() == 7);

        // a reply without the sos block, then without the locRpt block, still stores the rest
        stub.config("amy").remove("sos");
        stub.config("amy").getAsJsonObject("alm").add("bat", new com.google.gson.Gson().toJsonTree(new int[]{10, 20, 30}));
        // The low battery alarm is the first entry of alm.bat, so [10, 20, 30] gives 10.
        await(() -> new ConfigPrefs(app).getAlmBatteryLow() == 10);
        stub.config("amy").remove("locRpt");
        stub.config("amy").getAsJsonObject("alm").add("bat", new com.google.gson.Gson().toJsonTree(new int[]{15, 20, 30}));
        // The change to 15 proves this sync was stored even though locRpt was missing.
        await(() -> new ConfigPrefs(app).getAlmBatteryLow() == 15);
    }

    @Test
    public void tickKeepsTheFreshNmeaInOrderAndRoundsHeadingsInAnyLocale() throws Exception {
        long now = System.currentTimeMillis();
        App.nmeaDataList.add(new NmeaData(now - 40000, "$GNRMC,old"));
        App.nmeaDataList.add(new NmeaData(now, "$GNRMC,new"));
        // clearNmeaList(30) removes sentences older than 30 s and returns how many it removed. The
        // 40 s old one goes, which gives 1, and the newer one stays first.
        assertEquals(1, App.clearNmeaList(30));
        assertEquals("$GNRMC,new", App.nmeaDataList.get(0).getData());
        App.nmeaDataList.clear();
        App.nmeaDataList.add(new NmeaData(now - 50000, "$GNRMC,old"));
        App.nmeaDataList.add(new NmeaData(now - 40000, "$GNRMC,old"));
        // When both sentences are too old, both go and the list is empty.
        assertEquals(2, App.clearNmeaList(30));
        assertTrue(App.nmeaDataList.isEmpty());

        java.util.Locale locale = java.util.Locale.getDefault();
        // This locale writes decimals with a comma, yet 326.71 rounded to one place must still
        // come back as the number 326.7.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals(326.7, CoreService.round(326.71), 0);
        } finally {
            // The default locale is restored in finally, so a failed check does not change the
            // locale for later tests.
            java.util.Locale.setDefault(locale);
        }

        // at 400 sentences the ten oldest go
        startTracking(startIntent());
        // The timer is stopped so that no tick trims the list while it is being filled.
        CoreService.stopTimerTask();
        App.nmeaDataList.clear();
        // The list is filled with 399 sentences, and the broadcast below adds the 400th.
        for (int i = 0; i < 399; i++) {
            App.nmeaDataList.add(new NmeaData(now, "$GNRMC," + i));
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("NMEA_LOCATION_CHANGE").putExtra("NMEA", "$GNRMC,399"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // each service started in this process still listens, so the list may be trimmed more than
        // once: what is left runs on without a gap
        assertTrue(App.nmeaDataList.size() < 400);
        // substring(7) skips the seven characters of "$GNRMC," and leaves the index.
        int first = Integer.parseInt(App.nmeaDataList.get(0).getData().substring(7));
        // At least the ten oldest, indexes 0 to 9, must be gone, and the next entry must follow
        // without a gap.
        assertTrue(first >= 10);
        assertEquals("$GNRMC," + (first + 1), App.nmeaDataList.get(1).getData());
    }

    @Test
    public void modeMessagesChangeTheInterval() throws Exception {
        startTracking(startIntent());
        // 2 is the fg interval that TrackingTestBase.configure sets.
        assertEquals(2, App.getRunningInterval());
        // Messages 11, 12 and 10 switch to background (3), hibernate (4) and foreground (2).
        send(11);
        await(() -> App.getRunningInterval() == 3);
        assertEquals("BACKGROUND", App.getCurrentMode());
        send(12);
        await(() -> App.getRunningInterval() == 4);
        send(10);
        await(() -> App.getRunningInterval() == 2);

        // a burst within the command delay is one decision: of two or three the last wins, of
        // four or more foreground beats background beats hibernate
        send(12);
        send(11);
        await(() -> App.getRunningInterval() == 3);
        send(10);
        await(() -> App.getRunningInterval() == 2);
        send(12);
        send(11);
        send(12);
        // This burst has four messages and no foreground, so background beats hibernate and the
        // interval becomes 3, not the 4 of the last message.
        send(12);
        await(() -> App.getRunningInterval() != 2);
        assertEquals("BACKGROUND", App.getCurrentMode());
    }

    @Test
    public void locationAndCheckinMessagesSendReportsNow() throws Exception {
        startTracking(startIntent());
        feedNmea(Nmea.getTestData_MovingTrack());
        // Message 70 asks for a report at once, and its reply has the type LOCATION.
        send(70);
        assertEquals("LOCATION", response("LOCATION").getType());

        android.os.Bundle checkin = new android.os.Bundle();
        checkin.putString("refId", "REF-9");
        checkin.putString("nfcId", "NFC-3");
        // Message 71 sends a check-in that carries the bundle's refId and nfcId.
        send(71, checkin);
        assertEquals("REF-9", response("CHECKIN").getRefId());
        StubServer.Report stored = null;
        // The last report with that refId is kept if there are several.
        for (StubServer.Report report : stub.reports()) {
            if ("REF-9".equals(report.refId)) {
                stored = report;
            }
        }
        assertEquals("NFC-3", stored.body.getAsJsonObject("checkin").get("nfcId").getAsString());
    }

    @Test
    public void traceModeReportsWithItsIdThenReturnsToTheModeInterval() throws Exception {
        startTracking(startIntent());
        android.os.Bundle trace = new android.os.Bundle();
        trace.putInt("interval", 1);
        trace.putInt("duration", 3);
        // A trace with a 1 s interval lasts 3 s and tags each report with its id.
        trace.putString("traceId", "TR-5");
        send(72, trace);
        await(() -> App.getRunningInterval() == 1);
        int seen = stub.reports().size();
        assertEquals("TR-5", nextReport(seen).body.get("traceId").getAsString());
        // When the trace ends the interval returns to fg, and the id is cleared to an empty
        // string.
        await(() -> App.getRunningInterval() == 2);
        assertEquals("", App.traceId);
    }

    @Test
    public void deviceStateMessagesShowInReportProperties() throws Exception {
        startTracking(startIntent());
        // 32 turns accOn on, 34 sets the voltage from the bundle and 40 sets sdCardOn. sdCardOn
        // only appears because configure enabled devRpt.sd.
        send(32);
        android.os.Bundle voltage = new android.os.Bundle();
        voltage.putDouble("voltage", 12.6);
        send(34, voltage);
        send(40);
        // The main looper is idled so the messages are handled before the next report is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JsonObject properties = nextReport(stub.reports().size()).body.getAsJsonObject("properties");
        assertTrue(properties.get("accOn").getAsBoolean());
        assertEquals(12.6, properties.get("voltage").getAsDouble(), 1e-9);
        assertTrue(properties.get("sdCardOn").getAsBoolean());

        // 33 and 41 turn accOn and sdCardOn back to false.
        send(33);
        send(41);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        properties = nextReport(stub.reports().size()).body.getAsJsonObject("properties");
        assertFalse(properties.get("accOn").getAsBoolean());
        assertFalse(properties.get("sdCardOn").getAsBoolean());
    }
}
