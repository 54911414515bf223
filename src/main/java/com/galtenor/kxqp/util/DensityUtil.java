/*
 * Static helpers for display sizes. Every dp conversion goes through dip2px, and each screen-size
 * variant returns getScreenSize's string, so a change to either method changes all of its aliases.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.TypedValue;

import com.galtenor.kxqp.sdk.DisplayUtils;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * Converts dp to pixels and gives the screen size and the status bar height.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        // The int cast truncates instead of rounding: 1.5 dp at density 1.5 gives 2.25 px, and the
        // method returns 2.
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dipToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    /** "width,height" in pixels. */
    public static String getScreenSize(Context context) {
        // For a screen 1080 pixels wide and 1920 high, this returns "1080,1920".
        return DisplayUtils.getScreenWidth(context) + "," + DisplayUtils.getScreenHeight(context);
    }

    public static String getScreenSizeString(Context context) {
        return getScreenSize(context);
    }

    public static String getScreenResolution(Context context) {
        return getScreenSize(context);
    }

    public static int getStatusBarHeight(Context context) {
        // The context is not read here; the height comes from ResourceHelper alone.
        return ResourceHelper.getStatusBarHeight();
    }
}
