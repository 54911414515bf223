/*
 * Caches style integers from the "global_config" preferences in static fields, where -1 means not
 * loaded. Each reader looks up its key only while its field is -1, so a key that is absent stays
 * -1 and is read again on every call.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class StyleConfig {
	

	public static int defStyle = 0;
	public static int bannerStyle = -1;
	public static int displayStyle = -1;
	public static int fallbackStyle = -1;

	public static void loadDefStyle(Context context) {
		if (context != null) {
			if (defStyle == -1) {
				SharedPreferences prefs = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				defStyle = prefs.getInt("defStyle", -1);
			}
		}
	}
	
	/**
	 * Reloads defStyle from the "defStyle" key while it is -1, then returns 0 whatever was read.
	 */
	public static int loadStyle(Context context) {
		if (defStyle == -1 && context != null) {
			SharedPreferences prefs = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			defStyle = prefs.getInt("defStyle", -1);
		}

		return 0;
	}
	
	public static int getBannerStyle(Context context) {
		if (bannerStyle == -1 && context != null) {
			SharedPreferences prefs = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			bannerStyle = prefs.getInt("defBannerStyle", -1);
		}
		return bannerStyle;
	}
	
	public static int getDisplayStyle(Context context) {
		if (displayStyle == -1 && context != null) {
			SharedPreferences prefs = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			displayStyle = prefs.getInt("defDisplayStyle", -1);
		}
		return displayStyle;
	}
}
