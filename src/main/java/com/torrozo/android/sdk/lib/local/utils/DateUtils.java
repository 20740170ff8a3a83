/*
 * Converts between epoch milliseconds and "yyyy-MM-dd HH:mm:ss" text in the default time zone, and
 * measures or compares times. Failures never reach the caller: formatting returns "", parsing
 * returns 0, differences return 0 and the comparison returns false.
 */
package com.torrozo.android.sdk.lib.local.utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatTime(long time) {

        try {
            // 格式化时间
            java.util.Date date = new java.util.Date(time);
            // A new formatter per call means callers on different threads share no formatter
            // state.
            Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static long parseTime(String time) {
        // Null or unparsable text returns 0, which cannot be told apart from the epoch itself.
        long timestamp = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            java.util.Date date = dateFormat.parse(time);
            timestamp = date.getTime();
        } catch (Exception ex) {
        }

        return timestamp;
    }

    public static long diffSeconds(String time1, String time2) {
        long diffTimeSec = 0;

        try {
            long startTime = parseTime(time1);
            long endTime = parseTime(time2);

            // If one string fails to parse, it counts as 0, so the result becomes the other time
            // in whole epoch seconds.
            diffTimeSec = Math.abs(startTime - endTime) / 1000;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return diffTimeSec;
    }

    public static long diffSeconds(long time1, long time2) {
        long diffTimeSec = 0;

        try {
            // Integer division truncates. For diffSeconds(1500, 4000), |1500 - 4000| = 2500 ms
            // gives 2 seconds.
            diffTimeSec = Math.abs(time1 - time2) / 1000;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return diffTimeSec;
    }

    public static boolean isBefore(Date currDate, long endTime) {
        boolean ret = false;
        try {
            Date endDate = new Date(endTime);

            // before is strict, so equal times give false. A null currDate throws inside the try
            // and also yields false.
            if (currDate.before(endDate)) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception ex) {
        }
        return ret;
    }
}
