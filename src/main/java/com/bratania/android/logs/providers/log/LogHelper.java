/*
 * Creates the SQLite database behind LogProvider, in a file named through Env.getEnvName, holding
 * the single logs table. The CREATE statement is formatted once at class load from the contract's
 * column names. Both timestamps default to a quoted 20-digit zero string, and level defaults to
 * Log.DEBUG.
 */
package com.bratania.android.logs.providers.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratania.android.logs.Env;
import com.bratania.android.logs.providers.BaseCols;
import com.bratania.android.logs.providers.DbUtils;

/**
 * The <code>SQLiteOpenHelper</code> for log provider.
 * 
 */
public class LogHelper extends SQLiteOpenHelper {

	public static final String DB_FILENAME;
	public static final int DB_VERSION = 1;

	/**
	 * %4$s is formatNumber(0, true), the quoted zero-padded text, so a row inserted without
	 * timestamps sorts before every stamped row.
	 */
	private static final String DB_CREATOR = String
			.format("CREATE TABLE %1$s ("
					+ " %2$s INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " %3$s TEXT NOT NULL DEFAULT %4$s,"// date_created
					+ " %5$s TEXT NOT NULL DEFAULT %4$s,"// date_modified
					+ " %6$s INTEGER NOT NULL DEFAULT %7$d," + " %8$s TEXT,"
					+ " %9$s TEXT," + " %10$s TEXT" + ")",// throwable
					LogContract.TABLE_NAME, BaseCols._ID, BaseCols._DATE_CREATED,
					DbUtils.formatNumber(0, true), BaseCols._DATE_MODIFIED,
					LogContract.COLUMN_LEVEL, Log.DEBUG, LogContract.COLUMN_TAG,
					LogContract.COLUMN_MESSAGE, LogContract.COLUMN_THROWABLE);

	static {
		// Assigned in a static block after DB_CREATOR, but it depends only on Env, so the order
		// has no effect.
		DB_FILENAME = Env.getEnvName("logs.db");
	}

	public LogHelper(Context context) {
		super(context, DB_FILENAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATOR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
