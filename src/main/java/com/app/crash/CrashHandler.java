/*
 * Process-wide uncaught exception handler. On the first crash it reads and clears the current game
 * entries in "gameInfo", and if the stored path names an existing APK file it marks and counts the
 * crash per package/version, broadcasts app-exit and status notices, and starts LBService with the
 * Throwable so a report gets uploaded. Whatever happens, it then kills its own process. init
 * installs it and must run before any crash it should catch.
 */
package com.app.crash;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * 全局捕获异常并上报
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Eager singleton; init installs this one instance.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    private Context                                  appContext     = null;
    private String                                  lastApkPath    = null;
    private String                                  lastGameId     = null;
    private String                                  lastGamePath   = null;
    /**
     * Handler that was installed before init; only checked for null before the process is killed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    // 防止重复处理异常
    private static boolean													sHandling = false;

    private CrashHandler() {
        super();
        Log.d("CrashHandler", "CrashHandler");
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context rather than the caller's, so the handler does not hold an
     * Activity.
     */
    public void init(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        appContext = context.getApplicationContext();
    }

    public void uncaughtException(Thread th, Throwable ex) {
    		// Static flag set on the first call, so a second crash, e.g. one thrown while
    		// reporting, only logs.
    		if (!sHandling) {
    			sHandling = true;
	        try {
	            String apkInfo = null;
	            String packageName = "";
	            Log.e("CrashHandler", "uncaughtException(): ex = " + ((ex != null) ? ex.toString() : "null"));
	            if(ex != null) ex.printStackTrace();
	            // MODE_MULTI_PROCESS on API 11+ rereads values written by other processes. The path
	            // is read from the "currentGamePath" key.
	            String currentGamePath =appContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("currentGamePath", null);
	            // Removes the current game id, path and process keys, each with its own commit, so
	            // the entry is gone even if later steps fail.
	            appContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameId").commit();
	            appContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGamePath").commit();
	            appContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameProcess").commit();

	            //当前启动的游戏有crash.
	            if ((currentGamePath != null) && (currentGamePath.length() > 0) && new File(currentGamePath).exists()) {
	                // "platform_apps" gets the package/version key set to 1; "platform_apps_count"
	                // adds one per crash, e.g. a third crash of pkg/1.0 stores 3.
	                SharedPreferences pref = appContext.getSharedPreferences("platform_apps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
	                SharedPreferences.Editor prefEdt = pref.edit();

	                PackageManager pm = appContext.getPackageManager();
	                PackageInfo pkgInfo = null;
	                
	                try {
	                	// Parses the APK file on disk, not an installed package; an exception
	                	// leaves pkgInfo and apkInfo null.
	                	pkgInfo = pm.getPackageArchiveInfo(currentGamePath, PackageManager.GET_ACTIVITIES);

	                } catch (Exception e) {
	                	e.printStackTrace();
	                }

	                if (pkgInfo != null) {
	                        ApplicationInfo apkAI = pkgInfo.applicationInfo;
	                        if (((Build.VERSION.SDK_INT >= 8)) && (apkAI != null)) {
	                                apkAI.sourceDir = currentGamePath;
	                                apkAI.publicSourceDir = currentGamePath;
	                        }
	                        if (apkAI != null) {
	                                // Label format is packageName/versionName, e.g. pkg/1.0.
	                                apkInfo = String.valueOf(apkAI.packageName) + "/"+ pkgInfo.versionName;
	                        }
	                        packageName = apkAI.packageName;
	                }

	                Log.e("CrashHandler", "uncaughtException(): apkInfo = " + apkInfo);
	                
	                if (apkInfo != null) {
	                    prefEdt.putInt(apkInfo, 1);
	                    prefEdt.commit();
	                }

	                if (apkInfo != null) {
	                    SharedPreferences packageCount = appContext.getSharedPreferences( "platform_apps_count", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	                    int count = packageCount.getInt(apkInfo, 0);
	                    packageCount.edit().putInt(apkInfo, count + 1).commit();
	                }
	                
	                // 游戏应用退出
	                Intent broad = new Intent(appContext.getPackageName() + ".action.appstate");
	                // Carries the APK path plus state and error extras to receivers of the
	                // appstate action.
	                broad.putExtra("apk", currentGamePath);
	                broad.putExtra("state", 2);
	                broad.putExtra("error", 1);
	                appContext.sendBroadcast(broad);
	                
	                // 通知统计退出
	                Intent broad1 = new Intent(appContext.getPackageName() + ".action.notifystatus");
	                broad1.putExtra("appInfo", apkInfo != null ? apkInfo : packageName);
	                broad1.putExtra("state", 1);
	                // setPackage limits delivery to receivers inside this app.
	                broad1.setPackage(appContext.getPackageName());
	                appContext.sendBroadcast(broad1);
	                
	                // 通知服务管理器进行异常处理
	                Intent broad2 = new Intent("com.galtenor.dualaid.action.appcrash");
	                // Explicit component starts LBService in this package, whose onStartCommand
	                // routes the appcrash action to handleCrashEvent.
	                broad2.setComponent(new ComponentName(appContext.getPackageName(), "com.android.ggapsvc.LBService"));
	                // Slashes become underscores because LBService builds its log file name from
	                // this label; e.g. pkg/1.0 becomes pkg_1.0.
	                broad2.putExtra("pkg", apkInfo != null ? apkInfo.replaceAll("/", "_") : packageName);
	                // The Throwable travels as a Serializable extra.
	                broad2.putExtra("exception", ex); // throwable
	                appContext.startService(broad2);
	            }

	            // Both branches kill the current process; System.exit runs only when no prior
	            // handler was captured.
	            if (defaultHandler != null) {
	                android.os.Process.killProcess(android.os.Process.myPid());
	            } else {
	                    android.os.Process.killProcess(android.os.Process.myPid());
	                    System.exit(0);
	            }
	        } catch (Exception e) {
	            // A failure while reporting still ends the process.
	            Log.d("CrashHandler", "e="+e);
	            android.os.Process.killProcess(android.os.Process.myPid());
	            System.exit(0);
	        }
	        // Reached only where killProcess returns.
	        ex.printStackTrace();
	} else {
		Log.d("CrashHandler", "uncaughtException already handled");
	}
    }
}
