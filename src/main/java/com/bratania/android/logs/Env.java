/*
 * Holds library identity constants; getEnvName joins the library name, UID and a suffix with dots,
 * e.g. "android-logs.<UID>.settings".
 */
package com.bratania.android.logs;

public class Env {

	private Env() {
	}

	public static final String LIB_NAME = "android-logs";
	public static final String UID = "d30d1aaf-239b-4a51-8180-7952affd3396";

	public static final int LIB_VERSION_CODE = 8;
	public static final String LIB_VERSION_NAME = "1.4.1";

	public static final String getEnvName(CharSequence name) {
		return String.format("%s.%s.%s", LIB_NAME, UID, name);
	}

}
