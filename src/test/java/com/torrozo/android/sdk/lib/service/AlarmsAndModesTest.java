/*
 * Runs CoreService through TrackingTestBase against the stub. It checks the reports and broadcasts
 * produced by SOS, alarm messages, threshold detection, dynamic mode, vibration mode and Wi-Fi
 * scanning. Each test changes the account's config as tracking starts, then sends messages with
 * send or feeds NMEA, and waits on the stub's stored reports or on the service's broadcast
 * replies. Several waits first note how many reports have been seen, so only newer ones match.
 */
package com.torrozo.android.sdk.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torrozo.android.sdk.lib.common.LogData;
import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SOS, alarms, dynamic and vibration modes, Wi-Fi scans.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsAndModesTest extends TrackingTestBase {

    /**
     * Builds the JSON number arrays used for threshold lists such as bat and spd.
     */
    private static JsonArray list(int... values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }

    @Test
    public void sosAddsTheAlarmAndItsShorterIntervalUntilTheServerTurnsItOff() throws Exception {
        // The SOS interval is set to 1 so that the switch to it shows in App.getRunningInterval.
        startTracking(startIntent(), config -> config.getAsJsonObject("sos").addProperty("fg", 1));
        send(30);
        await(() -> App.getRunningInterval() == 1);
        JsonObject report = nextReport(stub.reports().size()).body;
        assertEquals("sos", report.getAsJsonArray("alarms").get(0).getAsString());

        // The turnOff flag is set on the stub's config. The static counter is then put one short
        // of the stored config interval, and the test waits for a STOP_SERVICE broadcast, expected
        // with reason 3, and for SOS to be off.
        stub.config("amy").getAsJsonObject("sos").addProperty("turnOff", 1);
        CoreService.configCounter = new com.torrozo.android.sdk.lib.local.utils.ConfigPrefs(app).getConfigInterval() - 1;
        await(() -> !broadcasts("STOP_SERVICE").isEmpty());
        assertEquals(3, broadcasts("STOP_SERVICE").get(0).getIntExtra("REASON_CODE", 0));
        assertFalse(App.getSos());
    }

    @Test
    public void alarmMessagesSendAlarmReports() throws Exception {
        startTracking(startIntent());
        Bundle alarm = new Bundle();
        alarm.putInt("priority", 2);
        alarm.putString("code", "DOOR");
        // The params keep their order; the second one, open, is checked in the report.
        alarm.putStringArrayList("params", new ArrayList<>(Arrays.asList("rear", "open")));
        alarm.putBoolean("newAlarm", true);
        send(50, alarm);
        response("ALARM");
        JsonObject sdkAlarm = stub.reports().get(stub.reports().size() - 1).body.getAsJsonObject("sdkAlarm");
        assertEquals("DOOR", sdkAlarm.get("code").getAsString());
        assertEquals(2, sdkAlarm.get("priority").getAsInt());
        assertEquals("open", sdkAlarm.getAsJsonArray("params").get(1).getAsString());

        int seen = stub.reports().size();
        Bundle reserved = new Bundle();
        reserved.putString("alarm", "TAMPER");
        // A bundle with an alarm string instead of a code is expected in the report's alarms
        // array, not as an sdkAlarm.
        send(51, reserved);
        assertEquals("TAMPER", nextReport(seen).body.getAsJsonArray("alarms").get(0).getAsString());
    }

    @Test
    public void batteryAndSpeedThresholdsSendDetectionReports() throws Exception {
        // The battery level is set before tracking starts, so the first check sees 40 against the
        // bat thresholds 20, 50 and 30.
        setBattery(40, false);
        startTracking(startIntent(), config -> {
            config.getAsJsonObject("locRpt").addProperty("fg", 5);
            config.getAsJsonObject("alm").add("bat", list(20, 50, 30));
            config.getAsJsonObject("alm").add("spd", list(10, 30, 50));
        });
        await(() -> broadcastTypes().contains("BATTERY_DETECTION"));
        feedNmea(Nmea.getTestData_MovingTrack());
        await(() -> broadcastTypes().contains("SPEED_DETECTION"));
        boolean battery = false;
        boolean speed = false;
        // Every stored report is scanned, since the detection tags need not be on the latest one.
        for (StubServer.Report report : stub.reports()) {
            String alarms = String.valueOf(report.body.get("alarms"));
            battery |= alarms.contains("BAT-L-M-50");
            speed |= alarms.contains("VEL-H-H-50");
        }
        assertTrue(battery);
        assertTrue(speed);
    }

    private java.util.List<String> broadcastTypes() {
        java.util.List<String> types = new ArrayList<>();
        for (com.torrozo.android.sdk.lib.common.ResponseData data : responses()) {
            types.add(data.getType());
        }
        return types;
    }

    @Test
    public void turningAtSpeedSendsTurningDetectionAndAnExtraPoint() throws Exception {
        startTracking(startIntent(), config -> {
            config.getAsJsonObject("locRpt").addProperty("fg", 20);
            config.getAsJsonObject("dymMode").addProperty("enable", 1);
        });
        long start = System.currentTimeMillis();
        // About seven seconds of real time: course 0 for the first five and 90 after that, one
        // sentence a second. The looper runs after each sentence so the service handles it before
        // the next.
        while (System.currentTimeMillis() - start < 7000) {
            // north at 30 knots, one sentence a second, then a turn to the east
            String course = System.currentTimeMillis() - start < 5000 ? "0.0" : "90.0";
            feedNmea("$GNRMC,093630.00,A,2220.433764,N,11408.551960,E,30.0," + course + ",200720,2.2,W,A,V*75");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        }
        response("TURNING_DETECTION");
        // the extra point: an earlier second's NMEA, with alarms disabled
        await(() -> stub.reports().size() >= 2);
        boolean extra = false;
        for (StubServer.Report report : stub.reports()) {
            // A report with alarmEnable false marks the extra point, and any stored report may be
            // it.
            extra |= !report.body.getAsJsonObject("properties").get("alarmEnable").getAsBoolean();
        }
        assertTrue(extra);
    }

    @Test
    public void vibrationModeSkipsAStillDeviceUnlessAnAlarmForcesTheReport() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so that vibration mode has a sensor; no readings are fed to
        // it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startTracking(startIntent(), config -> {
            config.getAsJsonObject("vibMode").addProperty("enable", 1);
            config.getAsJsonObject("vibMode").addProperty("freq", 5);
        });
        await(() -> dataLogs().size() >= 2);
        for (LogData log : dataLogs()) {
            // With vibration mode on and no motion, DATA log entries still appear, but with
            // sendData 0, and nothing reaches the stub.
            assertEquals(0, log.getSendData());
        }
        assertTrue(stub.reports().isEmpty());

        Bundle alarm = new Bundle();
        alarm.putString("code", "PANIC");
        send(50, alarm);
        // The first report the stub gets is the alarm's, so an alarm is sent even while other
        // reports are skipped.
        assertEquals("PANIC", nextReport(0).body.getAsJsonObject("sdkAlarm").get("code").getAsString());
    }

    private java.util.List<LogData> dataLogs() {
        java.util.List<LogData> logs = new ArrayList<>();
        for (android.content.Intent intent : broadcasts("UPDATE_LOG")) {
            // Only DATA logs are kept; other UPDATE_LOG entries are ignored.
            LogData log = intent.getParcelableExtra("SEND_OBJECT");
            if ("DATA".equals(log.getType())) {
                logs.add(log);
            }
        }
        return logs;
    }

    @Test
    public void wifiScanResultsRideAlongStrongestFirst() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The levels are -80, -40 and -60. With rec 2 the report should hold the two strongest, bb
        // at -40 then cc at -60, and 5180 MHz maps to channel (5180 − 5000) / 5 = 36.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("aa:00", -80, 2412), scan("bb:00", -40, 5180), scan("cc:00", -60, 2437)));
        startTracking(startIntent(), config -> {
            config.getAsJsonObject("wifi").addProperty("enable", 1);
            config.getAsJsonObject("wifi").addProperty("rec", 2);
            config.getAsJsonObject("wifi").addProperty("intv", 1);
        });
        JsonArray list = null;
        // Reports are pulled one at a time until one carries a non-empty wifi array, since earlier
        // reports may have none.
        while (list == null) {
            JsonObject report = nextReport(stub.reports().size()).body;
            list = report.has("wifi") && report.getAsJsonArray("wifi").size() > 0 ? report.getAsJsonArray("wifi") : null;
        }
        assertEquals(2, list.size());
        assertEquals("bb:00", list.get(0).getAsJsonObject().get("bssid").getAsString());
        assertEquals(36, list.get(0).getAsJsonObject().get("channel").getAsInt());
        assertEquals("cc:00", list.get(1).getAsJsonObject().get("bssid").getAsString());
    }

    private static ScanResult scan(String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "net-" + bssid;
        result.level = level;
        result.frequency = frequency;
        // ScanResult.timestamp counts microseconds since boot, so the millisecond clock is scaled
        // by 1000.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }
}
