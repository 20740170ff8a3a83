/*
 * Runs the library's whole host-app flow once and prints each outcome prefixed with [example]. It
 * registers and logs in, then starts CoreService in the foreground with sending on, and feeds a
 * moving GNSS track and a network fix. Next it sends messages whose outcomes are SOS reports, an
 * alarm, a check-in and data reports, and finally it stops the service and logs out. Each wait
 * goes through step, which keeps feeding one track sentence per real second so the service keeps
 * receiving positions while it waits. Broadcast replies are read from the inherited responses();
 * the stub's stored reports are read directly.
 */
package com.torrozo.android.sdk.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.torrozo.android.sdk.lib.client.CheckinClient;
import com.torrozo.android.sdk.lib.client.LogoutClient;
import com.torrozo.android.sdk.lib.common.ResponseData;
import com.torrozo.android.sdk.lib.data.CheckinResponseData;
import com.torrozo.android.sdk.lib.data.LoginResponseData;
import com.torrozo.android.sdk.lib.data.RegisterResponseData;
import com.torrozo.android.sdk.lib.listener.CheckinServiceListener;
import com.torrozo.android.sdk.lib.listener.LogoutServiceListener;
import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.android.sdk.lib.service.TrackingTestBase;
import com.torrozo.android.sdk.lib.utils.ServiceUtil;
import com.torrozo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's example: what a host app does with the library, step by step, under Robolectric
 * and against the stub servers. Not a test: it prints what comes back and stops with a message
 * when a step gets no answer in time.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample extends TrackingTestBase {

    /**
     * The moving track split into RMC sentences without their $GNRMC prefix, and the count of
     * sentences fed so far; the count keeps rising while the index into track wraps.
     */
    private String[] track;
    private int second;

    /** Feeds the next second of the moving track, as the receiver would. */
    private void feedNextSecond() {
        // The prefix removed by the split is put back. The modulo loops the track: with 5
        // sentences, the call made when second is 7 feeds index 2.
        feedNmea("$GNRMC" + track[second++ % track.length]);
    }

    /** Waits for an answer while the track goes on, one second of it a second. */
    private void step(String name, BooleanSupplier answered) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        // Starting at 0 makes the first pass feed a sentence at once.
        long next = 0;
        while (true) {
            if (System.currentTimeMillis() >= next) {
                feedNextSecond();
                next = System.currentTimeMillis() + 1000;
            }
            try {
                // await with 100 ms throws an AssertionError while the condition is still false.
                // That error is caught as "not yet", and only after 15 s of real time does the
                // wait end in an IllegalStateException naming the step.
                await(answered, 100);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("No answer in time: " + name);
                }
            }
        }
    }

    private String lastResponse(String type) {
        List<ResponseData> responses = responses();
        // Scans from the end so the newest reply of that type is described; null means none yet,
        // which step treats as no answer.
        for (int i = responses.size() - 1; i >= 0; i--) {
            ResponseData data = responses.get(i);
            if (type.equals(data.getType())) {
                return type + " refId=" + data.getRefId() + " lat=" + data.getLatitude() + " lng=" + data.getLongitude() + " date=" + data.getDate();
            }
        }
        return null;
    }

    private void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        print("1. setup: account service " + url + ", app id app-1");
        RegisterResponseData registered = register("REG-2026", "amy", "pw-1").value;
        print("   registered: " + registered.getName() + " (" + registered.getLoginInfo().getName() + "), vehicle " + registered.getVehicleInfo().getNo());
        LoginResponseData login = login("amy", "pw-1").value;
        print("   logged in: " + login.getName() + ", staff " + login.getStaffId() + ", driver " + login.getVehicleInfo().getDriver());

        startService(startIntent().putExtra("ENABLED_SEND", true).putExtra("BUFFER_SEC", 900));
        print("2. CoreService in the foreground: '" + shadowOf(core.get()).getLastForegroundNotification().extras.getString("android.title")
                + "', task running " + new ServiceUtil(app).isTaskRunning() + ", NMEA and LBS services running " + (nmeaService != null && lbsService != null));

        track = Nmea.getTestData_MovingTrack().split("\\$GNRMC");
        // Splitting on $GNRMC leaves whatever came before the first sentence at index 0, so that
        // piece is dropped.
        track = java.util.Arrays.copyOfRange(track, 1, track.length);
        feedNextSecond();
        feedNetworkFix(22.3401, 114.1414, false);
        print("3. feeding the moving track of Nmea.getTestData_MovingTrack(), one second a second, and a network fix");

        send(30);
        // The report count is taken before waiting, so only a newer report can satisfy the step,
        // and that latest report must also carry an alarms field.
        int seen = stub.reports().size();
        step("a report in SOS", () -> stub.reports().size() > seen && stub.reports().get(stub.reports().size() - 1).body.has("alarms"));
        print("4. SOS on: report alarms " + stub.reports().get(stub.reports().size() - 1).body.get("alarms"));
        Bundle alarm = new Bundle();
        alarm.putInt("priority", 2);
        alarm.putString("code", "DOOR_OPEN");
        send(50, alarm);
        step("the ALARM reply", () -> lastResponse("ALARM") != null);
        print("   alarm: " + lastResponse("ALARM"));
        Bundle checkin = new Bundle();
        checkin.putString("refId", "CHK-1");
        checkin.putString("nfcId", "NFC-77");
        send(71, checkin);
        step("the CHECKIN reply", () -> lastResponse("CHECKIN") != null);
        print("   check-in: " + lastResponse("CHECKIN"));
        Reply<CheckinResponseData> result = new Reply<>();
        CheckinClient checkinClient = new CheckinClient(app);
        checkinClient.setListener(new CheckinServiceListener() {
            public void onResponse(CheckinResponseData response) { result.ok(response); }
            public void onErrorResponse(int code, String message) { result.error(code, message); }
        });
        checkinClient.sendHttp("CHK-1");
        step("the check-in result", () -> result.done);
        // The check-in result may be an error, so value is checked for null and the code and
        // message are printed instead.
        print("   check-in result: success=" + (result.value == null ? null : result.value.getSuccess())
                + (result.value == null ? " error " + result.code + " " + result.message : " lat=" + result.value.getLat() + " lng=" + result.value.getLng()));

        send(31);
        // Counts the DATA replies seen so far, so the step waits for two new ones.
        int before = broadcastsOf("DATA");
        step("two DATA reports", () -> broadcastsOf("DATA") >= before + 2);
        print("5. DATA reply: " + lastResponse("DATA"));
        for (StubServer.Report report : stub.reports()) {
            // A report without a position prints none instead of failing on the null array.
            print("   the stub holds a report at [lng, lat] " + (report.lngLat == null ? "none" : report.lngLat[0] + ", " + report.lngLat[1])
                    + (report.body.has("refId") ? " refId " + report.body.get("refId").getAsString() : ""));
        }

        send(20);
        // Here the answer is the service stopping itself, after which the task state and the count
        // of STOP_SERVICE broadcasts are printed.
        step("the service to stop", () -> shadowOf(core.get()).isStoppedBySelf());
        print("   service stopped, task running " + new ServiceUtil(app).isTaskRunning() + ", STOP_SERVICE broadcasts " + broadcasts("STOP_SERVICE").size());
        Reply<Object> logout = new Reply<>();
        LogoutClient logoutClient = new LogoutClient(app);
        logoutClient.setListener(new LogoutServiceListener() {
            public void onResponse() { logout.ok("done"); }
            public void onErrorResponse(int code, String message) { logout.error(code, message); }
        });
        logoutClient.sendHttpLogout();
        step("the logout reply", () -> logout.done);
        print("   logged out: " + (logout.code == null ? "ok" : "error " + logout.code + " " + logout.message));
    }

    private int broadcastsOf(String type) {
        int count = 0;
        for (ResponseData data : responses()) {
            // Counts every reply of the given type, not only the newest.
            count += type.equals(data.getType()) ? 1 : 0;
        }
        return count;
    }
}
