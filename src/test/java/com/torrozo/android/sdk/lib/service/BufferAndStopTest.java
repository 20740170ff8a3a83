/*
 * Checks the offline buffer and the cases in which CoreService stops itself. Stopping the stub
 * makes reports fail and land in buffer files. A forced buffer pass then uploads them in a batch
 * once the stub is back, or deletes them when they are too old. The stop tests each trigger one
 * cause and read the REASON_CODE of the STOP_SERVICE broadcast, after the service has also stopped
 * itself.
 */
package com.torrozo.android.sdk.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.FileUtil;
import com.torrozo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The offline buffer, and the reasons the service stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BufferAndStopTest extends TrackingTestBase {

    private List<File> normalBuffer() {
        // The list is read fresh on each call, so await can watch files appear and disappear.
        return new FileUtil(app).getBufferFiles(true, true, 0, false);
    }

    /** Brings the five-minute buffer pass to the next tick. */
    private static void bufferPassNow() throws Exception {
        java.lang.reflect.Field counter = CoreService.class.getDeclaredField("cleanBufferCounter");
        counter.setAccessible(true);
        // The counter is static and is set one short of the pass, so the service timer's next tick
        // runs the pass instead of waiting for the full count.
        counter.set(null, 299L);
    }

    @Test
    public void failedReportIsBufferedThenUploadedInABatch() throws Exception {
        startTracking(startIntent());
        feedNmea(Nmea.getTestData_MovingTrack());
        // With the stub down the report fails, and the service is expected to write it to a buffer
        // file.
        stub.stop();
        await(() -> !normalBuffer().isEmpty());
        String buffered = new String(java.nio.file.Files.readAllBytes(normalBuffer().get(0).toPath()));
        assertTrue(buffered.startsWith("{"));
        // The buffered body is a JSON object that holds the RMC time of the moving test track.
        assertTrue(buffered.contains("093654.00"));

        stub.start();
        bufferPassNow();
        await(() -> {
            for (StubServer.Report report : stub.reports()) {
                // The batch flag separates an upload of buffered data from a live report.
                if (report.batch && report.body.get("nmea0183").getAsString().contains("093654.00")) {
                    return true;
                }
            }
            return false;
        });
        // After a successful batch the buffer file must be removed.
        await(() -> normalBuffer().isEmpty());
    }

    @Test
    public void bufferOffKeepsNormalFilesAndExpiredOnesAreDeleted() throws Exception {
        startTracking(startIntent());
        FileUtil files = new FileUtil(app);
        files.writeBuffer("{\"timestamp\":1}", false, 2, "Network Connection Error", false);
        send(61);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        bufferPassNow();
        // A fixed wait gives the pass time to run, because a pass that uploads nothing leaves no
        // event to await.
        Thread.sleep(2500);
        assertEquals(1, normalBuffer().size());
        for (StubServer.Report report : stub.reports()) {
            assertFalse(report.batch);
        }

        // older than bufferSec (900 s): deleted on the next pass without an upload
        assertTrue(normalBuffer().get(0).setLastModified(System.currentTimeMillis() - 16 * 60000L));
        // Sixteen minutes back is 960 s, which is past the 900 s limit.
        send(60);
        bufferPassNow();
        await(() -> normalBuffer().isEmpty());
        for (StubServer.Report report : stub.reports()) {
            assertFalse(report.batch);
        }
    }

    private int stopReason() {
        await(() -> !broadcasts("STOP_SERVICE").isEmpty());
        await(() -> shadowOf(core.get()).isStoppedBySelf());
        // The default of 0 makes a missing extra fail every reason check.
        return broadcasts("STOP_SERVICE").get(0).getIntExtra("REASON_CODE", 0);
    }

    @Test
    public void refusedKeyStopsWithReason1() throws Exception {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer is added so that the service registers a sensor listener, and the test
        // can check the listener is removed on stop.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        startTracking(startIntent());
        assertTrue(shadowOf(sensors).hasListener(core.get()));
        // The stored key no longer matches the one the account was registered with.
        new ConfigPrefs(app).setMediationKey("not-this-device-key");
        assertEquals(1, stopReason());
        assertFalse(shadowOf(sensors).hasListener(core.get()));
    }

    @Test
    public void mockFixStopsWithReason2() throws Exception {
        startTracking(startIntent());
        feedNetworkFix(22.3, 114.2, true);
        assertEquals(2, stopReason());
    }

    @Test
    public void allIntervalsZeroFromConfigSyncStopsWithReason4() throws Exception {
        // configSync is set to 2 so that the service pulls settings and applies the zeroed
        // intervals.
        startTracking(startIntent(), config -> config.addProperty("configSync", 2));
        for (String mode : new String[]{"fg", "bg", "hib"}) {
            stub.config("amy").getAsJsonObject("locRpt").addProperty(mode, 0);
        }
        assertEquals(4, stopReason());
    }
}
