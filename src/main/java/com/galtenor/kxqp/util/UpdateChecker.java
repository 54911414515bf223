/*
 * Scans the app's per-space plugin folders and, for each listed package found there whose APK
 * location differs from what the system reports, reinstalls the system's copy into that space when
 * it carries 64-bit ARM libraries. checkPkgUpdate does the scan, either on the caller's thread or
 * on a new thread through checkPkgUpdateAsync, which the checking flag guards. checkNeedReMake
 * compares the PackageInfo from RemoteServiceProxy for a space with the one from the system
 * PackageManager, and checkArm defers to Arm64UpdateHelper.hasArm64Apk.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;

import java.io.File;

/**
 * 检查插件中apk是否需要升级的检测类
 */

public class UpdateChecker {

    private static UpdateChecker instance;
    private PackageManager packageManager;
    /**
     * Set before the worker thread starts and cleared when it ends; async calls made in between
     * are dropped, not queued.
     */
    private boolean checking;
    /**
     * Passed as the index to scan every space from 0 up to PlatSdk's current index instead of a
     * single one.
     */
    public static int NO_VERSION = -1;

    private UpdateChecker() {

    }

    public static UpdateChecker getInstance() {
        if (instance == null) {
            synchronized (UpdateChecker.class) {
                if (instance == null) {
                    instance = new UpdateChecker();
                }
            }
        }
        return instance;
    }


    /**
     * Runs synchronously on the caller's thread over GameUtil.ALL_SHARE_PACKAGES, with size passed
     * on as the space index.
     */
    public void checkPkgUpdate(Context context, int size) {
        checkPkgUpdate(context, GameUtil.ALL_SHARE_PACKAGES, size);
    }

    public void checkPkgUpdateAsync(final Context context, final String[] packages, final int index) {
        Log.d("CheckUpdateUtil", "checkPkgUpdateAsyn: ");
        if (!checking) {
            checking = true;
            new Thread() {
                @Override
                public void run() {
                    checkPkgUpdate(context, packages, index);
                    // This is reached only after a normal return; if checkPkgUpdate throws,
                    // checking stays true and later async calls do nothing.
                    checking = false;
                }
            }.start();
        }
    }

    /*检测apk是否为64位*/
    public boolean checkArm(Context context, String pkg) {
        boolean using64 = false;
        Log.d("CheckUpdateUtil", "checkArm: ");
        boolean b64 = Arm64UpdateHelper.hasArm64Apk(context, pkg);
        using64 = true == b64;
        Log.d("CheckUpdateUtil", "checkArm: pkg = " + pkg + " arm64 = " + b64 + " result = " + using64);
        return using64;
    }

    /*检测apk是否需要打包*/
    public boolean checkNeedReMake(Context context, String pkg, int index) {
        // Returns true when the system has the package and the space either lacks it or holds it
        // from a different sourceDir; returns false when the system lacks it or both paths match.
        // Lookup failures are logged and treated as a missing package.
        PackageInfo info = null;
        PackageInfo newInfo = null;
        try {
            info = RemoteServiceProxy.getInstance().getPackageInfo(index, pkg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The package manager is taken from the application context on first use and cached.
            if (packageManager == null) {
                packageManager = context.getApplicationContext().getPackageManager();
            }
            newInfo = packageManager.getPackageInfo(pkg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("CheckUpdateUtil", "checkNeedReMake: info = " + info+" newInfo = " + newInfo);
        if (info == null) {
            if (newInfo != null) {
                return true;
            }
        } else {
            if (newInfo != null) {
                if (!TextUtils.equals(newInfo.applicationInfo.sourceDir, info.applicationInfo.sourceDir)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public void checkPkgUpdateAsync(Context context, int index) {
        checkPkgUpdateAsync(context, GameUtil.ALL_SHARE_PACKAGES, index);
    }

    /*检测插件中的apk是否需要升级*/
    public void checkPkgUpdate(Context context, String[] paks, int index) {
        Log.d("CheckUpdateUtil", "checkPkgUpdate: ");
        if (GameUtil.isEnabled()) {
            GameUtil gameUtil = GameUtil.getIntance();
            gameUtil.attachContext(context);
            String pluginsFolder = "/data/data/" + context.getPackageName() + "/gameplugins/";
            int start;
            int end;
            // Example: index -1 with a current index of 2 scans gameplugins/, gameplugins/1/ and
            // gameplugins/2/, while index 1 scans only gameplugins/1/.
            if (index == NO_VERSION) {
                start = 0;
                end = PlatSdk.getCurrentIndex(context);
            } else {
                start = index;
                end = index;
            }

            for (int i = start; i <= end; i++) {
                String subFolder = "";
                // Space 0 uses the plugins folder itself; higher spaces use a numbered subfolder.
                if (i > 0) {
                    subFolder = i + "" + "/";
                }
                File finding = new File(pluginsFolder + subFolder);
                if (finding.exists()) {
                    for (String pkg : paks) {
                        File fil = new File(pluginsFolder + subFolder + pkg);
                        // A package is considered only if an entry named after it exists in that
                        // space's folder.
                        if (fil.exists()) {

                            boolean needRemake = checkNeedReMake(context, pkg, i);
                            Log.d("CheckUpdateUtil", "checkPkgUpdate: pkg =" + pkg + " reMake = " + needRemake);
                            if (needRemake) {

                                boolean is64 = checkArm(context, pkg);

                                if (is64) {
                                    String originPath = gameUtil.getInstalledApkPath(pkg);
                                    if (!TextUtils.isEmpty(originPath)) {
                                        File apkFile = new File(originPath);
                                        if (apkFile.exists()) {
                                            // Reinstalls from the system's current APK path into
                                            // space i; the boolean result is only logged.
                                            boolean result = PlatSdk.getInstance().installAppInSpace(context, originPath, false, i);
                                            Log.d("CheckUpdateUtil", "checkPkgUpdate: ret = " + result);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }
}
