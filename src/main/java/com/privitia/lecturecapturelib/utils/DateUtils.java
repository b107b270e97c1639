/*
 * Formats the server's date strings for display. The server sends date-times as
 * "yyyy-MM-dd HH:mm:ss" (the format ScheduleActivity and LiveLectureAdapter parse too); today()
 * stores the same format, and a bare date "yyyy-MM-dd" (the "1970-01-01" default of
 * SharedPrefsUtils) is read as midnight of that day. Text that is neither is shown unchanged.
 */
package com.privitia.lecturecapturelib.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static final String TAG = "DateUtils";
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DATE = "yyyy-MM-dd";

    public static String today() {
        return new SimpleDateFormat(SERVER_DATE_TIME).format(new Date());
    }

    /**
     * Returns null when the text is in neither server format.
     */
    public static Date parseTime(String dateTime) {
        try {
            return new SimpleDateFormat(SERVER_DATE_TIME).parse(dateTime);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(SERVER_DATE).parse(dateTime);
            } catch (ParseException e1) {
                Log.e(TAG, "Unparseable date: " + dateTime);
                return null;
            }
        }
    }

    // e.g. "12 Mar 2019, 10:30 AM"
    public static String parseDate(String dateTime) {
        return format(dateTime, "dd MMM yyyy, hh:mm a");
    }

    // time is epoch milliseconds
    public static String parseDate(long time) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(new Date(time));
    }

    // Backpack file date, e.g. "12/03/2019"
    public static String parseDateNumeric(String dateTime) {
        return format(dateTime, "dd/MM/yyyy");
    }

    // e.g. "12 Mar 2019"
    public static String parseDateOnly(String dateTime) {
        return format(dateTime, "dd MMM yyyy");
    }

    // e.g. "10:30 AM"
    public static String parseTimeOnly(String dateTime) {
        return format(dateTime, "hh:mm a");
    }

    /**
     * Takes milliseconds (callers pass seconds * 1000); e.g. 3723000 gives "01:02:03".
     */
    public static String millisToHHMMSS(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private static String format(String dateTime, String pattern) {
        Date date = parseTime(dateTime);
        if (date == null)
            return dateTime;
        return new SimpleDateFormat(pattern).format(date);
    }
}
