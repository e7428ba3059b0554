/*
 * Holds the names that the tracking content provider and its callers share: the table and column
 * names, the computed columns that appear only in report cursors, the two report actions, the URIs
 * and the MIME types. Every URI and type is built from the app's package name, so each one needs a
 * Context. Report URIs put the action in the path and pass the starting time as a query parameter.
 */
package com.quavotec.iFast.providers.tracking;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quavotec.iFast.providers.BaseCols;

public class TrackingContract implements BaseCols {
    /**
     * Suffix added to the package name to form the authority; it is also the table name.
     */
    private static final String AUTHORITY = "tracking";
    public static final String TABLE_NAME = AUTHORITY;

    public static final String COLUMN_FAST_TIME = "fast_time";
    public static final String COLUMN_CALORIES = "calories";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_BODY_FAT = "body_fat";

    /**
     * No table column has these names; the provider fills them in the rows of the MatrixCursor it
     * builds for an action URI.
     */
    public static final String EXTRA_COLUMN_TOTAL_FASTING_TIME = "extra_total_fasting_time";
    public static final String EXTRA_COLUMN_AVERAGE_FASTING_TIME = "extra_average_fasting_time";
    public static final String EXTRA_COLUMN_AVERAGE_BODY_FAT = "extra_average_body_fat";
    public static final String EXTRA_COLUMN_AVERAGE_CALORIES = "extra_average_calories";
    public static final String EXTRA_COLUMN_AVERAGE_WEIGHT = "extra_average_weight";

    /**
     * Query parameter that carries the starting time as a decimal long; the provider reads it back
     * with 0 as the default.
     */
    public static final String EXTRA_STARTING_TIME = "starting_time";

    public static final String ACTION_REPORT_FASTING_TIME = "report_fasting_time";
    public static final String ACTION_REPORT_WEEK_VIEW = "report_week_view";

    /**
     * Puts the newest tracking date first.
     */
    public static final String DEFAULT_SORT_ORDER = COLUMN_DATE + " DESC";

    /**
     * Order matters: report rows add their values in exactly this column order.
     */
    public static final String[] DEFAULT_COLUMNS_FOR_REPORT_FASTING_TIME = new String[]{"_id", COLUMN_CALORIES,
            COLUMN_DATE, COLUMN_FAST_TIME, COLUMN_WEIGHT, EXTRA_COLUMN_TOTAL_FASTING_TIME,
            EXTRA_COLUMN_AVERAGE_FASTING_TIME};

    public static final String[] DEFAULT_COLUMNS_FOR_REPORT_WEEK_VIEW = new String[]{"_id",
            EXTRA_COLUMN_AVERAGE_FASTING_TIME, EXTRA_COLUMN_AVERAGE_WEIGHT, EXTRA_COLUMN_AVERAGE_CALORIES,
            EXTRA_COLUMN_AVERAGE_BODY_FAT};

    /**
     * For package a.b this returns a.b.tracking, and the provider registers its UriMatcher
     * patterns under this same value.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + "." + AUTHORITY;
    }

    public static final Uri getContentUri(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(context)).build();
    }

    public static final Uri getContentIdUriBase(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(context)).build();
    }

    public static final Uri getUriForReportFastingTime(Context context, long startingDate) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(context))
                .appendPath("actions").appendPath(ACTION_REPORT_FASTING_TIME)
                .appendQueryParameter(EXTRA_STARTING_TIME, Long.toString(startingDate)).build();
    }

    public static final Uri getUriForReportWeekView(Context context, long startingTime) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(context))
                .appendPath("actions").appendPath(ACTION_REPORT_WEEK_VIEW)
                .appendQueryParameter(EXTRA_STARTING_TIME, Long.toString(startingTime)).build();
    }

    public static String getContentType(Context context) {
        return "vnd.android.cursor.dir/vnd." + context.getPackageName() + "." + AUTHORITY;
    }

    public static String getContentItemType(Context context) {
        return "vnd.android.cursor.item/vnd." + context.getPackageName() + "." + AUTHORITY;
    }

}
