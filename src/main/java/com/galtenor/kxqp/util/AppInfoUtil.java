/*
 * Checks whether an app is installed and finds its label and icon from its package name. The
 * PackageManager is kept in a static field on first use. isAppInstalled counts an app as installed
 * only when it has a launch intent, so an installed package with no launcher entry reports false.
 * getAppInfo scans the list of installed packages and falls back to the package name as the label,
 * with no icon, when nothing matches.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取程序的名称和图标
 *
 */
public class AppInfoUtil {
	private static String TAG = "A";
	private static PackageManager packageManager;

	/**
	 * 获取PackageManager
	 */
	public static PackageManager getPackageManager(Context c) {
		List<String> packages = new ArrayList<>();
		PackageManager packageManager = c.getPackageManager();
		return packageManager;
	}

	/**
	 * 判断指定包名的应用是否安装
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            要检测的包名
	 */
	public static boolean isAppInstalled(Context context, String name) {
		if (packageManager == null) {
			packageManager = getPackageManager(context);
		}
		boolean installed = false;
		try {
			// Any exception from the lookup leaves installed false.
			if (context.getPackageManager().getLaunchIntentForPackage(name) != null){
				installed = true;
			}
		} catch (Exception e) {
		}
		Log.d(TAG, "installed:" + installed);
		return installed;
	}

	public static AppInfo getAppInfo(Context c, String packageName) {
		if (packageManager == null) {
			packageManager = getPackageManager(c);
		}
		// Flag 0 asks for basic package info only; the whole list is scanned on each call.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		AppInfo appInfo = new AppInfo(packageName);
		// The label defaults to the package name and the icon stays null unless a matching package
		// is found.
		appInfo.label = packageName;
		for (PackageInfo packageInfo : packageInfos) {
			if (packageName.equals(packageInfo.packageName)) {
				Drawable icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
				String label = String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));

				appInfo.icon = icon;
				appInfo.label = label;
				break;
			}
			
		}
		return appInfo;
	}
}
