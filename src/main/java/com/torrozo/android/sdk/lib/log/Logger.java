/*
 * Each Log overload writes the message at info level to App.logger, but only when Default.debug is
 * 1 and the logger has been set. The tag and class arguments are ignored.
 */
package com.torrozo.android.sdk.lib.log;

import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.service.App;

public class Logger {

    public static void Log(String tag, String msg) {
        if (Default.debug == 1) {
            if (App.logger != null)
                App.logger.info(msg);
        }
    }
    public static void Log(String string) {
        if (Default.debug == 1) {
            if (App.logger != null)
                App.logger.info(string);
        }
    }

    public static void Log(Class<?> c, String string) {
        if (Default.debug == 1) {
            if (App.logger != null)
                App.logger.info(string);
        }
    }

}
