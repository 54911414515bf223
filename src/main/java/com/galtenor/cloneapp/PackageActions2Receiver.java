/*
 * Keeps the per-index app lists, config entries, launcher shortcuts and cached icons in step with
 * packages added to or removed from the device, and forwards the status-notify action to
 * VersionManager. Work that needs the platform running goes through the static messageHandler.
 * Messages 1 and 2 start the platform if GameUtil reports it disabled, then install a path or
 * start a package. Message 3 is a delayed install retry, and message 4 caches a removed package
 * again in every index. onReceive stores its context in the static appContext first, and both the
 * handler and removeAppEntries read that field. Indexes run from 0 to PlatSdk.getCurrentIndex
 * inclusive throughout.
 */
package com.galtenor.cloneapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.Launch64Activity;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.ui.common.UninstallManager;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.LockAppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageActions2Receiver extends BroadcastReceiver {
    private final String logTag = "PackageActions2Receiver";
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * initializes this class. Messages posted from the worker thread in onReceive are therefore
     * handled there, not on the worker. Being static, it is shared by every receiver instance.
     */
    private static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 share this path; 2 is only ever the delayed retry of 1.
            switch (msg.what) {
                case 1:
                case 2:

                    try {
                        Log.d("PackageActions2Receiver", " " + msg.what);
                        // Starts the platform once: the application context is attached as both
                        // proxy arguments, onCreate is called, and then the enabled flag is set so
                        // later messages skip this block.
                        if (!GameUtil.isEnabled()) {
                            RemoteServiceProxy remoteServiceProxy = RemoteServiceProxy.getInstance();
                            remoteServiceProxy.attachProxyContext((Application) appContext.getApplicationContext(),
                                    (Application) appContext.getApplicationContext());
                            remoteServiceProxy.callOnCreate((Application) appContext
                                    .getApplicationContext());
                            GameUtil.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // A startup failure is only printed; the enabled check below decides
                        // whether to retry.
                        e.printStackTrace();
                    }

                    // not ready yet: retry the first message once after a short delay
                    if (!GameUtil.isEnabled()) {
                        // Only message 1 schedules a retry (as message 2, 500 ms later, with the
                        // same obj, arg1 and arg2), so startup is tried at most twice per request.
                        // Removing pending 2s first keeps at most one retry queued.
                        if (msg.what == 1) {
                            messageHandler.removeMessages(2);
                            Message msg1 = messageHandler.obtainMessage(2);
                            msg1.obj = msg.obj;
                            msg1.arg1 = msg.arg1;
                            msg1.arg2 = msg.arg2;
                            messageHandler.sendMessageDelayed(msg1, 500);

                        }
                        return;
                    }
                    // arg1 picks the action: 1 installs the path in obj, with arg2 == 1 passed as
                    // the third-party flag; 2 starts the package named in obj at index 0.
                    if (msg.arg1 == 1) {
                        String path = (String) msg.obj;
                        boolean updated = false;
                        if (path != null) {
                            updated = PlatSdk.getInstance().installApp(appContext, (String) msg.obj,  msg.arg2 == 1);
                        }
                        if (updated) {
                            // After a successful install, the deferred package's key and
                            // "updateTime" are cleared from pkgUpdateInfo. Then STATUS_DOWNLOADING
                            // is broadcast on the package-name-plus-actionSuffix action.
                            // Multi-process mode is used from API 11.
                            SharedPreferences sp = appContext.getSharedPreferences("pkgUpdateInfo", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                            // Set by the PACKAGE_ADDED worker just before it posts message 1.
                            if (pendingUpdatePackage != null) {
                                sp.edit().remove(pendingUpdatePackage).commit();
                            }
                            sp.edit().remove("updateTime").commit();
                            Intent intent = new Intent(appContext.getPackageName() + VersionManager.actionSuffix);
                            intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                            appContext.sendBroadcast(intent);
                        } else {
                            // A failed install is retried once as message 3 after 500 ms; any
                            // queued 3 is dropped first.
                            messageHandler.removeMessages(3);
                            Message msg1 = messageHandler.obtainMessage(3);
                            msg1.obj = msg.obj;
                            msg1.arg1 = msg.arg1;
                            msg1.arg2 = msg.arg2;
                            messageHandler.sendMessageDelayed(msg1, 500);
                        }
                    } else if (msg.arg1 == 2) {
                        String pkgName = (String) msg.obj;
                        if (pkgName != null) {
                            PlatSdk.getInstance().startAppAtIndex(appContext, pkgName, 0);
                        }
                    }
                    break;
                // Second install attempt; its result is not checked and nothing is broadcast, so
                // no further retries follow.
                case 3: {
                    String path = (String) msg.obj;
                    if (path != null) {
                        PlatSdk.getInstance().installApp(appContext, (String) msg.obj,  msg.arg2 == 1);
                    }
                }
                break;
                // Caches the package in every index 0..count, e.g. count 2 caches indexes 0, 1 and
                // 2. Posted 3 s after a removal when the platform is already running.
                case 4: {
                    String pkgName = (String) msg.obj;
                    if (pkgName != null) {
                        int count = PlatSdk.getCurrentIndex(appContext);
                        for (int i = 0; i < count + 1; i++) {
                            PlatSdk.getInstance().cacheAppInSpace(appContext, pkgName, 0, i);
                        }
                    }
                }
            }
        }

    };
    /**
     * Package whose install was deferred to message 1; its pkgUpdateInfo key is removed once that
     * install succeeds.
     */
    private static String pendingUpdatePackage;
    /**
     * Set on each onReceive; the static handler and removeAppEntries have no other context.
     */
    private static Context appContext;

    /**
     * Handles package added and removed broadcasts and app status notifications.
     */
    public void onReceive(final Context context, Intent intent) {

        // A null intent or null action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        final PackageManager pm = context.getPackageManager();
        GameUtil.getIntance().attachContext(context);
        // Must be assigned before any message is posted or removeAppEntries runs, since both read
        // it.
        appContext = context;

        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            List<String> udpateList = new ArrayList<String>();

            Uri uri = intent.getData();
            // For data "package:com.example.x" this yields "com.example.x".
            final String pkg = uri.getSchemeSpecificPart();

            if (pkg != null) {
                // When the added package is the main package reported by Launch64Activity, its
                // launch entry is hidden.
                if (TextUtils.equals(pkg, Launch64Activity.getMainPackageName(appContext))) {
                    Launch64Activity.hideLaunch(appContext);
                }
                final VersionManager versionManager = VersionManager.getInstance();
                versionManager.setContext(context);
                try {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        ComponentName cn = launchIntent.resolveActivity(context.getPackageManager());
                        String className = cn.getClassName();
                        boolean isLaunchProxy = className.endsWith("LaunchProxyActivity");
                    }
                } catch (Exception e) {
                }
                final SharedPreferences spf = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // The maximum index is read on the receiver thread before the worker starts.
                final int maxIndex = PlatSdk.getCurrentIndex(appContext);
                // Scanning lists, copying files and saving icons run on this worker, off the
                // broadcast thread.
                Thread trd = new Thread() {
                    public void run() {
                        GameUtil gameUtil = GameUtil.getIntance();
                        //中间文件保存路径
                        String savePath;
                        // Allowed packages use the jar path; others use the installed apk path
                        // that GameUtil reports.
                        if (versionManager.isPackageAllowed(context, pkg)) {
                            savePath = versionManager.getJarPath(pkg);
                        } else {
                            savePath = gameUtil.getInstalledApkPath(pkg);
                        }
                        boolean exits = false;
                        boolean isArm64 = false;
                        isArm64 = Arm64UpdateHelper.hasArm64Apk(context, pkg);
                        List<AppInfo> allApps = new ArrayList<>();
                        // Collects entries from both list variants of every index 0..maxIndex.
                        for (int i = 0; i < maxIndex + 1; i++) {
                            List<AppInfo> list = versionManager.parseAppList(false, i);
                            allApps.addAll(list);
                            allApps.addAll(versionManager.parseAppList(false, i, true));
                        }
                        boolean need3rd = false;
                        exits = false;
                        // exits becomes true for any visible entry whose gameLib equals pkg. A
                        // type-1 entry whose savePath lies under game_res/3rd/ and exists on disk
                        // ends the search with need3rd set and savePath switched to the jar path.
                        for (AppInfo appInfo : allApps) {
                            if (appInfo.gameLib == null || !appInfo.gameLib.equals(pkg)) {
                                continue;
                            }
                            if (appInfo.hidden) {
                                continue;

                            }
                            if (appInfo.gameType == 1 && appInfo.savePath != null && appInfo.savePath.contains("game_res/3rd/")) {
                                File file = new File(appInfo.savePath);
                                if (file.exists()) {
                                    need3rd = true;
                                    savePath = versionManager.getJarPath(pkg);
                                    exits = true;
                                    break;
                                }

                            }
                            exits = true;
                        }

                        Log.d(logTag, "platform_arm_64 = true, exits = " + exits + ", arm64 = " + isArm64);
                        // Without an arm64 apk, a listed package is just started in every index,
                        // and exits is cleared so the copy-and-install step below is skipped.
                        if (exits && !isArm64) {
                            for (int i = 0; i < maxIndex + 1; i++) {
                                PlatSdk.getInstance().startAppAtIndex(context, pkg, i);
                            }
                            exits = false;
                        }

                        // Copy and install run only when a listed entry exists and the chosen
                        // savePath is on disk.
                        if (exits && savePath != null && new File(savePath).exists()) {

                            // For a package that is neither third-party nor allowed, only the
                            // savepath is recorded in the res config. Otherwise the saved copy is
                            // replaced by the installed apk.
                            if (!need3rd && !versionManager.isPackageAllowed(context, pkg)) {
                                Map<String, String> extra = new HashMap<String, String>();
                                extra.put("savepath", savePath);
                                versionManager.editAppEntryInFile("", pkg, extra, versionManager.getResConfigPath(true));
                            } else {
                                if (need3rd) {
                                    // A third-party copy newer than the installed one is kept and
                                    // the worker stops. For example, installed 10 and saved 12
                                    // returns early. A failed lookup leaves 0, so any saved
                                    // version above 0 also returns.
                                    int savedApkVersion = GameUtil.getApkVersionCode(context, savePath);
                                    int installVersion = 0 ;
                                    try {
                                        PackageInfo packageInfo = context.getPackageManager().
                                                getPackageInfo(pkg, 0);
                                        installVersion = packageInfo != null ? packageInfo.versionCode : 0;
                                    } catch (Exception e) {

                                    }
                                    if (installVersion < savedApkVersion) {
                                        return;
                                    }
                                }
                                new File(savePath).delete();
                                GameUtil.getIntance().copyInstalledApk(pkg);
                            }

                            // When the platform is running, the install happens now and is
                            // broadcast. Otherwise it is deferred through message 1 with arg1 = 1
                            // and arg2 carrying need3rd, and the package is remembered for the
                            // cleanup on success.
                            if (GameUtil.isEnabled()) {
                                PlatSdk.getInstance().installApp(context, savePath, need3rd);
                                Intent intent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
                                intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                                context.sendBroadcast(intent);
                                if (pkg.equals("com.tencent.mm")) {
                                    final List<String> tencentPkgs = new ArrayList<String>();
                                    Intent tencentIntent = new Intent(
                                            ConnectivityManager.CONNECTIVITY_ACTION);
                                    tencentPkgs.add("com.tencent.mm");
                                }
                            } else {
                                pendingUpdatePackage = pkg;
                                messageHandler.removeMessages(1);
                                Message msg = Message.obtain(messageHandler, 1);
                                msg.obj = savePath;
                                msg.arg1 = 1;
                                msg.arg2 = need3rd ? 1: 0;
                                messageHandler.sendMessage(msg);
                            }

                        } else if ("com.android.vending".equals(pkg) || "com.google.android.play.games".equals(pkg)) {
                            PlatSdk.getInstance().launchAppDefault(context, savePath);
                        }
                        // 当监听到游戏app安装后自动创建游戏图标文件
                        try {
                            // Icon caching runs for every added package unless the worker returned
                            // above. Any exception here, such as the package no longer being
                            // installed, skips caching silently.
                            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
                            String installedPackage = packageInfo.packageName;
                            String version = packageInfo.versionName;
                            int versionCode = packageInfo.versionCode;
                            String appName = appInfo.loadLabel(pm).toString();
                            Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
                            String iconPath = versionManager.getExternalAppDir() + "game_res/3rd/icon/" + installedPackage + ".png";
                            // The resolved-package set is collected before the whitelist check and
                            // released after it.
                            GameListManager.collectResolvedPackages(context);
                            Bitmap bitmap = GameUtil.drawableToBitmap(drawable);
                            // The icon is cached unless the package is whitelisted and is also a
                            // system app.
                            if (bitmap != null && appName != null && (!GameListManager.isWhitelisted(installedPackage) || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                                File iconFile = new File(iconPath);
                                iconFile.exists();
                                GameUtil.saveBitmap(bitmap, iconPath);
                                CacheEntry entry = new CacheEntry(installedPackage, appName, versionCode, version, iconPath, appInfo.flags);
                                String configPath = versionManager.getDefaultConfigPath();
                                versionManager.addCacheAppInfo(CacheEntry.toXml(entry).toString());
                                Intent cacheIntent = new Intent("com.galtenor.kxqp.action.update.cacheap");
                                context.sendBroadcast(cacheIntent);
                            }
                            GameListManager.release();
                        } catch (Exception e) {
                        }

                    }

                    ;
                };
                trd.start();
                // This runs on the receiver thread, concurrently with the worker. If the package
                // is the one AppShortcutGridAdapter started installing, its default-config entry
                // is marked tm=own.
                Map<String, String> extra = new HashMap<String, String>();
                if (AppShortcutGridAdapter.sInstallPackageName != null
                        && pkg.equals(AppShortcutGridAdapter.sInstallPackageName)) {
                    extra.put("tm", "own");
                    versionManager.editAppEntryInFile("", pkg, extra, versionManager.getDefaultConfigPath());
                }
            }

        }

        // PACKAGE_REMOVED handling; pkg comes from the data URI as above.
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            SharedPreferences spf;
            Uri uri = intent.getData();
            String pkg = uri.getSchemeSpecificPart();
            if (pkg != null) {
                // EXTRA_REPLACING is true when the removal is part of an update, and then nothing
                // is changed.
                boolean isMoveInstall = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                if (!isMoveInstall) {
                    // Shortcuts are queued for removal, pkgUpdated is set to 1 in pkgUpdateInfo,
                    // and cache listeners are told to reload.
                    removeAppEntries(pkg);
                    spf = context.getSharedPreferences("pkgUpdateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    spf.edit().putInt("pkgUpdated", 1).commit();
                    Intent intent2 = new Intent("com.galtenor.kxqp.action.update.cacheap");
                    context.sendBroadcast(intent2);
                    Log.v("PackageActions2Receiver", "short dele");
                } else {
                    return;
                }

                List<AppInfo> userList = null;
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.setContext(context);
                int maxIndex;
                String appNameNeedDelete = null;
                boolean is3rdPart = false;
                int gameType = -1;

                userList = new ArrayList<AppInfo>();
                maxIndex = PlatSdk.getCurrentIndex(appContext);
                // Only the first list variant, parseAppList(false, i), is scanned here.
                for (int i = 0; i < maxIndex + 1; i++) {
                    List<AppInfo> list = versionManager.parseAppList(false, i);
                    userList.addAll(list);
                }
                // For each entry matching pkg: STATUS_DOWNLOADING is broadcast (once per match),
                // and the first gameName is kept. The scan stops at a visible type-1 third-party
                // entry whose file exists. gameType comes from the first origin-0 entry.
                for (AppInfo appInfo : userList) {
                    if (pkg.equals(appInfo.gameLib)) {
                        Log.d(logTag, "delete app for user list:" + appNameNeedDelete);
                        Intent dlist = new Intent(context.getPackageName() + VersionManager.actionSuffix);
                        dlist.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                        context.sendBroadcast(dlist);
                        if (appNameNeedDelete == null) {
                            appNameNeedDelete = appInfo.gameName;
                        }
                        if (!appInfo.hidden && appInfo.gameType == 1 && appInfo.savePath != null && appInfo.savePath.contains("game_res/3rd/")) {
                            File file = new File(appInfo.savePath);
                            if (file.exists()) {
                                is3rdPart = true;
                                break;
                            }

                        }

                        if (appInfo.origin == 0 && gameType == -1) {
                            gameType = appInfo.gameType;
                        }
                    }
                }

                // When a third-party copy still exists, the receiver returns, leaving the lock,
                // shortcuts, lists and config untouched.
                if (!is3rdPart) {
                    if (appNameNeedDelete != null) {
                        LockAppManager.getInstance().removeLockByPackage(context, appNameNeedDelete);

                        String appName = "";
                        maxIndex = PlatSdk.getCurrentIndex(context);
                        // Shortcut names per index: index 0 is the game name plus the "mate"
                        // string resource, or plus "" if it is absent. Index i > 0 appends " " +
                        // i, so "Game" at index 2 becomes "Game 2".
                        for (int i = 0; i < maxIndex + 1; i++) {
                            if (i == 0) {
                                int nameId = context.getResources().getIdentifier("mate", "string", context.getPackageName());
                                appName = nameId != 0 ? context.getResources().getString(nameId) : "";
                            } else {
                                appName = " " + i;
                            }

                            try {
                                Log.d("228launch", "removeShortcut:" + appNameNeedDelete + appName);
                                // Two removal broadcasts go out per name. The first uses the
                                // standard launcher action with a ShortCutActivity intent; the
                                // second uses the other launcher action with a package-scoped
                                // shortcutactivity intent.
                                Intent uninstall = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                                uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, appNameNeedDelete + appName);
                                uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                shortcutIntent.setClass(context, ShortCutActivity.class);
                                uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                context.sendBroadcast(uninstall);

                                Intent googleIntent = new Intent("com.ape.launcher3.action.UNINSTALL_SHORTCUT");
                                googleIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appNameNeedDelete + appName);
                                Intent shortcutIntentForGoogle = new Intent(context.getPackageName() + ".action.shortcutactivity");
                                shortcutIntentForGoogle.setPackage(context.getPackageName());
                                googleIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntentForGoogle);
                                context.sendBroadcast(googleIntent);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    return;
                }

                try {
                    spf = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    // A positive value stored under pkg in "platform" preferences is removed, and
                    // handling stops before any list edits or re-caching.
                    int fakeVersion = spf.getInt(pkg, 0);
                    if (fakeVersion > 0) {
                        spf.edit().remove(pkg).commit();
                        return;
                    }

                    VersionManager versionManager1 = VersionManager.getInstance();
                    versionManager1.setContext(context);

                    int maxIndex1 = PlatSdk.getCurrentIndex(context);
                    // For each index, when the jar still exists and gameType is 1, the
                    // default-config entry is marked gtype=1 and dstatus=1. Otherwise pkg is
                    // removed from both list variants at that index.
                    for (int i = 0; i < maxIndex1 + 1; i++) {
                        if (new File(versionManager1.getJarPath(pkg)).exists() && gameType == 1) {
                            Map<String, String> extra = new HashMap<String, String>();

                            extra.put("gtype", String.valueOf(1));
                            extra.put("dstatus", String.valueOf(1));
                            versionManager1.editAppEntryInFile("", pkg, extra, versionManager1.getDefaultConfigPath());
                        } else {
                            VersionManager.getInstance().removeFromAppListFile2(pkg, i, false);
                            VersionManager.getInstance().removeFromAppListFile2(pkg, i, true);
                        }
                    }


                    if (!isMoveInstall) {
                        // When the platform is running, message 4 re-caches the package in every
                        // index after 3 s. Otherwise message 1 with arg1 = 2 starts the platform
                        // first and then starts pkg at index 0.
                        if (GameUtil.isEnabled()) {
                            messageHandler.removeMessages(4);
                            Message msg = Message.obtain(messageHandler, 4);
                            msg.obj = pkg;
                            messageHandler.sendMessageDelayed(msg, 3000);
                        } else {
                            messageHandler.removeMessages(1);
                            Message msg = Message.obtain(messageHandler, 1);
                            msg.obj = pkg;
                            msg.arg1 = 2;
                            messageHandler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                }
            }
        }

        // The appInfo extra is passed on; state 1 selects MODE_PACKAGE_VERSION, and any other
        // value selects MODE_SINGLE.
        if (intent.getAction().equals(context.getPackageName() + ".action.notifystatus")) {
            String cmd = intent.getStringExtra("appInfo");
            int mode = intent.getIntExtra("state", 0);
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.setContext(context);
            versionManager.notifyAppStatus(cmd, mode == 1 ? VersionManager.MODE_PACKAGE_VERSION : VersionManager.MODE_SINGLE);
        }
    }

    /**
     * For each index, prefers the entry from list variant false and falls back to variant true.
     * Each entry found is handed to UninstallManager.addShortcut. It reads appContext, so
     * onReceive must have set it first.
     */
    private static void removeAppEntries(String pkg) {
        int maxIndex;
        maxIndex = PlatSdk.getCurrentIndex(appContext);
        UninstallManager uninstallManager = new UninstallManager();
        uninstallManager.init(appContext);
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(appContext);
        for (int i = 0; i < maxIndex + 1; i++) {
            GaltenorAppInfo appInfo = versionManager.loadAppInfoById(pkg, i, false);
            if (appInfo != null) {
                uninstallManager.addShortcut(appInfo);
            } else {
                appInfo = versionManager.loadAppInfoById(pkg, i, true);
                if (appInfo != null) {
                    uninstallManager.addShortcut(appInfo);
                }
            }
        }
    }

}
