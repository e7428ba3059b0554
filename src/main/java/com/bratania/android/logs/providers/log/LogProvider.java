/*
 * Serves the logs table through a ContentProvider with two URI shapes: the whole table, or a
 * single row by numeric id. Every data-changing method and query is synchronized on the provider
 * instance. They all reach the database through the LogHelper created in onCreate. insert stamps
 * both times, update refreshes the modification time, and query answers a _COUNT-only projection
 * with a one-row count cursor.
 */
package com.bratania.android.logs.providers.log;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bratania.android.logs.providers.BaseCols;
import com.bratania.android.logs.providers.DbUtils;

import java.util.Arrays;
import java.util.Date;

public class LogProvider extends ContentProvider {

	private LogHelper mDbHelper;
	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		// A null path matches the bare authority URI from genContentUri, and "#" matches one
		// numeric segment, as in URIs built from genContentIdUriBase.
		mUriMatcher.addURI(LogContract.getAuthority(getContext()), null,
				LogContract.URI_CONTENT);

		mUriMatcher.addURI(LogContract.getAuthority(getContext()), "#",
				LogContract.URI_CONTENT_ITEM);

		mDbHelper = new LogHelper(getContext());

		return true;
	}

	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		int count = 0;
		switch (mUriMatcher.match(uri)) {
		case LogContract.URI_CONTENT:
			count = db.delete(LogContract.TABLE_NAME, selection, selectionArgs);
			break;
		case LogContract.URI_CONTENT_ITEM:
			// The id comes from the last path segment, which the "#" pattern limits to digits; any
			// caller selection is ANDed onto it.
			String _where = BaseCols._ID + " = " + uri.getLastPathSegment();
			if (selection != null)
				_where += " AND " + selection;
			count = db.delete(LogContract.TABLE_NAME, _where, selectionArgs);
			break;
		}

		// Notifies when rows were removed, or whenever no selection was given, so clearing an
		// empty or unmatched URI still notifies.
		if (count > 0 || selection == null)
			getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		String ret = null;

		// Unmatched URIs return null.
		switch (mUriMatcher.match(uri)) {
		case LogContract.URI_CONTENT:
			ret = LogContract.CONTENT_TYPE;
			break;
		case LogContract.URI_CONTENT_ITEM:
			ret = LogContract.CONTENT_ITEM_TYPE;
			break;
		}

		return ret;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;

		// Only the table URI accepts inserts; row URIs and unknown URIs return null.
		if (mUriMatcher.match(uri) == LogContract.URI_CONTENT) {
			// One timestamp fills both missing columns, so a new row has equal creation and
			// modification times; values the caller supplied are kept.
			final long CURRENT_MILLIS = new Date().getTime();
			for (String c : new String[] { BaseCols._DATE_CREATED,
					BaseCols._DATE_MODIFIED })
				if (!values.containsKey(c))
					values.put(c, DbUtils.formatNumber(CURRENT_MILLIS));

			long id = mDbHelper.getWritableDatabase().insert(
					LogContract.TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure, leaving ret null, which Al.log treats
			// as no insert and skips trimming.
			if (id >= 0) {
				ret = ContentUris.withAppendedId(
						LogContract.genContentIdUriBase(getContext()), id);
				getContext().getContentResolver().notifyChange(ret, null);
			}
		}

		return ret;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(LogContract.TABLE_NAME);

		SQLiteDatabase db = null;
		Cursor ret = null;

		switch (mUriMatcher.match(uri)) {
		case LogContract.URI_CONTENT:
			// Only a projection of exactly {_count} takes this path; selection is ignored, and
			// setting db skips the general query below.
			if (Arrays.equals(projection,
					new String[] { BaseColumns._COUNT })) {
				db = mDbHelper.getReadableDatabase();
				ret = DbUtils.newCountCursor();
				((MatrixCursor) ret).addRow(new Object[] { DatabaseUtils
						.queryNumEntries(db, LogContract.TABLE_NAME) });
			}
			break;
		case LogContract.URI_CONTENT_ITEM:
			qb.appendWhere(BaseCols._ID + " = " + uri.getLastPathSegment());
			break;
		}

		if (TextUtils.isEmpty(sortOrder))
			sortOrder = LogContract.DEFAULT_SORT_ORDER;

		// db is still null unless the count path ran, so every other URI, including unmatched
		// ones, runs the builder query.
		if (db == null) {
			db = mDbHelper.getReadableDatabase();
			ret = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
		}

		if (ret != null)
			ret.setNotificationUri(getContext().getContentResolver(), uri);

		return ret;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		int ret = 0;

		// The modification time is always overwritten in the caller's values, even if the caller
		// supplied one.
		values.put(BaseCols._DATE_MODIFIED,
				DbUtils.formatNumber(new Date().getTime()));

		switch (mUriMatcher.match(uri)) {
		case LogContract.URI_CONTENT:
			ret = db.update(LogContract.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case LogContract.URI_CONTENT_ITEM:
			String _where = BaseCols._ID + " = " + uri.getLastPathSegment();
			if (selection != null)
				_where += " AND " + selection;
			ret = db.update(LogContract.TABLE_NAME, values, _where,
					selectionArgs);
			break;
		}

		// Observers are notified only when at least one row changed.
		if (ret > 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

}
