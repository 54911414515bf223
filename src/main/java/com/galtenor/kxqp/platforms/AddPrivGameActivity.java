/*
 * Lists apps installed on the device that the user can add to the platform and adds the one they
 * pick. Rows come in two groups: a recommended group of packages from checkPackages, then the
 * remaining apps in an alphabetical group. Each load runs off the main thread. onResume posts
 * message 0, refreshList reads or extends the cache_list.config data, and loadAppData records the
 * apps already added and calls scanCachedApps or scanLocalApps to fill recommApps and
 * installedApps. The main-thread handler then shows the list through AppListAdapter, which reads
 * the same lists and the refreshing and loadedCount fields. A row click passes Arm64 and
 * storage-permission checks and then reaches addGame. addGame installs and records the app on a
 * worker thread and posts messages 6 and 1, and message 1 reloads the lists.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.AddAnimView;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.SwipeView;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddPrivGameActivity extends Activity {
    /**
     * Packages scanned first in each load. isInCheckList matches against them by substring, and a
     * match puts a row in the recommended group at the top.
     */
    public static final String[] checkPackages = GameListManager.CHAT_PACKAGES;
    /**
     * Exact-match list consulted by isExcluded; a package equal to any entry is left out of the
     * alphabetical group.
     */
    public static final String[] emptyStrings = {"", "", "", ""};
    /**
     * Static, so a second addGame releases the lock held by an earlier one before it acquires a
     * new lock. At most one lock from this class is then held at a time.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Static guard that is true while scanInstalledApps runs. While it is set, refreshList takes
     * the loadCacheConfig branch instead of starting a second scan.
     */
    private static boolean scanInProgress = false;
    /**
     * Set in onCreate from StyleConfig.loadStyle. In addGame, a value of 0 selects the branch that
     * prunes AppShortcutGridAdapter.recommNum and builds a fresh AddAnimView.
     */
    private static int mode = 1;
    /**
     * Set in onCreate from the banner style. Any value other than -1 sends addGame down the same
     * branch as mode 0.
     */
    private static int modeFlag = -1;
    /**
     * Set by message 2 when a load finishes. onResume consumes it so that the next resume after a
     * finished load skips one reload.
     */
    public boolean listLoaded;
    /**
     * Alphabetical group. Each scan overwrites it slot by slot from index 0, counting filled slots
     * in installedCount, and message 2 trims the leftover tail.
     */
    private List<AppInfo> installedApps;
    protected Context appContext;
    /**
     * Package name to the AppInfo already added to the platform, rebuilt by loadAppData. The
     * activity's own package is mapped to null so that every scan skips it.
     */
    private Map<String, AppInfo> appMap;
    /**
     * Cached label, version and icon path per package, keyed by the glib attribute. It is filled
     * once by loadCacheConfig, which returns early while the map is non-empty.
     */
    private Map<String, CacheEntry> cacheInfoMap;
    /**
     * Recommended group, shown above installedApps; adapter positions below its size index into
     * it.
     */
    private List<AppInfo> recommApps;
    private View listLayout;
    private View emptyLayout;
    private TextView emptyText;
    private PinyinHelper pinyinHelper;
    private AppComparator comparator;
    /**
     * Comma-split package list from the launch intent, present when the screen was opened from the
     * swipe view. These packages are skipped, and their presence changes how isInRecommList
     * answers.
     */
    private String[] excludedPkgs;
    private ListView listView;
    private AppListAdapter listAdapter;
    /**
     * Packages supplied in the DEFAULTRECOMM extra. It is read only when addOtherRecomm is true,
     * and the scans leave these packages out.
     */
    private ArrayList<String> defaultRecomm;
    /**
     * Packages that resolve the SMS view, SENDTO, wireless-settings or DIAL intents. Both scans
     * add to it and nothing clears it, and isMessagingOrDialer consults it.
     */
    private Map<String, Boolean> systemAppMap;
    VersionManager platform;
    private AddAnimView appAdder;
    private PackageManager packageManager;
    private Toast toast;
    private ImageView backButton;
    private TextView backText;
    private ProgressBar loadingBar;
    /**
     * Stops refreshList from starting a second loader thread while one is still running; the
     * worker clears it after posting message 2.
     */
    private boolean loading;
    private boolean waitingForInit;
    /**
     * While true, AppListAdapter.getCount reports no rows, so the list looks empty during a
     * reload. A scan that started with it false aborts if it turns true midway.
     */
    private boolean refreshing;
    private boolean fromSwipe;
    private boolean firstResume;
    private int sessionId;
    private long startTime;
    private boolean useDefaultRecomm;
    private Dialog dialog;
    /**
     * Row count reported by progress message 4. While it is above zero, getCount shows only that
     * many rows; message 2 resets it to 0 so the full lists are shown.
     */
    private int loadedCount;
    /**
     * Number of installedApps slots filled by the scan in progress. Message 2 removes any entries
     * at or beyond it.
     */
    private int installedCount;
    private ProgressDialog progressDialog;
    /**
     * Set by the back key or back button so that scanLocalApps stops at its next check. Both scans
     * reset it when they end.
     */
    private boolean cancelled;
    /**
     * Written by the refreshList worker. It makes loadAppData pick scanCachedApps over
     * scanLocalApps, and it decides whether scanLocalApps loads icons from the package manager.
     */
    private boolean cacheConfigExists;
    /**
     * Entries parsed from cache_list.config by loadCacheList, with chat packages moved to the
     * front; scanCachedApps walks it in this order.
     */
    private ArrayList<CacheEntry> cacheList;
    /**
     * Package name to its index in cacheList, used for direct lookups and by scanInstalledApps to
     * skip packages already cached.
     */
    private HashMap<String, Integer> cacheIndex;
    /**
     * Time of the last click that isDoubleClick accepted.
     */
    private long lastClickTime;

    private Handler handler;
    private BroadcastReceiver receiver;

    public AddPrivGameActivity() {
        this.installedApps = new ArrayList();
        this.appMap = new HashMap<String, AppInfo>();
        this.cacheInfoMap = new HashMap<String, CacheEntry>();
        this.recommApps = new ArrayList();
        this.listAdapter = new AppListAdapter();
        this.systemAppMap = new HashMap<String, Boolean>();
        this.loading = false;
        this.waitingForInit = false;
        this.refreshing = false;
        this.firstResume = true;
        this.sessionId = -1;
        this.dialog = null;
        this.loadedCount = 0;
        this.installedCount = 0;
        this.cancelled = false;
        this.useDefaultRecomm = false;
        this.listLoaded = false;
        this.fromSwipe = false;
        // Handler on the looper of the constructing thread, the main thread for an activity.
        // Workers post UI changes through it. Codes: 0 reload, 1 add result (arg1 0 means success)
        // with data reload, 2 load finished, 3 poll a running game, 4 partial progress, 5 toast
        // text, 6 broadcast the added package.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        refreshList();
                        break;
                    case 1:
                        // Blanks the list through refreshing before the reload so the adapter
                        // never indexes lists that the worker is rebuilding.
                        dismissDialogs();
                        refreshing = true;
                        listAdapter.notifyDataSetChanged();

                        // loadAppData queries the package manager and reads files, so it runs off
                        // the main thread; message 2 then puts the result back on screen.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                loadAppData();
                                handler.sendEmptyMessage(2);
                            }
                        };
                        thread.start();

                        // Visibility 8 is GONE and 0 is VISIBLE. The empty view follows
                        // installedApps as it stands now, before the reload finishes, and message
                        // 2 sets it again later.
                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(installedApps.size() != 0 ? 8 : 0);
                        }

                        // Chooses add_success or add_fail by arg1. The string is looked up, but
                        // the only toast action taken here is cancelling an earlier one.
                        int resId = getResources().getIdentifier(msg.arg1 == 0 ? "add_success" : "add_fail", "string", getPackageName());

                        getResources().getString(resId);
                        if (toast != null) {
                            toast.cancel();
                        }

                        // Only a successful add sends the platform broadcast with type
                        // STATUS_DOWNLOADING.
                        if (msg.arg1 == 0) {
                            Intent i = new Intent(getPackageName() + VersionManager.actionSuffix);
                            i.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                            sendBroadcast(i);
                            if (msg.obj != null) {
                                String pkg = (String) msg.obj;
                            }
                        }
                        break;
                    case 2:
                        // End of a load: with loadedCount back at 0, getCount falls back to the
                        // full size of both lists.
                        loadedCount = 0;
                        loadingBar.setVisibility(8);

                        if (listLayout != null) {
                            listLayout.setVisibility(0);
                        }

                        if (emptyLayout != null) {
                            // The empty view shows only when both groups are empty; for example, 0
                            // recommended and 0 installed rows gives VISIBLE.
                            emptyLayout.setVisibility(installedApps.size() + recommApps.size() != 0 ? 8 : 0);
                        }

                        // Stale rows exist only outside a refresh. Entries from a longer earlier
                        // scan sit beyond installedCount, so a list of 12 followed by a scan of 9
                        // removes indexes 11, 10 and 9. Removing from the end keeps the lower
                        // indexes valid.
                        if (!refreshing) {
                            for (int i = installedApps.size() - 1; i >= installedCount; i--)
                                installedApps.remove(i);
                            // On the first load the adapter is attached here; later loads only
                            // notify it.
                            if (listView.getAdapter() != null) {
                                listAdapter.notifyDataSetChanged();
                            } else {
                                listView.setAdapter(listAdapter);
                            }
                        }

                        if (appAdder != null) {
                            appAdder.onLoadFinished();
                        }

                        // Lets the next onResume skip one reload, since this load has just
                        // completed.
                        listLoaded = true;
                        break;
                    case 3:
                        // Checks again every 10 seconds while the recorded game process is alive.
                        // isProcessRunning checks the pid stored in preferences, not the package
                        // name. Once the process is gone, the result message is posted after 500
                        // ms.
                        if (msg.obj != null && isProcessRunning((String) msg.obj)) {
                            Message m = handler.obtainMessage(3);
                            m.obj = msg.obj;
                            handler.sendMessageDelayed(m, 10000L);
                        } else {
                            handler.sendEmptyMessageDelayed(1, 500L);
                        }
                        break;
                    // Progress from scanCachedApps or an aborted scanLocalApps. A positive arg1
                    // shows that many rows and ends the blank state. An arg1 of 0 empties both
                    // groups.
                    case 4:
                        loadedCount = msg.arg1;
                        if (msg.arg1 > 0)
                            refreshing = false;
                        else {
                            installedApps.clear();
                            recommApps.clear();
                        }
                        if (listLayout != null) {
                            listLayout.setVisibility(0);
                        }
                        if (listView.getAdapter() != null) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            // The first progress message attaches the adapter and hides the
                            // loading spinner.
                            loadingBar.setVisibility(8);
                            listView.setAdapter(listAdapter);
                        }
                        break;
                    case 5:
                        // Carries the formatted old-version text from the addGame worker, which
                        // cannot show a toast itself.
                        String oldVersionMsg = (String) msg.obj;
                        if (oldVersionMsg != null) {
                            Toast.makeText(AddPrivGameActivity.this, oldVersionMsg, 500).show();
                        }
                        break;
                    case 6:
                        // Announces the added package to other components with the action
                        // getPackageName() + "addgame" and a pkg extra.
                        String addedPkg = (String) msg.obj;
                        Intent i = new Intent(getPackageName() + "addgame");
                        i.putExtra("pkg", addedPkg);
                        sendBroadcast(i);
                }
            }
        };
        // Registered in onCreate for three actions and unregistered in onDestroy. Each branch only
        // posts handler messages, so the list work stays on the handler's thread.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                if ((waitingForInit) && (intent.getAction().equals("com.galtenor.kxqp.action.init.finish"))) {
                    waitingForInit = false;
                    intent.getStringExtra("pkg");

                    // Drops any pending poll or result message and posts a fresh message 1. An
                    // empty message has arg1 0, so message 1 handles it as a success.
                    handler.removeMessages(3);
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500L);
                } else if (intent.getAction().equals("com.galtenor.kxqp.action.update.cacheap")) {
                    // Replaces any queued reload with one that runs at once.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 0L);
                } else if ((appContext.getPackageName() + ".b64.action.addList.done").equals(intent.getAction())) {
                    Log.d("AddPrivGameActivity", "boadcast .b64.action.addList.done from=" + intent.getIntExtra("from", -1));
                    // The value 2 matches the from extra that addGame passes to the permission
                    // activity. In that path addGame posts neither message 6 nor message 1, so
                    // both are posted here with arg1 0 for success.
                    if (intent.getIntExtra("from", -1) == 2) {
                        String pkg = intent.getStringExtra("pkg");

                        handler.removeMessages(6);
                        Message msg = handler.obtainMessage(6);
                        msg.obj = pkg;
                        handler.sendMessage(msg);

                        handler.removeMessages(1);
                        Message resultMsg = handler.obtainMessage(1);
                        resultMsg.arg1 = 0;
                        resultMsg.obj = pkg;
                        handler.sendMessageDelayed(resultMsg, 500L);
                    }
                }
            }
        };
    }

    /**
     * Builds an AppInfo from a cached entry, or returns null. It returns null when the package is
     * already added and usable, when it is the activity's own package (mapped to null), or when
     * the package manager no longer knows it. For a package that is not yet added and is still
     * installed, cached values are used, and PackageInfo values replace them only if the icon or
     * label is missing.
     */
    private AppInfo createAppInfo(CacheEntry entry) {
        AppInfo app = null;
        GameUtil gu = GameUtil.getIntance();
        String path = gu.getInstalledApkPath(entry.packageName);
        // An already-added entry counts as usable, and is skipped, unless its status is 4, or its
        // cid is 0 and its savePath is null or names a missing file. Example: status 1, cid 0,
        // savePath pointing to an existing file gives null.
        if ((!this.appMap.containsKey(entry.packageName)) || ((this.appMap.get(entry.packageName) != null) && ((this.appMap.get(entry.packageName).status == 4) || ((this.appMap.get(entry.packageName).cid == 0) && ((this.appMap.get(entry.packageName).savePath == null) || ((this.appMap.get(entry.packageName).savePath != null) && (!new File(this.appMap.get(entry.packageName).savePath).exists()))))))) {
            String name = entry.label;
            String pkgName = entry.packageName;
            String versionName = entry.versionName;
            int versionCode = entry.versionCode;
            Drawable iconDrawable = null;
            // The cached icon is a PNG on disk; if the file is missing or cannot be decoded, the
            // package manager supplies the icon.
            if ((entry.iconPath != null) && (new File(entry.iconPath).exists())) {
                Bitmap iconBitmap = BitmapFactory.decodeFile(entry.iconPath);
                if (iconBitmap != null) {
                    iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                }
            }

            if (this.packageManager == null) {
                this.packageManager = getPackageManager();
            }
            PackageInfo pi = null;
            try {
                pi = this.packageManager.getPackageInfo(entry.packageName, 0);
            } catch (PackageManager.NameNotFoundException e1) {
                pi = null;
                e1.printStackTrace();
            } catch (Exception e) {
                pi = null;
            }

            if (pi != null) {
                // When the icon or label is missing, every field is taken from the installed
                // package, including its version, so the cached values are not mixed with live
                // ones.
                if (((iconDrawable == null) || (name == null)) && (pi != null)) {
                    ApplicationInfo ai = pi.applicationInfo;
                    name = ai.loadLabel(this.packageManager).toString();
                    pkgName = pi.packageName;
                    versionName = pi.versionName;
                    versionCode = pi.versionCode;
                    iconDrawable = ai.loadIcon(this.packageManager);
                }
                if (this.platform == null) {
                    this.platform = VersionManager.getInstance();
                    this.platform.setContext(this);
                }

                // The id is the decimal string of the hashCode of name plus package, so it can be
                // negative, and the same name and package give the same id each time.
                app = new AppInfo("" + (name + pkgName).hashCode(), versionName, "0", name, pkgName, 1, 1, 0, 1);

                app.versionCode = (versionCode + "");

                app.icon = iconDrawable;
                app.status = 1;
                app.iconPath = this.platform.getIconPath(app);
                app.dmd5 = "";
                app.omd5 = "";
                app.nmd5 = "";
                app.orderIndex = 0;
                app.autodl = false;
                app.forceUpdate = "0";
                app.size = 0L;
                // Installed APK path looked up before the checks; addGame later replaces it with
                // the jar path.
                app.savePath = path;
                app.cid = 0;
                app.orderIndex = 0;
                app.patch = false;
                app.notifyTitle = "";
                app.notifyMsg = "";
                app.netType = 1;
                app.level = "1";
                app.time = null;

                if (app != null) {
                    // The section letter comes from the cached entry's getSection, not from the
                    // pinyin used by scanLocalApps.
                    app.setSortLetters(entry.getSection());
                }
            }
        }

        return app;
    }

    /**
     * Called on the main thread from the permission callback in getView. It shows the add
     * animation, then does the work on a worker thread. needPermission is true when
     * Arm64UpdateHelper found a 64-bit APK and picks the permission-activity path. packageName is
     * used only to look up the old-version string.
     */
    private void addGame(final AppInfo app, final String gameLib, final boolean needPermission, final String packageName) {
        EventReporter2.uploadStatic(this.appContext, "460", gameLib, "app_add_a000", "1");

        final VersionManager vm = VersionManager.getInstance();
        vm.setContext(AddPrivGameActivity.this);

        // Under this style every entry in the shared recommNum list whose gameLib matches is
        // dropped, and a new AddAnimView is built for each add. In the other style one view is
        // reused.
        if ((mode == 0) || (modeFlag != -1)) {
            List<AppInfo> recommList = AppShortcutGridAdapter.recommNum;
            if ((recommList != null) && (recommList.size() > 0)) {
                for (int i = 0; i < recommList.size(); i++) {
                    if (recommList.get(i).gameLib.equals(gameLib)) {
                        recommList.remove(i);
                    }
                }
                AppShortcutGridAdapter.recommNum = recommList;
            }

            this.appAdder = new AddAnimView();
            this.appAdder.show(this, gameLib);
        } else {
            if (this.appAdder == null) {
                this.appAdder = new AddAnimView();
            }
            this.appAdder.show(this, gameLib);
        }
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    // Keeps the screen bright for the whole add, and ON_AFTER_RELEASE extends the
                    // timeout after release. Every exit from this run method releases the lock.
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AddPrivGameActivity");
                    wakeLock.acquire();

                    // The game must be prepared before getJarPath can point at its package file,
                    // which is then opened as a zip archive to look for classes.dex.
                    GameUtil.getIntance().prepareGame(gameLib);

                    String gamePkgPath = vm.getJarPath(gameLib);

                    ZipFile gamezf = new ZipFile(gamePkgPath);
                    ZipEntry gamecls = gamezf.getEntry("classes.dex");

                    boolean success = true;
                    // A package without classes.dex is refused. The user gets the old-version
                    // toast through message 5, the animation finishes after 1 second and the lock
                    // is released. No record is written and no message 1 is posted.
                    if (gamecls == null) {
                        /*添加失败，提示用户，游戏内版本过低*/
                        Log.d("AddPrivGameActivity", "no classes.dex continue apk = " + gamePkgPath);
                        int resId = getResources().getIdentifier("old_version_not_support", "string", packageName);
                        String s = getResources().getString(resId);

                        handler.removeMessages(5);
                        Message message = handler.obtainMessage(5);
                        message.obj = String.format(s, app.gameName);
                        handler.sendMessage(message);

                        dismissDialogs();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (appAdder != null) {
                                    appAdder.onLoadFinished();
                                }
                            }
                        }, 1000);
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    } else {
                        // The permission path hands the APK path and package to
                        // PermissionRequestActivity with type 6 and from 2, and success stays
                        // true, so the records below are still written. The direct path lets
                        // PlatSdk.installApp decide success.
                        if (needPermission) {

                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(appContext.getPackageName() + "", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                            intent.setPackage(appContext.getPackageName() + "");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("type", 6);
                            intent.putExtra("path", app.getSavePath());
                            intent.putExtra("pkg", gameLib);
                            intent.putExtra("from", 2);
                            appContext.startActivity(intent);

                        } else {
                            success = PlatSdk.getInstance().installApp(AddPrivGameActivity.this, gamePkgPath, true);
                        }

                        if (success) {
                            // A package already known to the platform only has its entries in the
                            // resource config and upgrade list edited, setting gtype to 1 and
                            // savepath to the jar path. A new one gets its icon saved, replaces
                            // any stale list entry, and is posted as a new app.
                            if (appMap.containsKey(gameLib)) {
                                Map<String, String> changeMap = new HashMap();
                                changeMap.put("gtype", String.valueOf(1));
                                changeMap.put("", String.valueOf(0));
                                changeMap.put("savepath", gamePkgPath);
                                vm.editAppEntryInFile(app.gameId, gameLib, changeMap, vm.getResConfigPath(needPermission));

                                vm.editAppEntryInFile(app.gameId, gameLib, changeMap, vm.getUpgradeListPath());
                            } else {
                                GameUtil.saveBitmap(GameUtil.drawableToBitmap(app.icon), app.iconPath);

                                app.time = null;
                                app.savePath = gamePkgPath;

                                boolean updateMode = vm.existsInAppList(gameLib, -1, 0);

                                if (updateMode) {
                                    vm.removeAppFromList(gameLib, needPermission);
                                }
                                vm.postAddApp(app, needPermission);
                            }
                        }

                        SharedPreferences sp = AddPrivGameActivity.this.getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        sp.getInt("", -1);

                        if (success) {
                            // After GaltenorAppInfo is built, the package is flagged in the
                            // shortcutinfo preferences. commit writes synchronously, which is
                            // acceptable on this worker thread.
                            SharedPreferences sps = AddPrivGameActivity.this.getSharedPreferences("shortcutinfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            sps.getBoolean(gameLib, false);

                            GameUtil gu = GameUtil.getIntance();
                            gu.init(AddPrivGameActivity.this);

                            new GaltenorAppInfo(AddPrivGameActivity.this, app.gameLib, app.gameName,
                                    GameUtil.drawableToBitmap(app.icon), app.iconPath, app.savePath,
                                    String.valueOf(app.flag), String.valueOf(app.status), app.gameId, 0L);
                            sps.edit().putBoolean(gameLib, true).commit();
                        }

                        if (success) {
                            GameUtil gu = GameUtil.getIntance();
                            // Tells the platform the game was added, then shows the uninstall
                            // prompt only when GameUtil asks for it.
                            gu.notifyGameAdded(AddPrivGameActivity.this, gameLib);
                            if (gu.needsUninstallPrompt(gameLib, AddPrivGameActivity.this)) {
                                gu.showUninstallPrompt(AddPrivGameActivity.this);
                            }
                        }
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        // Clears the platform's status for the package now that the add has
                        // finished.
                        vm.notifyAppStatus(gameLib, VersionManager.MODE_NONE);

                        // Only the direct install path reports here. arg1 is 0 on success and 1 on
                        // failure, and obj carries the package only on success. The permission
                        // path reports through the broadcast receiver instead.
                        if (!needPermission) {
                            handler.removeMessages(6);
                            Message msg = handler.obtainMessage(6);
                            msg.obj = gameLib;
                            handler.sendMessage(msg);

                            handler.removeMessages(1);
                            Message resultMsg = handler.obtainMessage(1);
                            resultMsg.arg1 = (success ? 0 : 1);
                            if (success) {
                                resultMsg.obj = gameLib;
                            }
                            handler.sendMessageDelayed(resultMsg, 500);
                        }

                        // For this one package, a successful add also registers a
                        // connectivity-change intent filter for it through RemoteServiceProxy.
                        if (success && gameLib.equals("com.tencent.mm")) {
                            ArrayList<String> thirdApps = new ArrayList<String>();
                            Intent connectivityIntent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
                            thirdApps.add("com.tencent.mm");
                            RemoteServiceProxy.getInstance().addIntentFilter(connectivityIntent, thirdApps);
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including an unreadable zip, releases the lock and posts a
                    // failure result (arg1 1) after 500 ms. Message 6 is not sent in that case.
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    handler.removeMessages(1);
                    Message resultMsg = handler.obtainMessage(1);
                    resultMsg.arg1 = 1;
                    handler.sendMessageDelayed(resultMsg, 500);
                }
            }
        };
        th.start();
    }

    /**
     * Starts one loader thread unless one is already running. If cache_list.config exists and no
     * scan is running, it parses the list and scans for newly installed apps, appending them to
     * the cache. Otherwise it reads the config into cacheInfoMap. Both branches end in loadAppData
     * and message 2.
     */
    private void refreshList() {
        if (!this.loading) {
            if (this.platform == null) {
                this.platform = VersionManager.getInstance();
                this.platform.setContext(this);
            }
            this.loading = true;
            // A list already shown is blanked while the scan refills its lists, as message 1 does.
            if (listView.getAdapter() != null) {
                // Showing zero rows while the lists refill keeps the adapter from reading entries
                // the worker is replacing.
                refreshing = true;
                listAdapter.notifyDataSetChanged();
            }
            Thread th = new Thread() {
                @Override
                public void run() {
                    String path = platform.getResBaseDir() + "game_res/3rd/config/cache_list.config";
                    cacheConfigExists = new File(path).exists();
                    // This check is on the static scanInProgress, so a scan still running from
                    // another instance sends this load to loadCacheConfig instead.
                    if ((cacheConfigExists) && (!scanInProgress)) {
                        loadCacheList();
                        scanInstalledApps();
                    } else {
                        loadCacheConfig();
                    }
                    loadAppData();
                    handler.sendEmptyMessage(2);
                    // loading is cleared only after message 2 is queued, so a reload requested
                    // meanwhile is ignored rather than overlapping.
                    loading = false;
                    // Only the first load of this instance records sessionId from the platform's
                    // default version.
                    if (firstResume) {
                        platform = VersionManager.getInstance();
                        platform.setContext(AddPrivGameActivity.this);
                        sessionId = platform.getDefaultVersion();
                        firstResume = false;
                    }
                }
            };
            th.start();
        }
    }

    /**
     * Substring test: a package counts when it contains any checkPackages entry, so an entry "abc"
     * matches both "abc" and "abc.lite". A null package gives false.
     */
    private boolean isInCheckList(String pkg) {
        boolean inCheckList = false;
        if (pkg != null) {
            for (int i = 0; i < checkPackages.length; i++) {
                if (pkg.contains(checkPackages[i])) {
                    inCheckList = true;
                }
            }
        }
        return inCheckList;
    }

    /**
     * Adds every launchable package not yet in cacheIndex to the cache. It saves each icon as a
     * PNG under the external app dir, serialises each entry with CacheEntry.toXml and passes the
     * concatenated text to addCacheAppInfo. GameListManager.collectResolvedPackages is called
     * before the scan and release after it.
     */
    private void scanInstalledApps() {
        scanInProgress = true;
        GameListManager.collectResolvedPackages(this);
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = null;
        try {
            // If the query fails, apps stays null, the size becomes 0 and the loop does nothing.
            apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e1) {
        }
        int size;
        if (apps != null) {
            size = apps.size();
        } else {
            size = 0;
        }
        ArrayList<CacheEntry> cacheList = null;
        for (int i = 0; i < size; i++) {
            try {
                ApplicationInfo ai = (apps != null && apps.size() > 0) ? apps.get(i) : null;
                if (cacheIndex == null || !cacheIndex.containsKey(ai.packageName)) {
                    boolean isNonGame = GameListManager.isWhitelisted(ai.packageName);
                    // A package for which isWhitelisted is true is skipped only when it also
                    // carries FLAG_SYSTEM.
                    if (isNonGame && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        continue;
                    }
                    Intent launchIntent = pm.getLaunchIntentForPackage(ai.packageName);
                    // Only packages with a launch intent are cached, and an entry needs both a
                    // label and an icon.
                    if (launchIntent != null) {
                        PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
                        String name = pi.packageName;
                        String versionName = pi.versionName;
                        int versionCode = pi.versionCode;
                        String label = ai.loadLabel(pm).toString();
                        Drawable icon = pi.applicationInfo.loadIcon(pm);
                        String ic = platform.getExternalAppDir() + "game_res/3rd/icon/" + name + ".png";
                        if (icon != null && label != null) {
                            GameUtil.saveBitmap(GameUtil.drawableToBitmap(icon), ic);
                            if (cacheList == null) {
                                cacheList = new ArrayList<>();
                            }
                            cacheList.add(new CacheEntry(name, label, versionCode, versionName, ic, ai.flags));
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        // Nothing is written when no new packages were found, so an unchanged device leaves the
        // config as it is.
        if (cacheList != null && cacheList.size() > 0) {
            StringBuilder cacheText = new StringBuilder();
            for (int i = 0; i < cacheList.size(); i++) {
                cacheText.append(CacheEntry.toXml(cacheList.get(i)));
            }
            Log.v("AddPrivGameActivity", cacheText.toString());
            platform.addCacheAppInfo(cacheText.toString());
        }
        GameListManager.release();
        scanInProgress = false;
    }

    /**
     * False for a null or empty name. Otherwise true when the package was recorded in systemAppMap
     * by a scan, or when one of the suffix tests passes.
     */
    private boolean isMessagingOrDialer(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return false;
        }

        if (systemAppMap.get(pkg) != null || pkg.endsWith("") || pkg.endsWith("") || pkg.endsWith("")) {
            return true;
        }
        return false;
    }

    /**
     * synchronized on the activity, so the refreshList worker and the message-1 reload thread
     * never rebuild appMap and the lists at the same time. It records every app the platform
     * already lists, then picks the scan that matches cacheConfigExists.
     */
    private synchronized void loadAppData() {
        this.appMap.clear();
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(this);
        List<AppInfo> apks = vm.listAllApps(false);
        apks.addAll(vm.listApps(false, true));

        // Mapping the activity's own package to null lets every scan skip it through containsKey
        // and the null-entry checks.
        this.appMap.put(getPackageName(), null);
        for (AppInfo app : apks) {
            this.appMap.put(app.gameLib, app);
        }

        if (this.cacheConfigExists) {
            scanCachedApps();
        } else {
            scanLocalApps();
        }
    }

    /**
     * Null counts as excluded; any other name is excluded only when it equals an entry of
     * emptyStrings.
     */
    private boolean isExcluded(String pkg) {
        boolean excluded = false;
        if (pkg != null) {
            for (int i = 0; i < emptyStrings.length; i++) {
                if (pkg.equals(emptyStrings[i])) {
                    excluded = true;
                }
            }
        } else {
            excluded = true;
        }
        return excluded;
    }

    /**
     * Scans without the parsed cache list, in two passes. The first pass covers checkPackages,
     * which may land in the recommended group. The second covers every installed application and
     * adds launchable ones to the alphabetical group. The local refreshing copy holds the state at
     * the start; if the field turns true while the copy is false, a newer reload was requested, so
     * the pass sorts, posts message 4 with 0 and stops.
     */
    private void scanLocalApps() {

        PackageManager pm = getPackageManager();
        boolean refreshing = this.refreshing;

        this.installedCount = 0;
        int installedNum = this.installedApps.size();

        List<ApplicationInfo> apps = null;
        try {
            apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e1) {
        }

        // Collect messaging, wireless settings and dialer packages
        try {
            // Fills systemAppMap with the SMS, wireless-settings and dialer handlers before either
            // pass, because isMessagingOrDialer reads it in the second pass. A failure here is
            // only logged.
            pm.queryIntentActivities(new Intent("android.intent.action.SENDTO"), 0);

            Intent i = new Intent("android.intent.action.VIEW");
            i.setType("vnd.android-dir/mms-sms");
            List ri = pm.queryIntentActivities(i, 0);

            if (ri == null || ri.size() == 0) {
                ri = pm.queryIntentActivities(new Intent("android.intent.action.SENDTO"), 0);
            }

            int numResults = ri.size();
            for (int j = 0; j < numResults; j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }

            ri = pm.queryIntentActivities(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
            for (int j = 0; j < ri.size(); j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }
            ri = pm.queryIntentActivities(new Intent("android.intent.action.DIAL"), 0);
            for (int j = 0; j < ri.size(); j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.recommApps.clear();
            VersionManager vm = VersionManager.getInstance();
            vm.setContext(this);

            // The second pass walks installed applications. If the query returned nothing, it
            // walks checkPackages by name instead, looking each one up.
            int n = (apps != null) && (apps.size() > 0) ? apps.size() : checkPackages.length;

            HashMap<String, String> appPkgMap = new HashMap<String, String>();
            for (int i = 0; i < checkPackages.length; i++) {
                if (this.cancelled) {
                    break;
                }

                if ((!refreshing) && (this.refreshing == true)) {
                    Collections.sort(this.installedApps, this.comparator);
                    this.handler.removeMessages(4);
                    Message msg = this.handler.obtainMessage(4);
                    msg.arg1 = 0;
                    this.handler.sendMessage(msg);
                    break;
                }

                // A recommended candidate must pass the allowed list, must not have been handled
                // already in this pass, and must not be added already.
                boolean isGame = isInAllowedList(checkPackages[i]);
                if (!isGame) {
                    continue;
                }
                if (appPkgMap.containsKey(checkPackages[i])) {
                    continue;
                }
                if (this.appMap.containsKey(checkPackages[i])) {
                    continue;
                }

                try {
                    String label = null;
                    String pkgName = null;
                    String versionName = null;
                    Drawable iconDrawable = null;
                    int versionCode = 0;
                    if (this.cacheInfoMap.containsKey(checkPackages[i])) {
                        CacheEntry entry = this.cacheInfoMap.get(checkPackages[i]);
                        label = entry.label;
                        pkgName = entry.packageName;
                        versionName = entry.versionName;
                        versionCode = entry.versionCode;

                        if ((entry.iconPath != null) && (new File(entry.iconPath).exists())) {
                            Bitmap iconBitmap = BitmapFactory.decodeFile(entry.iconPath);
                            if (iconBitmap != null) {
                                iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                            }
                        }
                    }

                    // A package that is not installed throws here and is caught below, so stale
                    // cache entries produce no row.
                    PackageInfo pi = pm.getPackageInfo(checkPackages[i], 0);
                    if (((iconDrawable == null) || (label == null)) && (pi != null)) {
                        ApplicationInfo ai = pi.applicationInfo;
                        label = ai.loadLabel(pm).toString();
                        pkgName = pi.packageName;
                        versionName = pi.versionName;
                        versionCode = pi.versionCode;
                        if (this.cacheConfigExists) {
                            iconDrawable = ai.loadIcon(pm);
                        }
                    }

                    // When the config exists, a package whose icon cannot be obtained is left out.
                    // Without the config, a null icon is accepted, and getView loads it later.
                    if ((iconDrawable == null) && (this.cacheConfigExists)) {
                        continue;
                    }

                    if (label == null) {
                        continue;
                    }

                    AppInfo app = new AppInfo("" + (label + pkgName).hashCode(), versionName, "0", label, pkgName, 1, 1, 0, 1);

                    app.versionCode = ("" + versionCode);

                    app.icon = iconDrawable;
                    app.status = 1;
                    app.iconPath = vm.getIconPath(app);

                    app.dmd5 = "";
                    app.omd5 = "";
                    app.nmd5 = "";
                    app.orderIndex = 0;
                    app.autodl = false;
                    app.forceUpdate = "0";
                    app.size = 0L;
                    app.savePath = GameUtil.getIntance().getInstalledApkPath(pkgName);
                    app.cid = 0;
                    app.orderIndex = 0;
                    app.patch = false;
                    app.notifyTitle = "";
                    app.notifyMsg = "";
                    app.netType = 1;
                    app.level = "1";
                    app.time = null;

                    // Recorded so the second pass does not add the same package to the
                    // alphabetical group.
                    appPkgMap.put(pkgName, pkgName);
                    boolean deal = false;
                    if (this.defaultRecomm != null) {
                        for (String recomm : this.defaultRecomm) {
                            if (app.gameLib.equals(recomm)) {
                                deal = true;
                                break;
                            }
                        }
                    }
                    if (!deal) {
                        // The first letter of the name's pinyin, upper-cased, becomes the section
                        // letter if it passes the pattern test; otherwise the row goes under "#".
                        String py = this.pinyinHelper.getPinyin(app.gameName);
                        py = py.substring(0, 1).toUpperCase();
                        if (py.matches("")) {
                            app.setSortLetters(py.toUpperCase());
                        } else {
                            app.setSortLetters("#");
                        }

                        deal = false;
                        if (this.excludedPkgs != null) {
                            for (String exc : this.excludedPkgs) {
                                if (app.gameLib.equals(exc)) {
                                    deal = true;
                                }
                            }
                        }
                        if (!deal) {
                            // Only names matching checkPackages go to the recommended group. The
                            // others fill installedApps, reusing slots first.
                            if (isInCheckList(app.gameLib)) {
                                this.recommApps.add(app);
                            } else {
                                // Overwrites slots left from the previous scan before appending.
                                // Example: 5 old entries and 7 new apps set indexes 0 to 4 and
                                // then add indexes 5 and 6.
                                if (installedNum > this.installedCount) {
                                    this.installedApps.set(this.installedCount++, app);
                                } else {
                                    this.installedCount += 1;
                                    this.installedApps.add(app);
                                }
                                int batchPosition = (this.installedApps.size() + 1) % 10;
                            }
                        } else {
                            int batchPosition = (this.installedApps.size() + 1) % 10;
                        }
                    }
                } catch (Exception e) {
                    // A failure for one package skips just that package.
                    e.printStackTrace();
                }
            }

            // Second pass over every installed application, with the same cancel and abort checks
            // before each package.
            for (int i = 0; i < n; i++) {
                if (this.cancelled) {
                    break;
                }

                if ((!refreshing) && (this.refreshing == true)) {
                    Collections.sort(this.installedApps, this.comparator);
                    this.handler.removeMessages(4);
                    Message msg = this.handler.obtainMessage(4);
                    msg.arg1 = 0;
                    this.handler.sendMessage(msg);
                    break;
                }

                String label = null;
                String pkgName = null;
                Drawable iconDrawable = null;
                ApplicationInfo ai;
                if ((apps != null) && (apps.size() > 0)) {
                    ai = apps.get(i);
                } else {
                    try {
                        ai = pm.getApplicationInfo(checkPackages[i], 0);
                    } catch (Exception e) {
                        continue;
                    }
                }
                AppInfo app;
                try {
                    boolean deal = false;
                    if (this.defaultRecomm != null) {
                        for (String recomm : this.defaultRecomm) {
                            if (ai.packageName.equals(recomm)) {
                                deal = true;
                                break;
                            }
                        }
                    }
                    if (deal) {
                        continue;
                    }
                    String versionName = null;
                    int versionCode = 0;

                    if (this.cacheInfoMap.containsKey(ai.packageName)) {
                        CacheEntry entry = this.cacheInfoMap.get(ai.packageName);
                        label = entry.label;
                        pkgName = entry.packageName;
                        versionName = entry.versionName;
                        versionCode = entry.versionCode;
                        int flags = entry.flag;
                        if ((entry.iconPath != null) && (new File(entry.iconPath).exists())) {
                            Bitmap iconBitmap = BitmapFactory.decodeFile(entry.iconPath);
                            if (iconBitmap != null) {
                                iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                            }
                        }
                    }
                    PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
                    if (pi == null) {
                        continue;
                    }
                    // Messaging, settings or dialer handlers are skipped only when they are system
                    // apps. Packages outside the allowed list and excluded packages are skipped as
                    // well.
                    boolean isGame = isMessagingOrDialer(ai.packageName);
                    if ((isGame) && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        continue;
                    }

                    isGame = isInAllowedList(ai.packageName);
                    if (!isGame) {
                        continue;
                    }
                    isGame = isExcluded(ai.packageName);
                    if (isGame) {
                        continue;
                    }
                    // If the cache lacks a label or icon, the package and version come from
                    // PackageInfo.
                    if ((label == null) || (label.length() == 0) || (iconDrawable == null)) {
                        pkgName = pi.packageName;
                        versionName = pi.versionName;
                        versionCode = pi.versionCode;
                    }

                    GameUtil.getIntance().getInstalledApkPath(ai.packageName);
                    if (appPkgMap.containsKey(pkgName)) {
                        continue;
                    }
                    // Matches the rule in createAppInfo. The own package (mapped to null) is
                    // skipped. Any other added package is skipped unless its status is 4, or its
                    // cid is 0 and its savePath is not an existing file.
                    if (this.appMap.containsKey(pkgName)) {
                        if (this.appMap.get(pkgName) == null) {
                            continue;
                        }

                        if (this.appMap.get(pkgName).status != 4) {
                            if (this.appMap.get(pkgName).cid != 0) {
                                continue;
                            }
                            if ((this.appMap.get(pkgName).savePath != null) && (new File(this.appMap.get(pkgName).savePath).exists())) {
                                continue;
                            }
                        }
                    }
                    if ((label == null) || (label.length() == 0)) {
                        label = ai.loadLabel(pm).toString();
                    }
                    Drawable d = null;
                    // The icon is loaded from the package manager only when the config exists.
                    // Otherwise the cached icon or null is used, and getView fills in a null icon
                    // later.
                    if ((iconDrawable == null) && (this.cacheConfigExists)) {
                        d = pi.applicationInfo.loadIcon(getPackageManager());
                    } else {
                        d = iconDrawable;
                    }
                    app = new AppInfo("" + (label + pkgName).hashCode(), versionName, "0", label, pkgName, 1, 1, 0, 1);

                    app.versionCode = ("" + versionCode);
                    app.icon = d;
                    app.status = 1;

                    app.iconPath = vm.getIconPath(app);
                    app.dmd5 = "";
                    app.omd5 = "";
                    app.nmd5 = "";
                    app.orderIndex = 0;
                    app.autodl = false;
                    app.forceUpdate = "0";
                    app.size = 0L;
                    // Unlike the first pass, savePath stays empty here.
                    app.savePath = "";
                    app.cid = 0;
                    app.orderIndex = 0;
                    app.patch = false;
                    app.notifyTitle = "";
                    app.notifyMsg = "";
                    app.netType = 1;
                    app.level = "1";
                    app.time = null;

                    if (this.cancelled) {
                        break;
                    }

                    // Checked again after building the row, so a reload requested during the
                    // lookups stops the pass before the row is added.
                    if ((!refreshing) && (this.refreshing == true)) {
                        this.handler.removeMessages(4);
                        Collections.sort(this.installedApps, this.comparator);
                        Message msg = this.handler.obtainMessage(4);
                        msg.arg1 = 0;
                        this.handler.sendMessage(msg);
                        break;
                    }
                    String py = this.pinyinHelper.getPinyin(app.gameName).substring(0, 1).toUpperCase();
                    if (py.matches("")) {
                        app.setSortLetters(py.toUpperCase());
                    } else {
                        app.setSortLetters("#");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                try {
                    // Only launchable packages reach the alphabetical group, with excludedPkgs
                    // skipped, using the same slot reuse as the first pass.
                    if (getApplication().getPackageManager().getLaunchIntentForPackage(pkgName) != null) {
                        boolean skip = false;
                        if (this.excludedPkgs != null) {
                            for (String exc : this.excludedPkgs) {
                                if (app.gameLib.equals(exc)) {
                                    skip = true;
                                }
                            }
                        }
                        if (!skip) {
                            if (installedNum > this.installedCount) {
                                this.installedApps.set(this.installedCount++, app);
                            } else {
                                this.installedCount += 1;
                                this.installedApps.add(app);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int batchPosition = (this.installedApps.size() + 1) % 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears refreshing only when this scan began in refreshing mode. A scan that aborted
        // because refreshing turned true leaves it set for the newer reload.
        if (refreshing) {
            this.refreshing = false;
        }
        this.cancelled = false;
        // The final sort gives the alphabetical order that the adapter's section headers depend
        // on.
        Collections.sort(this.installedApps, this.comparator);
    }

    /**
     * Reads the semicolon-separated app_list from the appsConfig preferences. If the preference is
     * absent, every non-empty name is allowed. Otherwise a name is allowed when it contains any
     * non-empty fragment; for example "game;play" allows "com.x.game". Null or empty names are
     * refused.
     */
    private boolean isInAllowedList(String pkg) {
        boolean allowedApp = false;
        if ((pkg == null) || (pkg.length() == 0)) {
            allowedApp = false;
        } else {
            String appListText = getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("app_list", null);
            if (appListText == null) {
                allowedApp = true;
            } else {
                String[] appList = appListText.split(";");
                if (appList != null) {
                    for (int i = 0; i < appList.length; i++) {
                        if ((appList[i].length() > 0)
                                && (pkg.contains(appList[i]))) {
                            allowedApp = true;
                            break;
                        }
                    }
                }
            }
        }
        return allowedApp;
    }

    /**
     * Builds both groups from the parsed cacheList through createAppInfo. It sets refreshing at
     * the start so the list stays blank until a progress message with a positive count arrives.
     * Rows keep cacheList order, since this method does not sort installedApps.
     */
    private void scanCachedApps() {
        PackageManager pm = getPackageManager();

        this.installedCount = 0;
        int installedNum = this.installedApps.size();

        try {
            pm.queryIntentActivities(new Intent("android.intent.action.SENDTO"), 0);
            Intent i = new Intent("android.intent.action.VIEW");
            i.setType("vnd.android-dir/mms-sms");
            List ri = pm.queryIntentActivities(i, 0);
            if (ri == null || ri.size() == 0) {
                ri = pm.queryIntentActivities(new Intent("android.intent.action.SENDTO"), 0);
            }
            int numResults = ri.size();
            for (int j = 0; j < numResults; j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }
            ri = pm.queryIntentActivities(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
            for (int j = 0; j < ri.size(); j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }
            ri = pm.queryIntentActivities(new Intent("android.intent.action.DIAL"), 0);
            for (int j = 0; j < ri.size(); j++) {
                ResolveInfo rinfo = (ResolveInfo) ri.get(j);
                this.systemAppMap.put(rinfo.activityInfo.packageName, Boolean.valueOf(true));
            }
        } catch (Exception localException1) {
        }

        try {
            this.refreshing = true;
            this.recommApps.clear();
            VersionManager vm = VersionManager.getInstance();
            vm.setContext(this);

            // The recommended group takes checkPackages that are allowed, not yet added, not in
            // isInRecommList and present in cacheIndex. createAppInfo can still return null.
            for (int i = 0; i < checkPackages.length; i++) {
                boolean isGame = isInAllowedList(checkPackages[i]);
                if ((!isGame) || (this.appMap.containsKey(checkPackages[i]))) {
                    continue;
                }
                if (isInRecommList(checkPackages[i])) {
                    continue;
                }
                AppInfo app = null;
                try {
                    if (this.cacheIndex.containsKey(checkPackages[i])) {
                        Integer j = this.cacheIndex.get(checkPackages[i]);
                        app = createAppInfo(this.cacheList.get(j.intValue()));
                    }
                    if ((app != null) && (isInCheckList(app.gameLib))) {
                        this.recommApps.add(app);

                        // Progress is reported whenever the size plus one is a multiple of 10,
                        // that is at 9, 19, 29 rows. Each report replaces any pending one.
                        if (((this.recommApps.size() + 1) % 10 == 0)) {
                            this.handler.removeMessages(4);
                            Message msg = this.handler.obtainMessage(4);
                            msg.arg1 = this.recommApps.size();
                            this.handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // A failure for one recommended package is logged and the loop continues.
                    Log.e("AddPrivGameActivity", e.getLocalizedMessage());
                }
            }

            // cacheList size when it holds entries, otherwise the length of checkPackages.
            int n = (this.cacheList != null) && (this.cacheList.size() > 0) ? this.cacheList.size() : checkPackages.length;
            for (int i = 0; i < n; i++) {
                CacheEntry entry = this.cacheList.get(i);
                if (isExcluded(entry.packageName)) {
                    continue;
                }
                boolean isGame = isInAllowedList(entry.packageName);
                // Packages in the check list are skipped here because the first pass already
                // considered them for the recommended group.
                if ((!isGame) || (this.appMap.containsKey(entry.packageName)) || (isInCheckList(entry.packageName))) {
                    continue;
                }
                if ((isMessagingOrDialer(entry.packageName)) && ((entry.flag & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                    continue;
                }
                if (isInRecommList(entry.packageName)) {
                    continue;
                }
                AppInfo app = createAppInfo(entry);
                if (app != null) {
                    // Same slot reuse as scanLocalApps: old slots are overwritten before
                    // appending.
                    if (installedNum > this.installedCount) {
                        this.installedApps.set(this.installedCount++, app);
                    } else {
                        this.installedCount += 1;
                        this.installedApps.add(app);
                    }

                    // Counts both groups together. For example, 4 recommended and 5 installed rows
                    // give 10 and send a progress message with arg1 9.
                    if ((this.installedApps.size() + this.recommApps.size() + 1) % 10 == 0) {
                        this.handler.removeMessages(4);
                        Message msg = this.handler.obtainMessage(4);
                        msg.arg1 = (this.recommApps.size() + this.installedApps.size());
                        this.handler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AddPrivGameActivity", e.getLocalizedMessage());
        }

        if (this.refreshing) {
            this.refreshing = false;
        }
        this.cancelled = false;
    }

    /**
     * A click within 500 ms of the last accepted click is rejected. Only accepted clicks move
     * lastClickTime, so taps at 1000, 1300 and 1600 ms give accept, reject, accept.
     */
    private boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        boolean isDouble = false;
        if (time - this.lastClickTime < 500) {
            isDouble = true;
        } else {
            this.lastClickTime = time;
            isDouble = false;
        }
        return isDouble;
    }

    /**
     * Every view and resource is found by name at runtime through the overridden getResources, so
     * an identifier that cannot be found comes back as 0. Optional views are looked up only when
     * their identifier is non-zero.
     */
    private void initViews() {
        int resId = 0;
        int scrIndex = 0;
        String pkgRef = getPackageName();
        this.backText = ((TextView) findViewById(getResources().getIdentifier("add_game_tv_back", "",
                pkgRef)));

        LinearLayout mainLayout = (LinearLayout) findViewById(getResources().getIdentifier("add_main_layout", "",
                pkgRef));
        resId = getResources().getIdentifier("setting_all_bg", "color", pkgRef);
        mainLayout.setBackgroundColor(getResources().getColor(resId));

        resId = getResources().getIdentifier("priv_add_to_sz", "string", pkgRef);
        this.backText.setText(resId);

        // If iv_back exists it becomes the back button with its own image; otherwise the back
        // arrow is drawn beside the backText label, which then takes the clicks.
        scrIndex = getResources().getIdentifier("iv_back", "", pkgRef);
        if (scrIndex != 0) {
            this.backButton = ((ImageView) findViewById(scrIndex));
            scrIndex = getResources().getIdentifier("button_back", "drawable", pkgRef);
            this.backButton.setImageDrawable(getResources().getDrawable(scrIndex));
        } else {
            scrIndex = getResources().getIdentifier("icon_bar_back", "drawable", pkgRef);
            this.backText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(scrIndex), null, null, null);
        }
        // The empty-list view and its text are set up only when the layout has them; the handler
        // checks emptyLayout for null before using it.
        resId = getResources().getIdentifier("add_game_no_apk_text", "", pkgRef);
        if (resId != 0) {
            this.emptyText = ((TextView) findViewById(resId));
            resId = getResources().getIdentifier("no_installed_app", "string", pkgRef);
            this.emptyText.setText(resId);
            this.emptyLayout = findViewById(getResources().getIdentifier("add_game_no_apk_layout", "", pkgRef));
        }
        this.loadingBar = ((ProgressBar) findViewById(getResources().getIdentifier("add_game_loading_progressBar", "", pkgRef)));
        resId = getResources().getIdentifier("sg_progressbar_style", "drawable", pkgRef);
        this.loadingBar.setIndeterminateDrawable(getResources().getDrawable(resId));
        this.listView = ((ListView) findViewById(getResources().getIdentifier("add_game_lv", "", pkgRef)));

        getResources().getIdentifier("lv_spilt", "drawable", pkgRef);
        resId = getResources().getIdentifier("add_game_list_layout", "", pkgRef);
        if (resId != 0) {
            this.listLayout = findViewById(resId);
        }
    }

    /**
     * Back from either control sets cancelled before finish, so a running scanLocalApps stops at
     * its next check.
     */
    private void bindListeners() {
        if (this.backButton != null) {
            this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddPrivGameActivity.this.cancelled = true;
                    AddPrivGameActivity.this.finish();
                }
            });
        } else {
            this.backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddPrivGameActivity.this.cancelled = true;
                    AddPrivGameActivity.this.finish();
                }
            });
        }
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastPosition = 0;
            int lastY = 0;

            // lastPosition and lastY hold the bottom row's position and screen offset at the last
            // hint. A hint is shown only when both have changed, and any other scroll state resets
            // them, so the hint appears again the next time the bottom is reached.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Show a "loading" hint when the end of a still-loading list is reached
                if ((scrollState == 0) && (view.getLastVisiblePosition() == view.getCount() - 1) && (loadedCount > 0)) {
                    View v = view.getChildAt(view.getChildCount() - 1);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int y = location[1];
                    if ((view.getLastVisiblePosition() != this.lastPosition) && (this.lastY != y)) {
                        Resources rs = view.getContext().getResources();
                        int loading = rs.getIdentifier("loading", "string", view.getContext().getPackageName());
                        String txt = rs.getString(loading);
                        Toast.makeText(view.getContext(), txt, 500).show();
                        this.lastPosition = view.getLastVisiblePosition();
                        this.lastY = y;
                        return;
                    }
                }
                this.lastPosition = 0;
                this.lastY = 0;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The progress dialog is cancelled but kept; the other dialog is cancelled and dropped.
     */
    private void dismissDialogs() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
        if (this.dialog != null) {
            this.dialog.cancel();
            this.dialog = null;
        }
    }

    /**
     * Reads cache_list.config into cacheInfoMap, once per activity and only if the file exists.
     * Lines are joined without separators before XML parsing, and a blank file is ignored. Each
     * glist tag becomes one CacheEntry keyed by its glib attribute.
     */
    private void loadCacheConfig() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(this);
        String configPath = vm.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        File file = new File(configPath);

        if ((this.cacheInfoMap.size() > 0) || (!file.exists())) {
            return;
        }

        String str = "";

        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;

            while ((line = reader.readLine()) != null) {
                str = str + line;
            }
            inputStreamReader.close();
        } catch (Exception e) {
            // A read failure is logged, and whatever was read so far is still parsed.
            Log.d("AddPrivGameActivity", "" + e);
        }

        getPackageManager();

        if (str != null) {
            ByteArrayInputStream bais;
            try {
                if (str.trim().equals("")) {
                    return;
                }
                bais = new ByteArrayInputStream(str.getBytes());
            } catch (Exception e) {
                Log.d("AddPrivGameActivity", "parseAppDetails e" + e);
                e.printStackTrace();
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(bais, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("glist")) {
                                String versionText = parser.getAttributeValue(null, "gver");
                                String vercode = parser.getAttributeValue(null, "");
                                String gname = parser.getAttributeValue(null, "gname");
                                String glib = parser.getAttributeValue(null, "glib");
                                parser.getAttributeValue(null, "savepath");
                                String ppath = parser.getAttributeValue(null, "ppath");
                                String flagText = parser.getAttributeValue(null, "flag");
                                int versionCode = 0;
                                int flag = 0;
                                // versionCode comes from gver. flag is parsed only after gver
                                // parses, and any parse failure leaves the value at 0.
                                try {
                                    versionCode = Integer.parseInt(versionText);
                                    try {
                                        flag = Integer.parseInt(flagText);
                                    } catch (Exception e) {
                                    }
                                } catch (Exception e) {
                                }

                                CacheEntry entry = new CacheEntry(glib, gname, versionCode, vercode, ppath, flag);

                                // A repeated glib replaces the earlier entry.
                                this.cacheInfoMap.put(glib, entry);
                            }
                            break;
                    }
                    event = parser.next();
                }
                bais.close();
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the config into cacheList and moves chat packages first, then indexes each package by
     * position. A later duplicate package overwrites the index of an earlier one.
     */
    private void loadCacheList() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(this);
        String configPath = vm.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        this.cacheList = GameListManager.parseGameList(this, configPath);
        this.cacheList = GameListManager.moveChatAppsFirst(this, this.cacheList);
        this.cacheIndex = new HashMap();
        for (int i = 0; i < this.cacheList.size(); i++)
            this.cacheIndex.put(this.cacheList.get(i).packageName, i);
    }

    /**
     * If excludedPkgs is set, only that list is consulted and defaultRecomm is ignored. Otherwise
     * the answer is whether the package is in defaultRecomm.
     */
    boolean isInRecommList(String pkg) {
        boolean inRecommList = false;

        if (this.excludedPkgs != null) {
            for (String exc : this.excludedPkgs) {
                if (pkg.equals(exc)) {
                    return true;
                }
            }
            return false;
        }

        if (this.defaultRecomm != null) {
            Iterator<String> iterator = this.defaultRecomm.iterator();
            while (iterator.hasNext()) {
                String recomm = iterator.next();
                if (pkg.equals(recomm)) {
                    inRecommList = true;
                    break;
                }
            }
        }
        return inRecommList;
    }

    /**
     * Ignores its argument. It returns true when the pid stored under currentGameProcess in the
     * gameInfo preferences matches a process in getRunningAppProcesses.
     */
    public boolean isProcessRunning(String pkgName) {
        int pid = this.getSharedPreferences("gameInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("currentGameProcess", 0);

        boolean isRunning = false;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo i : list) {
            if (pid == i.pid) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * Every resource lookup in this activity and its adapter goes through the platform's
     * resources, which is why identifiers are found by name.
     */
    @Override
    public Resources getResources() {
        return ResourcesProvider.getPlatformResources(this);
    }

    /**
     * Reads the style, the swipe package list and the recommendation extras, builds the views with
     * the list hidden, and registers the receiver. Loading does not start here; onResume posts the
     * first reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventReporter2.uploadStatic(getApplicationContext(), "460", "app_add_f000", "1");
        this.startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        this.appContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.firstResume = true;
        this.cancelled = false;

        mode = StyleConfig.loadStyle(this);
        modeFlag = StyleConfig.getBannerStyle(this);

        String swipeApps = getIntent().getStringExtra("");

        if (null != swipeApps) {
            this.excludedPkgs = swipeApps.split(",");
            fromSwipe = true;
        } else {
            fromSwipe = false;
        }

        this.pinyinHelper = PinyinHelper.getInstance();
        this.comparator = new AppComparator();

        String pkgRef = getPackageName();
        setContentView(getResources().getIdentifier("add_game_main", "layout", pkgRef));

        initViews();

        bindListeners();

        if (this.listLayout != null) {
            this.listLayout.setVisibility(8);
        }

        this.useDefaultRecomm = getIntent().getBooleanExtra("addOtherRecomm", false);
        if (this.useDefaultRecomm) {
            this.defaultRecomm = getIntent().getStringArrayListExtra("DEFAULTRECOMM");
        }
        IntentFilter ii = new IntentFilter();
        ii.addAction("com.galtenor.kxqp.action.init.finish");
        ii.addAction("com.galtenor.kxqp.action.update.cacheap");
        ii.addAction(this.appContext.getPackageName() + ".b64.action.addList.done");
        registerReceiver(this.receiver, ii);
    }

    /**
     * The receiver is unregistered here to match onCreate. When the screen was not opened from the
     * swipe view, the swipe view is switched back on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.receiver);
        if (!fromSwipe) {
            SwipeView.setSwipeView(true);
        }
        fromSwipe = false;
    }

    /**
     * Only the first key-down of a back press sets cancelled; repeats are ignored. The press is
     * still handled by the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.cancelled = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads unless a load has just finished. After a load completes, the next resume only clears
     * listLoaded, and the one after that reloads again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.listLoaded) {
            this.listLoaded = false;
        } else {
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, 0L);
        }
        if (!fromSwipe) {
            SwipeView.startSplashService(this, false);
        }
    }

    /**
     * Caches the row's views so recycled rows skip the lookups by name.
     */
    class ViewHolder {
        View headerLayout, header2Layout, itemLayout, addButton, divider;
        TextView headerText, header2Text;
        ImageView iconView;
        TextView nameText;
    }

    /**
     * Positions below recommApps.size() are recommended rows; later positions index installedApps
     * after subtracting that size. getItem returns null, so rows are resolved directly from the
     * lists.
     */
    private class AppListAdapter extends BaseAdapter implements SectionIndexer {
        private AppListAdapter() {
        }

        @Override
        public int getCount() {
            // No rows while refreshing. During progress, loadedCount rows. Otherwise both groups
            // together; for example 3 recommended and 20 installed give 23, and position 5 is
            // installed index 2.
            int size = AddPrivGameActivity.this.refreshing ? 0
                    : AddPrivGameActivity.this.loadedCount > 0 ?
                    AddPrivGameActivity.this.loadedCount : AddPrivGameActivity.this.installedApps.size() + AddPrivGameActivity.this.recommApps.size();
            return size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Takes an index into installedApps, not an adapter position. The section is the
            // character code of the first sort letter, or -1 past the end.
            return position < AddPrivGameActivity.this.installedApps.size() ? ((AppInfo) AddPrivGameActivity.this.installedApps.get(position)).getSortLetters().charAt(0) : -1;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the first installedApps index whose upper-cased first sort letter equals the
            // section, or -1 if none matches.
            for (int i = 0; i < getCount(); i++) {
                if (((AppInfo) AddPrivGameActivity.this.installedApps.get(i)).getSortLetters().toUpperCase().charAt(0) == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Builds or reuses the row, sets its headers and divider from the group and section, loads
         * a missing icon from the package manager, and attaches the click handler for that
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String pkgRef = AddPrivGameActivity.this.getPackageName();
            if (AddPrivGameActivity.this.packageManager == null) {
                AddPrivGameActivity.this.packageManager = AddPrivGameActivity.this.getPackageManager();
            }
            AddPrivGameActivity.ViewHolder holder;
            if (convertView == null) {
                int viewId = AddPrivGameActivity.this.getResources().getIdentifier("add_game_list_item", "layout", pkgRef);
                convertView = LayoutInflater.from(AddPrivGameActivity.this).inflate(viewId, null);
                holder = new AddPrivGameActivity.ViewHolder();
                holder.headerLayout = convertView.findViewById(convertView.getResources().getIdentifier("game_item_header_layout", "", pkgRef));
                holder.headerText = ((TextView) convertView.findViewById(convertView.getResources().getIdentifier("game_item_header", "", pkgRef)));
                holder.itemLayout = convertView.findViewById(convertView.getResources().getIdentifier("game_item_ll", "", pkgRef));
                holder.header2Layout = convertView.findViewById(convertView.getResources().getIdentifier("game_item_header2_layout", "", pkgRef));
                holder.header2Text = ((TextView) convertView.findViewById(convertView.getResources().getIdentifier("game_item_header2", "", pkgRef)));
                holder.iconView = ((ImageView) convertView.findViewById(convertView.getResources().getIdentifier("add_game_iv", "", pkgRef)));

                viewId = AddPrivGameActivity.this.getResources().getIdentifier("default_icon", "drawable", pkgRef);
                holder.iconView.setImageDrawable(AddPrivGameActivity.this.getResources().getDrawable(viewId));

                holder.nameText = ((TextView) convertView.findViewById(convertView.getResources().getIdentifier("add_game_tv", "", pkgRef)));
                holder.addButton = convertView.findViewById(convertView.getResources().getIdentifier("add_game_btn", "", pkgRef));

                // The background is cleared with the API 16 method when available, and otherwise
                // with the older one.
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.addButton.setBackground(null);
                } else {
                    holder.addButton.setBackgroundDrawable(null);
                }
                viewId = convertView.getResources().getIdentifier("button_add", "drawable", pkgRef);

                if ((holder.addButton instanceof ImageButton)) {
                    Versioning.setBackgroundDrawable(viewId, holder.addButton, convertView.getContext());
                } else if ((holder.addButton instanceof Button)) {
                    ((Button) holder.addButton).setCompoundDrawablesWithIntrinsicBounds(null, convertView.getResources().getDrawable(viewId), null, null);
                }
                holder.divider = convertView.findViewById(convertView.getResources().getIdentifier("list_divider", "", pkgRef));
                convertView.setTag(holder);

                viewId = AddPrivGameActivity.this.getResources().getIdentifier("app_list_item_selector", "drawable", AddPrivGameActivity.this.getPackageName());
                if (viewId != 0) {
                    Versioning.setBackgroundDrawable(viewId, holder.itemLayout, AddPrivGameActivity.this.getResources());
                }
            } else {
                holder = (AddPrivGameActivity.ViewHolder) convertView.getTag();
            }
            if (position < AddPrivGameActivity.this.recommApps.size()) {
                AppInfo ai = (AppInfo) AddPrivGameActivity.this.recommApps.get(position);
                // Only the first recommended row shows the group header, with the group size in
                // brackets.
                if (position == 0) {
                    holder.headerLayout.setVisibility(8);
                    holder.header2Layout.setVisibility(0);
                    int resId = AddPrivGameActivity.this.getResources().getIdentifier("hot_app", "string", pkgRef);
                    String text = AddPrivGameActivity.this.getResources().getString(resId);
                    holder.header2Text.setText(text + "(" + AddPrivGameActivity.this.recommApps.size() + ")");
                } else {
                    holder.header2Layout.setVisibility(8);
                    holder.headerLayout.setVisibility(8);
                }
                // Rows before the last recommended one get a divider; the last does not, because
                // the alphabetical header follows it.
                if (position < AddPrivGameActivity.this.recommApps.size() - 1) {
                    holder.divider.setVisibility(0);
                } else {
                    holder.divider.setVisibility(8);
                }
                // Icons left null by a scan are loaded on first display and stored on the AppInfo,
                // so the lookup happens once per app.
                if (((AppInfo) AddPrivGameActivity.this.recommApps.get(position)).icon == null) {
                    try {
                        PackageInfo pi = AddPrivGameActivity.this.packageManager.getPackageInfo(((AppInfo) AddPrivGameActivity.this.recommApps.get(position)).gameLib, 0);
                        if (pi != null) {
                            ((AppInfo) AddPrivGameActivity.this.recommApps.get(position)).icon = pi.applicationInfo.loadIcon(AddPrivGameActivity.this.packageManager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.iconView.setImageDrawable(((AppInfo) AddPrivGameActivity.this.recommApps.get(position)).icon);
                holder.nameText.setText(((AppInfo) AddPrivGameActivity.this.recommApps.get(position)).gameName);
            } else {
                int curPosition = position - AddPrivGameActivity.this.recommApps.size();
                AppInfo ai = (AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition);
                int mySection = getSectionForPosition(curPosition);
                int nextSection = getSectionForPosition(curPosition + 1);
                // A row that is the first of its letter shows the letter header. The very first
                // installed row also shows the group header, labelled all_app or other_app
                // depending on whether any recommended rows exist.
                if (curPosition == getPositionForSection(mySection)) {
                    if (curPosition == 0) {
                        holder.headerLayout.setVisibility(0);
                        holder.header2Layout.setVisibility(0);
                        holder.headerText.setText(ai.getSortLetters().substring(0, 1));
                        if (AddPrivGameActivity.this.recommApps.size() == 0) {
                            int resId = AddPrivGameActivity.this.getResources().getIdentifier("all_app", "string", pkgRef);
                            String text = AddPrivGameActivity.this.getResources().getString(resId);
                            holder.header2Text.setText(text + "(" + AddPrivGameActivity.this.installedApps.size() + ")");
                        } else {
                            int resId = AddPrivGameActivity.this.getResources().getIdentifier("other_app", "string", pkgRef);
                            String text = AddPrivGameActivity.this.getResources().getString(resId);
                            holder.header2Text.setText(text + "(" + AddPrivGameActivity.this.installedApps.size() + ")");
                        }
                    } else {
                        holder.headerLayout.setVisibility(0);
                        holder.header2Layout.setVisibility(8);
                        holder.headerText.setText(ai.getSortLetters().substring(0, 1));
                    }
                } else {
                    holder.headerLayout.setVisibility(8);
                    holder.header2Layout.setVisibility(8);
                }
                // The divider is hidden on the last row and before a row that starts a new letter.
                if ((nextSection < 0) || (getPositionForSection(nextSection) == curPosition + 1)) {
                    holder.divider.setVisibility(8);
                } else {
                    holder.divider.setVisibility(0);
                }
                if (((AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition)).icon == null) {
                    try {
                        PackageInfo pi = AddPrivGameActivity.this.packageManager.getPackageInfo(((AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition)).gameLib, 0);
                        if (pi != null) {
                            ((AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition)).icon = pi.applicationInfo.loadIcon(AddPrivGameActivity.this.packageManager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.iconView.setImageDrawable(((AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition)).icon);
                holder.nameText.setText(((AppInfo) AddPrivGameActivity.this.installedApps.get(curPosition)).gameName);

                convertView.getResources().getIdentifier("add_game_btn_layout", "", pkgRef);
            }
            // The add button does not take clicks itself; the whole row handles them.
            holder.addButton.setClickable(false);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is resolved from the lists when the click happens, not when the view
                    // was bound. If the app has a 64-bit APK and the 64-bit helper is not
                    // installed, a dialog is shown and nothing is added. Otherwise checkNeedUpdate
                    // runs, then the storage-permission dialog, and addGame is called only on
                    // grant.
                    if (!AddPrivGameActivity.this.isDoubleClick()) {
                        AppInfo app;
                        if (position < AddPrivGameActivity.this.recommApps.size()) {
                            app = (AppInfo) AddPrivGameActivity.this.recommApps.get(position);
                        } else {
                            app = (AppInfo) AddPrivGameActivity.this.installedApps.get(position - AddPrivGameActivity.this.recommApps.size());
                        }
                        final String gameLib = app.gameLib;
                        boolean isFreeGame = Arm64UpdateHelper.hasArm64Apk(AddPrivGameActivity.this, gameLib);
                        if (isFreeGame) {
                            Log.d("AddPrivGameActivity", "" + isFreeGame + ", gameLib = " + gameLib);
                            if (!Arm64UpdateHelper.isArm64Installed(AddPrivGameActivity.this.appContext)) {
                                Arm64UpdateHelper.getInstance().showCustomDialog(AddPrivGameActivity.this.appContext);
                                return;
                            }
                        }
                        final AppInfo selected = app;
                        final boolean needPermission = isFreeGame;
                        Arm64UpdateHelper.getInstance().checkNeedUpdate(AddPrivGameActivity.this.appContext, needPermission, new Arm64UpdateHelper.UpdateCallback() {
                            @Override
                            public void onProceed() {
                                PermissionUtil.getInstance().showPermissionDialog(AddPrivGameActivity.this.appContext, "STORAGE", true, new PermissionUtil.PermissionCallBack() {
                                    @Override
                                    public void onGranted() {
                                        addGame(selected, gameLib, needPermission, pkgRef);
                                    }

                                    // On a denied permission, a hint is shown only when the
                                    // permission_string resource is non-empty.
                                    @Override
                                    public void onDenied() {
                                        String hint = ResourceHelper.getString(AddPrivGameActivity.this.appContext, "permission_string");
                                        if (!TextUtils.isEmpty(hint)) {
                                            ToastUtil.show(AddPrivGameActivity.this.appContext, hint);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
            return convertView;
        }
    }
}
