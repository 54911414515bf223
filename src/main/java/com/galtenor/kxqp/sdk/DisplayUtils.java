package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.kxqp.util.DensityUtil;

/**
 * Screen size and dp conversion for views that call init once and then convert without a context.
 */
public class DisplayUtils {
    private static Context appContext;

    public static void init(Context context) {
        // The application context, so the static field keeps no activity alive.
        appContext = context.getApplicationContext();
    }

    public static int dip2px(float dp) {
        // appContext stays null until init has run, so init must come before the first dip2px.
        return DensityUtil.dip2px(appContext, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
