/*
 * Sets up log4j once, when the class is first loaded: the static block picks a "dgnss" folder
 * under Downloads, creates it if needed, and points one shared LogConfigurator at log.txt inside
 * it, with both a logcat appender and a rolling file appender. getLogger hands out named log4j
 * loggers that write through this setup. Any exception thrown inside configureLog4j is caught and
 * written to logcat, so it does not stop the class from loading.
 */
package com.torrozo.android.sdk.lib.log;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;
import com.torrozo.android.sdk.lib.service.App;

import java.io.File;
import java.util.Arrays;

public class Log4jHelper
{
    /**
     * Static initialisers run in source order, so this field must stay declared above the static
     * block; otherwise configure() would find it still null.
     */
    private static LogConfigurator mLogConfigurator = new LogConfigurator();

    static {
        configureLog4j();
    }

    private static void configureLog4j() {
        try {
            File f = null;

            // The two conditions are exact opposites, so f is always assigned. With no external
            // storage state it falls back to the data directory, and otherwise it uses the public
            // Downloads folder.
            if (Environment.getExternalStorageState() == null) {
                f = new File(Environment.getDataDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/dgnss");
                if (!f.exists())
                    f.mkdirs();
            } else if (Environment.getExternalStorageState() != null) {
                f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/dgnss");
                if (!f.exists())
                    f.mkdirs();
            }

            // Configure logger
            String fileName = f.getPath() + "/log.txt";
            // The chosen path is written to logcat because the file appender is not active yet.
            Log.i("torrozo_lib", "Log Path: " + fileName);

            if (App.getContext() != null) {
            }
            String logCatPattern = "%d [%c] : %m%n";
            int maxBackupSize = 10;
            // 1024 * 1024 * 10 = 10,485,760 bytes per file before it rolls over, with up to 10
            // backups kept (maxBackupSize).
            long maxFileSize = 1024 * 1024 * 10;
            String filePattern = "%d [%c] : %m%n";

            configure(fileName, filePattern, logCatPattern, maxBackupSize, maxFileSize);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Joins all stack frames into one string so the whole trace shows up under the library
            // tag in logcat.
            String error = Arrays.toString(ex.getStackTrace());
            if (error != null && !error.isEmpty())
                Log.e("torrozo_lib", "Log Error: " + error);
            else
                Log.e("torrozo_lib", "Log Fail");
        }
    }

    /**
     * The setters only store values. configure() must run last, because it builds and attaches the
     * appenders from whatever has been set.
     */
    private static void configure(String fileName, String filePattern, String logCatPattern, int maxBackupSize, long maxFileSize) {
        mLogConfigurator.setFileName(fileName);
        mLogConfigurator.setMaxFileSize(maxFileSize);
        mLogConfigurator.setFilePattern(filePattern);
        mLogConfigurator.setLogCatPattern(logCatPattern);
        mLogConfigurator.setMaxBackupSize(maxBackupSize);
        mLogConfigurator.setUseLogCatAppender(true);
        mLogConfigurator.setUseFileAppender(true);
        mLogConfigurator.configure();

    }

    /**
     * Calling this loads Log4jHelper, so the static setup has already run before the first logger
     * is returned.
     */
    public static org.apache.log4j.Logger getLogger(final String name)
    {
        return org.apache.log4j.Logger.getLogger(name);
    }
}
