/*
 * Resolves configuration values through the package manager with a channel fallback. Exposes
 * device identifiers held in StatisticsManager's static fields, and checks values before they are
 * merged.
 */
package com.galtenor.staticslio.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.util.NetworkHelper;

public class CommonUtils {

    private static final String TAG = "staticslio";

    public static void logError(Exception e) {
        Log.e(TAG, "error", e);
    }

    public static void logDebug(String tag, String msg) {
        NetworkHelper.logD(tag, msg);
    }

    /**
     * "VersionCode" 为应用版本号；其余为 manifest 的 meta-data，
     * 没有 MainChId 时取 initBasicInfo 给出的渠道号。
     */
    public static String getConfigValue(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            // Checked before meta-data, so a meta-data key called VersionCode is never read.
            if ("VersionCode".equals(key)) {
                return String.valueOf(pm.getPackageInfo(context.getPackageName(), 0).versionCode);
            }
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                // String.valueOf turns numeric meta-data into text, so an integer 5 becomes "5".
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            logError(e);
        }
        // Reached on a missing key and after any logged exception. Only MainChId has a fallback;
        // every other key gives null.
        return "MainChId".equals(key) ? StatisticsManager.sChannel : null;
    }

    public static String getImei() {
        return StatisticsManager.sImei;
    }

    public static String getAndroidId() {
        return StatisticsManager.sAndroidId;
    }

    public static String getSimSerial() {
        return StatisticsManager.sSimSerial;
    }

    public static int formatId(int id) {
        return BaseBean.getRealId(id);
    }

    public static int getNetworkType(Context context) {
        return NetworkHelper.getNetworkType(context);
    }

    /** 可合并的值：非空、不是 "null"，数值类型须能解析 */
    public static boolean isValidValue(String value, Class type) {
        // The literal text "null", which String.valueOf writes for a null, counts as empty.
        if (TextUtils.isEmpty(value) || "null".equals(value)) {
            return false;
        }
        try {
            // Other types only need to be non-empty: "12x" is rejected for int.class but accepted
            // for String.class.
            if (type == int.class) {
                Integer.parseInt(value);
            } else if (type == long.class) {
                Long.parseLong(value);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
