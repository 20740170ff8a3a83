/*
 * Robolectric tests of the library's build setup. The first test checks the package name, target
 * SDK 29, and that CoreService, NmeaLocationService and LbsLocationService are registered with the
 * package manager. The second stores a URL, key and app id through SetupUtil, reads them back
 * through ConfigPrefs, and checks that no raw preference value contains the key or the host.
 */
package com.torrozo.android.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.service.CoreService;
import com.torrozo.android.sdk.lib.service.LbsLocationService;
import com.torrozo.android.sdk.lib.service.NmeaLocationService;
import com.torrozo.android.sdk.lib.utils.SetupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void manifestDeclaresPackageTargetAndServices() throws Exception {
        assertEquals("com.torrozo.android.sdk.lib", app.getPackageName());
        assertEquals(29, app.getApplicationInfo().targetSdkVersion);
        PackageManager pm = app.getPackageManager();
        for (Class<?> service : new Class<?>[]{CoreService.class, NmeaLocationService.class, LbsLocationService.class}) {
            // getServiceInfo throws NameNotFoundException for a service missing from the manifest,
            // so the test fails here, before assertNotNull is reached.
            ServiceInfo info = pm.getServiceInfo(new android.content.ComponentName(app, service), 0);
            assertNotNull(info);
        }
    }

    @Test
    public void setupConnectionIsStoredEncryptedAndReadBack() {
        SetupUtil setup = new SetupUtil(app);
        setup.setupConnection("http://127.0.0.1:8080", "service-key-1");
        setup.setupAppId("app-7");

        ConfigPrefs prefs = new ConfigPrefs(app);
        assertEquals("http://127.0.0.1:8080", prefs.getServiceUrl());
        assertEquals("service-key-1", prefs.getServiceKey());
        assertEquals("app-7", prefs.getAppId());

        // Reads the raw preferences file directly, bypassing ConfigPrefs, so the plain strings
        // must appear only after ConfigPrefs decodes them.
        Map<String, ?> stored = app.getSharedPreferences(Default.CONFIG_FILE_NAME, Context.MODE_PRIVATE).getAll();
        for (Object value : stored.values()) {
            // Both the whole key and the host part of the URL are checked, so storing either of
            // them in plain text fails the test.
            assertFalse(String.valueOf(value).contains("service-key-1"));
            assertFalse(String.valueOf(value).contains("127.0.0.1"));
        }
    }
}
