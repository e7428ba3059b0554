/*
 * Creates and opens the SQLite file tracking.sqlite, which holds one tracking table, for the
 * provider's database helper. onCreate runs the CREATE TABLE statement once, when the file is new.
 * onUpgrade is empty, so raising DB_VERSION by itself leaves an existing table unchanged.
 */
package com.quavotec.iFast.providers.tracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavotec.iFast.providers.DbUtils;

public class TrackingHelper extends SQLiteOpenHelper {

    public static final String DATABASE_FILENAME = TrackingContract.TABLE_NAME + ".sqlite";

    public static final int DB_VERSION = 1;

    /**
     * The created and modified columns are TEXT, with a default from DbUtils.formatNumber, and the
     * week view reads date_created back with Long.parseLong. The date column has no default, so
     * every insert must supply it.
     */
    private static final String DB_CREATOR = "CREATE TABLE " + TrackingContract.TABLE_NAME + " ( " + TrackingContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TrackingContract.COLUMN_DATE_CREATED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0L, true) + ", "
            + TrackingContract.COLUMN_DATE_MODIFIED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0L, true)
            + ", "
            + TrackingContract.COLUMN_BODY_FAT + " REAL NOT NULL DEFAULT 0, "
            + TrackingContract.COLUMN_CALORIES + " INTEGER NOT NULL DEFAULT 0, "
            + TrackingContract.COLUMN_FAST_TIME + " INTEGER NOT NULL DEFAULT 0, "
            + TrackingContract.COLUMN_DATE + " INTEGER NOT NULL, " + TrackingContract.COLUMN_WEIGHT + " REAL NOT NULL DEFAULT 0" + " )";


    public TrackingHelper(Context context) {
        super(context, DATABASE_FILENAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATOR);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
