/*
 * Lists installed, launchable apps that can be added to the host platform and adds the one the
 * user taps. onResume posts message 0 to the main-thread handler, which starts loadGameList on a
 * worker thread. That thread either reads the cache config into cacheMap, or parses the cache list
 * and scans for new installed apps. It then rebuilds installedMap and fills hotApps (the top
 * section) and allApps (the alphabetical section) before posting message 2 to show the list. The
 * worker threads and the main thread share these lists and the refreshing, loadingCount,
 * insertIndex and cancelled flags, and the adapter shows no rows while refreshing is set. A tap
 * checks arm64 support and storage permission, then startGame records and broadcasts the add
 * request on a background thread, and message 1 closes the screen.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.AppComparator;
import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PinyinHelper;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.AddAnimView;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.SwipeView;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.AdvFeaturesNavActivity;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.ViewUtils;
import com.galtenor.kxqp.ui.view.NoticeDialogUtil;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * app添加
 */
public class AddGameActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shared package array from GameListManager. It is used for exact and substring matching in
     * isBuiltinPackage, and its entries are the candidates offered in the hot section at the top
     * of the list.
     */
    public static final String[] builtinPackages = GameListManager.CHAT_PACKAGES;
    /**
     * Packages that are never listed; isBlockedPackage compares against these by exact equality.
     */
    public static final String[] blockedPackages = {"com.google.android.gms", "com.qihoo360.mobilesafe"};
    /**
     * Static, so a single lock is shared by every instance of this screen. startGame releases any
     * lock still held before it acquires a new one, and it releases the lock again on success or
     * in its catch block.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Static flag raised for the duration of scanInstalledApps. While it is set, a new
     * loadGameList pass reads the cache config into cacheMap instead of starting another scan.
     */
    private static boolean scanningInstalled = false;
    /**
     * Both values are loaded from StyleConfig in onCreate. The row click handler prunes
     * AppShortcutGridAdapter.recommNum only when displayMode is 0 or displayFlag differs from -1.
     */
    private static int displayMode = 1;
    private static int displayFlag = -1;
    private PinyinHelper pinyinHelper;
    private AppComparator sortComparator;
    /**
     * Filled only when the launching intent carries addOtherRecomm=true. Packages listed here are
     * kept out of both sections, and isPreferred consults them when no first packages were passed.
     */
    private ArrayList<String> defaultRecommPackages;
    private boolean addOtherRecomm = false;
    /**
     * Set to true by message 2 when a load finishes. onResume consumes it: the first resume after
     * a load only clears it, and the resume after that posts a new load.
     */
    public boolean cacheLoaded = false;
    /**
     * Rows of the alphabetical section, shown after all hot rows. Each load pass overwrites rows
     * in place from index 0 through insertIndex instead of clearing the list, and message 2 trims
     * whatever remains past insertIndex.
     */
    private List<AppInfo> allApps = new ArrayList<AppInfo>();
    // 已安装的包名和app key
    private Map<String, AppInfo> installedMap = new HashMap<String, AppInfo>();
    // app列表缓存
    private Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
    // 推荐app list
    private List<AppInfo> hotApps = new ArrayList<AppInfo>();
    /**
     * Single adapter instance. Message 2 or message 4 attaches it to the list the first time and
     * only notifies it after that.
     */
    private AppListAdapter adapter = new AppListAdapter();
    private TextView backText;
    private ImageView backIcon;
    /**
     * Package names that handle messaging, wireless-settings or dial intents, filled by both
     * loaders. A package found here is skipped only when its system flag bit is also set.
     */
    private Map<String, Boolean> specialPackages = new HashMap<String, Boolean>();
    /**
     * Time of the last accepted row click, used by isRapidClick.
     */
    private long lastClickTime;
    /**
     * Set before a load thread starts and cleared when that thread ends, so a second loadGameList
     * call during a pass returns at once.
     */
    private boolean loadingCache = false;
    /**
     * The init-finish broadcast is acted on only while this is true, and the receiver clears it
     * after acting.
     */
    private boolean waitingInit = false;
    /**
     * While true, the adapter reports zero rows. Message 1 and both loaders raise it; message 4
     * with a positive count lowers it so that partial results become visible.
     */
    private boolean refreshing = false;
    /**
     * Raised in onCreate, then consumed after the first finished load, which reads the default
     * version into cacheVersion a single time.
     */
    private boolean needsRecheck = true;
    VersionManager cacheManager;
    private int cacheVersion = -1;
    private Context context;
    private Dialog dialog = null;
    private AddAnimView refreshCallback;
    private boolean hasCacheFile;
    private TextView noApkText;
    private View noApkLayout;
    private ProgressBar loadingBar;
    private ListView listView;
    private View listLayout;
    /**
     * Row count reported by the latest progress message 4. While it is above 0, the adapter shows
     * exactly that many rows and scrolling to the end shows a loading toast. Message 2 resets it
     * to 0.
     */
    private int loadingCount = 0;
    /**
     * Next allApps slot the current load pass will write. Message 2 removes every row at or after
     * this index.
     */
    private int insertIndex = 0;
    private ProgressDialog progressDialog;
    /**
     * Raised by the back key or the back icon. The loops in loadFromPackageManager stop when they
     * see it, and both loaders reset it to false at the end of their pass.
     */
    private boolean cancelled = false;
    /**
     * Parsed cache list in display order, plus a map from package name to its index in that list.
     * Both are built by parseCacheList. loadFromCache reads them, and scanInstalledApps uses the
     * map to skip packages that are already cached.
     */
    private ArrayList<CacheEntry> cachedApps;
    private HashMap<String, Integer> cachedIndexMap;
    /**
     * True when the launching intent carried first_pkgs. It decides whether onResume starts the
     * splash service and whether onDestroy re-enables the swipe view.
     */
    private boolean hasFirstPackages = false;
    private long startTime;
    /**
     * Comma-separated first_pkgs extra split into names. Packages listed here are left out of both
     * sections, and isPreferred checks only this list when it is set.
     */
    private String[] firstPackages;
    /**
     * Created lazily by createGameItem and getView, and shared by both.
     */
    private PackageManager packageManager;
    private Toast toast;
    /**
     * The handler is created during construction, so it binds to the main thread's looper. Worker
     * threads post to it to touch views and the lists the adapter reads. Its codes are: 0 load, 1
     * after an add, 2 load finished, 3 poll a running game, 4 progress, 5 toast text, 6 add
     * broadcast, 8 limit dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After an add. It dismisses dialogs, blanks the list by raising refreshing, and
                // closes the screen when arg1 is 0. Messages sent through sendEmptyMessageDelayed
                // also carry arg1 0, so they close the screen as well.
                case 1:
                    dismissDialogs();
                    refreshing = true;
                    if (noApkLayout != null) {
                        // The empty-state layout shows only when both sections are empty; for
                        // example, 0 hot rows and 0 other rows make it VISIBLE.
                        noApkLayout.setVisibility(allApps.size() + hotApps.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                    int strId = msg.arg1 == 0 ? getResources().getIdentifier("add_success", "string",
                            getPackageName()) : getResources().getIdentifier("add_fail", "string", getPackageName());
                    getResources().getString(strId);
                    if (toast != null) {
                        toast.cancel();
                    }
                    if (msg.arg1 == 0) {
                        closeActivity();
                    }
                    break;
                // Load finished. It hides the spinner, shows the list, drops progress paging by
                // resetting loadingCount, and marks cacheLoaded so that the next onResume does not
                // reload.
                case 2:
                    loadingCount = 0;
                    loadingBar.setVisibility(View.GONE);
                    if (listLayout != null) {
                        listLayout.setVisibility(View.VISIBLE);
                    }
                    if (noApkLayout != null) {
                        noApkLayout.setVisibility(allApps.size() + hotApps.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                    if (!refreshing) {
                        // Trims rows left over from the previous, longer pass. If the old pass
                        // left 12 rows and this pass wrote 8 (insertIndex 8), indexes 11 down to 8
                        // are removed, walking backwards so that each remaining index stays valid.
                        for (int i = allApps.size() - 1; i >= insertIndex; i--) {
                            allApps.remove(i);
                        }
                        // setAdapter is used the first time; afterwards only a notify is needed,
                        // because the adapter reads the lists directly.
                        if (listView.getAdapter() != null) {
                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setAdapter(adapter);
                        }
                    }
                    if (refreshCallback != null) {
                        refreshCallback.onLoadFinished();
                    }
                    cacheLoaded = true;
                    break;
                case 3:
                    // Polls every 10 seconds while isGameRunning finds the recorded game process.
                    // Once that process is gone, it posts message 1 after 500 ms, which closes the
                    // screen.
                    if (msg.obj != null && isGameRunning((String) msg.obj)) {
                        Message msg2 = handler
                                .obtainMessage(3);
                        msg2.obj = msg.obj;
                        handler.sendMessageDelayed(msg2, 10000);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                case 4:
                    // Progress from a loader. A positive arg1 makes that many rows visible and
                    // lowers refreshing. An arg1 of 0, sent when a refresh interrupts
                    // loadFromPackageManager, empties both sections instead.
                    loadingCount = msg.arg1;
                    if (msg.arg1 > 0) {
                        refreshing = false;
                    } else {
                        allApps.clear();
                        hotApps.clear();
                    }
                    if (listLayout != null) {
                        listLayout.setVisibility(View.VISIBLE);
                    }
                    // The first progress message also hides the spinner and attaches the adapter;
                    // later ones only notify it.
                    if (listView.getAdapter() != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        loadingBar.setVisibility(View.GONE);
                        listView.setAdapter(adapter);
                    }
                    break;
                case 5:
                    // Shows the string carried in obj as a short toast; a null obj shows nothing.
                    String app = (String) msg.obj;
                    if (app != null) {
                        Toast.makeText(AddGameActivity.this, app, 500).show();
                    }
                    break;
                case 6:
                    // Broadcasts the added package name under an action made of this app's package
                    // name plus "addgame".
                    String pkg = (String) msg.obj;
                    Intent intent = new Intent(getPackageName() + "addgame");
                    intent.putExtra("pkg", pkg);
                    sendBroadcast(intent);
                    break;
                case 8:
                    // Sent by startGame when isDuplicate holds; obj carries the package name used
                    // in the tracking events. The left button only dismisses the dialog and
                    // records is_sure=false. The right button opens AdvFeaturesNavActivity and
                    // records is_sure=true.
                    final String appName = (String) msg.obj;
                    String title = ResourceHelper.getStringByName(context, "add_game_dialog");
                    String rbutton = ResourceHelper.getStringByName(context, "share_register_but");
                    String lbutton = ResourceHelper.getStringByName(context, "exit_dialog_no");
                    Dialog dialog = NoticeDialogUtil.showNoticeDialog(context,
                            title, false, lbutton, rbutton,
                            new NoticeDialogUtil.Callback() {
                                @Override
                                public void onLeftClick(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    Map<String, Object> map = new HashMap<>();
                                    map.put("appname", appName);
                                    map.put("is_sure", false);
                                    AppsflyerTracker.trackEventWithParams(context, "open_advanced_feature_page",
                                            map);
                                }

                                @Override
                                public void onRightClick(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Intent advIntent = new Intent(context, AdvFeaturesNavActivity.class);
                                    advIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(advIntent);
                                    // getIdentifier returns 0 when the animation is missing, so a
                                    // custom exit transition is applied only when it exists.
                                    int id = getResources().getIdentifier("slide_right_out", "anim", getPackageName());
                                    if (id > 0) {
                                        overridePendingTransition(0, id);
                                    }
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("appname", appName);
                                    map.put("is_sure", true);
                                    AppsflyerTracker.trackEventWithParams(context, "open_advanced_feature_page", map);
                                }
                            });
                    // Whatever state showNoticeDialog left the dialog in, it is dismissed if
                    // showing and then shown again through this explicit call.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (dialog != null) {
                        dialog.show();
                    }

                    break;
                case 0:
                    // Posted by onResume and by the cache-update broadcast.
                    loadGameList();
                    break;

            }
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy. Init-finish is acted on only while
     * waitingInit is set: it cancels any pending poll (3) and close (1) messages and posts one
     * close after 500 ms. The cache-update action removes any pending load message before posting
     * a new one, so a burst of broadcasts results in a single reload.
     */
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (waitingInit && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {
                    waitingInit = false;
                    intent.getStringExtra("pkg");
                    handler.removeMessages(3);
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                } else if (intent.getAction().equals("com.galtenor.kxqp.action.update.cacheap")) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 0);
                }
            }
        }
    };

    /**
     * Both Error and Throwable are caught, so any failure while loading an icon returns null.
     * Callers treat null as a missing icon and either skip the app or load the icon later.
     */
    private Drawable loadAppIcon(PackageManager pm, PackageInfo appInfo) {
        Drawable appIcon = null;
        try {
            appIcon = appInfo.applicationInfo.loadIcon(pm);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return appIcon;
    }

    /**
     * 创建一个game item实例，仅用于显示列表
     * @param entry 缓存数据项
     */
    private AppInfo createGameItem(CacheEntry entry) {
        // Returns null when the package already appears in installedMap and the added copy is
        // usable. That covers the host's own package (mapped to null) and entries with a status
        // other than 4 and a flag other than 0. It also covers entries with flag 0 and status
        // other than 4 whose savePath file exists. An entry with status 4, or with flag 0 and no
        // file at its savePath, falls through and gets a row again.
        AppInfo app = null;
        // Computed before the checks because it becomes the row's savePath.
        String apkPath = GameUtil.getIntance().getInstalledApkPath(entry.packageName);
        // 该游戏在已安装表中
        if (installedMap.containsKey(entry.packageName)) {
            // 本apk
            if (null == installedMap.get(entry.packageName)) {
                return app;
            }
            boolean apkError = installedMap.get(entry.packageName).status == 4;
            boolean apkNotExists = installedMap.get(entry.packageName).flag == 0;
            // 使用本地文件检查
            if (apkError || apkNotExists) {
                apkNotExists = (installedMap.get(entry.packageName).savePath == null || !new File(installedMap.get
                        (entry.packageName).savePath).exists());
                if (!apkError && !apkNotExists) {
                    return app;
                }
            } else {
                return app;
            }
        }
        int version = 0;
        PackageInfo appInfo = null;
        String label = entry.label, pkg = entry.packageName;
        String verName = entry.versionName;
        int verCode = entry.versionCode;
        Drawable appIcon = null;
        String iconPath = entry.iconPath;
        // The icon saved in the cache is decoded first; if that file is missing or cannot be
        // decoded, the icon comes from the package manager below.
        if (iconPath != null && new File(iconPath).exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(iconPath);
            if (bmp != null) {
                appIcon = new BitmapDrawable(getResources(), bmp);
            }
        }
        if (packageManager == null) {
            packageManager = this.getPackageManager();
        }
        try {
            // A package that is no longer installed throws NameNotFoundException here. appInfo
            // then stays null and no row is created, so uninstalled cache entries drop out of the
            // list.
            appInfo = packageManager.getPackageInfo(entry.packageName, version);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (appInfo != null) {
            // Label, version and icon are taken from the package manager only when the cache lacks
            // an icon or a label. Otherwise the cached values are shown, even if the installed app
            // has changed since it was cached.
            if (appIcon == null || label == null) {
                if (appInfo != null) {
                    label = appInfo.applicationInfo.loadLabel(packageManager).toString();
                    pkg = appInfo.packageName;
                    verName = appInfo.versionName;
                    verCode = appInfo.versionCode;
                    appIcon = loadAppIcon(packageManager, appInfo);
                }
            }
            if (cacheManager == null) {
                cacheManager = VersionManager.getInstance();
                cacheManager.setContext(this);
            }

            // The game id is the decimal hashCode of label plus package name. For example, label
            // "A" and package "b" give "Ab".hashCode() = 65*31 + 98 = 2113, so the id is "2113".
            app = new AppInfo((label + pkg).hashCode() + "", verName, "0", label, pkg, 5, 1, 0, 1);
            app.versionCode = verCode + "";
            app.icon = appIcon;
            app.status = 1;
            app.iconPath = cacheManager.getIconPath(app);
            app.dmd5 = "";
            app.omd5 = "";
            app.nmd5 = "";
            app.orderIndex = 0;
            app.autodl = false;
            app.forceUpdate = "0";
            app.size = 0;
            app.savePath = apkPath;
            app.flag = 0;
            app.sid = 0;
            app.hidden = false;
            app.notifyTitle = "";
            app.notifyMsg = "";
            app.netType = 1;
            app.level = "1";
            app.time = null;
            if (app != null) {
                // The section letter comes from the cache entry itself, not from the pinyin
                // conversion the other loader uses.
                app.setSortLetters(entry.getSection());
            }
        }
        return app;
    }

    /**
     * Runs on a new thread so that file copying, zip access and config writes stay off the main
     * thread. On success it either posts the limit dialog (8) or broadcasts the add request and
     * posts 6 and then 1. Message 1 with arg1 0 closes the screen. Any exception only logs and
     * releases the wake lock, so the screen stays open with no message sent.
     */
    private void startGame(final AppInfo item, final boolean boolArm64) {
        final String pkg = item.gameLib;
        new Thread() {
            @Override
            public void run() {
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // The screen-bright wake lock keeps the device awake during the copy;
                    // ON_AFTER_RELEASE is passed along with it.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "AddGameActivity");
                    wakeLock.acquire();
                    String jarPath;
                    // For allowed packages the installed APK is copied first and the copy's jar
                    // path is used; otherwise the installed APK path is used directly.
                    if (cacheManager.isPackageAllowed(AddGameActivity.this, pkg)) {
                        GameUtil.getIntance().copyInstalledApk(pkg);
                        jarPath = cacheManager.getJarPath(pkg);
                    } else {
                        jarPath = GameUtil.getIntance().getInstalledApkPath(pkg);
                    }
                    // 检查apk中是否有classes.dex
                    String entryName = "classes.dex";
                    // A missing classes.dex entry is only logged, and the add continues. A path
                    // that cannot be opened as a zip throws, which ends in the catch block below.
                    ZipFile zipfile = new ZipFile(jarPath);
                    ZipEntry entry = zipfile.getEntry(entryName);
                    if (entry == null) {
                        Log.d("AddGameActivity", "no classes.dex continue apk = " + jarPath);
                    }

                    // Only a package already recorded in installedMap is rewritten here, that is,
                    // an added app whose copy was broken. Its entry in both the arm64-aware
                    // resource config and the upgrade list gets gtype 5, cid 0 and the new
                    // savepath.
                    if (installedMap.containsKey(pkg)) {
                        Map<String, String> columns = new HashMap<String, String>();
                        columns.put("gtype", String.valueOf(5));
                        columns.put("cid", String.valueOf(0));
                        columns.put("savepath", jarPath);
                        cacheManager.editAppEntryInFile(item.gameId, pkg, columns, cacheManager.getResConfigPath
                                (boolArm64));
                        cacheManager.editAppEntryInFile(item.gameId, pkg, columns,
                                cacheManager.getUpgradeListPath());
                    }
                    int defSet =
                            getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Activity.MODE_PRIVATE : Activity
                                    .MODE_MULTI_PROCESS).getInt("defSet", -1);
                    SharedPreferences sharedPre = getSharedPreferences("shortcutinfo",
                            Build.VERSION.SDK_INT < 11 ? Activity.MODE_PRIVATE : Activity .MODE_MULTI_PROCESS);
                    boolean shortcut = sharedPre.getBoolean(pkg, false);
                    // The wake lock is released before the slower broadcast and UI work. If an
                    // exception is thrown above, the lock is released in the catch block.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // Status notification runs before the duplicate check, so it happens on both
                    // branches.
                    cacheManager.notifyAppStatus(pkg, VersionManager.MODE_NONE);
                    // removeMessages before sending keeps at most one limit-dialog message queued.
                    if (isDuplicate(item)) {
                        handler.removeMessages(8);
                        Message message = handler.obtainMessage(8);
                        message.obj = item.gameLib;
                        handler.sendMessage(message);
                    } else {
                        // Add request broadcast under this app's package name plus
                        // VersionManager.actionSuffix. It carries the waiting status, the
                        // membership flag, the converted record and whether the arm64 variant is
                        // used.
                        Intent intent = new Intent(getPackageName() + VersionManager.actionSuffix);
                        intent.putExtra("type", VersionManager.STATUS_WAITING);
                        intent.putExtra("pay", MembershipManager.getInstance().isMembership(AddGameActivity.this));
                        intent.putExtra("game", AppInfoConverter.convertRecord(item));
                        intent.putExtra("arm64", boolArm64);
                        sendBroadcast(intent);

                        handler.removeMessages(6);
                        Message message = handler.obtainMessage(6);
                        message.obj = pkg;
                        handler.sendMessage(message);
                        // A close request (1) with arg1 0 is queued after the add broadcast (6).
                        // Any earlier pending close is removed first, so the broadcast message is
                        // handled before the screen finishes.
                        handler.removeMessages(1);
                        Message msg2 = handler.obtainMessage(1);
                        msg2.arg1 = 0;
                        handler.sendMessageDelayed(msg2, 0);
                        // For this one package only, a connectivity-change intent filter is
                        // registered through RemoteServiceProxy for that package.
                        if (pkg.equals("com.tencent.mm")) {
                            ArrayList<String> pkgList = new ArrayList<String>();
                            Intent intent1 = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
                            pkgList.add("com.tencent.mm");
                            RemoteServiceProxy.getInstance().addIntentFilter(intent1, pkgList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
            }
        }.start();
    }

    private boolean isDuplicate(AppInfo appInfo) {
        // Members never hit the limit. For others, the added apps from both VersionManager lists
        // are searched for the same gameLib, and a match makes startGame show the limit dialog
        // instead of adding.
        boolean isMembership = MembershipManager.getInstance().isMembership(this);
        if (isMembership) {
            return false;
        }
        VersionManager versionManager = cacheManager;
        List<AppInfo> list = versionManager.listAllApps(false);
        List<AppInfo> list1 = versionManager.listApps(false, true);
        // addAll appends the second list onto the list object that listAllApps returned.
        list.addAll(list1);

        boolean duplicate = false;
        if (appInfo != null && list != null && list.size() > 0) {
            for (AppInfo info : list) {
                String oldPkg = info.gameLib;
                String newPkg = appInfo.gameLib;
                // An empty package name on either side ends the scan. The result is then false,
                // because any earlier match would already have ended the loop.
                if (TextUtils.isEmpty(oldPkg) || TextUtils.isEmpty(newPkg)) {
                    break;
                }
                duplicate = oldPkg.equals(newPkg);
                if (duplicate) {
                    break;
                }
            }
        }
        return duplicate;
    }

    /**
     * With exactMatch the name must equal a builtin entry. Without it, any name that contains an
     * entry matches; for example, "com.example.app2" matches an entry "com.example.app". A null
     * name never matches.
     */
    private boolean isBuiltinPackage(String pkg, boolean exactMatch) {
        if (pkg != null) {
            for (int i = 0; i < builtinPackages.length; i++) {
                if (exactMatch) {
                    if (pkg.equals(builtinPackages[i])) {
                        return true;
                    }
                } else {
                    if (pkg.contains(builtinPackages[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isBuiltin(String pkg) {
        // Substring form, used to route builtin rows into the hot section.
        return isBuiltinPackage(pkg, false);
    }

    private boolean isSpecialPackage(String pkg) {
        // True for names recorded in specialPackages or ending in .stk, .stk1 or .stk2; null or
        // empty names give false. Callers also require the system flag bit (1) before they skip a
        // package.
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        return specialPackages.get(pkg) != null || pkg.endsWith(".stk") ||
                pkg.endsWith(".stk1") || pkg.endsWith(".stk2");
    }

    /**
     * 加载app(安装包)
     */
    private void loadGameList() {
        // Guard against overlapping passes; a call made while a pass is running is dropped rather
        // than queued.
        if (loadingCache) {
            return;
        }
        if (cacheManager == null) {
            cacheManager = VersionManager.getInstance();
            cacheManager.setContext(this);
        }
        // The flag is set on the calling thread before the worker starts, so a second call in the
        // same main-thread turn already sees it.
        loadingCache = true;
        new Thread() {
            @Override
            public void run() {
                String cacheFile = cacheManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
                hasCacheFile = new File(cacheFile).exists();
                Log.d("AddGameActivity", "isExitCache = " + hasCacheFile);
                // With no cache file, or while another scan is running, only the config is read
                // into cacheMap. Otherwise the cache list is parsed first and then the
                // installed-app scan appends entries that are missing from it.
                if (!hasCacheFile|| scanningInstalled) {
                    loadCacheConfig();
                } else {
                    parseCacheList();
                    scanInstalledApps();
                }
                // Builds installedMap and the two sections, then message 2 shows them. Any load
                // requested after message 2 is queued but before loadingCache clears is ignored.
                refreshInstalledMap();
                handler.sendEmptyMessage(2);
                loadingCache = false;
                // Runs once per onCreate, after the first completed pass.
                if (needsRecheck) {
                    cacheManager = VersionManager.getInstance();
                    cacheManager.setContext(AddGameActivity.this);
                    cacheVersion = cacheManager.getDefaultVersion();
                    needsRecheck = false;
                }
            }

        }.start();
    }

    private boolean isBlockedPackage(String packageName) {
        // Exact comparison against blockedPackages; a null name counts as blocked, so such an
        // entry is skipped by the loader.
        if (packageName != null) {
            for (int i = 0; i < blockedPackages.length; i++) {
                if (packageName.equals(blockedPackages[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void scanInstalledApps() {
        // GameListManager.collectResolvedPackages is paired with GameListManager.release at the
        // end. The static flag around the scan makes concurrent passes take the config path
        // instead of scanning again.
        scanningInstalled = true;
        GameListManager.collectResolvedPackages(this);

        List<ApplicationInfo> appList = null;
        ArrayList<CacheEntry> newEntries = null;//记录需要添加到缓存列表的entry
        Drawable appIcon = null;
        final PackageManager pm = this.getPackageManager();
        try {
            // The uninstalled-packages flag also returns packages whose data was kept after
            // removal; those have no launch intent and are dropped below.
            int MATCH_UNINSTALLED_PACKAGES =  PackageManager.MATCH_UNINSTALLED_PACKAGES;
            appList = pm.getInstalledApplications(MATCH_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 计算最大循环数
        int maxLoop = 0;
        if (appList != null) {
            maxLoop = appList.size();
        }
        for (int i = 0; i < maxLoop; i++) {
            try {
                ApplicationInfo appInfo = null;
                if (appList != null && appList.size() > 0) {
                    appInfo = appList.get(i);
                }
                // The index map comes from parseCacheList, which loadGameList runs just before
                // this scan, so only packages missing from the cache list are processed.
                boolean cached = cachedIndexMap != null && cachedIndexMap.containsKey(appInfo.packageName);
                if (cached) {
                    // 已在缓存列表中，跳过
                    continue;
                }
                //跳过白名单中的系统应用
                boolean isWl = GameListManager.isWhitelisted(appInfo.packageName);
                // A whitelisted package is skipped only when it is also a system app; whitelisted
                // user apps continue.
                if (isWl && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                try {
                    // Only apps with a launcher entry are cached, and a lookup that throws counts
                    // as not launchable.
                    Intent intent = pm.getLaunchIntentForPackage(appInfo.packageName);
                    if (intent == null)
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                //获取到该应用的包信息
                final PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
                String name = packageInfo.packageName;//包名
                String ver = packageInfo.versionName;//版本号
                int code = packageInfo.versionCode;//版本code
                String label = appInfo.loadLabel(pm).toString();//应用名称
                appIcon = loadAppIcon(pm, packageInfo);
                // Each new app's icon is written as a PNG named after its package under the
                // external app directory. The entry keeps this path so later passes can decode it
                // instead of asking the package manager.
                String iconPath = cacheManager.getExternalAppDir() + "game_res/3rd/icon/" + name + ".png";
                Bitmap bitmap = GameUtil.drawableToBitmap(appIcon);
                // Apps whose icon cannot be turned into a bitmap are not cached.
                if (bitmap == null || label == null)
                    continue;
                Log.d("AddGameActivity", "appIcon = " + appIcon);
                GameUtil.saveBitmap(bitmap, iconPath);
                int flag = appInfo.flags;
                if (newEntries == null) {
                    newEntries = new ArrayList<CacheEntry>();
                }
                // The raw ApplicationInfo flags are stored so that loadFromCache can test the
                // system bit later.
                newEntries.add(new CacheEntry(name, label, code, ver, iconPath, flag));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder logOut = null;
        // New entries are serialized with CacheEntry.toXml, concatenated and handed to
        // addCacheAppInfo as one string, only when at least one was found. cachedApps itself is
        // not changed here.
        if (newEntries != null && newEntries.size() > 0) {
            logOut = new StringBuilder();
            for (int i = 0; i < newEntries.size(); i++) {
                logOut.append(CacheEntry.toXml(newEntries.get(i)));
            }
            Log.v("AddGameActivity", logOut.toString());
            cacheManager.addCacheAppInfo(logOut.toString());
        }
        GameListManager.release();
        scanningInstalled = false;
    }

    /**
     * 判断pkg是否在app_list中
     * @param pkg 包名
     * @return true在app_list中或app_list未设置
     */
    private boolean isInAppList(String pkg) {
        // app_list holds semicolon-separated fragments matched by substring; for example, a
        // fragment "com.example" admits "com.example.game". A missing key admits every package.
        // Empty fragments are ignored, so an app_list of "" admits none.
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < 11 ? Activity.MODE_PRIVATE :
                Activity.MODE_MULTI_PROCESS);
        String appList = sp.getString("app_list", null);
        if (appList == null) {
            return true;
        }
        String[] list = appList.split(";");
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].length() > 0 && pkg.contains(list[i])) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    private synchronized void refreshInstalledMap() {
        // Synchronized on the activity and cleared first, so each pass starts from an empty map.
        installedMap.clear();
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(this);
        // 本apk
        installedMap.put(getPackageName(), null);
        // Added apps are recorded only when isAllowed is false; for allowed users the map holds
        // just the host package, so apps already added are listed again.
        if (!MembershipManager.getInstance().isAllowed(this)) {
            List<AppInfo> list = versionManager.listAllApps(false);
            List<AppInfo> list1 = versionManager.listApps(false, true);
            list.addAll(list1);
            for (AppInfo info : list) {
                installedMap.put(info.gameLib, info);
            }
        }
        // Picks the loader from the flag that loadGameList set: the cache-list loader when the
        // config file exists, else a full package-manager pass.
        if (hasCacheFile) {
            loadFromCache();
        }else {
            loadFromPackageManager();
        }
    }

    private void loadFromPackageManager() {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> list = null;
        // refreshing is raised for the whole pass, as in loadFromCache, so the adapter reports no
        // rows while the lists are rewritten, and the snapshot below is cleared at the end. If
        // refreshing becomes true part way through while it was false at the start, the loops
        // below sort what they have, post message 4 with a count of 0, and stop early.
        refreshing = true;
        boolean wrapRefreshing = refreshing;
        // Rows below the snapshot size are overwritten with set and later ones are appended. For
        // example, with 5 old rows and 7 new apps, indexes 0 to 4 are replaced, 2 rows are
        // appended and insertIndex ends at 7.
        insertIndex = 0;

        int size = allApps.size();
        try {
            // Same uninstalled-packages flag under its older constant name.
            list = packageManager.getInstalledApplications
                    (PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            List<ResolveInfo> smsInfoList = packageManager
                    .queryIntentActivities(smsIntent, 0);
            // Messaging handlers are found through the SMS content type, falling back to SENDTO
            // handlers when none match. Wireless-settings and dial handlers are then added, and
            // all of them go into specialPackages.
            Intent queryIntent2 = new Intent(Intent.ACTION_VIEW);
            queryIntent2.setType("vnd.android-dir/mms-sms");
            List<ResolveInfo> resolveInfoList2 = packageManager
                    .queryIntentActivities(queryIntent2, 0);
            if (resolveInfoList2 == null || resolveInfoList2.size() == 0) {
                resolveInfoList2 = packageManager.queryIntentActivities(
                        new Intent(Intent.ACTION_SENDTO), 0);
            }
            for (int i = 0; i < resolveInfoList2.size(); i++) {
                ResolveInfo resolveInfo = resolveInfoList2.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }
            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            List<ResolveInfo> list3 = packageManager.queryIntentActivities(
                    intent, 0);
            for (int i = 0; i < list3.size(); i++) {
                ResolveInfo resolveInfo = list3.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }
            List<ResolveInfo> list4 = packageManager.queryIntentActivities(
                    new Intent(Intent.ACTION_DIAL), 0);
            for (int i = 0; i < list4.size(); i++) {
                ResolveInfo resolveInfo = list4.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            hotApps.clear();
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.setContext(this);
            //添加内置预加载游戏
            int loop = builtinPackages.length;

            if (list != null && list.size() > 0) {
                loop = list.size();
            }
            Drawable appIcon = null;
            // Records the packages the builtin loop has already turned into rows, so the installed
            // loop does not list them twice.
            HashMap<String, String> hashMap = new HashMap<>();

            //添加内置游戏
            for (int i = 0; i < builtinPackages.length; i++) {
                if (cancelled) {
                    break;
                }
                if (!wrapRefreshing && refreshing) {
                    Collections.sort(allApps, sortComparator);
                    {
                        handler.removeMessages(4);
                        Message msg2 = handler.obtainMessage(4);
                        msg2.arg1 = 0;
                        handler.sendMessage(msg2);
                    }
                    break;
                }
                // 是否要显示在列表中
                if (!isInAppList(builtinPackages[i])) {
                    continue;
                }
                // Builtin candidates are dropped when app_list excludes them, when they were
                // already listed, or when they appear in installedMap.
                if (hashMap.containsKey(builtinPackages[i])) {
                    continue;
                }
                if (installedMap.containsKey(builtinPackages[i])) {
                    continue;
                }
                try {
                    String label = null, pkg = null;
                    // 某些数据在缓存文件中存在
                    boolean cachedItem = cacheMap.containsKey(builtinPackages[i]);
                    String verName = null, iconPath = null;
                    int verCode = 0;
                    appIcon = null;
                    if (cachedItem) {
                        CacheEntry entry = cacheMap.get(builtinPackages[i]);
                        label = entry.label;
                        pkg = entry.packageName;
                        verName = entry.versionName;
                        verCode = entry.versionCode;
                        iconPath = entry.iconPath;
                        boolean loadFromLocal = (iconPath != null && new File(iconPath).exists());
                        if (loadFromLocal) {
                            Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                            if (bmp != null) {
                                appIcon = new BitmapDrawable(getResources(), bmp);
                            }
                        } else {
                            appIcon = null;
                        }
                    }
                    // A builtin package that is not installed throws NameNotFoundException here.
                    // The inner catch logs it and moves on, so no row is created.
                    PackageInfo info = packageManager.getPackageInfo(
                            builtinPackages[i], 0);
                    if (appIcon == null || label == null) {
                        if (info != null) {
                            label = info.applicationInfo.loadLabel(packageManager).toString();
                            pkg = info.packageName;
                            verName = info.versionName;
                            verCode = info.versionCode;
                            // 有缓存文件时才加载图标
                            if (hasCacheFile) {
                                appIcon = loadAppIcon(packageManager, info);
                            }
                        }
                        // The row is dropped when no label was found, or when the icon is missing
                        // while a cache file exists. Without a cache file, the icon stays null and
                        // getView loads it when the row is first drawn.
                        if ((appIcon == null && hasCacheFile) || label == null) {
                            continue;
                        }
                    }
                    AppInfo app = new AppInfo((label + pkg).hashCode() + "",
                            verName, "0", label, pkg, 5, 1, 0, 1);
                    app.versionCode = verCode + "";
                    app.icon = appIcon;
                    app.status = 1;
                    app.iconPath = versionManager.getIconPath(app);
                    app.dmd5 = "";
                    app.omd5 = "";
                    app.nmd5 = "";
                    app.orderIndex = 0;
                    app.autodl = false;
                    app.forceUpdate = "0";
                    app.size = 0;
                    app.savePath = GameUtil.getIntance().getInstalledApkPath(pkg);
                    app.flag = 0;
                    app.sid = 0;
                    app.hidden = false;
                    app.notifyTitle = "";
                    app.notifyMsg = "";
                    app.netType = 1;
                    app.level = "1";
                    app.time = null;
                    hashMap.put(pkg, pkg);
                    boolean containData = false;
                    // Packages in defaultRecommPackages are recorded in hashMap but get no row.
                    if (defaultRecommPackages != null) {
                        for (String defRecomItem : defaultRecommPackages) {
                            if (app.gameLib.equals(defRecomItem)) {
                                containData = true;
                                break;
                            }
                        }
                    }
                    if (!containData) {
                        // The section letter is the upper-cased first character of the name's
                        // pinyin form. Anything other than A to Z falls into "#"; for example, a
                        // pinyin string starting with "3" sorts under "#".
                        String pingyin = pinyinHelper.toPinyin(app.gameName).substring(0, 1)
                                .toUpperCase();
                        if (pingyin.matches("[A-Z]")) {
                            app.setSortLetters(pingyin.toUpperCase());
                        } else {
                            app.setSortLetters("#");
                        }
                        boolean maybeFirst = false;
                        // A package listed in first_pkgs gets no row in either section.
                        if (firstPackages != null) {
                            for (String first : firstPackages) {
                                if (app.gameLib.equals(first)) {
                                    maybeFirst = true;
                                }
                            }
                        }
                        if (!maybeFirst) {
                            // Builtin matches go to the hot section and skip the in-place allApps
                            // write below.
                            if (isBuiltin(app.gameLib)) {
                                hotApps.add(app);
                                continue;
                            }
                            boolean replaced = false;
                            if (size > insertIndex) {
                                allApps.set(insertIndex++, app);
                                replaced = true;
                            }
                            if (!replaced) {
                                insertIndex++;
                                allApps.add(app);
                            }
                        }
                        if ((allApps.size() + 1) % 10 == 0) {
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Every candidate passes, in order: cancel and refresh checks, default-recommended,
            // special system app, app_list, blocked list, already listed by the builtin loop, and
            // already added. Only launchable apps that are not in first_pkgs are then written into
            // allApps.
            for (int i = 0; i < loop; i++) {
                if (cancelled) {
                    break;
                }
                if (!wrapRefreshing && refreshing) {
                    Collections.sort(allApps, sortComparator);
                    {
                        handler.removeMessages(4);
                        Message msg2 = handler.obtainMessage(4);
                        msg2.arg1 = 0;
                        handler.sendMessage(msg2);
                    }
                    break;
                }
                String label = null, pkg = null;
                String verName = null, iconPath = null;
                int verCode = 0, flag = 0;
                ApplicationInfo applicationInfo = null;
                appIcon = null;
                try {
                    if (list != null && list.size() > 0) {
                        applicationInfo = list.get(i);
                    } else {
                        applicationInfo = packageManager.getApplicationInfo(
                                builtinPackages[i], 0);
                    }
                    boolean containData = false;
                    if (defaultRecommPackages != null) {
                        for (String defRecomItem : defaultRecommPackages) {
                            if (applicationInfo.packageName.equals(defRecomItem)) {
                                containData = true;
                                break;
                            }
                        }
                    }
                    // Default-recommended packages are skipped before any cache or package-manager
                    // work is done.
                    if (containData) {
                        continue;
                    }
                    // 某些数据在缓存文件中存在
                    if (cacheMap.containsKey(applicationInfo.packageName)) {
                        CacheEntry entry = cacheMap.get(applicationInfo.packageName);
                        label = entry.label;
                        pkg = entry.packageName;
                        verName = entry.versionName;
                        verCode = entry.versionCode;
                        flag = entry.flag;
                        iconPath = entry.iconPath;
                        boolean loadFromLocal = (iconPath != null && new File(iconPath).exists());
                        if (loadFromLocal) {
                            Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                            if (bmp != null) {
                                appIcon = new BitmapDrawable(getResources(), bmp);
                            }
                        } else {
                            appIcon = null;
                        }
                    }
                    PackageInfo appInfo = packageManager.getPackageInfo(
                            applicationInfo.packageName, 0);
                    if (appInfo == null) {
                        continue;
                    }
                    // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM. Special handlers are skipped only
                    // when they are system apps.
                    if (isSpecialPackage(applicationInfo.packageName) && (applicationInfo.flags & 1) != 0) {
                        continue;
                    }
                    if (!isInAppList(applicationInfo.packageName)) {
                        continue;
                    }
                    if (isBlockedPackage(applicationInfo.packageName)) {
                        continue;
                    }
                    // The package name and version come from PackageInfo when the cache gave no
                    // usable label or icon; otherwise the cached package name is kept.
                    if (label == null || label.length() == 0 || appIcon == null) {
                        pkg = appInfo.packageName;
                        verName = appInfo.versionName;
                        verCode = appInfo.versionCode;
                    }
                    GameUtil.getIntance().getInstalledApkPath(applicationInfo.packageName);
                    if (hashMap.containsKey(pkg)) {
                        continue;
                    } else {
                        // Same rule as createGameItem, except for an entry with flag 0, status
                        // other than 4 and no savePath. Such an entry is listed here, because only
                        // an existing file at savePath keeps it out.
                        boolean preloaded = installedMap != null && installedMap.containsKey(pkg);
                        if (preloaded) {
                            if (null == installedMap.get(pkg)) {
                                continue;
                            }
                            boolean apkError = installedMap.get(pkg).status == 4;
                            boolean apkNotExists = installedMap.get(pkg).flag == 0;
                            // 使用本地文件检查
                            if (apkError || apkNotExists) {
                                if (!apkError && installedMap.get(pkg).savePath != null) {
                                    File file = new File(installedMap.get(pkg).savePath);
                                    boolean invalid = !file.exists();
                                    if (!invalid) {
                                        continue;
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                    if (label == null || label.length() == 0) {
                        label = applicationInfo.loadLabel(packageManager).toString();
                    }
                    // Without a cache file the icon is left null here and loaded lazily by
                    // getView.
                    if (appIcon == null && hasCacheFile) {
                        appIcon = loadAppIcon(packageManager, appInfo);
                    }
                    AppInfo app = new AppInfo((label + pkg).hashCode() + "",
                            verName, "0", label, pkg, 5, 1, 0, 1);
                    app.versionCode = verCode + "";
                    app.icon = appIcon;
                    app.status = 1;
                    app.iconPath = versionManager.getIconPath(app);
                    app.dmd5 = "";
                    app.omd5 = "";
                    app.nmd5 = "";
                    app.orderIndex = 0;
                    app.autodl = false;
                    app.forceUpdate = "0";
                    app.size = 0;
                    app.savePath = "";
                    app.flag = 0;
                    app.sid = 0;
                    app.hidden = false;
                    app.notifyTitle = "";
                    app.notifyMsg = "";
                    app.netType = 1;
                    app.level = "1";
                    app.time = null;
                    // Checked again after the row is built, so a cancel or refresh that arrived
                    // during the lookups stops the pass before the row is stored.
                    if (cancelled) {
                        break;
                    }
                    if (!wrapRefreshing && refreshing) {
                        {
                            handler.removeMessages(4);
                            Collections.sort(allApps, sortComparator);
                            Message msg2 = handler.obtainMessage(4);
                            msg2.arg1 = 0;
                            handler.sendMessage(msg2);
                        }
                        break;
                    }
                    String pingyin = pinyinHelper.toPinyin(app.gameName).substring(0, 1)
                            .toUpperCase();
                    if (pingyin.matches("[A-Z]")) {
                        app.setSortLetters(pingyin.toUpperCase());
                    } else {
                        app.setSortLetters("#");
                    }

                    // Apps without a launcher entry are still filtered, but they never get a row.
                    Intent intent = getApplication().getPackageManager()
                            .getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        boolean maybeFirst = false;
                        if (firstPackages != null) {
                            for (String first : firstPackages) {
                                if (app.gameLib.equals(first)) {
                                    maybeFirst = true;
                                }
                            }
                        }
                        if (!maybeFirst) {
                            boolean replaced = false;
                            if (size > insertIndex) {
                                allApps.set(insertIndex++, app);
                                replaced = true;
                            }
                            if (!replaced) {
                                insertIndex++;
                                allApps.add(app);
                            }
                        }

                    }
                    if ((allApps.size() + 1) % 10 == 0) {
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wrapRefreshing) {
            refreshing = false;
        }
        cancelled = false;
        // The final sort with AppComparator orders allApps by section letter before message 2
        // shows it.
        Collections.sort(allApps, sortComparator);
    }

    /**
     * Builds the sections from cachedApps instead of querying every installed app. Each row goes
     * through createGameItem, which also checks that the package is still installed, and a
     * progress message 4 is posted every tenth row.
     */
    private void loadFromCache() {
        PackageManager packageManager = this.getPackageManager();
        insertIndex = 0;

        // Same in-place reuse as the other loader: rows below this size are replaced with set, and
        // later rows are appended.
        int size = allApps.size();
        try {
            // Messaging handlers are found through the SMS content type, falling back to SENDTO
            // handlers when none match. Wireless-settings and dial handlers are then added, and
            // all of them go into specialPackages.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            List<ResolveInfo> smsInfoList = packageManager
                    .queryIntentActivities(smsIntent, 0);
            Intent queryIntent2 = new Intent(Intent.ACTION_VIEW);
            queryIntent2.setType("vnd.android-dir/mms-sms");
            List<ResolveInfo> resolveInfoList2 = packageManager
                    .queryIntentActivities(queryIntent2, 0);
            if (resolveInfoList2 == null || resolveInfoList2.size() == 0) {
                resolveInfoList2 = packageManager.queryIntentActivities(
                        new Intent(Intent.ACTION_SENDTO), 0);
            }
            for (int i = 0; i < resolveInfoList2.size(); i++) {
                ResolveInfo resolveInfo = resolveInfoList2.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }
            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            List<ResolveInfo> list3 = packageManager.queryIntentActivities(
                    intent, 0);
            for (int i = 0; i < list3.size(); i++) {
                ResolveInfo resolveInfo = list3.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }
            List<ResolveInfo> list4 = packageManager.queryIntentActivities(
                    new Intent(Intent.ACTION_DIAL), 0);
            for (int i = 0; i < list4.size(); i++) {
                ResolveInfo resolveInfo = list4.get(i);
                specialPackages.put(resolveInfo.activityInfo.packageName, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Raised for the pass. The first progress message 4 with a positive count lowers it on
            // the main thread, so the early rows become visible while loading continues.
            refreshing = true;
            hotApps.clear();
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.setContext(this);
            //添加内置预加载游戏
            for (int i = 0; i < builtinPackages.length; i++) {
                boolean inList = isInAppList(builtinPackages[i]);
                if (!inList) {
                    continue;
                }
                boolean alreadyInstalled = installedMap.containsKey(builtinPackages[i]);
                if (alreadyInstalled) {
                    continue;
                }
                boolean preferred = isPreferred(builtinPackages[i]);
                if (preferred) {
                    continue;
                }
                try {
                    AppInfo app = null;
                    if (cachedIndexMap.containsKey(builtinPackages[i])) {
                        Integer index = cachedIndexMap.get(builtinPackages[i]);
                        app = createGameItem(cachedApps.get(index));
                    }
                    if (app == null) {
                        continue;
                    }

                    boolean maybeFirst = isBuiltin(app.gameLib);
                    if (maybeFirst) {
                        hotApps.add(app);
                        // Progress is posted when the count plus one is a multiple of 10, so at 9,
                        // 19, 29 hot rows; the ninth hot row posts message 4 with 9.
                        if ((hotApps.size() + 1) % 10 == 0) {
                            handler.removeMessages(4);
                            Message msg2 = handler.obtainMessage(4);
                            msg2.arg1 = hotApps.size();
                            handler.sendMessage(msg2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AddGameActivity", e.getLocalizedMessage());
                }

            }

            int loop;
            // An empty cached list makes the loop bound the builtin count, while the loop still
            // indexes cachedApps.
            if (cachedApps == null || cachedApps.size() <= 0) {
                loop = builtinPackages.length;
            } else {
                loop = cachedApps.size();
            }

            // Every filter runs before createGameItem: blocked, app_list, already added, exact
            // builtin (handled above), special system app and preferred. createGameItem then
            // returns null for packages that are no longer installed.
            for (int i = 0; i < loop; i++) {
                CacheEntry curEntry = cachedApps.get(i);
                String packageName = curEntry.packageName;

                //黑名单包名，跳过
                if (isBlockedPackage(packageName)) {
                    continue;
                }
                //app_list白名单包名配置
                if (!isInAppList(packageName)) {
                    continue;
                }
                //已添加，跳过
                if (installedMap.containsKey(packageName)) {
                    continue;
                }
                //内置游戏，跳过
                if (isBuiltinPackage(packageName, true)) {
                    continue;
                }
                //系统包名，跳过
                int flag = curEntry.flag;
                if (isSpecialPackage(packageName) && (flag & 1) != 0)
                    continue;

                //优先展示的包名，跳过
                if (isPreferred(packageName)) {
                    continue;
                }
                AppInfo app = createGameItem(curEntry);
                if (app != null) {
                    if (size > insertIndex) {
                        allApps.set(insertIndex++, app);
                    } else {
                        insertIndex++;
                        allApps.add(app);
                    }
                    // Counts both sections together. For example, 6 rows here plus 3 hot rows
                    // gives 6+3+1 = 10, so message 4 is posted with 9.
                    if ((allApps.size() + hotApps.size() + 1) % 10 == 0) {
                        handler.removeMessages(4);
                        Message msg2 = handler.obtainMessage(4);
                        msg2.arg1 = allApps.size() + hotApps.size();
                        handler.sendMessage(msg2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AddGameActivity", e.getLocalizedMessage());
        }
        // Lowered at the end in case no progress message cleared it, so the final message 2 shows
        // the rows.
        if (refreshing) {
            refreshing = false;
        }
        cancelled = false;
    }

    private boolean isRapidClick() {
        // A click within 500 ms of the last accepted one is ignored, and only accepted clicks move
        // lastClickTime. For example, after an accepted click at 1000, a click at 1400 is ignored
        // and one at 1600 is accepted.
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 500) {
            return true;
        } else {
            lastClickTime = curTime;
            return false;
        }
    }

    private void initViews() {
        // Views and drawables are looked up by name through the overridden getResources. Optional
        // pieces are bound only when getIdentifier returns a non-zero id.
        String packageName = this.getPackageName();
        backText = (TextView) findViewById(getResources().getIdentifier( "add_game_tv_back", "id", packageName));
        //主布局背景色
        ViewUtils.setBgColor((LinearLayout) findViewById(getResources().getIdentifier
                ("add_main_layout", "id", packageName)), StyleUtils.getColorByName(context, "add_game_full_bg_color"),
                "add_main_layout");
        //返回按钮布局
        ViewUtils.setBgColor((View) ViewUtils.findView("add_game_layout_back", this),
                StyleUtils.getColorByName(this, "add_title_bg"), "add_game_layout_back");

        int backIconID = getResources().getIdentifier("iv_back", "id", packageName);
        // When an iv_back view exists it gets the button_back drawable; otherwise icon_bar_back is
        // placed as the left drawable of the back text.
        if (backIconID != 0) {
            backIcon = (ImageView) findViewById(backIconID);
            int backResID = getResources().getIdentifier("button_back", "drawable", packageName);
            Drawable backDrawable = getResources().getDrawable(backResID);
            backIcon.setImageDrawable(backDrawable);
        } else {
            int iconID = getResources().getIdentifier("icon_bar_back", "drawable", packageName);
            Drawable iconBarDrawable = getResources().getDrawable(iconID);
            backText.setCompoundDrawablesWithIntrinsicBounds(iconBarDrawable, null, null, null);
        }
        // The empty-state text and layout are bound only when the text id exists; the handler
        // null-checks noApkLayout for that reason.
        int noApkTextID = getResources().getIdentifier("add_game_no_apk_text", "id", packageName);
        if (noApkTextID != 0) {
            noApkText = (TextView) findViewById(noApkTextID);
            int noApkStringID = getResources().getIdentifier("no_installed_app", "string", packageName);
            noApkText.setText(noApkStringID);
            noApkLayout = findViewById(getResources().getIdentifier("add_game_no_apk_layout", "id",
                    packageName));
        }
        loadingBar = (ProgressBar) findViewById(getResources().getIdentifier(
                "add_game_loading_progressBar", "id", packageName));
        int progressBarStyle = getResources().getIdentifier("sg_progressbar_style", "drawable", packageName);
        Drawable progressDrawable = getResources().getDrawable(progressBarStyle);
        loadingBar.setIndeterminateDrawable(progressDrawable);
        listView = (ListView) findViewById(getResources().getIdentifier("add_game_lv", "id",
                packageName));
        int splitDrawable = getResources().getIdentifier("lv_spilt", "drawable", packageName);
        int listHeaderLayoutId = getResources().getIdentifier("add_game_list_layout", "id",
                packageName);
        // The list container is optional; callers null-check listLayout before changing its
        // visibility.
        if (listHeaderLayoutId != 0) {
            listLayout = findViewById(listHeaderLayoutId);
        }
    }

    private void closeActivity() {
        // finish() runs before the zoom_out exit animation is set, so that the override applies to
        // this closing transition.
        finish();
        overridePendingTransition(0,
                getResources().getIdentifier("zoom_out", "anim", getPackageName()));
    }

    private void setListeners() {
        if (backIcon != null) {
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raising cancelled before closing stops any loadFromPackageManager loop that
                    // is still running.
                    cancelled = true;
                    closeActivity();
                }
            });
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // State kept by this listener across calls: where the last loading toast was shown.
            int lastVisiblePosition = 0;
            int lastTop = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops on the last row while loadingCount pages are still
                // arriving, a loading toast appears. It is shown only when both the last visible
                // position and the last row's screen top differ from the previous toast. Any other
                // idle or scroll state resets the record.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && loadingCount > 0) {
                    View lastItemView = view.getChildAt(view.getChildCount() - 1);
                    int[] location = new int[2];
                    lastItemView.getLocationOnScreen(location);
                    int currentTop = location[1];
                    if (view.getLastVisiblePosition() != lastVisiblePosition && lastTop != currentTop) {
                        String loading = view.getContext().getResources()
                                .getString(view.getContext().getResources().getIdentifier("loading", "string",
                                        view.getContext().getPackageName()));
                        Toast.makeText(view.getContext(), loading, Toast.LENGTH_SHORT).show();
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastTop = currentTop;
                        return;
                    }
                }
                lastVisiblePosition = 0;
                lastTop = 0;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    private void dismissDialogs() {
        // Cancels the progress dialog and drops the generic dialog reference; the limit dialog
        // from message 8 is not tracked here.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    private void loadCacheConfig() {
        // Reads the cache config into cacheMap a single time: it returns at once when the map
        // already has entries or the file is missing.
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(this);
        String path = versionManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        File file = new File(path);
        if (cacheMap.size() > 0 || !file.exists()) {
            return;
        }
        String content = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            // Lines are joined without their line breaks before the whole text is parsed as XML.
            while ((line = bufReader.readLine()) != null) {
                content += line;
            }
            inputReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AddGameActivity", "exception =" + e.getMessage());
        }
        PackageManager manager = getPackageManager();
        if (content != null) {
            ByteArrayInputStream bis = null;
            try {

                // A config that is empty or only whitespace leaves cacheMap empty.
                if (content.trim().equals("")) {
                    return;
                }
                bis = new ByteArrayInputStream(content.getBytes());

            } catch (Exception e) {
                Log.d("AddGameActivity", "parseAppDetails e" + e);
                e.printStackTrace();
                return;
            }

            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(bis, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Each glist element becomes a CacheEntry keyed by its glib attribute,
                            // and a later element with the same glib replaces the earlier one.
                            if (parser.getName().equalsIgnoreCase(
                                    "glist")) {
                                String ver = parser.getAttributeValue(null,
                                        "gver");
                                String verName = parser.getAttributeValue(null,
                                        "gvname");
                                String label = parser.getAttributeValue(null,
                                        "gname");
                                String pkg = parser.getAttributeValue(null,
                                        "glib");
                                String savePath = parser.getAttributeValue(null,
                                        "savepath");
                                String iconPath = parser.getAttributeValue(null,
                                        "ppath");
                                String flag = parser.getAttributeValue(null,
                                        "flag");
                                int verCode = 0, mFlags = 0;
                                // Both numbers sit in one try block. If gver fails to parse, flag
                                // is never parsed and both stay 0; if gver parses and flag fails,
                                // the version is kept and the flag is 0.
                                try {
                                    verCode = Integer.parseInt(ver);
                                    mFlags = Integer.parseInt(flag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                CacheEntry e = new CacheEntry(pkg, label,
                                        verCode, verName, iconPath, mFlags);
                                cacheMap.put(pkg, e);
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                bis.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parseCacheList() {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(this);
        String cacheListPath = versionManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        // The parsed list is reordered so that chat apps come first, and the index map is built
        // from the reordered list.
        ArrayList<CacheEntry> cacheApps = GameListManager.parseGameList(this, cacheListPath);
        cacheApps = GameListManager.moveChatAppsFirst(this, cacheApps);
        cachedApps = cacheApps;
        cachedIndexMap = new HashMap<String, Integer>();
        // With a package listed twice, the map keeps the later index; for example, entries at 2
        // and 7 map to 7.
        for (int i = 0; i < cacheApps.size(); i++) {
            cachedIndexMap.put(cacheApps.get(i).packageName, i);
        }
    }

    boolean isPreferred(String pkg) {
        // When first packages were passed, only they decide and the default-recommended list is
        // ignored. Without either list the result is false.
        if (firstPackages != null) {
            for (String first : firstPackages) {
                if (pkg.equals(first)) {
                    return true;
                }
            }
            return false;
        }
        if (defaultRecommPackages != null) {
            for (String defRecomItem : defaultRecommPackages) {
                if (pkg.equals(defRecomItem)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public Resources getResources() {
        // Every resource and identifier lookup in this class goes through
        // ResourcesProvider.getPlatformResources.
        return ResourcesProvider.getPlatformResources(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 1001 runs the pending PermissionUtil callback; the permission-result
            // callback below handles the same code.
            case 1001:
                //申请缺失权限之后的回调
                PermissionUtil.getInstance().executeCallBack(AddGameActivity.this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes through closeActivity so the zoom_out animation is applied.
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports the page-open event before super.onCreate and records the start time.
        EventReporter2.uploadStatic(getApplicationContext(), "460", null, "app_add_f000", "1");
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        context = this;

        // The window feature must be requested before setContentView runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        needsRecheck = true;
        cancelled = false;

        displayMode = StyleConfig.loadStyle(this);
        displayFlag = StyleConfig.getBannerStyle(this);
        // first_pkgs is a comma-separated extra; for example, "a.b,c.d" becomes two names kept out
        // of the list.
        String first = getIntent().getStringExtra("first_pkgs");
        if (first != null) {
            firstPackages = first.split(",");
            hasFirstPackages = true;
        } else {
            hasFirstPackages = false;
        }
        pinyinHelper = PinyinHelper.getInstance();
        sortComparator = new AppComparator();
        String packageName = this.getPackageName();
        setContentView(getResources().getIdentifier("add_game_main", "layout",
                packageName));
        initViews();
        setListeners();
        // The list stays hidden until message 2 or message 4 shows it; loading itself starts from
        // onResume.
        if (listLayout != null) {
            listLayout.setVisibility(View.GONE);
        }

        // DEFAULTRECOMM is read only when addOtherRecomm is true; otherwise defaultRecommPackages
        // stays null.
        addOtherRecomm = getIntent().getBooleanExtra("addOtherRecomm", false);
        if (addOtherRecomm) {
            defaultRecommPackages = getIntent().getStringArrayListExtra("DEFAULTRECOMM");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtenor.kxqp.action.init.finish");
        intentFilter.addAction("com.galtenor.kxqp.action.update.cacheap");
        registerReceiver(initReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(initReceiver);
        // Re-enables the swipe view only when the screen was not opened with first_pkgs.
        if (!hasFirstPackages) {
            SwipeView.setSwipeView(true);
        }
        hasFirstPackages = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press, not key repeats, raises cancelled before super handles the
                // key.
                if (event.getRepeatCount() == 0) {
                    cancelled = true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("AddGameActivity", "onRequestPermissionsResult");
        switch (requestCode) {
            case 1001:
                PermissionUtil.getInstance().executeCallBack(this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after a finished load only clears the flag; any other resume cancels a
        // pending load message and posts a new one.
        if (cacheLoaded) {
            cacheLoaded = false;
        } else {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 0);
        }

        // The splash service is started without first_pkgs only.
        if (!hasFirstPackages ) {
            SwipeView.startSplashService(this, false);
        }
    }

    /**
     * Positions 0 through hotApps.size()-1 show hot rows, and later positions map to allApps at
     * position minus hotApps.size(). Section numbers are the character codes of the sort letters.
     */
    private class AppListAdapter extends BaseAdapter implements SectionIndexer {
        @Override
        public int getCount() {
            // Checked in order: refreshing hides every row, a progress count limits the rows, and
            // otherwise both sections are shown.
            if (refreshing) {
                return 0;
            }
            if (loadingCount > 0) {
                return loadingCount;
            }
            return allApps.size() + hotApps.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads the lists directly by position, so getItem is not used for
            // data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            final String packageName = AddGameActivity.this.getPackageName();
            if (packageManager == null) {
                packageManager = AddGameActivity.this.getPackageManager();
            }
            // A new row is inflated through StyleUtils and its views are cached in a ViewHolder
            // tag; recycled rows reuse that holder.
            if (view == null) {
                view = StyleUtils.findView(AddGameActivity.this, "add_game_list_item");
                holder = new ViewHolder();
                holder.headerLayout = view.findViewById(view.getResources().getIdentifier
                        ("game_item_header_layout", "id",
                                packageName));
                holder.headerText = (TextView) view.findViewById(view.getResources()
                        .getIdentifier("game_item_header", "id", packageName));
                holder.itemLayout = view.findViewById(view.getResources()
                        .getIdentifier("game_item_ll", "id", packageName));
                holder.header2Layout = view.findViewById(view.getResources()
                        .getIdentifier("game_item_header2_layout", "id", packageName));
                holder.header2Text = (TextView) view.findViewById(view.getResources()
                        .getIdentifier("game_item_header2", "id", packageName));
                holder.iconView = (ImageView) view.findViewById(view.getResources().getIdentifier("add_game_iv", "id",
                        packageName));
                int defRes = getResources().getIdentifier("default_icon", "drawable", packageName);
                Drawable defaultIcon = getResources().getDrawable(defRes);
                holder.iconView.setImageDrawable(defaultIcon);
                holder.nameText = (TextView) view.findViewById(view.getResources()
                        .getIdentifier("add_game_tv", "id", packageName));
                holder.addButton = view.findViewById(view.getResources().getIdentifier("add_game_btn", "id",
                        packageName));
                //针对按钮设置背景清空动画效果
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.addButton.setBackground(null);
                } else {
                    holder.addButton.setBackgroundDrawable(null);
                }


                int addBtnId = StyleUtils.getDrawableId(view.getContext(), "button_add");
                if (holder.addButton instanceof ImageButton) {
                    ImageButton imgBtn = holder.addButton instanceof ImageButton ?
                            (ImageButton) holder.addButton : null;
                    Versioning.setBackgroundDrawable(addBtnId, imgBtn, view.getContext());
                } else if (holder.addButton instanceof Button) {
                    Button btn = holder.addButton instanceof Button ?
                            (Button) holder.addButton : null;
                    btn.setCompoundDrawablesWithIntrinsicBounds(null, view.getResources()
                            .getDrawable(addBtnId), null, null);
                }
                holder.divider = view.findViewById(view.getResources()
                        .getIdentifier("list_divider", "id", packageName));
                view.setTag(holder);
                int res = StyleUtils.getDrawableId(view.getContext(), "app_list_item_selector");
                if (res != 0) {
                    View itemLayout = holder.itemLayout instanceof View ? (View) holder.itemLayout : null;
                    Versioning.setBackgroundDrawable(res, itemLayout, getResources());
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The first hot row carries the hot_app header with the count. A divider follows every
            // hot row except the last; for example, with 3 hot rows the dividers appear under rows
            // 0 and 1.
            if (position < hotApps.size()) {
                if (position == 0) {
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.header2Layout.setVisibility(View.VISIBLE);
                    int totalResID = getResources().getIdentifier("hot_app","string",packageName);
                    String total = getResources().getString(totalResID);
                    holder.header2Text.setText(total + "(" + hotApps.size() + ")");
                } else {
                    holder.header2Layout.setVisibility(View.GONE);
                    holder.headerLayout.setVisibility(View.GONE);
                }
                if (position < hotApps.size() - 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                // A hot row without an icon gets one from the package manager the first time it is
                // drawn, and the icon is stored back on the AppInfo.
                if (hotApps.get(position).icon == null) {
                    try {
                        PackageInfo info = packageManager.getPackageInfo(
                                hotApps.get(position).gameLib, 0);
                        if (info != null) {
                            hotApps.get(position).icon = loadAppIcon(
                                    packageManager, info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.iconView.setImageDrawable(hotApps.get(position).icon);
                holder.nameText.setText(hotApps.get(position).gameName);
            } else {
                final int pos = position - hotApps.size();
                AppInfo appInfo = allApps.get(pos);
                // A letter header is shown on the first row of each section. The first allApps row
                // also shows the total header: all_app when there are no hot rows, otherwise
                // other_app. For example, with letters A, A, B, headers appear at positions 0 and
                // 2.
                int section = getSectionForPosition(pos);
                int nextSection = getSectionForPosition(pos + 1);
                if (pos == getPositionForSection(section)) {
                    if (pos == 0) {
                        holder.headerLayout.setVisibility(View.VISIBLE);
                        holder.header2Layout.setVisibility(View.VISIBLE);
                        holder.headerText.setText(appInfo.getSortLetters().substring(0, 1));
                        if(hotApps.size() == 0){
                            int totalResID = getResources().getIdentifier("all_app","string",packageName);
                            String total = getResources().getString(totalResID);
                            holder.header2Text.setText(total+"("+allApps.size()+")");
                        }else{
                            int totalResID = getResources().getIdentifier("other_app","string",packageName);
                            String total = getResources().getString(totalResID);
                            holder.header2Text.setText(total+"("+allApps.size()+")");
                        }
                    } else {
                        holder.headerLayout.setVisibility(View.VISIBLE);
                        holder.header2Layout.setVisibility(View.GONE);
                        holder.headerText.setText(appInfo.getSortLetters().substring(0, 1));
                    }
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.header2Layout.setVisibility(View.GONE);
                }
                // A divider is drawn when the next row belongs to the same section. With A, A, B,
                // row 0 gets one; row 1 does not, because B starts at 2; the last row does not,
                // because its next section is -1.
                if (nextSection >= 0 && getPositionForSection(nextSection) != pos + 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                if (allApps.get(pos).icon == null) {
                    try {
                        PackageInfo info = packageManager.getPackageInfo(
                                allApps.get(pos).gameLib, 0);
                        if (info != null) {
                            allApps.get(pos).icon = loadAppIcon(
                                    packageManager, info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.iconView.setImageDrawable(allApps.get(pos).icon);
                holder.nameText.setText(allApps.get(pos).gameName);
                view.getResources().getIdentifier("add_game_btn_layout", "id", packageName);
            }
            // The add button is not clickable, so the whole row layout handles the tap.
            holder.addButton.setClickable(false);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRapidClick()) {
                        return;
                    }
                    AppInfo info;
                    // The row is resolved from the lists at click time, using the position
                    // captured when the view was bound.
                    if (position < hotApps.size()) {
                        info = (AppInfo) AddGameActivity.this.hotApps.get(position);
                    } else {
                        int pos = position - hotApps.size();
                        info = (AppInfo) AddGameActivity.this.allApps.get(pos);
                    }
                    String gameLib = info.gameLib;
                    VersionManager appVersion = VersionManager.getInstance();
                    EventReporter2.uploadStatic(getApplicationContext(), "460", gameLib, "app_add_a000", "1");

                    appVersion.setContext(AddGameActivity.this);
                    // In these display modes, the tapped package is removed from the static
                    // AppShortcutGridAdapter.recommNum list.
                    if (displayMode == 0 || displayFlag != -1) {
                        final List<AppInfo> sources = AppShortcutGridAdapter.recommNum;
                        if (sources != null && sources.size() > 0) {
                            for (int i = 0; i < sources.size(); i++) {
                                if (sources.get(i).gameLib.equals(gameLib)) {
                                    sources.remove(i);
                                }

                            }
                            AppShortcutGridAdapter.recommNum = sources;
                        }
                    }
                    final AppInfo target = info;
                    // When the package has an arm64 APK but arm64 support is not installed, a
                    // dialog is shown and the add stops. Otherwise the update check, then the
                    // storage permission request, lead to startGame.
                    boolean boolArm64 = Arm64UpdateHelper.hasArm64Apk(AddGameActivity.this, gameLib);
                    if (boolArm64) {
                        Log.d("AddGameActivity", "arm64 = " + boolArm64 + ", gameLib = " + gameLib);
                        if (!Arm64UpdateHelper.isArm64Installed(context)) {
                            Arm64UpdateHelper.getInstance().showCustomDialog(context);
                            return;
                        }
                    }
                    final boolean arm64 = boolArm64;
                    Arm64UpdateHelper.getInstance().checkNeedUpdate(context, arm64, new Arm64UpdateHelper.UpdateCallback() {
                        @Override
                        public void onProceed() {
                            PermissionUtil.getInstance().showPermissionDialog(context, "STORAGE",
                                    true, new PermissionUtil.PermissionCallBack() {
                                        @Override
                                        public void onGranted() {
                                            startGame(target, arm64);
                                        }

                                        @Override
                                        public void onDenied() {
                                            // On denial, a toast is shown only when the
                                            // permission_string resource is non-empty.
                                            String permission_string = ResourceHelper.getStringByName(context,
                                                    "permission_string");
                                            if (!TextUtils.isEmpty(permission_string)) {
                                                ToastUtil.show(context, permission_string);
                                            }
                                        }
                                    });
                        }
                    });
                }
            });
            return view;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            for (int i = 0; i < getCount(); i++) {
                if (allApps.get(i).getSortLetters().toUpperCase().charAt(0) == sectionIndex)
                    return i;
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the character code of the row's sort letter, for example 'B' gives 66, or -1
            // past the end of allApps.
            if (position < allApps.size())
                return allApps.get(position).getSortLetters().charAt(0);
            return -1;
        }
    }

    /**
     * Row views cached per list item by getView.
     */
    class ViewHolder {
        TextView headerText;
        TextView header2Text;
        View headerLayout;
        View itemLayout;
        View header2Layout;
        View addButton;
        View divider;
        ImageView iconView;
        TextView nameText;
    }

    public boolean isGameRunning(String packageName) {
        // Compares the process id stored under currentGameProcess with the running processes; a
        // missing key yields 0. Message 3 uses this to keep polling while that game process is
        // alive.
        SharedPreferences gameInfoSp = getSharedPreferences("gameInfo",
                Build.VERSION.SDK_INT < 11 ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
        int curPid = gameInfoSp.getInt("currentGameProcess", 0);
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (curPid == procInfo.pid) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
