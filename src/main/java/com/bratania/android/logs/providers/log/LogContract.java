/*
 * Defines the log table's name, columns, level codes, MIME types and URI match codes. It also
 * builds content URIs from the app's package name, so each app using the library gets its own
 * authority. Level constants equal android.util.Log priorities, which Al maps to letters.
 */
package com.bratania.android.logs.providers.log;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bratania.android.logs.providers.BaseCols;

/**
 * The contract for log provider.
 * 
 */
public class LogContract implements BaseCols {

	public static final int LEVEL_ASSERT = Log.ASSERT;
	public static final int LEVEL_DEBUG = Log.DEBUG;
	public static final int LEVEL_ERROR = Log.ERROR;
	public static final int LEVEL_INFO = Log.INFO;
	public static final int LEVEL_VERBOSE = Log.VERBOSE;
	public static final int LEVEL_WARN = Log.WARN;

	public static final String AUTHORITY = "android-logs.log";

	/**
	 * Timestamps are stored as zero-padded text of equal length, so this text ordering matches
	 * numeric time order.
	 */
	public static final String DEFAULT_SORT_ORDER = _DATE_MODIFIED + " DESC";

	public static final String TABLE_NAME = "logs";

	public static final String COLUMN_LEVEL = "level";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_TAG = "tag";
	public static final String COLUMN_THROWABLE = "throwable";

	public static final String CONTENT_TYPE = String.format(
			"%s/vnd.group.pals.android.lib.logs.provider.log",
			ContentResolver.CURSOR_DIR_BASE_TYPE);
	public static final String CONTENT_ITEM_TYPE = String
			.format("%s/vnd.group.pals.android.lib.logs.provider.log",
					ContentResolver.CURSOR_ITEM_BASE_TYPE);

	/**
	 * Codes returned by LogProvider's UriMatcher: one for the whole table and one for a single row
	 * by id.
	 */
	public static final int URI_CONTENT = 0x1;
	public static final int URI_CONTENT_ITEM = 0x2;

	public static final String getAuthority(Context context) {
		// For example, package "com.example.app" gives authority
		// "com.example.app.android-logs.log".
		return context.getPackageName() + "." + AUTHORITY;
	}

	public static final Uri genContentUri(Context context) {
		return Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
				+ getAuthority(context));
	}

	public static final Uri genContentIdUriBase(Context context) {
		// Base to which LogProvider.insert appends the new row id to build the returned row URI.
		return Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
				+ getAuthority(context) + "/");
	}

	private LogContract() {
	}

}
