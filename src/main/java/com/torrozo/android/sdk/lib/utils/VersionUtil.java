/*
 * Holds release metadata as static fields and builds a readable release log that includes the
 * current SupportMode flags.
 */
package com.torrozo.android.sdk.lib.utils;

import java.util.ArrayList;

public class VersionUtil {
    /*
     * Call to record release status
     */

    public static String VERSION_NAME = "2.6";
    public static int VERSION_CODE = 1;
    public static String buildDate = "2020-05-05";

    // Release logs
    public static String releaseLog() {
        String txt = "";
        ArrayList<String> log = new ArrayList<String>();
        log.add("Support Android 10 - Android ID");
        log.add("Vibration mode: "+SupportMode.vibration);
        log.add("Wifi mode: "+SupportMode.wifi);
        log.add("Buffer mode: "+SupportMode.buffer);
        // Each entry ends with a newline, so the four entries give four lines and a trailing
        // newline.
        for(int i = 0; i < log.size(); i++) {
            txt += log.get(i) + "\n";
        }

        return txt;
    }

    /**
     * Interface fields are implicitly public static final, so these flags are compile-time
     * constants.
     */
    public interface SupportMode {
        boolean vibration = true;
        boolean wifi = true;
        boolean buffer = true;
    }
    
}
