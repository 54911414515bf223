/*
 * Returns the device ANDROID_ID, read either straight from secure settings or through
 * UserInfoUtil's cached and persisted copy. Static flags pick the source and turn on
 * UserInfoUtil's debug logging.
 */
package com.galtenor.kxqp.util.androidid;

import android.content.Context;
import android.provider.Settings;

/**
 * 获取AndroidId的工具类
 */
public class AndroidIdHelper {
    /**
     * When true, getAndroidId goes through UserInfoUtil's memory cache, preferences and file
     * instead of reading the setting on each call.
     */
    public static boolean preferUserInfo = false;
    public static boolean debugEnabled = false;

    public static String getAndroidId(Context context) {
        String ret = null;
        if (context != null) {
            if (preferUserInfo) {
                ret = UserInfoUtil.getAndroidId(context);
            } else {
                ret = readAndroidId(context, true);
            }
        }

        return ret;
    }

    /**
     * fromSettings true reads the live setting, and false defers to UserInfoUtil; either way a
     * null context gives null.
     */
    public static String readAndroidId(Context context, boolean fromSettings) {
        String ret = null;
        if (fromSettings) {
            if (context != null)
                ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            if (context != null) {
                ret = UserInfoUtil.getAndroidId(context);
            }
        }

        return ret;
    }
}
