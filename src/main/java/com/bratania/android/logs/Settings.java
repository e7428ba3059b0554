/*
 * Keeps the log record cap in a SharedPreferences file named through Env.getEnvName and opened
 * with MODE_MULTI_PROCESS. getMaxLogRecords returns 999 when nothing is stored, and
 * setMaxLogRecords writes synchronously with commit.
 */
package com.bratania.android.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	private Settings() {
	}

	@SuppressLint("InlinedApi")
	public static SharedPreferences p(Context context) {
		return context
				.getApplicationContext()
				.getSharedPreferences(
						Env.getEnvName("settings"),
						Context.MODE_MULTI_PROCESS);
	}

	private static final String PKEY_MAX_LOG_RECORDS = "max_log_records";

	public static void setMaxLogRecords(Context context, int i) {
		p(context).edit().putInt(PKEY_MAX_LOG_RECORDS, i).commit();
	}

	public static int getMaxLogRecords(Context context) {
		return p(context).getInt(PKEY_MAX_LOG_RECORDS, 999);
	}

}
