/*
 * Records log entries as rows in the library's log content provider and reads them back as text.
 * Each of the a, d, e, i, v and w pairs passes its level to log. log fills ContentValues and
 * inserts them through the ContentResolver. After a successful insert it trims the table once the
 * row count exceeds Settings.getMaxLogRecords. The printLogs overloads query every row and render
 * each one as level letter, date, tag and message, followed by any stored stack trace. They share
 * one SimpleDateFormat, so every overload that formats dates is synchronized on the class.
 */
package com.bratania.android.logs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bratania.android.logs.providers.BaseCols;
import com.bratania.android.logs.providers.ProviderUtils;
import com.bratania.android.logs.providers.log.LogContract;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Al {

	private Al() {
	}

	/**
	 * Turns android.util.Log priority values into the single letter printed at the start of each
	 * line; a level missing from the map yields null, which prints as "null".
	 */
	public static final SparseArray<Character> MAP_LOG_LEVELS;
	static {
		MAP_LOG_LEVELS = new SparseArray<>();
		MAP_LOG_LEVELS.put(LogContract.LEVEL_ASSERT, 'A');
		MAP_LOG_LEVELS.put(LogContract.LEVEL_DEBUG, 'D');
		MAP_LOG_LEVELS.put(LogContract.LEVEL_ERROR, 'E');
		MAP_LOG_LEVELS.put(LogContract.LEVEL_INFO, 'I');
		MAP_LOG_LEVELS.put(LogContract.LEVEL_VERBOSE, 'V');
		MAP_LOG_LEVELS.put(LogContract.LEVEL_WARN, 'W');
	}

	/**
	 * Each overload without a Throwable passes null, so no stack trace column is written for that
	 * entry.
	 */
	public static void a(Context context, Object tag, String msg,
			Object... params) {
		a(null, context, tag, msg, params);
	}

	public static void a(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_ASSERT, tag, msg, params);
	}

	public static void d(Context context, Object tag, String msg,
			Object... params) {
		d(null, context, tag, msg, params);
	}

	public static void d(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_DEBUG, tag, msg, params);
	}

	public static void e(Context context, Object tag, String msg,
			Object... params) {
		e(null, context, tag, msg, params);
	}

	public static void e(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_ERROR, tag, msg, params);
	}

	public static void i(Context context, Object tag, String msg,
			Object... params) {
		i(null, context, tag, msg, params);
	}

	public static void i(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_INFO, tag, msg, params);
	}

	public static void v(Context context, Object tag, String msg,
			Object... params) {
		v(null, context, tag, msg, params);
	}

	public static void v(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_VERBOSE, tag, msg, params);
	}

	public static void w(Context context, Object tag, String msg,
			Object... params) {
		w(null, context, tag, msg, params);
	}

	public static void w(Throwable t, Context context, Object tag,
			String msg, Object... params) {
		log(context, t, LogContract.LEVEL_WARN, tag, msg, params);
	}

	/**
	 * The context must be non-null, since the content resolver, the content URI and the record cap
	 * all come from it.
	 */
	private static void log(Context context, Throwable t, int logLevel,
			Object tag, String msg, Object... params) {
		final ContentValues cv = new ContentValues();
		cv.put(LogContract.COLUMN_LEVEL, logLevel);
		// String.valueOf stores a null tag as "null" and any other object as its toString.
		cv.put(LogContract.COLUMN_TAG, String.valueOf(tag));
		// msg is a format string only when params are given, so a '%' in a plain message stays as
		// it is. With params, a stray '%' throws IllegalFormatException.
		cv.put(LogContract.COLUMN_MESSAGE, params.length == 0 ? msg : String.format(msg, params));
		// Without a Throwable the throwable column is left out, so printLogs later finds it empty
		// and prints no trace.
		if (t != null)
			cv.put(LogContract.COLUMN_THROWABLE, printStackTrace(t).toString());

		// The count is taken after the insert, so with the default cap of 999 the insert that
		// makes 1000 rows triggers one deleteOldestRecord call; when insert returns null the &&
		// short-circuits and neither counting nor deleting runs.
		if (context.getContentResolver().insert(
				LogContract.genContentUri(context), cv) != null
				&& ProviderUtils.getRecordCount(context,
						LogContract.genContentUri(context)) > Settings
						.getMaxLogRecords(context))
			ProviderUtils.deleteOldestRecord(context,
					LogContract.genContentUri(context),
					LogContract.TABLE_NAME);
	}

	/**
	 * @see Throwable#printStackTrace()
	 */
	public static CharSequence printStackTrace(final Throwable t) {
		return printStackTrace(t, new StringBuilder());
	}

	/**
	 * 
	 * @see Throwable#printStackTrace()
	 * @return {@code buffer}
	 */
	public static CharSequence printStackTrace(final Throwable t,
			final StringBuilder buffer) {
		// Renders the trace into a StringWriter, appends it to the caller's buffer and returns
		// that same buffer so calls can be chained; the finally closes the PrintWriter even if
		// printing throws.
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			pw.flush();
			buffer.append(sw.toString());
		} finally {
			pw.close();
		}
		return buffer;
	}

	/**
	 * Charset name for getBytes in the OutputStream overload; an unknown name would throw
	 * UnsupportedEncodingException, an IOException that method already declares.
	 */
	private static final String UTF8 = "UTF-8";
	// Not thread-safe: the printLogs methods that share it are synchronized.
	private static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * No sort order is passed, so rows come in the provider's default order, newest modification
	 * first; a null cursor returns the buffer untouched.
	 */
	public static synchronized CharSequence printLogs(Context context, StringBuilder buffer) {
		Cursor cursor = context.getContentResolver().query(
				LogContract.genContentUri(context), null, null, null, null);
		if (cursor == null)
			return buffer;

		// Column indices start at -1 and are looked up on the first row, then reused for later
		// rows.
		int col_date_created = -1, col_level = -1, col_tag = -1, col_message = -1, col_throwable = -1;
		try {
			while (cursor.moveToNext()) {
				if (col_date_created < 0)
					col_date_created = cursor
							.getColumnIndex(BaseCols._DATE_CREATED);
				if (col_level < 0)
					col_level = cursor.getColumnIndex(LogContract.COLUMN_LEVEL);
				if (col_message < 0)
					col_message = cursor
							.getColumnIndex(LogContract.COLUMN_MESSAGE);
				if (col_tag < 0)
					col_tag = cursor.getColumnIndex(LogContract.COLUMN_TAG);
				if (col_throwable < 0)
					col_throwable = cursor
							.getColumnIndex(LogContract.COLUMN_THROWABLE);

				buffer.append(MAP_LOG_LEVELS.get(cursor.getInt(col_level)))
						.append('/');
				// date_created holds milliseconds as zero-padded text, for example
				// "00000000000000001234" parses to 1234, so parseLong restores the time before
				// formatting.
				buffer.append(
						LOG_DATE_FORMAT.format(new Date(Long.parseLong(cursor
								.getString(col_date_created))))).append('/');
				buffer.append(cursor.getString(col_tag)).append(": ");
				buffer.append(cursor.getString(col_message)).append('\n');
				String tmp = cursor.getString(col_throwable);
				// The trace is appended only when the column is neither null nor empty.
				if (!TextUtils.isEmpty(tmp))
					buffer.append(tmp).append('\n');
			}
		} finally {
			cursor.close();
		}

		return buffer;
	}

	/**
	 * Not synchronized itself, but it delegates to the synchronized overload, so the shared date
	 * format stays guarded.
	 */
	public static CharSequence printLogs(Context context) {
		return printLogs(context, new StringBuilder());
	}

	/**
	 * Writes the same line layout as the buffer overload, encoded as UTF-8 row by row; the stream
	 * is neither flushed nor closed, so the caller keeps ownership of it.
	 */
	public static synchronized void printLogs(Context context, OutputStream os)
			throws IOException {
		Cursor cursor = context.getContentResolver().query(
				LogContract.genContentUri(context), null, null, null, null);
		if (cursor == null)
			return;

		int col_date_created = -1, col_level = -1, col_tag = -1, col_message = -1, col_throwable = -1;
		try {
			while (cursor.moveToNext()) {
				if (col_date_created < 0)
					col_date_created = cursor
							.getColumnIndex(BaseCols._DATE_CREATED);
				if (col_level < 0)
					col_level = cursor.getColumnIndex(LogContract.COLUMN_LEVEL);
				if (col_message < 0)
					col_message = cursor
							.getColumnIndex(LogContract.COLUMN_MESSAGE);
				if (col_tag < 0)
					col_tag = cursor.getColumnIndex(LogContract.COLUMN_TAG);
				if (col_throwable < 0)
					col_throwable = cursor
							.getColumnIndex(LogContract.COLUMN_THROWABLE);

				// String.format renders a null level letter, tag or message as "null" rather than
				// throwing.
				os.write(String
						.format("%s/%s/%s: %s\n",
								MAP_LOG_LEVELS.get(cursor.getInt(col_level)),
								LOG_DATE_FORMAT.format(new Date(Long
										.parseLong(cursor
												.getString(col_date_created)))),
								cursor.getString(col_tag),
								cursor.getString(col_message)).getBytes(UTF8));
				String tmp = cursor.getString(col_throwable);
				if (!TextUtils.isEmpty(tmp))
					os.write((tmp + "\n").getBytes(UTF8));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same layout again, leaving character encoding, flushing and closing to the writer's owner.
	 */
	public static synchronized void printLogs(Context context, Writer writer)
			throws IOException {
		Cursor cursor = context.getContentResolver().query(
				LogContract.genContentUri(context), null, null, null, null);
		if (cursor == null)
			return;

		int col_date_created = -1, col_level = -1, col_tag = -1, col_message = -1, col_throwable = -1;
		try {
			while (cursor.moveToNext()) {
				if (col_date_created < 0)
					col_date_created = cursor
							.getColumnIndex(BaseCols._DATE_CREATED);
				if (col_level < 0)
					col_level = cursor.getColumnIndex(LogContract.COLUMN_LEVEL);
				if (col_message < 0)
					col_message = cursor
							.getColumnIndex(LogContract.COLUMN_MESSAGE);
				if (col_tag < 0)
					col_tag = cursor.getColumnIndex(LogContract.COLUMN_TAG);
				if (col_throwable < 0)
					col_throwable = cursor
							.getColumnIndex(LogContract.COLUMN_THROWABLE);

				writer.write(String
						.format("%s/%s/%s: %s\n",
								MAP_LOG_LEVELS.get(cursor.getInt(col_level)),
								LOG_DATE_FORMAT.format(new Date(Long
										.parseLong(cursor
												.getString(col_date_created)))),
								cursor.getString(col_tag),
								cursor.getString(col_message)));
				String tmp = cursor.getString(col_throwable);
				if (!TextUtils.isEmpty(tmp))
					writer.write(tmp + "\n");
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * 
	 * @return How many rows were deleted ?
	 */
	public static int clearLogs(Context context) {
		// A null selection deletes every row, and LogProvider.delete notifies observers even when
		// the table was already empty.
		return context.getContentResolver().delete(
				LogContract.genContentUri(context), null, null);
	}

}
