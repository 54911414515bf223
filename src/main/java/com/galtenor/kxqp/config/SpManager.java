/*
 * Wraps SharedPreferences access behind a whitelist of preference file names, so every read and
 * write goes through getSpObject, which opens the named file from the application context only
 * when the name is listed in VALID_SP_NAMES. The put methods write a single key and commit it; the
 * get methods return the stored value or the caller's default. A null context, an empty name or an
 * unlisted name makes every write a silent no-op and every read return its default, and an
 * unlisted name also logs an error.
 */
package com.galtenor.kxqp.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class SpManager {
    /**
     * Any preference file a caller wants to use must be named here; every other name is rejected
     * by getSpObject and logged.
     */
    private static final String[] VALID_SP_NAMES = {
            "app_position",
            "admob_award",
            "free_vip_sp",
            "sundry_config",
            "splash_config_new",
            "permission_config",
            "check_notification_permission",
            "pl_version_config"
    };

    // Only preference files listed in VALID_SP_NAMES may be opened
    private static SharedPreferences getSpObject(Context context, String spName) {
        // Stays null for a null context, a null or empty name, or an unlisted name, and every
        // caller treats null as "skip the store".
        SharedPreferences spObject = null;
        if (context != null && !TextUtils.isEmpty(spName)) {
            List<String> validSpNames = Arrays.asList(VALID_SP_NAMES);
            if (validSpNames == null || validSpNames.contains(spName)) {
                // The file is opened from the application context, not from the passed context, so
                // the returned object does not depend on the caller's component.
                Context contextApplication = context.getApplicationContext();
                spObject = contextApplication.getSharedPreferences(spName, 0x4);
            } else {
                Log.e("SpManager", "getSpObject invalid " + spName);
            }
        }
        return spObject;
    }

    public static void putInt2(Context context, String spName, String key, int value) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            // commit writes synchronously on the calling thread, and its boolean success result is
            // discarded, so a failed write goes unnoticed.
            spObject.edit().putInt(key, value).commit();
        }
    }

    public static void putLong2(Context context, String spName, String key, long value) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            spObject.edit().putLong(key, value).commit();
        }
    }

    public static void putString2(Context context, String spName, String key, String value) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            spObject.edit().putString(key, value).commit();
        }
    }

    public static void putBoolean2(Context context, String spName, String key, boolean value) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            spObject.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * When the file cannot be opened the default comes back unchanged, so a caller cannot tell a
     * rejected file name from a missing key.
     */
    public static int getInt(Context context, String spName, String key, int defaultValue) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            return spObject.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static long getLong(Context context, String spName, String key, long defaultValue) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            return spObject.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns a boxed Boolean, but both paths produce a primitive, so the result is never null.
     */
    public static Boolean getBoolean(Context context, String spName, String key, boolean defaultValue) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            return spObject.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getString(Context context, String spName, String key, String defaultValue) {
        SharedPreferences spObject = getSpObject(context, spName);
        if (spObject != null) {
            return spObject.getString(key, defaultValue);
        }
        return defaultValue;
    }
}
