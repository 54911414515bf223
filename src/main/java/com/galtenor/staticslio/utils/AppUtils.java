/*
 * Resolves an app identifier from StatisticsManager's static state, falling back to the context's
 * package name whenever that state is null.
 */
package com.galtenor.staticslio.utils;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;

public class AppUtils {

    /** 应用标识：initBasicInfo 给出的 bundle id，未给出时为包名 */
    public static String getAppKey(Context context) {
        return StatisticsManager.sBundleId != null ? StatisticsManager.sBundleId
                : context.getPackageName();
    }
}
