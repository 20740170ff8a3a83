/*
 * Robolectric tests that call the SDK's utility and service classes from a host app's point of
 * view and check what they leave behind in the shadowed Android services. Each test first sets up
 * a shadow (telephony ids, a sensor, battery exemption, an installed package). It then calls the
 * SDK code with the test's Application as its context. Finally it reads back what the shadows
 * recorded: started services and activities, scheduled alarms, wake locks, logcat lines and files
 * written. The tests share no state beyond that Application, and the debug test puts the debug
 * flag back to 0 when it ends.
 */
package com.torrozo.android.sdk.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.local.utils.DualSimInfo;
import com.torrozo.android.sdk.lib.local.utils.ResolveAppInfo;
import com.torrozo.android.sdk.lib.local.utils.WifiScanner;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.service.CompassService;
import com.torrozo.android.sdk.lib.service.CoreService;
import com.torrozo.android.sdk.lib.service.WakefulReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;

/**
 * The wakeful receiver and the utilities, as a host app uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets this field afresh;
     * it is the context handed to every SDK class below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wakefulReceiverStartsTheServiceUnderAWakeLockAndRearmsItsAlarm() {
        // The time is taken before onReceive so the alarm can be bounded. With before = 10,500 ms,
        // the trigger must lie in 69,500–71,500 and be a whole second, so 70,000 or 71,000 pass.
        long before = System.currentTimeMillis();
        new WakefulReceiver().onReceive(app, new Intent(app, WakefulReceiver.class));

        // getNextStartedService takes the oldest started service off the shadow's queue. If the
        // receiver started nothing, it gives null and the next line fails with a
        // NullPointerException rather than an assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        // The wake lock must still be held after onReceive returns, so the receiver is expected to
        // leave releasing it to the started service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 59000 && alarm.getTriggerAtMs() <= before + 61000);
        // The trigger time is expected to be rounded to whole seconds, not to keep the
        // milliseconds of the current time.
        assertEquals(0, alarm.getTriggerAtMs() % 1000);
    }

    @Test
    public void compassReportsWholeDegreesAndNeedsTheSensor() {
        // With no orientation sensor registered yet, start must report false; a new CompassService
        // is built once the sensor exists.
        assertFalse(new CompassService(app).start());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        CompassService compass = new CompassService(app);
        // A one-element array lets the lambda write the result despite the effectively-final rule.
        // The value -1 marks that no reading has arrived.
        int[] degree = {-1};
        compass.setListener(value -> degree[0] = value);
        assertTrue(compass.start());
        SensorEvent event = SensorEventBuilder.newBuilder(orientation, new float[]{359.6f, 0, 0}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // 359.6 must give 360. Readings are expected to round to the nearest degree with no wrap
        // back to 0.
        assertEquals(360, degree[0]);
        compass.stop();
        // The compass object itself is checked as the listener, so it is expected to register
        // itself with the SensorManager and remove itself on stop.
        assertFalse(shadowOf(sensors).hasListener(compass));
    }

    @Test
    public void debugLogGoesToLogcatAndTheLogFileOnlyWithDebugOn() throws Exception {
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dgnss/log.txt");
        com.torrozo.android.sdk.lib.local.utils.ConfigPrefs prefs = new com.torrozo.android.sdk.lib.local.utils.ConfigPrefs(app);
        // Every setDebug here is followed by populateDefaults before the next Logger call; the
        // test relies on that pairing for the logger to see the new flag.
        prefs.setDebug(0);
        prefs.populateDefaults();
        Logger.Log("quiet line");

        prefs.setDebug(1);
        prefs.populateDefaults();
        Logger.Log("debug line 28");
        // readAllBytes throws if the file is missing, so the debug line must create
        // Downloads/dgnss/log.txt as well as append to it.
        String written = new String(Files.readAllBytes(log.toPath()));
        assertTrue(written.contains("debug line 28"));
        // The line logged while debug was 0 must be absent from the file, even though it was
        // logged first.
        assertFalse(written.contains("quiet line"));
        boolean logcat = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("torrozo_lib")) {
            logcat |= item.msg.contains("debug line 28");
        }
        assertTrue(logcat);
        // The flag is set back to 0 so that later logging does not keep writing to the file.
        prefs.setDebug(0);
        prefs.populateDefaults();
    }

    @Test
    public void deviceIdentityIsStableAndReadsBothSlots() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(0, "356938035643809");
        shadowOf(telephony).setDeviceId(1, "356938035643817");
        // a lookup refused for want of the permission is not kept as the instance
        shadowOf(telephony).setReadPhoneStatePermission(false);
        try {
            com.torrozo.android.sdk.lib.local.utils.DeviceIdentity.getInstance(app);
            org.junit.Assert.fail("read the device id without READ_PHONE_STATE");
        } catch (SecurityException expected) {
        }
        // Both the shadow's permission flag and the application's granted permission are set,
        // since the lookups may check either one.
        shadowOf(telephony).setReadPhoneStatePermission(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        String id = new DeviceIdentity(app).getUniqueDeviceId();
        assertNotNull(id);
        // Two separate DeviceIdentity instances must give the same id, and UniqueDeviceUtil with a
        // null argument must return it as its first element.
        assertEquals(id, new DeviceIdentity(app).getUniqueDeviceId());
        assertEquals(id, new UniqueDeviceUtil(app).getGenericUniqueId(null).get(0));

        DualSimInfo sims = new DualSimInfo(app);
        assertEquals("356938035643809", sims.getImei1());
        assertEquals("356938035643817", sims.getImei2());
        assertTrue(sims.hasDistinctImei2());
        assertEquals(2, new DeviceIdentity(app).getImeiList().size());
        // This getInstance call has to succeed and read slot 1's id, which it can only do if the
        // failed call above left nothing behind.
        com.torrozo.android.sdk.lib.local.utils.DeviceIdentity local = com.torrozo.android.sdk.lib.local.utils.DeviceIdentity.getInstance(app);
        assertEquals("356938035643817", local.getImei2());

        // the same id in both slots counts once
        shadowOf(telephony).setDeviceId(1, "356938035643809");
        // When slot 1 repeats slot 0's id, getImei2 gives null and the pair is not counted as
        // distinct.
        assertNull(new DualSimInfo(app).getImei2());
        assertFalse(new DualSimInfo(app).hasDistinctImei2());
        // A third slot's id is reported separately through getExtraImei.
        shadowOf(telephony).setDeviceId(2, "356938035643825");
        assertEquals("356938035643825", new DualSimInfo(app).getExtraImei());
    }

    @Test
    public void identityRules() {
        DeviceIdentity identity = new DeviceIdentity(app);
        // All zeros and the empty string are rejected. A 15-digit id passes, and so does a
        // 14-character value that contains a letter, so validity is not just "15 digits".
        assertFalse(identity.isValidImei("000000000000000"));
        assertTrue(identity.isValidImei("356938035643809"));
        assertTrue(identity.isValidImei("A1000041234567"));
        assertFalse(identity.isValidImei(""));
        // The built id must be exactly 15 characters and begin with "99".
        assertEquals(15, UniqueDeviceUtil.getBuildMixedID().length());
        assertTrue(UniqueDeviceUtil.getBuildMixedID().startsWith("99"));
    }

    @Test
    public void wifiRules() {
        // The expected channels follow from the arithmetic: 2412 → (2412−2407)/5 = 1; 2484 is the
        // special case 14; 4920 → (4920−4000)/5 = 184; 5180 → (5180−5000)/5 = 36.
        assertEquals(1, WifiScanner.frequencyToChannel(2412));
        assertEquals(14, WifiScanner.frequencyToChannel(2484));
        assertEquals(184, WifiScanner.frequencyToChannel(4920));
        assertEquals(36, WifiScanner.frequencyToChannel(5180));
        assertEquals(3, WifiScanner.frequencyToChannel(5955));
        // The text is expected in the form "<dBm> dBm > <label>". Only -50, -65 and -71 are
        // pinned, so the boundaries between labels are left open.
        assertEquals("-65 dBm > Fair", WifiScanner.describeSignal(-65));
        assertEquals("-50 dBm > Excellent", WifiScanner.describeSignal(-50));
        assertEquals("-71 dBm > Poor", WifiScanner.describeSignal(-71));
    }

    @Test
    public void batteryExemptionIsReportedOrRequested() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // When not exempt, the check returns false and also starts the system request screen for
        // this package, as a side effect of a plain query.
        assertFalse(new PowerUtil(app).isIgnoreBatteryControl());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(new PowerUtil(app).isIgnoreBatteryControl());
        // The earlier request was already taken off the queue at the first getNextStartedActivity,
        // so this null shows that the exempt case starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resolveAppInfoReadsAnInstalledApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.fleet";
        info.versionName = "3.1.4";
        info.versionCode = 314;
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // nonLocalizedLabel is set so the label resolves to "Fleet" without needing a string
        // resource.
        info.applicationInfo.nonLocalizedLabel = "Fleet";
        shadowOf(app.getPackageManager()).installPackage(info);

        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = info.packageName;
        resolve.activityInfo.name = "com.example.fleet.Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;

        // This local variable hides the field of the same name, so this.app is written out to pass
        // the Application.
        ResolveAppInfo app = new ResolveAppInfo(this.app, resolve);
        assertEquals("Fleet", app.getLabel());
        assertEquals("3.1.4", app.getVersionName());
        assertEquals(314, app.getVersionCode());
        assertEquals(1000L, app.getFirstInstallTime());
        assertEquals(2000L, app.getLastUpdateTime());
        // The component is expected to come from the activity's package and class name, not from
        // the package alone.
        assertEquals(new ComponentName("com.example.fleet", "com.example.fleet.Main"), app.getComponent());
        assertNotNull(app.getIcon());
    }

    @Test
    public void releaseLogListsTheSupportModes() {
        // The whole string is compared, including the trailing newline, so any change to a mode's
        // wording or order breaks this test.
        assertEquals("Support Android 10 - Android ID\nVibration mode: true\nWifi mode: true\nBuffer mode: true\n", VersionUtil.releaseLog());
    }
}
