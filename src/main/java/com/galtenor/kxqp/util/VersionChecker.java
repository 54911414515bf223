package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionChecker {
    private static VersionChecker instance = null;
    private Context context;
    public static String versionCheckUrl = "https://server.example/chkversion.php";
    public static int checkMode = 1;
    private static String cachedKey = null;

    private VersionChecker(Context context) {
        this.context = context.getApplicationContext();
    }


    public static VersionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new VersionChecker(context);
        }
        return instance;
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        int versionCode = -1;
        try {
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }



}
