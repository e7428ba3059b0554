/*
 * Adds creation and modification time column names to the standard _ID and _COUNT columns.
 */
package com.bratania.android.logs.providers;

import android.provider.BaseColumns;

public interface BaseCols extends BaseColumns {

	public static final String _DATE_CREATED = "date_created";
	public static final String _DATE_MODIFIED = "date_modified";

}
