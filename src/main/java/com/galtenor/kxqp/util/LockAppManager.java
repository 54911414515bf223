/*
 * Stores the locked apps as one comma-separated string under "lock_app_package" in the "lock_app"
 * shared preferences. Each entry is a key from getLockKey: the package name, an underscore and the
 * uid, for example "com.example.app_3". isLocked scans the split string, lockApp adds a key that
 * is not yet present, unlockApp removes the first matching key, and removeLockByPackage removes
 * every uid of one package. Each change reads and rewrites the whole string with commit. lockApp
 * and unlockApp are synchronized on the instance.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

/**
 * 应用锁相关
 *
 */
public class LockAppManager {

    private static final String PREFS_LOCK_APP = "lock_app";
    private static final String PREFS_LOCK_APP_PACKAGE = "lock_app_package";
    private static LockAppManager sInstance = null;

    private SharedPreferences getPrefs(Context context) {
        // On API 11 and later, MODE_MULTI_PROCESS makes the preferences reload, so changes from
        // other processes are seen.
        return context.getSharedPreferences(PREFS_LOCK_APP, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    private LockAppManager() {
        
    }
    
    public static LockAppManager getInstance() {
        if(sInstance == null) {
            synchronized(LockAppManager.class) {
                if(sInstance == null) {
                    sInstance = new LockAppManager();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Returns null when the package name is null or empty, and every caller then treats the app as
     * unlockable and unlocked.
     */
    public String getLockKey(GaltenorAppInfo galtenorAppInfo) {
        String data = galtenorAppInfo.getAppPackageName();
        if(TextUtils.isEmpty(data)) {
            return null;
        }
        return data + "_" + galtenorAppInfo.getUid();
    }

    /**
     * Clears every entry whose package part equals packageName. This removes all uids of that
     * package.
     */
    public void removeLockByPackage(Context context, String packageName) {
        SharedPreferences appLockPrefs = context.getSharedPreferences(PREFS_LOCK_APP, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String packages = appLockPrefs.getString(PREFS_LOCK_APP_PACKAGE, "");
        // Splitting an empty string gives one empty element, so the loop below runs once and
        // matches nothing.
        String[] lockedPackageArr = packages.split(",");
        if(!TextUtils.isEmpty(packageName) && lockedPackageArr != null && lockedPackageArr.length != 0) {
            boolean modified = false;
            for(int i = 0; i < lockedPackageArr.length; i++) {
                // An entry matches only if it starts with the package name plus "_" and its last
                // underscore comes right after the package name. For package "com.a", "com.a_7"
                // matches, but "com.a_b_7" does not, because it belongs to package "com.a_b".
                if (lockedPackageArr[i].startsWith(packageName + "_") && lockedPackageArr[i].lastIndexOf('_') == packageName.length()) {
                    // Blanked slots are skipped when the string is rebuilt below.
                    lockedPackageArr[i] = "";
                    modified = true;
                }
            }
            if(modified) {
                StringBuffer newPackages = new StringBuffer();
                for(String lockedPackage : lockedPackageArr) {
                    if(lockedPackage != null && lockedPackage.length() > 0) {
                        newPackages.append(lockedPackage + ",");
                    }
                }

                // Drops the trailing comma. If every entry was removed, an empty string is stored.
                String newPackage = newPackages.length() == 0 ? newPackages.toString() : newPackages.substring(0, newPackages.length() - 1);
                appLockPrefs.edit().putString(PREFS_LOCK_APP_PACKAGE, newPackage).commit();
            }
		}
    }

    public boolean isLocked(Context context, GaltenorAppInfo galtenorAppInfo) {
        String packages = getPrefs(context).getString(PREFS_LOCK_APP_PACKAGE, "");
        String lockedKey = getLockKey(galtenorAppInfo);
        // An empty store, or an app without a package name, is never reported as locked.
        if(TextUtils.isEmpty(packages) || lockedKey == null) {
            return false;
        }
        String[] lockedPackageArr = packages.split(",");
        if(lockedPackageArr == null || lockedPackageArr.length <= 0) {
            return false;
        }
        for(String lockedPackage : lockedPackageArr) {
            // The comparison is on the whole key, so "com.a_1" does not match "com.a_11".
            if(lockedKey.equals(lockedPackage)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void lockApp(Context context, GaltenorAppInfo galtenorAppInfo) {
        String lockedKey = getLockKey(galtenorAppInfo);
        // The isLocked check keeps each key in the list at most once.
        if(lockedKey != null && !isLocked(context, galtenorAppInfo)) {
            SharedPreferences appLockPrefs = getPrefs(context);
            String packages = appLockPrefs.getString(PREFS_LOCK_APP_PACKAGE, "");
            // New keys go to the front, so adding "b_2" to "a_1" gives "b_2,a_1".
            packages = packages != "" ? lockedKey + "," + packages : lockedKey;
            appLockPrefs.edit().putString(PREFS_LOCK_APP_PACKAGE, packages).commit();
        }
    }

    public synchronized void unlockApp(Context context, GaltenorAppInfo galtenorAppInfo) {
        String lockedKey = getLockKey(galtenorAppInfo);
        if(lockedKey != null) {
            SharedPreferences appLockPrefs = getPrefs(context);
            String packages = appLockPrefs.getString(PREFS_LOCK_APP_PACKAGE,"");
            String[] lockedPackageArr = packages.split(",");
            if(lockedPackageArr != null && lockedPackageArr.length != 0) {
                for(int i = 0; i<lockedPackageArr.length; i++) {
                    // Only the first match is blanked. lockApp stores each key at most once.
                    if(lockedPackageArr[i].equals(lockedKey)) {
                        lockedPackageArr[i] = "";
                        break;
                    }
                }
                StringBuffer newPackages = new StringBuffer();
                for(String packageName : lockedPackageArr) {
                    if(packageName != "") {
                        newPackages.append(packageName + ",");
                    }
                }

                // Strips the trailing comma. When no entry remains, an empty string is written.
                String newPackage = newPackages.toString().length() == 0 ? newPackages.toString() : newPackages.substring(0, newPackages.length() - 1);

                appLockPrefs.edit().putString(PREFS_LOCK_APP_PACKAGE, newPackage).commit();
            }
        }
    }
}
