/*
 * Tests that go through the ContentResolver to reach the fast-plan and tracking providers and
 * their two report URIs. The fields hold the resolver and the table URIs built from each contract.
 * count() asks for the _COUNT projection, and report() opens the fasting-time report for a start
 * time given in milliseconds. The static helpers day() and row() build the local-midnight times
 * and the tracking rows; TrackerTest uses row() as well.
 */
package com.quavotec.iFast.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 16: FastProvider and TrackingProvider through the content resolver, and the report URIs. */
public class ProvidersTest extends AppTestCase {

    /**
     * JUnit creates a new instance for each test, so these are resolved again every time.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri mFast = FastContract.getContentUri(RuntimeEnvironment.getApplication());
    private final Uri mTracking = TrackingContract.getContentUri(RuntimeEnvironment.getApplication());

    @Test
    public void fastTableIsSeededMondayFirstAndWorksByTableAndById() {
        // With no sort order given, the seeded rows come back Monday first.
        Cursor c = mResolver.query(mFast, null, null, null, null);
        int[] days = new int[7];
        for (int i = 0; c.moveToNext(); i++) {
            days[i] = c.getInt(c.getColumnIndex(FastContract.COLUMN_DAY));
        }
        c.close();
        // Calendar counts Sunday as 1 and Monday as 2, so Monday-first order reads 2 through 7 and
        // then 1.
        assertEquals("[2, 3, 4, 5, 6, 7, 1]", java.util.Arrays.toString(days));
        assertEquals(7, count(mFast, null));

        Uri sunday = ContentUris.withAppendedId(mFast, 1);
        ContentValues v = new ContentValues();
        v.put(FastContract.COLUMN_CHECKED, 1);
        v.put(FastContract.COLUMN_DURATION, 960);
        // An update by item URI changes just that one row.
        assertEquals(1, mResolver.update(sunday, v, null, null));
        c = mResolver.query(sunday, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Calendar.SUNDAY, c.getInt(c.getColumnIndex(FastContract.COLUMN_DAY)));
        assertEquals(960, c.getInt(c.getColumnIndex(FastContract.COLUMN_DURATION)));
        // The modified stamp is stored as a numeric string, so it is parsed before it is compared.
        assertTrue(Long.parseLong(c.getString(c.getColumnIndex(BaseCols.COLUMN_DATE_MODIFIED))) > 0);
        c.close();
        assertEquals(1, count(mFast, FastContract.COLUMN_CHECKED + "=1"));

        // Deleting by id removes one seeded day, which leaves 6.
        assertEquals(1, mResolver.delete(sunday, null, null));
        assertEquals(6, count(mFast, null));
    }

    @Test
    public void trackingInsertQueryUpdateDeleteStampDates() {
        // The insert returns the new row's item URI, and its id is 1 here.
        Uri item = mResolver.insert(mTracking, row(20240103, 0, 960, 72.5, 1800, 21.5));
        assertEquals(1, ContentUris.parseId(item));
        // Only the table uri takes inserts.
        assertNull(mResolver.insert(item, row(20240104, 0, 0, 1, 1, 1)));

        Cursor c = mResolver.query(item, null, null, null, null);
        assertTrue(c.moveToFirst());
        String created = c.getString(c.getColumnIndex(BaseCols.COLUMN_DATE_CREATED));
        // The created stamp is a 20-character string from the provider, and on insert the modified
        // stamp is set to the same value.
        assertEquals(20, created.length());
        assertEquals(created, c.getString(c.getColumnIndex(BaseCols.COLUMN_DATE_MODIFIED)));
        assertEquals(72.5, c.getDouble(c.getColumnIndex(TrackingContract.COLUMN_WEIGHT)), 0);
        c.close();

        mResolver.insert(mTracking, row(20240105, 0, 0, 70, 1500, 20));
        // Default order is newest date first.
        c = mResolver.query(mTracking, null, null, null, null);
        assertTrue(c.moveToFirst());
        // 20240105 comes first although it was inserted second.
        assertEquals(20240105, c.getInt(c.getColumnIndex(TrackingContract.COLUMN_DATE)));
        c.close();
        assertEquals(2, count(mTracking, null));
        // The selection is passed through, so only the 20240105 row matches.
        assertEquals(1, count(mTracking, "date >= 20240104"));

        ContentValues v = new ContentValues();
        v.put(TrackingContract.COLUMN_CALORIES, 2000);
        assertEquals(1, mResolver.update(mTracking, v, "date=20240103", null));
        assertEquals(1, count(mTracking, "calories=2000"));
        // The item URI (id 1, date 20240103) and the selection for 20240105 must both hold, so no
        // row is updated.
        assertEquals(0, mResolver.update(item, v, "date=20240105", null));

        assertEquals(1, mResolver.delete(item, null, null));
        // A table delete with no selection removes whatever is left, here the 20240105 row.
        assertEquals(1, mResolver.delete(mTracking, null, null));
        assertEquals(0, count(mTracking, null));
    }

    @Test
    public void fastingTimeReportFillsGapsPadsAndCutsAtSevenRows() {
        // 2024-01-01 is a Monday. Wednesday 16 h, Friday 18 h, and the next week's Tuesday 20 h.
        mResolver.insert(mTracking, row(20240103, 0, 16, 80, 1600, 20));
        mResolver.insert(mTracking, row(20240105, 0, 18, 79, 1800, 20));
        mResolver.insert(mTracking, row(20240109, 0, 20, 78, 2000, 20));

        // Gaps filled from Monday; the seventh row cuts off next Tuesday, left out of total and average.
        Cursor c = report(day(2024, 1, 1));
        // Seven rows from Monday 20240101: missing days are filled with 0, and next Tuesday would
        // be the eighth row, so it is cut off.
        assertEquals(7, c.getCount());
        int[] fast = {0, 0, 16, 0, 18, 0, 0};
        for (int i = 0; i < 7; i++) {
            c.moveToPosition(i);
            assertEquals(20240101 + i, c.getInt(2));
            assertEquals(fast[i], c.getInt(3));
            // Column 5 is the total over the week's records, 16 + 18 = 34, repeated on every row.
            assertEquals(34, c.getInt(5));
            // Column 6 averages over the 2 days that have records, 34 / 2 = 17, not over all seven
            // rows.
            assertEquals(17.0, c.getDouble(6), 1e-9);
        }
        c.moveToPosition(4);
        // Column 1 is calories and column 4 is weight, both from Friday's record.
        assertEquals(1800, c.getInt(1));
        assertEquals(79.0, c.getDouble(4), 0);
        c.close();

        // Next week: Monday filled, Tuesday's record, then padding to seven rows.
        c = report(day(2024, 1, 8));
        assertEquals(7, c.getCount());
        c.moveToPosition(1);
        assertEquals(20, c.getInt(3));
        c.moveToLast();
        // After Tuesday's record, rows are padded through Sunday 20240114 with fast time 0.
        assertEquals(20240114, c.getInt(2));
        assertEquals(0, c.getInt(3));
        assertEquals(20, c.getInt(5));
        // The only record gives a total of 20 and an average of 20 / 1.
        assertEquals(20.0, c.getDouble(6), 1e-9);
        c.close();

        c = report(day(2024, 2, 1));
        // With no record on or after the start, nothing is filled or padded and the report is
        // empty.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void weekViewAveragesLastWeekThisWeekAndOverall() {
        // One week in milliseconds; the L suffix keeps the product in long arithmetic.
        final long week = 7 * 24 * 3600 * 1000L;
        final long start = day(2024, 1, 8);
        // By date_created: last week [start - 1w, start), this week [start, start + 1w), the rest overall only.
        long[] created = {start - week - 1, start - week, start - 1, start, start + week - 1, start + week};
        int[] fast = {1, 10, 20, 30, 40, 50};
        for (int i = 0; i < created.length; i++) {
            // The dates differ but play no part in the grouping; each row's created stamp decides
            // which week it falls in.
            mResolver.insert(mTracking, row(20240101 + i, created[i], fast[i], 70 + i, 1000 * (i + 1), 10 + i));
        }

        Cursor c = mResolver.query(TrackingContract.getUriForReportWeekView(
                RuntimeEnvironment.getApplication(), start), null, null, null, null);
        assertEquals(3, c.getCount());
        // _id, fasting time, weight, calories, body fat
        double[][] expected = {
                {15, 71.5, 2500, 11.5},
                {35, 73.5, 4500, 13.5},
                {151 / 6.0, 72.5, 3500, 12.5}};
        for (int r = 0; r < 3; r++) {
            c.moveToPosition(r);
            // The _id column numbers the three rows 0, 1 and 2 in the order last week, this week,
            // overall.
            assertEquals(r, c.getLong(0));
            for (int k = 0; k < 4; k++) {
                assertEquals("row " + r + " column " + (k + 1), expected[r][k], c.getDouble(k + 1), 1e-9);
            }
        }
        c.close();
    }

    private Cursor report(long startingTime) {
        Cursor c = mResolver.query(TrackingContract.getUriForReportFastingTime(
                RuntimeEnvironment.getApplication(), startingTime), null, null, null, null);
        assertFalse(c.isClosed());
        return c;
    }

    private int count(Uri uri, String selection) {
        // The _COUNT projection returns one row whose first column is the number of matching rows.
        Cursor c = mResolver.query(uri, new String[]{BaseColumns._COUNT}, selection, null, null);
        assertTrue(c.moveToFirst());
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Midnight of the day, local time, in ms. */
    static long day(int year, int month, int dayOfMonth) {
        Calendar cal = Utils.Dates.getCalendar();
        // Calendar months are zero-based, hence month - 1.
        cal.set(year, month - 1, dayOfMonth, 0, 0, 0);
        // set() leaves the milliseconds untouched, so they are cleared separately to get an exact
        // midnight.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** A tracking row; a created stamp of 0 leaves date_created to the provider. */
    public static ContentValues row(int date, long created, int fastTime, double weight, int calories, double bodyFat) {
        ContentValues v = new ContentValues();
        v.put(TrackingContract.COLUMN_DATE, date);
        // 0 marks "not given"; any other value is stored in the provider's own number format.
        if (created != 0) {
            v.put(BaseCols.COLUMN_DATE_CREATED, DbUtils.formatNumber(created));
        }
        v.put(TrackingContract.COLUMN_FAST_TIME, fastTime);
        v.put(TrackingContract.COLUMN_WEIGHT, weight);
        v.put(TrackingContract.COLUMN_CALORIES, calories);
        v.put(TrackingContract.COLUMN_BODY_FAT, bodyFat);
        return v;
    }
}
