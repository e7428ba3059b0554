package com.quavotec.iFast.providers.tracking;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quavotec.iFast.providers.BaseProvider;
import com.quavotec.iFast.providers.DbUtils;
import com.quavotec.iFast.utils.Utils;

import java.util.Calendar;

public class TrackingProvider extends BaseProvider {
    private static final String CLASSNAME = TrackingProvider.class.getName();

    /**
     * Code 1 is the bare authority, 2 a numeric id, and 3 any single segment after "actions/".
     * getType and query switch on these numbers.
     */
    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        // dir action
        uriMatcher.addURI(TrackingContract.getAuthority(getContext()), null, URI_TYPE_TABLE);
        // item action
        uriMatcher.addURI(TrackingContract.getAuthority(getContext()), "#", URI_TYPE_ITEM);
        // actions action
        uriMatcher.addURI(TrackingContract.getAuthority(getContext()), "actions/*", 3);
    }

    @Override
    protected SQLiteOpenHelper newDbHelper() {
        return new TrackingHelper(getContext());
    }

    @Override
    protected String getTableName() {
        return TrackingContract.TABLE_NAME;
    }

    @Override
    protected Uri getContentItemBaseUri() {
        return TrackingContract.getContentIdUriBase(getContext());
    }

    @Override
    protected String getDefaultSortOrder() {
        return TrackingContract.DEFAULT_SORT_ORDER;
    }

    @Override
    public String getType(Uri uri) {
        // Report URIs (code 3) get no MIME type, so this returns null for them.
        final String type;
        switch (getUriType(uri)) {
            case URI_TYPE_TABLE:
                type = TrackingContract.getContentType(getContext());
                break;
            case URI_TYPE_ITEM:
                type = TrackingContract.getContentItemType(getContext());
                break;
            default:
                type = null;
                break;
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;

        switch (getUriType(uri)) {
            case 3:
                final SQLiteQueryBuilder qb;
                final SQLiteDatabase db;
                final long startingTime;
                // The action name is the last path segment. An unknown name leaves result null.
                final String action = uri.getLastPathSegment();
                final String where, sortOrderLocal;

                result = null;
                qb = new SQLiteQueryBuilder();
                qb.setTables(getTableName());
                // 0L is passed as the fallback starting time.
                startingTime = DbUtils.getLongQueryParam(uri, TrackingContract.EXTRA_STARTING_TIME, 0L);

                if (TrackingContract.ACTION_REPORT_FASTING_TIME.equals(action)) {
                    // lets get last 7 records starting from date give in URI query param
                    where = TrackingContract.COLUMN_DATE + " >= " + Utils.Fasting.dateToTrackingDate(startingTime);
                    // The seven-argument query takes no limit, so LIMIT is appended to the ORDER
                    // BY text. This returns the first seven rows on or after the starting date,
                    // oldest first.
                    sortOrderLocal = TrackingContract.COLUMN_DATE + " ASC" + " LIMIT " + Utils.Dates.DAYS_PER_WEEK;
                    db = getDbHelper().getReadableDatabase();
                    final Cursor cursor = qb.query(db, null, where, null, null, null, sortOrderLocal);
                    // now lets build fasting time report
                    result = buildFastingTimeReportCursor(cursor, startingTime);
                } else if (TrackingContract.ACTION_REPORT_WEEK_VIEW.equals(action)) {
                    // lets select all rows. Filtering of useless data has to be done inside 'buildWeekViewReportCursor' method
                    db = getDbHelper().getReadableDatabase();
                    // All rows are read, and each row's week is decided from date_created.
                    final Cursor cursor = qb.query(db, null, null, null, null, null, null);
                    // now lets build week view report
                    result = buildWeekViewReportCursor(cursor, startingTime);
                }

                if (result != null) {
                    // The notification URI is the report URI itself, query included.
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }

                break;
            default:
                result = super.query(uri, projection, selection, selectionArgs, sortOrder);
                break;

        }

        return result;
    }

    /**
     * Builds a seven-day report: one row per day from the first day of the first record's week,
     * with zero rows where no record exists, padding after the last record, and the total and
     * average of recorded fasting times on every row. Null input gives null. An empty cursor gives
     * an empty report with no rows.
     */
    private Cursor buildFastingTimeReportCursor(Cursor cursor, long startingTime) {
        int totalFastingTime = 0;
        int totalFastingDay = 0;
        double averageFastingTime;
        MatrixCursor result;
        long id = 0;

        // lets build matrix cursor with all days including skipped ones
        if (cursor == null) {
            result = null;
        } else {
            // here we will hold data which is selected from database
            result = new MatrixCursor(TrackingContract.DEFAULT_COLUMNS_FOR_REPORT_FASTING_TIME);

            if (cursor.moveToFirst()) {
                final int iCalories = cursor.getColumnIndex(TrackingContract.COLUMN_CALORIES);
                final int iDate = cursor.getColumnIndex(TrackingContract.COLUMN_DATE);
                final int iFastingTime = cursor.getColumnIndex(TrackingContract.COLUMN_FAST_TIME);
                final int iWeight = cursor.getColumnIndex(TrackingContract.COLUMN_WEIGHT);

                // here we are init adding 'skipped' dates which do not have fasting records. We will fill fasting times with 0
                Calendar calPrevious = null;
                int currentDate;
                int previousDate = 0;

                // for the first record the calendar is moved back to the first day of its week
                do {
                    // First-pass rows leave the total and average columns unset. The second pass
                    // copies the rows and fills those two columns.
                    MatrixCursor.RowBuilder row;
                    currentDate = cursor.getInt(iDate);
                    // Reset on each pass. It stays null only when previousDate is negative, which
                    // skips gap filling.
                    calPrevious = null;

                    // add 'skipped' dates with 0 fasting time values
                    if (previousDate == 0) {
                        // For the first record, filling starts at the first day of its week, so
                        // earlier days of that week appear as zero rows.
                        calPrevious = Utils.Fasting.trackingDateToDate(currentDate);
                        Utils.Dates.adjustDayOfWeek(calPrevious, calPrevious.getFirstDayOfWeek());
                    } else if (previousDate > 0) {
                        // For later records, filling starts the day after the previous record, so
                        // only the days between the two are filled.
                        calPrevious = Utils.Fasting.trackingDateToDate(previousDate);
                        calPrevious.add(Calendar.DAY_OF_WEEK, 1);
                    }

                    if (calPrevious != null) {
                        // find out what date we have and compare it with previous date
                        // this should allow to find out how many days are skipped
                        final Calendar calCurrent = Utils.Fasting.trackingDateToDate(currentDate);

                        // Fills every day strictly before the current record's date and stops at
                        // seven rows.
                        while (calPrevious.compareTo(calCurrent) < 0 && result.getCount() < Utils.Dates.DAYS_PER_WEEK) {
                            // now lets add 0 fast time values for skipped days for current row as well
                            row = result.newRow();
                            // id
                            row.add(id++);
                            // calories
                            row.add(0);
                            // date
                            row.add(Utils.Fasting.dateToTrackingDate(calPrevious));
                            // fasting time
                            row.add(0);
                            // weight
                            row.add(0.0);
                            // rest of values will be added after calculation
                            // go to next day
                            calPrevious.add(Calendar.DAY_OF_WEEK, 1);
                        }

                        // Lets break loop if got 7 days
                        if (result.getCount() >= Utils.Dates.DAYS_PER_WEEK) {
                            // Breaking here drops the current record and all later ones, so they
                            // are also left out of the totals.
                            break;
                        }
                    }

                    previousDate = currentDate;

                    // add current fasting data record as this record was not skipped
                    final int currentFastingTime = cursor.getInt(iFastingTime);
                    // calculate average fasting values
                    totalFastingTime += currentFastingTime;
                    // Only real records count toward the average. Zero-filled days do not.
                    totalFastingDay++;
                    // add current date record
                    row = result.newRow();
                    // id
                    row.add(id++);
                    // calories
                    row.add(cursor.getInt(iCalories));
                    // date
                    row.add(currentDate);
                    // fasting time
                    row.add(cursor.getInt(iFastingTime));
                    // weight
                    row.add(cursor.getDouble(iWeight));

                } while (cursor.moveToNext());

                // The source cursor is closed here on the non-empty path, and in the else branch
                // when it is empty.
                cursor.close();

                // now we have all data calculated and now we need build new cursor with all calculated values as well

                // closed before this function returns
                final Cursor temp = result;

                // Ids restart at 0 because every row is copied into a new cursor.
                id = 0;

                // For example, with the week starting Monday and records on Wednesday (16) and
                // Friday (18), the rows are Mon 0, Tue 0, Wed 16, Thu 0, Fri 18, Sat 0, Sun 0,
                // with total 34 and average 17.0. The else branch only avoids division by zero.
                if (totalFastingDay > 0) {
                    averageFastingTime = (float) totalFastingTime / (float) totalFastingDay;
                } else {
                    averageFastingTime = totalFastingTime;
                }

                // re-read whole fast time column and fill rest of averaged data as well
                result = new MatrixCursor(TrackingContract.DEFAULT_COLUMNS_FOR_REPORT_FASTING_TIME);

                temp.moveToFirst();
                // get column indexes from temp cursor
                final int iTempCalories = temp.getColumnIndex(TrackingContract.COLUMN_CALORIES);
                final int iTempDate = temp.getColumnIndex(TrackingContract.COLUMN_DATE);
                final int iTempFastingTime = temp.getColumnIndex(TrackingContract.COLUMN_FAST_TIME);
                final int iTempWeight = temp.getColumnIndex(TrackingContract.COLUMN_WEIGHT);

                do {
                    // After the loop, previousDate holds the last row's date, and the padding
                    // below continues from it.
                    previousDate = temp.getInt(iTempDate);
                    // add average fasting time to all rows
                    final MatrixCursor.RowBuilder row = result.newRow();

                    // row id
                    row.add(id++);
                    // calories
                    row.add(temp.getInt(iTempCalories));
                    // date
                    row.add(previousDate);
                    // fasting time
                    row.add(temp.getInt(iTempFastingTime));
                    // weight
                    row.add(temp.getDouble(iTempWeight));
                    // total fasting time
                    row.add(totalFastingTime);
                    // average fasting time
                    row.add(averageFastingTime);

                } while (temp.moveToNext());

                temp.close();

                // Check if days are missing at the end of query
                if (result.getCount() < Utils.Dates.DAYS_PER_WEEK) {
                    // add additional rows with 0 values for fast time
                    final Calendar calPadding = Utils.Fasting.trackingDateToDate(previousDate);

                    // Adds the days after the last row until there are seven, each carrying the
                    // same total and average.
                    while (result.getCount() < Utils.Dates.DAYS_PER_WEEK) {
                        calPadding.add(Calendar.DAY_OF_WEEK, 1);
                        final MatrixCursor.RowBuilder row = result.newRow();

                        // row id
                        row.add(id++);
                        // calories
                        row.add(0);
                        // date
                        row.add(Utils.Fasting.dateToTrackingDate(calPadding));
                        // fasting time
                        row.add(0);
                        // weight
                        row.add(0.0);

                        // total fasting time
                        row.add(totalFastingTime);

                        // average fasting time
                        row.add(averageFastingTime);

                    }
                }
            } else {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds three rows. Id 0 holds averages for the week before startingTime, id 1 for the week
     * starting at startingTime, and id 2 for all rows. Each average divides by the row count of
     * its own window, and an empty window gives zeros. Null input gives null, and an empty cursor
     * gives no rows.
     */
    private Cursor buildWeekViewReportCursor(Cursor cursor, long startingTime) {

        final MatrixCursor result;

        if (cursor == null) {
            result = null;
        } else {
            result = new MatrixCursor(TrackingContract.DEFAULT_COLUMNS_FOR_REPORT_WEEK_VIEW);

            if (cursor.moveToFirst()) {
                double totalFastingTime = 0;
                double totalFastingDay = 0;
                double totalCalories = 0;
                double totalFastingTimeLastWeek = 0;
                double totalFastingDayLastWeek = 0;
                double totalCaloriesLastWeek = 0;
                double totalFastingTimeThisWeek = 0;
                double totalFastingDayThisWeek = 0;
                double totalCaloriesThisWeek = 0;
                double totalWeight = 0;
                double totalBodyFat = 0;
                double totalWeightLastWeek = 0;
                double totalBodyFatLastWeek = 0;
                double totalWeightThisWeek = 0;
                double totalBodyFatThisWeek = 0;
                long id = 0;

                // lets sort out what week we need to show in report now
                final Calendar cal = Utils.Dates.getCalendar();
                cal.setTimeInMillis(startingTime);
                // get last week date firstly
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                // Both windows are half-open. For example, with startingTime at Monday 00:00, last
                // week runs from the previous Monday up to that moment, and this week runs up to
                // but not including the next Monday.
                final long startingTimeLastWeek = cal.getTimeInMillis();
                // we need to add one more week to find out when this week ends
                cal.add(Calendar.WEEK_OF_MONTH, 2);
                final long endingTimeThisWeek = cal.getTimeInMillis();

                // columns indexes
                final int iCalories = cursor.getColumnIndex(TrackingContract.COLUMN_CALORIES);
                final int iDateCreated = cursor.getColumnIndex(TrackingContract.COLUMN_DATE_CREATED);
                final int iFastingTime = cursor.getColumnIndex(TrackingContract.COLUMN_FAST_TIME);
                final int iWeight = cursor.getColumnIndex(TrackingContract.COLUMN_WEIGHT);
                final int iBodyFat = cursor.getColumnIndex(TrackingContract.COLUMN_BODY_FAT);

                // LETS CALCULATE VALUES
                do {
                    final long dateCreated;
                    final int currentFastingTime, currentCalories;
                    final double currentWeight, currentBodyFat;
                    currentFastingTime = cursor.getInt(iFastingTime);
                    currentCalories = cursor.getInt(iCalories);
                    currentWeight = cursor.getDouble(iWeight);
                    currentBodyFat = cursor.getDouble(iBodyFat);
                    totalFastingDay++;
                    totalFastingTime += currentFastingTime;
                    totalCalories += currentCalories;
                    totalWeight += currentWeight;
                    totalBodyFat += currentBodyFat;
                    // now lets see where to plus this sum - in this week or last week :)
                    dateCreated = Long.parseLong(cursor.getString(iDateCreated));

                    // Rows at or after endingTimeThisWeek, or before startingTimeLastWeek, count
                    // only in the overall totals.
                    if (dateCreated >= startingTime) {
                        // THIS WEEK data
                        if (dateCreated < endingTimeThisWeek) {
                            totalFastingDayThisWeek++;
                            totalFastingTimeThisWeek += currentFastingTime;
                            totalCaloriesThisWeek += currentCalories;
                            totalWeightThisWeek += currentWeight;
                            totalBodyFatThisWeek += currentBodyFat;
                        }
                    } else if (dateCreated >= startingTimeLastWeek) {
                        // LAST WEEK
                        totalFastingDayLastWeek++;
                        totalFastingTimeLastWeek += currentFastingTime;
                        totalCaloriesLastWeek += currentCalories;
                        totalWeightLastWeek += currentWeight;
                        totalBodyFatLastWeek += currentBodyFat;
                    }
                } while (cursor.moveToNext());

                cursor.close();

                // add last week
                MatrixCursor.RowBuilder row = result.newRow();
                // row id
                row.add(id++);

                // Values go in DEFAULT_COLUMNS_FOR_REPORT_WEEK_VIEW order: fasting time, weight,
                // calories, then body fat.
                if (totalFastingDayLastWeek > 0) {
                    // average FAST TIME
                    row.add(totalFastingTimeLastWeek / totalFastingDayLastWeek);
                    // average WEIGHT
                    row.add(totalWeightLastWeek / totalFastingDayLastWeek);
                    // average CALORIES
                    row.add(totalCaloriesLastWeek / totalFastingDayLastWeek);
                    // average BODY FAT
                    row.add(totalBodyFatLastWeek / totalFastingDayLastWeek);
                } else {
                    // no input data in database :(
                    // average FAST TIME
                    // average WEIGHT
                    // average CALORIES
                    // average BODY FAT
                    row.add(0.0).add(0.0).add(0.0).add(0.0);
                }

                // add this week
                row = result.newRow();
                // row id
                row.add(id++);


                if (totalFastingDayThisWeek > 0) {
                    // average FAST TIME
                    row.add(totalFastingTimeThisWeek / totalFastingDayThisWeek);
                    // average WEIGHT
                    row.add(totalWeightThisWeek / totalFastingDayThisWeek);
                    // average CALORIES
                    row.add(totalCaloriesThisWeek / totalFastingDayThisWeek);
                    // average BODY FAT
                    row.add(totalBodyFatThisWeek / totalFastingDayThisWeek);
                } else {
                    // no input data in database :(
                    // average FAST TIME
                    // average WEIGHT
                    // average CALORIES
                    // average BODY FAT
                    row.add(0.0).add(0.0).add(0.0).add(0.0);
                }

                // add averages over all records
                row = result.newRow();
                // row id
                row.add(id++);

                if (totalFastingDay > 0) {
                    // average FAST TIME
                    row.add(totalFastingTime / totalFastingDay);
                    // average WEIGHT
                    row.add(totalWeight / totalFastingDay);
                    // average CALORIES
                    row.add(totalCalories / totalFastingDay);
                    // average BODY FAT
                    row.add(totalBodyFat / totalFastingDay);
                } else {
                    // no input data in database :(
                    // average FAST TIME
                    // average WEIGHT
                    // average CALORIES
                    // average BODY FAT
                    row.add(0.0).add(0.0).add(0.0).add(0.0);
                }
            } else {
                cursor.close();
            }
        }

        return result;
    }
}
