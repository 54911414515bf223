/*
 * Holds a package name with the label and icon found for it.
 */
package com.galtenor.kxqp.util;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public Drawable icon;
	public String label; // 名称
	public String packageName;
	
	public AppInfo(String packageName){
		this.packageName = packageName;
	}
	
}
