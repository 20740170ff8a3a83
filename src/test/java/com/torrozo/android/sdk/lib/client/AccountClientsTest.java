/*
 * Drives each account client the way a host app would, against the stub started by StubTestBase,
 * and checks both the reply handed to the listener and what ends up in ConfigPrefs. Almost every
 * test first registers amy with pw-1, because that call stores the connection key and settings the
 * other clients need. The stub's per-account config from stub.config is then changed, to prove
 * that the next reply, not the earlier one, is what gets stored. Refusals come back as code 3 with
 * a message. A refused login or a logout clears the stored settings, so tests call setup again
 * before the next call.
 */
package com.torrozo.android.sdk.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.torrozo.android.sdk.lib.StubTestBase;
import com.torrozo.android.sdk.lib.data.CheckinResponseData;
import com.torrozo.android.sdk.lib.data.LoginInfo;
import com.torrozo.android.sdk.lib.data.LoginResponseData;
import com.torrozo.android.sdk.lib.data.ProfileResponseData;
import com.torrozo.android.sdk.lib.data.RegisterResponseData;
import com.torrozo.android.sdk.lib.data.TraceResponseData;
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.exception.InvalidSdkInitException;
import com.torrozo.android.sdk.lib.listener.CheckinServiceListener;
import com.torrozo.android.sdk.lib.listener.LogoutServiceListener;
import com.torrozo.android.sdk.lib.listener.TraceServiceListener;
import com.torrozo.android.sdk.lib.listener.UpdatePasswordServiceListener;
import com.torrozo.android.sdk.lib.listener.UpdateProfileServiceListener;
import com.torrozo.android.sdk.lib.listener.ViewProfileServiceListener;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.share.ProfileInfo;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account clients against the stub servers, as a host app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountClientsTest extends StubTestBase {

    /**
     * Shared by several tests: sends a profile request with whatever key is stored and returns the
     * reply or error once the listener fires.
     */
    private Reply<ProfileResponseData> viewProfile() throws Exception {
        Reply<ProfileResponseData> reply = new Reply<>();
        ViewProfileClient client = new ViewProfileClient(app);
        client.setListener(new ViewProfileServiceListener() {
            public void onResponse(ProfileResponseData response) { reply.ok(response); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        client.sendHttp();
        await(reply);
        return reply;
    }

    @Test
    public void registerStoresTheReplySettings() throws Exception {
        Reply<RegisterResponseData> reply = register("REG-2026", "amy", "pw-1");
        assertEquals("Amy Chan", reply.value.getName());
        assertEquals("amy", reply.value.getLoginInfo().getName());
        assertEquals("AB-123", reply.value.getVehicleInfo().getNo());

        ConfigPrefs prefs = new ConfigPrefs(app);
        // Registration stores the stub's url and a non-empty key under PrefMediationUrl and
        // PrefMediationKey, plus a foreground interval the test expects to be 60.
        assertEquals(url, prefs.getStringPref("PrefMediationUrl", ""));
        assertFalse(prefs.getStringPref("PrefMediationKey", "").isEmpty());
        assertEquals(60, prefs.getForeground());
        assertEquals("Van", prefs.getVehicleModel());
    }

    @Test
    public void loginStoresSettingsAndWrongPasswordClearsThem() throws Exception {
        register("REG-2026", "amy", "pw-1");
        // Changed after registration, so a stored foreground of 15 instead of 60 shows that the
        // login reply, not the registration, was written to the prefs.
        stub.config("amy").getAsJsonObject("locRpt").addProperty("fg", 15);

        Reply<LoginResponseData> ok = login("amy", "pw-1");
        assertEquals("Bob", ok.value.getVehicleInfo().getDriver());
        ConfigPrefs prefs = new ConfigPrefs(app);
        assertEquals(15, prefs.getForeground());
        assertEquals("amy", prefs.getLoginName());

        // A wrong password is refused with code 3 and also wipes the stored key and login name.
        Reply<LoginResponseData> refused = login("amy", "wrong");
        assertEquals(Integer.valueOf(3), refused.code);
        assertEquals("Invalid login name or password", refused.message);
        assertEquals("", new ConfigPrefs(app).getStringPref("PrefMediationKey", ""));
        assertEquals("", new ConfigPrefs(app).getLoginName());
    }

    @Test
    public void viewProfileStoresChangesAndSetsResetFlags() throws Exception {
        register("REG-2026", "amy", "pw-1");
        JsonObject config = stub.config("amy");
        // Both values differ from what registration stored, so the asserts below see them only if
        // the profile reply was saved; saving it is also expected to mark the DGNSS and config
        // services for reset with the string TRUE.
        config.getAsJsonObject("locRpt").addProperty("fg", 20);
        config.addProperty("configSync", 30);

        Reply<ProfileResponseData> reply = viewProfile();
        assertEquals("Amy Chan", reply.value.getName());
        ConfigPrefs prefs = new ConfigPrefs(app);
        assertEquals(20, prefs.getForeground());
        assertEquals(30, prefs.getConfigInterval());
        assertEquals("TRUE", prefs.getResetDgnssService());
        assertEquals("TRUE", prefs.getResetConfigService());
    }

    @Test
    public void updateProfileReachesTheServerAndTheStore() throws Exception {
        register("REG-2026", "amy", "pw-1");
        Reply<Object> reply = new Reply<>();
        UpdateProfileClient client = new UpdateProfileClient(app);
        client.setListener(new UpdateProfileServiceListener() {
            public void onResponse() { reply.ok("done"); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        // The third argument is passed as null. The asserts check that the new vehicle number
        // lands in the prefs at once, and that a later profile view gets the changed name, staff
        // id and driver from the server.
        client.sendHttpUpdate("Amy Wong", "S-9", null, vehicle("XY-999", "Truck", "Cat"));
        await(reply);
        assertNull(reply.code);
        assertEquals("XY-999", new ConfigPrefs(app).getVehicleNo());

        Reply<ProfileResponseData> profile = viewProfile();
        assertEquals("Amy Wong", profile.value.getName());
        assertEquals("S-9", profile.value.getStaffId());
        assertEquals("Cat", profile.value.getVehicleInfo().getDriver());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        register("REG-2026", "amy", "pw-1");
        LoginInfo change = loginInfo("amy", "pw-2");
        change.setOpwd("pw-1");
        Reply<Object> reply = new Reply<>();
        UpdatePasswordClient client = new UpdatePasswordClient(app);
        client.setListener(new UpdatePasswordServiceListener() {
            public void onResponse() { reply.ok("done"); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        client.sendHttpUpdate(change);
        await(reply);
        assertNull(reply.code);

        // The old password is refused with code 3, which clears the settings, so setup must run
        // before the login with pw-2 or that login would have no connection to use.
        assertEquals(Integer.valueOf(3), login("amy", "pw-1").code);
        setup();
        assertEquals("amy", login("amy", "pw-2").value.getLoginInfo().getName());
    }

    @Test
    public void checkinResultFindsTheReportWithThatRefId() throws Exception {
        register("REG-2026", "amy", "pw-1");
        // the device's check-in report, posted as CoreService does
        String imei = new DeviceIdentity(app).getUniqueDeviceId();
        String key = new ConfigPrefs(app).getStringPref("PrefMediationKey", "");
        Reply<Object> posted = new Reply<>();
        CustomVolleyRequestQueue.getInstance(app).getRequestQueue().add(new CustomKeyObjectRequest(Request.Method.POST,
                url + "/api/data/app-1/" + imei, key,
                "{\"timestamp\":1700000000000,\"refId\":\"REF-42\",\"lbs\":{\"latitude\":22.3,\"longitude\":114.2}}",
                posted::ok, e -> posted.error(-1, String.valueOf(e))));
        // Waiting here keeps the check-in lookup from running before the stub holds the report.
        await(posted);

        Reply<CheckinResponseData> found = checkin("REF-42");
        assertTrue(found.value.getSuccess());
        assertEquals("REF-42", found.value.getRefId());
        // The timestamp, latitude and longitude posted above are expected back unchanged as
        // locDate, lat and lng.
        assertEquals(Long.valueOf(1700000000000L), found.value.getLocDate());
        assertEquals(22.3, found.value.getLat(), 1e-6);
        assertEquals(114.2, found.value.getLng(), 1e-6);

        // An unknown refId gives a normal reply with success false, not an error.
        assertFalse(checkin("REF-none").value.getSuccess());
    }

    private Reply<CheckinResponseData> checkin(String refId) throws Exception {
        Reply<CheckinResponseData> reply = new Reply<>();
        CheckinClient client = new CheckinClient(app);
        client.setListener(new CheckinServiceListener() {
            public void onResponse(CheckinResponseData response) { reply.ok(response); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        client.sendHttp(refId);
        await(reply);
        return reply;
    }

    @Test
    public void traceGivesIdIntervalAndDuration() throws Exception {
        register("REG-2026", "amy", "pw-1");
        Reply<TraceResponseData> reply = new Reply<>();
        TraceClient client = new TraceClient(app);
        client.setListener(new TraceServiceListener() {
            public void onResponse(TraceResponseData response) { reply.ok(response); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        // The test expects the trace id it sent to come back, with an interval of 5 and a duration
        // of 60.
        client.sendHttp("T-7", "1700000000000");
        await(reply);
        assertEquals("T-7", reply.value.getTraceId());
        assertEquals(5, reply.value.getIntv());
        assertEquals(60, reply.value.getDur());
    }

    @Test
    public void logoutClearsSettingsAndEndsTheSession() throws Exception {
        register("REG-2026", "amy", "pw-1");
        String oldKey = new ConfigPrefs(app).getStringPref("PrefMediationKey", "");
        Reply<Object> reply = new Reply<>();
        LogoutClient client = new LogoutClient(app);
        client.setListener(new LogoutServiceListener() {
            public void onResponse() { reply.ok("done"); }
            public void onErrorResponse(int code, String message) { reply.error(code, message); }
        });
        client.sendHttpLogout();
        await(reply);
        assertNull(reply.code);
        assertEquals("", new ConfigPrefs(app).getLoginName());

        // After logout, the connection and the old key are put back by hand. The refusal with
        // Invalid key then shows the session was ended on the server, not only in the local prefs.
        setup();
        new ConfigPrefs(app).setMediationKey(oldKey);
        Reply<ProfileResponseData> refused = viewProfile();
        assertEquals(Integer.valueOf(3), refused.code);
        assertEquals("Invalid key", refused.message);
    }

    @Test
    public void localProfileShowsTheStoredSettings() throws Exception {
        register("REG-2026", "amy", "pw-1");
        // ProfileInfo builds the profile from the stored settings without a request, so no await
        // is needed.
        ProfileResponseData profile = new ProfileInfo(app).getProfileInfo();
        assertEquals("amy", profile.getLoginInfo().getName());
        assertEquals("Amy Chan", profile.getName());
        assertEquals("AB-123", profile.getVehicleInfo().getNo());
        // The first battery alarm entry of the stored config is expected to be -1.
        assertEquals(Integer.valueOf(-1), profile.getConfigInfo().getAlarmInfo().getBattery().get(0));
    }

    @Test
    public void refusalsAndCallsBeforeSetup() throws Exception {
        Reply<RegisterResponseData> badKey = register("REG-wrong", "amy", "pw-1");
        assertEquals(Integer.valueOf(3), badKey.code);
        assertEquals("Invalid registration key", badKey.message);

        // Both ConfigPrefs and the raw preferences file named by Default.CONFIG_FILE_NAME are
        // emptied, so nothing from setup remains.
        new ConfigPrefs(app).clearAll();
        app.getSharedPreferences(com.torrozo.android.sdk.lib.local.data.Default.CONFIG_FILE_NAME, 0).edit().clear().commit();
        try {
            // With no stored settings the client throws InvalidSdkInitException while sending, so
            // no listener or await is involved.
            new LoginClient(app).sendHttpLogin(loginInfo("amy", "pw-1"));
            fail("login before setup");
        } catch (InvalidSdkInitException expected) {
        }
        try {
            new ViewProfileClient(app).sendHttp();
            fail("profile before login");
        } catch (InvalidSdkInitException expected) {
        }
    }
}
