package com.quavotec.iFast.utils;

import android.content.Context;

/**
 * What the app sells on Google Play, and the key its purchases are checked with.
 */
public final class GooglePlayStore {

    private GooglePlayStore() {
    }

    /** The in-app products. */
    public enum SKU {
        /** The full version: the tracker past the trial. */
        FULL_VERSION("fullversion_001", "iFastLite.full_version");

        /** The product id on Google Play. */
        public final String id;

        /** The password that the purchase's developer payload is encrypted with. */
        public final char[] password;

        SKU(String id, String password) {
            this.id = id;
            this.password = password.toCharArray();
        }
    }

    /**
     * The public licence key (Base64) that purchases are verified with. The project ships none,
     * so this is empty.
     */
    public static String getPublicLicenseKey(Context context) {
        return "";
    }
}
