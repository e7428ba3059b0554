package com.quavotec.iFast.providers.fast;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quavotec.iFast.providers.BaseCols;

/**
 * Contract defining fasts table
 */
public class FastContract implements BaseCols {
    private static final String AUTHORITY = "fast";
    /**
     * The same "fast" string is the table name and the last part of the authority.
     */
    public static final String TABLE_NAME = AUTHORITY; // table name identical with authority :)
    /**
     * The seeded rows give Sunday day_order 127, so this order lists Monday first and Sunday last.
     */
    public static final String DEFAULT_SORT_ORDER = FastContract.COLUMN_DAY_ORDER + " ASC";

    /**
     * Fake column to mark history date. Only for possibility to use history
     */
    public static final String EXTRA_COLUMN_DATE = "date";
    public static final String EXTRA_COLUMN_DONE = "done";

    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_DAY_ORDER = "day_order"; // As order of days is fixed, we may want to use another order (e.g. starting from monday)
    public static final String COLUMN_CHECKED = "checked";
    public static final String COLUMN_STARTING_TIME = "starting_time";
    public static final String COLUMN_DURATION = "duration";


    /**
     * @return content://<authority> uri base
     */
    public static final Uri getContentUri(Context ctx){
      return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(getAuthority(ctx)).build();
    }


    /**
     * This builds the same uri as getContentUri. The provider uses it as the base for single-item
     * uris.
     */
    public static final Uri getContentIdUriBase(Context ctx){
         return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(ctx))
                .build();
    }

    /**
     * The authority is prefixed with the package name, so it differs for each application id.
     */
    public static String getAuthority(Context ctx) {
        return ctx.getPackageName() + "." + AUTHORITY;
    }

    /**
     * @return mime type of list of items.
     */
    public static String getContentType(Context ctx){
        // The list and item MIME types share the package-prefixed authority suffix.
        return "vnd.android.cursor.dir/vnd." + ctx.getPackageName() + "." + AUTHORITY;
    }

    /**
     * @return mime type of single item.
     */
    public static String getContentItemType(Context ctx){
        return "vnd.android.cursor.item/vnd." + ctx.getPackageName() + "." + AUTHORITY;
    }
}
