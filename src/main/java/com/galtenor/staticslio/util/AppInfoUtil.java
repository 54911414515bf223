/*
 * Delegates to NetworkHelper, so both report the same network type codes.
 */
package com.galtenor.staticslio.util;

import android.content.Context;

/** 当前网络类型，-1 表示无网络，取值同 {@link NetworkHelper#getNetworkType} */
public class AppInfoUtil {

    public static int getNetworkType(Context context) {
        return NetworkHelper.getNetworkType(context);
    }
}
