package com.bratania.android.logs.providers;

import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

public class DbUtils {

	private DbUtils() {
	}

	public static String formatNumber(long number) {
		return formatNumber(number, false);
	}

	/**
	 * Formats number as a zero-padded 20-digit string.
	 * 
	 * @param escape
	 *            To escape the result or not ?
	 */
	public static String formatNumber(long number, boolean escape) {
		// For example, 1234 becomes "00000000000000001234". The fixed width keeps string
		// comparison in numeric order for non-negative values.
		String ret = String.format("%020d", number);
		return escape ? DatabaseUtils.sqlEscapeString(ret) : ret;
	}

	public static MatrixCursor newCountCursor() {
		// A one-column "_count" cursor, which the provider fills with a single row for count
		// queries.
		return new MatrixCursor(new String[] { BaseColumns._COUNT });
	}

}
