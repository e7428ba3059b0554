/*
 * Creates the SQLite file for the fast table and seeds it with one row per day of week.
 * FastProvider obtains it through newDbHelper. The dates are zero-padded text and the day_order
 * values drive FastContract's default ascending sort.
 */
package com.quavotec.iFast.providers.fast;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavotec.iFast.providers.DbUtils;

import java.util.Calendar;

/**
 * Helper creating, opening db for fasts table.
 */
public class FastHelper extends SQLiteOpenHelper {
    private static final String DB_CREATOR = "CREATE TABLE " + FastContract.TABLE_NAME + " ( "
            + FastContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FastContract.COLUMN_DATE_CREATED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0L, true) + ", "
            + FastContract.COLUMN_DATE_MODIFIED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0L, true) + ", "
            + FastContract.COLUMN_CHECKED + " INTEGER NOT NULL DEFAULT 0, "
            + FastContract.COLUMN_DAY + " INTEGER NOT NULL, "
            + FastContract.COLUMN_DAY_ORDER + " INTEGER NOT NULL, "
            + FastContract.COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, "
            + FastContract.COLUMN_STARTING_TIME + " INTEGER NOT NULL DEFAULT 0"
            + ")";

    public static final String DATABASE_FILENAME = FastContract.TABLE_NAME + ".sqlite";
    /**
     * Changing this triggers onUpgrade, which has no body here.
     */
    public static final int DB_VERSION = 1;

    public FastHelper(Context context) {
        super(context, DATABASE_FILENAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table must exist before the seeding inserts below.
        db.execSQL(DB_CREATOR);
        // Create initial values for fast table (1 row per each day)
        ContentValues initialValues = new ContentValues();
        // One ContentValues is reused, and both keys are overwritten on each pass, so each insert
        // carries only the current day's values.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            initialValues.put(FastContract.COLUMN_DAY, day);
            // Every other day keeps its Calendar number as its order, and Sunday gets a value
            // larger than any of them. Under the ascending default sort, Monday (2) therefore
            // comes first and Sunday last.
            initialValues.put(FastContract.COLUMN_DAY_ORDER, day == Calendar.SUNDAY ? 0x7F : day); // Sunday is ordered last
            db.insert(FastContract.TABLE_NAME, null, initialValues);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
