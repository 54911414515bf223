package com.galtenor.cloneapp;

import android.graphics.drawable.Drawable;

/**
 * App entry that adds a drawable icon and a position to BaseAppInfo.
 */
public class AppInfo extends BaseAppInfo {

	/** 应用的图标 */
	public Drawable icon2;
	
	public int position;
	
	/**
	 * Passes every argument unchanged to BaseAppInfo, in the same order.
	 */
	public AppInfo(String releasePkg, String appName, String sign, String icon,
            String sortLetters, int order, int hidden, int status, int nofity) {
        super(releasePkg, appName, sign, icon, sortLetters, order, hidden, status, nofity);
    }
}
