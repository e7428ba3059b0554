package com.quavotec.iFast.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * Shared provider over one table, after the log library's LogProvider. Subclasses register uri
 * code 1 for the whole table and code 2 for one row by numeric id, give the helper, the table,
 * the base of item uris and the default sort order; they may add codes of their own and handle
 * them in overrides, calling super for the rest. Writes and queries are synchronized on the
 * provider instance.
 */
public abstract class BaseProvider extends ContentProvider {

    /**
     * Uri code of the whole table.
     */
    protected static final int URI_TYPE_TABLE = 1;

    /**
     * Uri code of one row, the table uri plus its numeric id.
     */
    protected static final int URI_TYPE_ITEM = 2;

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mDbHelper;

    /**
     * Registers this provider's uris: code 1 for the table, code 2 for one row by id.
     */
    protected abstract void initUriMatcher(UriMatcher uriMatcher);

    protected abstract SQLiteOpenHelper newDbHelper();

    protected abstract String getTableName();

    /**
     * Base to which a new row's id is appended to give its uri.
     */
    protected abstract Uri getContentItemBaseUri();

    /**
     * Used whenever a query gives no sort order.
     */
    protected abstract String getDefaultSortOrder();

    @Override
    public boolean onCreate() {
        initUriMatcher(mUriMatcher);
        mDbHelper = newDbHelper();
        return true;
    }

    /**
     * @return the code the uri was registered with in initUriMatcher, or -1
     * ({@link UriMatcher#NO_MATCH}) for an unknown uri.
     */
    protected int getUriType(Uri uri) {
        return mUriMatcher.match(uri);
    }

    protected SQLiteOpenHelper getDbHelper() {
        return mDbHelper;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db;
        Cursor ret = null;

        switch (getUriType(uri)) {
            case URI_TYPE_TABLE:
                db = mDbHelper.getReadableDatabase();
                if (Arrays.equals(projection, new String[]{BaseColumns._COUNT})) {
                    // A table query whose projection is exactly {_count} gets a one-row count
                    // cursor of the rows the selection matches (all rows without one).
                    ret = DbUtils.newCountCursor();
                    ((MatrixCursor) ret).addRow(new Object[]{DatabaseUtils.queryNumEntries(
                            db, getTableName(), selection, selectionArgs)});
                } else {
                    ret = newQueryBuilder().query(db, projection, selection, selectionArgs,
                            null, null, sortOrderOrDefault(sortOrder));
                }
                break;

            case URI_TYPE_ITEM:
                db = mDbHelper.getReadableDatabase();
                ret = newQueryBuilder().query(db, projection, itemSelection(selection),
                        itemSelectionArgs(uri, selectionArgs), null, null,
                        sortOrderOrDefault(sortOrder));
                break;
        }

        // Unknown uris give no cursor.
        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return ret;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;

        // Only the table uri accepts inserts. Item or unknown uris return null.
        if (getUriType(uri) == URI_TYPE_TABLE) {
            values = values == null ? new ContentValues() : new ContentValues(values);
            final String now = DbUtils.formatNumber(new Date().getTime());
            // Both dates get the same millisecond stamp unless the caller supplied them.
            for (String c : new String[]{BaseCols.COLUMN_DATE_CREATED, BaseCols.COLUMN_DATE_MODIFIED}) {
                if (!values.containsKey(c)) {
                    values.put(c, now);
                }
            }

            final long id = mDbHelper.getWritableDatabase().insert(getTableName(), null, values);
            // SQLiteDatabase.insert returns -1 on failure, and no uri or notification follows.
            if (id >= 0) {
                ret = ContentUris.withAppendedId(getContentItemBaseUri(), id);
                getContext().getContentResolver().notifyChange(ret, null);
            }
        }

        return ret;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        int ret = 0;
        values = values == null ? new ContentValues() : new ContentValues(values);
        // Every update stamps date_modified, even when the caller passed one.
        values.put(BaseCols.COLUMN_DATE_MODIFIED, DbUtils.formatNumber(new Date().getTime()));

        switch (getUriType(uri)) {
            case URI_TYPE_TABLE:
                ret = mDbHelper.getWritableDatabase().update(getTableName(), values, selection,
                        selectionArgs);
                break;

            case URI_TYPE_ITEM:
                ret = mDbHelper.getWritableDatabase().update(getTableName(), values,
                        itemSelection(selection), itemSelectionArgs(uri, selectionArgs));
                break;
        }

        // Observers are notified only when at least one row changed.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        boolean matched = true;

        switch (getUriType(uri)) {
            case URI_TYPE_TABLE:
                count = mDbHelper.getWritableDatabase().delete(getTableName(), selection,
                        selectionArgs);
                break;

            case URI_TYPE_ITEM:
                count = mDbHelper.getWritableDatabase().delete(getTableName(),
                        itemSelection(selection), itemSelectionArgs(uri, selectionArgs));
                break;

            default:
                matched = false;
                break;
        }

        // A delete without a selection always notifies, even when no rows were removed. Unknown
        // uris delete nothing and notify nothing.
        if (matched && (count > 0 || selection == null)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    private SQLiteQueryBuilder newQueryBuilder() {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());
        return qb;
    }

    private String sortOrderOrDefault(String sortOrder) {
        return TextUtils.isEmpty(sortOrder) ? getDefaultSortOrder() : sortOrder;
    }

    /**
     * The row's id as a parameter, and the caller's selection, if any, on top of it.
     */
    private static String itemSelection(String selection) {
        final String where = BaseColumns._ID + " = ?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /**
     * The id from the uri's last segment first, then the caller's arguments.
     */
    private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
        final int extra = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[1 + extra];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }
}
