/*
 * Helpers shared by the content providers: zero-padded text formatting of numbers, a one-column
 * count cursor, week and day-order lookups through the ContentResolver, and parsing of long query
 * parameters. getWeekNo reads the tracking provider and getDayOrder reads the fast provider, so
 * both need those providers' authorities registered for the given Context. getDayOrder depends on
 * the rows FastHelper seeds, one per Calendar day of week.
 */
package com.quavotec.iFast.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Utils;

import java.util.Calendar;

/**
 * Some helper utils
 * for ContentProvider and stuff
 */
public class DbUtils {
    public static String formatNumber(long timeStamp){
        return formatNumber(timeStamp, false);
    }
    /**
     * Pads to 20 digits so text order matches numeric order, e.g. 5 becomes "00000000000000000005"
     * and sorts before "00000000000000000010". With escape set, the result is wrapped as an SQL
     * string literal, as FastHelper needs for column defaults.
     */
    public static String formatNumber(long timeStamp, boolean escape){
        //format with leading zeros so sorting on text will not result in:  1 10 2 3 4 ...
        String number = String.format("%020d", timeStamp);
        if (escape) number = DatabaseUtils.sqlEscapeString(number);

        return number;
    }

    /**
     * Cursor with only the _count column, for callers that report a row count.
     */
    public static MatrixCursor newCountCursor() {
        return new MatrixCursor(new String[]{BaseColumns._COUNT});
    }

    /**
     * Only static helpers, so no instances.
     */
    private DbUtils(){}


    public static int getWeekNo(Context context) {
        // "LIMIT 1" rides inside the sort order string so that only the earliest date_created row
        // comes back.
        Cursor results = context.getContentResolver().query(TrackingContract.getContentUri(context),
                new String[]{TrackingContract.COLUMN_DATE_CREATED},
                null, null, TrackingContract.COLUMN_DATE_CREATED + " ASC LIMIT 1");

        // A null cursor, no rows or any failure, such as an unparseable date string, all give week
        // 1.
        if (results == null) return 1;
        try {
            if (results.moveToFirst()) {
                Calendar calendar = Utils.Dates.getCalendar();
                Calendar firstCalendar = Utils.Dates.getCalendar();
                firstCalendar.setTimeInMillis(Long.parseLong(results.getString(0)));
                // Counts weekly steps from the start of the first entry's day until it is no
                // longer before the reference calendar. For example, a first entry 10 days back
                // steps to 3 days back (1), then 4 days ahead (2), giving 2.
                Utils.Dates.setToBeginOfDay(firstCalendar);
                int weekCount = 0;
                while (firstCalendar.before(calendar)) {
                    weekCount++;
                    firstCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                }
                return weekCount;
            } else return 1;
        } catch (Exception e) {
            return 1;
        } finally {
            results.close();
        }
    }

    public static int getDayOrder(Context context, int day) {
        Cursor c = context.getContentResolver().query(FastContract.getContentUri(context),
                new String[]{FastContract.COLUMN_DAY_ORDER},
                String.format("%s=%s", FastContract.COLUMN_DAY, day), null, null);
        if (c == null) return -1;
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            c.close();
        }
    }

    public static int getDayOrder(Context context, Calendar calendar) {
        // DAY_OF_WEEK runs from Calendar.SUNDAY to Calendar.SATURDAY, the same values FastHelper
        // stores in the day column.
        return getDayOrder(context, calendar.get(Calendar.DAY_OF_WEEK));
    }

    // MISC:
    public static long getLongQueryParam(Uri uri, String param, long defaultValue)
    {
        try {
            // A missing parameter gives null, and Long.parseLong(null) also throws
            // NumberFormatException, so absent and malformed values both fall back to
            // defaultValue.
            defaultValue = Long.parseLong(uri.getQueryParameter(param));
        }   catch (NumberFormatException e) {
            // do nothing, default value will be returned
        }

        return defaultValue;
    }
}
