package com.quavotec.iFast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: the user profile, the system values, the trial and the purchases. There is
 * one instance per app ({@link #getInstance(Context)}), kept in one SharedPreferences file. The
 * methods are synchronized, since loaders, AsyncTasks and IntentServices read it from worker
 * threads.
 * <p>
 * The profile and system values (the ones the settings screen edits) can be changed inside a
 * transaction: after {@link #beginTransaction()}, a value that is set is read back by its getter
 * but is only stored when {@link #endTransaction()} commits it. A transaction that is never ended
 * (the settings screen was left without a valid Back) is dropped by the next
 * {@link #beginTransaction()}. The trial, purchase and ad values are not part of a transaction:
 * they are stored at once, so a purchase made while the settings screen is open is never lost.
 */
public class Settings {

    /** The keys of third-party SDKs. */
    public static final class ThirdPartiesSDKs {
        /**
         * The Flurry API key. The project ships none, so it is empty and the activities never
         * start a Flurry session.
         */
        public static final String FLURRY_API_KEY = "";

        private ThirdPartiesSDKs() {
        }
    }

    private static final String PREFS_NAME = "settings";

    // profile: gender -1 unset, 0 male, 1 female; height in cm; weight in kg
    private static final String PKEY_PROFILE_NAME = "profile_name";
    private static final String PKEY_PROFILE_GENDER = "profile_gender";
    private static final String PKEY_PROFILE_AGE = "profile_age";
    private static final String PKEY_PROFILE_HEIGHT = "profile_height";
    private static final String PKEY_PROFILE_WEIGHT = "profile_weight";
    private static final String PKEY_PROFILE_MAINTENANCE_CALORIES = "profile_maintenance_calories";
    private static final String PKEY_PROFILE_ACTIVITY_LEVEL = "profile_activity_level";
    // system: weight system 0 metric, 1 imperial
    private static final String PKEY_SYS_WEIGHT_SYSTEM = "sys_weight_system";
    private static final String PKEY_SYS_NOTIFICATIONS = "sys_notifications";
    // trial, purchases and ads
    private static final String PKEY_FIRST_INSTALL_TIME = "first_install_time";
    private static final String PKEY_FULL_VERSION = "full_version";
    private static final String PKEY_AD_REMOVED = "ad_removed";
    private static final String PKEY_AD_COUNT = "ad_count";

    /** The profile's daily calories until the user sets their own; the activity level's lowest. */
    private static final int DEFAULT_MAINTENANCE_CALORIES = 2000;
    private static final int DEFAULT_ACTIVITY_LEVEL = 1;

    /** iFastApplication.showAd shows an interstitial when the counter reads 2: 0, 1, 2, 0, ... */
    private static final int AD_COUNT_CYCLE = 3;

    private static Settings sInstance;

    private final SharedPreferences mPrefs;

    /** The values set inside the open transaction; null when none is open. */
    private Map<String, Object> mPending;

    private Settings(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Settings(context);
        }
        return sInstance;
    }

    /* transactions */

    /**
     * Opens a transaction: the profile and system values set from now on are read back by the
     * getters, and are stored only by {@link #endTransaction()}. Values left by a transaction that
     * was never ended are dropped.
     */
    public synchronized void beginTransaction() {
        mPending = new HashMap<String, Object>();
    }

    /** Stores the values set since {@link #beginTransaction()} and closes the transaction. */
    public synchronized void endTransaction() {
        if (mPending == null) {
            return;
        }
        final SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, Object> entry : mPending.entrySet()) {
            put(editor, entry.getKey(), entry.getValue());
        }
        mPending = null;
        editor.apply();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
    }

    /** Sets a value that a transaction covers: kept pending while one is open. */
    private synchronized void setTransacted(String key, Object value) {
        if (mPending != null) {
            mPending.put(key, value);
        } else {
            setNow(key, value);
        }
    }

    /** Stores a value at once, whether or not a transaction is open. */
    private synchronized void setNow(String key, Object value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        put(editor, key, value);
        editor.apply();
    }

    private synchronized Object pending(String key) {
        return mPending == null ? null : mPending.get(key);
    }

    private synchronized int getInt(String key, int defValue) {
        final Object value = pending(key);
        return value != null ? (Integer) value : mPrefs.getInt(key, defValue);
    }

    private synchronized float getFloat(String key, float defValue) {
        final Object value = pending(key);
        return value != null ? (Float) value : mPrefs.getFloat(key, defValue);
    }

    private synchronized boolean getBoolean(String key, boolean defValue) {
        final Object value = pending(key);
        return value != null ? (Boolean) value : mPrefs.getBoolean(key, defValue);
    }

    private synchronized String getString(String key, String defValue) {
        final Object value = pending(key);
        return value != null ? (String) value : mPrefs.getString(key, defValue);
    }

    /* profile */

    public String getProfileName() {
        return getString(PKEY_PROFILE_NAME, "");
    }

    public void setProfileName(String name) {
        setTransacted(PKEY_PROFILE_NAME, name == null ? "" : name);
    }

    /** @return -1 when unset, 0 for male, 1 for female */
    public int getProfileGender() {
        return getInt(PKEY_PROFILE_GENDER, -1);
    }

    public void setProfileGender(int gender) {
        setTransacted(PKEY_PROFILE_GENDER, gender);
    }

    /** @return the age in years, 0 when unset */
    public int getProfileAge() {
        return getInt(PKEY_PROFILE_AGE, 0);
    }

    public void setProfileAge(int age) {
        setTransacted(PKEY_PROFILE_AGE, age);
    }

    /** @return the height in centimetres, 0 when unset */
    public float getProfileHeight() {
        return getFloat(PKEY_PROFILE_HEIGHT, 0f);
    }

    public void setProfileHeight(float centimeters) {
        setTransacted(PKEY_PROFILE_HEIGHT, centimeters);
    }

    /** @return the weight in kilograms, 0 when unset */
    public float getProfileWeight() {
        return getFloat(PKEY_PROFILE_WEIGHT, 0f);
    }

    public void setProfileWeight(float kilograms) {
        setTransacted(PKEY_PROFILE_WEIGHT, kilograms);
    }

    /** @return the daily maintenance calories, 2000 when unset */
    public int getProfileMaintenanceCalories() {
        return getInt(PKEY_PROFILE_MAINTENANCE_CALORIES, DEFAULT_MAINTENANCE_CALORIES);
    }

    public void setProfileMaintenanceCalories(int calories) {
        setTransacted(PKEY_PROFILE_MAINTENANCE_CALORIES, calories);
    }

    public int getProfileActivityLevel() {
        return getInt(PKEY_PROFILE_ACTIVITY_LEVEL, DEFAULT_ACTIVITY_LEVEL);
    }

    public void setProfileActivityLevel(int level) {
        setTransacted(PKEY_PROFILE_ACTIVITY_LEVEL, level);
    }

    /* system */

    /** @return 0 for metric (kg, cm), 1 for imperial (lb, feet); metric when unset */
    public int getSysWeightSystem() {
        return getInt(PKEY_SYS_WEIGHT_SYSTEM, 0);
    }

    public void setSysWeightSystem(int weightSystem) {
        setTransacted(PKEY_SYS_WEIGHT_SYSTEM, weightSystem);
    }

    /** @return whether fast-day notifications are posted; on when unset */
    public boolean getSysNotifications() {
        return getBoolean(PKEY_SYS_NOTIFICATIONS, true);
    }

    public void setSysNotifications(boolean on) {
        setTransacted(PKEY_SYS_NOTIFICATIONS, on);
    }

    /* trial, purchases and ads: stored at once */

    /** @return the first install time in ms since the epoch, 0 when unset */
    public synchronized long getFirstInstallTime() {
        return mPrefs.getLong(PKEY_FIRST_INSTALL_TIME, 0L);
    }

    public void setFirstInstallTime(long millis) {
        setNow(PKEY_FIRST_INSTALL_TIME, millis);
    }

    public synchronized boolean isFullVersion() {
        return mPrefs.getBoolean(PKEY_FULL_VERSION, false);
    }

    public void setFullVersion(boolean fullVersion) {
        setNow(PKEY_FULL_VERSION, fullVersion);
    }

    /** @return whether the ads were removed by a purchase */
    public synchronized boolean isNoAdVersion() {
        return mPrefs.getBoolean(PKEY_AD_REMOVED, false);
    }

    public void setAdRemoved(boolean removed) {
        setNow(PKEY_AD_REMOVED, removed);
    }

    /** @return the ad counter: 0, 1 or 2; an ad is due when it reads 2 */
    public synchronized int getAdCount() {
        return mPrefs.getInt(PKEY_AD_COUNT, 0);
    }

    /** Moves the ad counter on: 0, 1, 2, 0, ... */
    public synchronized void setAdCount() {
        setNow(PKEY_AD_COUNT, (getAdCount() + 1) % AD_COUNT_CYCLE);
    }

    /* signature */

    /**
     * The app's signing signature as a non-negative number: the first 8 bytes of the SHA-256 of
     * the first signing certificate, for {@link SimpleWeakEncryption.Base36#toBase36(long)}.
     *
     * @return the number, or 0 if the package has no signature
     */
    @SuppressWarnings("deprecation")
    public static long getSignature(Context context) {
        final Signature[] signatures;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
        if (signatures == null || signatures.length == 0 || signatures[0] == null) {
            return 0L;
        }

        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (digest[i] & 0xff);
        }
        return value & Long.MAX_VALUE;
    }
}
