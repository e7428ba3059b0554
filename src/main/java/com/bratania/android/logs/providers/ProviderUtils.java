package com.bratania.android.logs.providers;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.net.Uri;

/**
 * Helpers over a provider of this library's kind (one table, _count projection, date columns).
 */
public class ProviderUtils {

	private ProviderUtils() {
	}

	/**
	 * Counts the rows behind {@code uri} through the provider's {_count} projection.
	 * 
	 * @return the number of rows, or 0 when the provider gives no cursor or no row.
	 */
	public static int getRecordCount(Context context, Uri uri) {
		final Cursor cursor = context.getContentResolver().query(uri,
				new String[] { BaseColumns._COUNT }, null, null, null);
		if (cursor == null)
			return 0;

		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes the single oldest row: the earliest {@code date_created}, and of rows created in the
	 * same millisecond the one inserted first (lowest id).
	 * 
	 * @param tableName
	 *            the provider's table, named in the sub-query that picks the row.
	 * @return how many rows were deleted (0 or 1).
	 */
	public static int deleteOldestRecord(Context context, Uri uri,
			String tableName) {
		final String selection = String.format(
				"%1$s IN (SELECT %1$s FROM \"%2$s\" ORDER BY %3$s ASC, %1$s ASC LIMIT ?)",
				BaseColumns._ID, tableName.replace("\"", "\"\""),
				BaseCols._DATE_CREATED);
		return context.getContentResolver().delete(uri, selection,
				new String[] { "1" });
	}

}
