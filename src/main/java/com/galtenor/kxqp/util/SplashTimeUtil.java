/*
 * Decides when a splash ad may be shown, using a start time stored in the adSwitcher preferences.
 * setSplashStartTime stores a clock time of today once. shouldShowSplashAd then moves that time by
 * whole intervals, in hours, relative to the last show and the current clock. It returns true when
 * the start point has passed and at least splashTimeout minutes have gone by since the last show.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class SplashTimeUtil {

    /**
     * startTime is minutes after midnight in local time: 630 gives hour 10 and minute 30, so today
     * at 10:30:00.000. The value is written only once, guarded by is_pri_minute_used.
     */
    public static void setSplashStartTime(Context context,int startTime){
        int version = Build.VERSION.SDK_INT;
        SharedPreferences preferences = context.getSharedPreferences("adSwitcher",
                (version < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean used = preferences.getBoolean("is_pri_minute_used",false);
        if(!used) {
            long curTime = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(curTime);
            int hour = startTime / 60;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, startTime - hour * 60);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long startMillis = c.getTimeInMillis();
            preferences.edit()
                    .putBoolean("is_pri_minute_used", true)
                    .putLong("splash_start_time", startMillis)
                    .commit();
        }

    }

    /**
     * interval is in hours and splashTimeout in minutes. A stored start of 0 means
     * setSplashStartTime never ran, so the result is false.
     */
    public static boolean shouldShowSplashAd(Context context, int interval, long lastShowTime, int splashTimeout) {
        boolean shouldShow = false;
        int version = Build.VERSION.SDK_INT;
        SharedPreferences preferences = context.getSharedPreferences("adSwitcher",
                (version < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        long startTime = preferences.getLong("splash_start_time",0);
        int oldInterval = preferences.getInt("splash_last_period",0);
        if(oldInterval!=interval){
            preferences.edit().putInt("splash_last_period",interval).commit();
        }
        // A changed interval is stored but takes effect on the next call: with 6 stored and 8
        // passed, 8 is saved and 6 is used now. With nothing stored the passed value is used, and
        // 12 when both are 0.
        interval = oldInterval == 0?interval:oldInterval;
        interval = interval == 0?12:interval;
        long curTime = System.currentTimeMillis();
        Log.v("SplashTimeUtil","cur minus start>>>>"
                +(curTime - startTime)/(1000 * 60));
        if(startTime > 0) {
            if(lastShowTime < startTime) {
                if(curTime >= startTime && (curTime - lastShowTime) >= splashTimeout * 60 * 1000) {
                    shouldShow = true;
                }
                // The clock is behind the last show by at least the timeout, so the start moves
                // back by whole intervals to before now. With a 12-hour interval and the start 30
                // hours ahead, 30/12+1 = 3 intervals (36 hours) leaves it 6 hours in the past.
                if(curTime < lastShowTime
                        && (lastShowTime - curTime) >= splashTimeout * 60 * 1000) {
                    long adjust = interval * ((startTime - curTime)
                            / (interval * 60 * 60 * 1000) + 1) * 60 * 60 * 1000;
                    startTime = startTime - adjust;
                    preferences.edit().putLong("splash_start_time",startTime).commit();
                    shouldShow = true;
                }
            } else {
                if(curTime < lastShowTime
                        && (lastShowTime - curTime) >= splashTimeout * 60 * 1000) {
                    if(curTime < startTime) {
                        long adjust = interval * ((startTime - curTime)
                                / (interval * 60 * 60 * 1000) + 1) * 60 * 60 * 1000;
                        startTime = startTime - adjust;
                        preferences.edit().putLong("splash_start_time",startTime).commit();
                    }
                    shouldShow = true;
                } else {
                    // Advances the start to the first boundary after the last show. With a 12-hour
                    // interval and the last show 13 hours after the start, (13/12+1)*12 = 24
                    // hours, which lands 11 hours after that show.
                    long addTime = ((lastShowTime - startTime)
                            /(interval * 60 * 60 * 1000) + 1) * interval * 60 * 60 * 1000;
                    startTime += addTime;
                    Log.v("SplashTimeUtil","nearest minus last>>>>"+(startTime - lastShowTime)/(1000 * 60));
                    preferences.edit().putLong("splash_start_time",startTime).commit();
                    if(curTime > startTime && (curTime - lastShowTime) >= splashTimeout * 60 * 1000) {
                        shouldShow = true;
                    }
                }
            }
        }
        return shouldShow;
    }
}
