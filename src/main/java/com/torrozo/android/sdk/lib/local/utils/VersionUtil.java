/*
 * Tells whether the platform is API level 24 (Nougat) or newer.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.os.Build;

public class VersionUtil {
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
