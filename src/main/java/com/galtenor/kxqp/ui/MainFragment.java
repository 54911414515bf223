/*
 * Drives a home screen that lists apps installed into separate spaces: a main grid served by an
 * AppShortcutGridAdapter, one more grid per space held in a GridviewContainerLayout, a splash ad
 * or pay screen at start, banners, a pop-up menu and a free VIP prompt. Broadcasts that reach
 * mainReceiver update the adapter lists and post MSG_INSTALL_APP to mainHandler, which installs on
 * a worker thread and then posts MSG_INSTALL_OVER to refresh the grids and start the next app
 * queued in pendingInstallList. Static GlobalFlags fields (enabled, ready, phase) are shared with
 * the adapter and the animators, and they gate clicks, back presses and the add button while a
 * launch animation, a pending guide or edit mode is active. The lifecycle sets things up in order:
 * onAttach fills the context fields and ad timing, onCreate registers receivers, onCreateView
 * builds the root view, and onActivityCreated wires the views and decides whether to show the
 * splash.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameDetail;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.FactoryData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.NativeListAd;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.ads.facebook.FbNativeManager;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.pay.trial.TrialManager;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.receiver.HomeKeyEventReceiver;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.ViewUtils;
import com.galtenor.kxqp.ui.multiple.AppShortcutAnimator;
import com.galtenor.kxqp.ui.multiple.CustomGridView;
import com.galtenor.kxqp.ui.multiple.GearOpenAnimator;
import com.galtenor.kxqp.ui.multiple.GridviewContainerLayout;
import com.galtenor.kxqp.ui.multiple.ToastHelper;
import com.galtenor.kxqp.ui.notification.NotificationPermissionHelper;
import com.galtenor.kxqp.ui.splash.BannerAd;
import com.galtenor.kxqp.ui.splash.MainAdManager;
import com.galtenor.kxqp.util.AdmobAwardUtil;
import com.galtenor.kxqp.util.AesUtil;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.AppInfoUtil;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.NoticeUtil;
import com.galtenor.kxqp.util.OkNetUtil;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.ProgressDialogUtil;
import com.galtenor.kxqp.util.ReflectUtil;
import com.galtenor.kxqp.util.ShortcutPermissionUtil;
import com.galtenor.kxqp.util.SplashTimeUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the title-bar buttons and pop-up menu rows, which onClick tells
 * apart only by view tag, and as the main adapter's DataChangeListener, turning each change into a
 * package-limited broadcast.
 */
public class MainFragment extends Fragment implements View.OnClickListener, DataChangeListener {

    static final String TAG = "MainFragment";
    /**
     * Codes handled by mainHandler's switch; a code with no case falls to the default branch and
     * is dropped.
     */
    private static final int MSG_UPDATE_LIFE_DAYS = 1;
    private static final int MSG_DELETE_CLONE_TAB = 5;
    private static final int MSG_QUERY_SHAREXPOSE = 6;
    private static final int MSG_INSTALL_APP = 8;
    private static final int MSG_INSTALL_OVER = 9;
    private static final int MSG_BANNER = 10;
    private static final int MSG_POST_USERINFO = 11;
    private static final int MSG_BIND_REMOTE_SERVICE = 12;
    private static final int MSG_ADD_SHORTCUT_APPS = 13;
    /**
     * Values of the "type" key in the splash_config_new preferences read by showSplashAd;
     * showSplashByType treats any other value like no splash and dismisses at once.
     */
    private static final int SPLASH_STYLE_AD = 1;
    private static final int SPLASH_STYLE_PAY = 2;
    /**
     * Preferences file for the free VIP trial prompt: user_first_time holds when the current
     * waiting window began, and user_no_use is -1 when unset, 1 after a decline, or 100 after the
     * trial was already used.
     */
    private static final String FREE_VIP_SP = "free_vip_sp";

    /**
     * Copied from MainActivity.firstStart in onAttach; when true, onActivityCreated skips the
     * splash and dismissSplash hides it without the fade.
     */
    private static boolean isFirstStart;
    public static int screenWidth;
    private static FbNativeManager facebookAdManager;
    public static int screenHeight;
    // Colour resource ids for the selected and other tabs of MyHorizontalScrollView; 0 leaves the colour as it is.
    public static int uiStateFlag;
    public static int appBadgeCount;
    /**
     * Default of 4000 ms, replaced in initAdSettings by a positive "splashOutTime" stored in the
     * adSwitcher preferences; a zero or negative stored value keeps the current one.
     */
    private static int splashOutTime = 4000;
    private IntentFilter receiverFilter;
    private SharedPreferences extractInfoPrefs;
    private GridView secondaryGridView;
    private Button addButton;
    private View advancedMenuItem;
    /**
     * Set by setRefreshPending and read by isRefreshPending for outside callers; onDestroy clears
     * it.
     */
    private boolean refreshPending;
    /**
     * Sampled once in onAttach, so a connection that appears later is not seen until the fragment
     * is attached again; it gates the splash ad, banner loading, the 64-bit version check and
     * banner re-pulls.
     */
    private boolean hasNetwork;
    /**
     * Result of the last checkSplashTime run; showSplashByType runs that check again right before
     * relying on it.
     */
    private boolean isSplashTime;
    private SharedPreferences adTimePrefs;
    private SharedPreferences adSwitcherPrefs;
    private MainAdManager carouselManager;
    private TextView jumpCountdownText;
    /**
     * Set when the user taps the skip text, so the countdown reaching zero does not dismiss the
     * splash a second time.
     */
    private boolean jumpClicked;
    private View titleBarView;
    private HomeKeyEventReceiver homeKeyReceiver;
    private AdmobRefreshReceiver admobRefreshReceiver;
    private Dialog freeVipDialog;
    private long lastVipClickTime;
    private Dialog vipHintDialog;
    private ImageButton payButton;
    private RelativeLayout fullLayout;
    private View shadowView;
    private int pageIndex;
    private List<View> tabViews;
    private PopupWindow leftMenuPopup;
    private GridviewContainerLayout gridContainer;
    private View rootView;
    /**
     * Time of the last accepted tap on the add button; isClickTooFast compares new taps against it
     * with a 300 ms window.
     */
    private long lastClickTime;
    public Connect64Helper shortcutManager;
    private RelativeLayout firstRelativeLayout;
    private GridView useAppGridView;
    private AppShortcutGridAdapter appAdapter;
    private Resources appResources;
    private Context appContext;
    private Activity hostActivity;
    private Button menuButton;
    private MainScrollView mainScrollView;
    private ImageButton lockButton;
    private TextView lifeDaysText;
    private GameRecommendAdapter recommendManager;
    private List appInfoCache = new ArrayList<>();
    private int sessionState = 0;
    private String packageName = null;
    private boolean isFirstVisit = true;
    private boolean isWarmStart = false;
    private String lockPin = "1234";
    private ArrayList<View> viewList = new ArrayList<>();
    private String[] pkgSlots = new String[3];
    ArrayList<View> animViews = new ArrayList<>();
    private boolean isVipResumed = false;
    /**
     * Raised whenever an app is put into a list by the receiver or by addAppWithUid;
     * playFirstAnimation consumes and clears it to scroll to or animate the new tile.
     */
    private boolean needRefreshAnim = false;
    /**
     * Raised by startInstallApp when it flags a grid for the launch animation and cleared in
     * onPause; while raised, onResume skips appAdapter.onResume.
     */
    private boolean isAnimRunning = false;
    private long lastTime = 0L;
    boolean isSplashDone = false;
    /**
     * Seconds left on the splash skip countdown; showSplashView resets it to 5 before each
     * countdown starts.
     */
    private int jumpSeconds = 5;
    private boolean isResumedOnce = false;
    /**
     * Banner re-pull interval in ms, default 900000 (15 minutes); onResume overwrites it from the
     * "rePullAdTime" preference, which is stored in seconds.
     */
    private long adRePullInterval = 900000L;
    /**
     * Receives events for the multi-source splash flow; dismissSplash calls its resetSplashState
     * so the next splash starts with no stored errors and no shown ad.
     */
    public SplashAdCallback splashCallback = new SplashAdCallback();

    //启动广告逻辑
    final Runnable showMainRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("MainFragment", "showMainRunnable");
            // Runs 5000 ms after showSplashView shows a splash from supplier 17, which has no skip
            // countdown; the splash callbacks remove it when they dismiss first, so the splash is
            // not dismissed twice.
            dismissSplash();
        }
    };
    /**
     * True while a batch from addShortcutApps is being installed; MSG_INSTALL_OVER checks it
     * before starting the next entry of pendingInstallList.
     */
    private boolean isInstalling = false;
    /**
     * Queue of apps named in the launch intent's "pkgs" extra; the head is the one being
     * installed, and MSG_INSTALL_OVER removes the finished entry before starting the new head.
     */
    private List<GaltenorAppInfo> pendingInstallList = new ArrayList<>();
    int pendingCount = 0;
    /**
     * Reposted by updateLifeDays each day; its run only sends MSG_UPDATE_LIFE_DAYS so the day
     * count is updated through mainHandler. onDestroy removes it.
     */
    private DelayedPostTask messageTask = new DelayedPostTask();
    /**
     * Set in onResume when a pending permission callback is run, so the idle check queued in
     * onStart skips the notification permission dialog that one time.
     */
    boolean isWaitingIdle = false;
    /**
     * Makes playFirstAnimation set the root background colour only on its first call.
     */
    boolean isBgInited = false;

    /**
     * Handles the app's own action broadcasts, told apart by a suffix on the host package name:
     * install steps (waiting, installing, downloading), billing changes, title-button switches and
     * the 64-bit companion's completion events. Registered without a scheduler, it runs on the
     * main thread and hands the install itself to mainHandler.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            if (action != null) {
                // Each action is the host package name plus a suffix, matching the filters built
                // in registerActionReceiver and the separately registered ".b64" filter.
                String packageName = hostActivity.getPackageName();
                if (action.equals(packageName + VersionManager.actionSuffix)) {
                    // For VersionManager events, "type" selects the step; waiting and installing
                    // are exclusive branches, and downloading is checked by a separate if after
                    // them.
                    int type = intent.getIntExtra("type", 0);
                    if (type == VersionManager.STATUS_WAITING) {
                        GaltenorAppInfo appInfo = AppInfoConverter.toGaltenorAppInfo(context,
                                (GameDetail) intent.getSerializableExtra("game"));
                        if (appInfo == null) {
                            return;
                        }
                        // Without "pay" the app goes straight into the main grid at space 0 and is
                        // installed there; with "pay" it is placed by how many lists already hold
                        // it, as worked out below.
                        boolean needPay = intent.getBooleanExtra("pay", false);
                        boolean arm64 = intent.getBooleanExtra("arm64", false);
                        appInfo.setArm64(arm64);
                        if (!needPay) {
                            needRefreshAnim = true;
                            List<GaltenorAppInfo> appInfoList = appAdapter.getAppInfoList();

                            if (appInfo.getAppPackageName() != null) {
                                // Returns false when a package with the same name, ignoring case,
                                // is already in the main list, so a repeated broadcast neither
                                // duplicates the tile nor calls notifyDataSetChanged; the install
                                // below still starts.
                                boolean isAdd = addAppToList(appInfoList, appInfo, 0);

                                if (firstRelativeLayout != null && firstRelativeLayout.getVisibility() == View.GONE) {
                                    setFirstRelativeVisibility(View.VISIBLE);
                                }

                                if (isAdd) {
                                    appAdapter.notifyDataSetChanged();
                                }

                                Log.d("MainFragment", "RESULT_TYPE_QUERY_DONE arm64 = " + arm64);
                                startInstallApp(appInfo, 0);
                                // After the install is posted, the icon animator is marked busy
                                // and the adapter is told the last-use tile is installing;
                                // MSG_INSTALL_OVER later clears the installing state.
                                if (appAdapter != null) {
                                    AppShortcutAnimator iconAnimation = appAdapter.getIconAnimation();
                                    if (iconAnimation != null) {
                                        iconAnimation.setBusy(true);
                                    }
                                    appAdapter.setInstallingLastUseItem(true);
                                }
                            }
                            return;
                        } else {
                            // getAppList(-1) and getAppList(1) give the last-use and common-use
                            // lists; isAdd records whether the package is in either, and the
                            // common-use list is searched only when the last-use list has no
                            // match.
                            ArrayList<GaltenorAppInfo> lastUseApp = InitialData.getInstance(hostActivity).getAppList(-1);
                            ArrayList<GaltenorAppInfo> commonUseApp = InitialData.getInstance(hostActivity).getAppList(1);
                            boolean isAdd = false;
                            boolean hasLastUseList = false;

                            if (lastUseApp != null) {
                                for (GaltenorAppInfo temp : lastUseApp) {
                                    if (temp.getAppPackageName().equals(appInfo.getAppPackageName())) {
                                        isAdd = true;
                                    }
                                }
                                if (!isAdd && commonUseApp.size() > 0) {
                                    for (GaltenorAppInfo temp : commonUseApp) {
                                        if (temp.getAppPackageName().equals(appInfo.getAppPackageName())) {
                                            isAdd = true;
                                        }
                                    }
                                }
                                hasLastUseList = true;
                            }

                            // Counts the lists that could take the app: each grid, plus one when a
                            // last-use list exists. Example: 2 grids and a last-use list give 3;
                            // if the app is in last-use and in 1 grid, appInCount is 2 and
                            // emptyCountInGrid is 1, so it becomes a pre-list entry through
                            // addNewApp; an appInCount of 3 gives 0 and sends it to a new space.
                            int currentListSize = gridContainer.getGridViewListSize() + (hasLastUseList ? 1 : 0);
                            int appInCount = (isAdd ? 1 : 0) + gridContainer.countAppInGrids(appInfo);
                            int emptyCountInGrid = currentListSize - appInCount;

                            if (emptyCountInGrid == 1) {
                                appInfo.setPreToList(true);
                                gridContainer.addGridView(1);
                                addNewApp(appInfo);
                            } else if (emptyCountInGrid == 0) {
                                // When every list already holds the app it goes to a fresh space:
                                // addAppWithUid flags the grid at index nextUid - 1 for scroll
                                // adjustment, and startInstallApp highlights the grid tagged
                                // nextUid and posts the install.
                                int nextUid = gridContainer.getNextUid();
                                gridContainer.addGridView(1);
                                addAppWithUid(appInfo, nextUid);
                                startInstallApp(appInfo, nextUid);
                            } else {
                                gridContainer.addGridView(1);
                                appInfo.setPreToList(true);
                                addNewApp(appInfo);
                            }
                        }
                    } else if (type == VersionManager.STATUS_INSTALLING) {
                        // "user" is the space the package was installed into; a missing or empty
                        // "pkg" ends handling here with no refresh.
                        int user = intent.getIntExtra("user", 0);
                        String pkg = intent.getStringExtra("pkg");
                        boolean isArm64 = intent.getBooleanExtra("isArm64", false);
                        List<GaltenorAppInfo> appInfoList = appAdapter.getAppInfoList();

                        if (pkg == null || pkg.length() == 0) {
                            return;
                        }
                        // For a non-zero space, main-list entries for this package whose download
                        // status is not 1 are dropped and the list rebuilt; for space 0 only a
                        // redraw is needed.
                        if (user != 0) {
                            boolean isRemoved = false;
                            Iterator<GaltenorAppInfo> it = appInfoList.iterator();
                            while (it.hasNext()) {
                                GaltenorAppInfo appInfo = it.next();
                                if (appInfo != null && pkg.equals(appInfo.getAppPackageName())
                                        && appInfo.getDownloadStatus() != 1) {
                                    it.remove();
                                    isRemoved = true;
                                }
                            }
                            if (isRemoved) {
                                refreshAppList();
                                appAdapter.notifyData();
                            }
                        } else {
                            appAdapter.notifyDataSetChanged();
                        }

                        // Refreshes every grid except the one tagged with this space, then removes
                        // that grid from the container.
                        refreshOtherGridView(user);

                        VersionManager vm = VersionManager.getInstance();
                        vm.setContext(hostActivity);
                        // createInstalledApp may return null, in which case nothing is posted;
                        // otherwise values[0] is the save path, and values[1] is used as the
                        // package name by MSG_INSTALL_APP.
                        AppInfo installedApp = vm.createInstalledApp(pkg, user, isArm64);
                        if (installedApp != null) {
                            String[] values = new String[]{installedApp.savePath, installedApp.gameLib};
                            Message message = mainHandler.obtainMessage(MSG_INSTALL_APP);
                            message.obj = values;
                            message.arg1 = user;
                            message.arg2 = isArm64 ? 1 : 0;
                            mainHandler.sendMessage(message);
                        }
                        GlobalFlags.ready = false;
                    }
                    // apkPath comes with an optional pkg; the message sets no arg1 or arg2, so
                    // MSG_INSTALL_APP installs into space 0 as a non-64-bit app.
                    if (type == VersionManager.STATUS_DOWNLOADING) {
                        ArrayList<GaltenorAppInfo> allList = InitialData.getInstance(hostActivity).getAllAppList();
                        String path = intent.getStringExtra("apkPath");
                        String pkg = intent.getStringExtra("pkg");
                        if (path != null && path.length() > 0) {
                            needRefreshAnim = true;
                            String[] values;
                            if (pkg != null) {
                                values = new String[]{path, pkg};
                            } else {
                                values = new String[]{path};
                            }
                            Message message = mainHandler.obtainMessage(MSG_INSTALL_APP);
                            message.obj = values;
                            mainHandler.sendMessage(message);

                            if (appAdapter != null) {
                            }
                        }
                        boolean canShare = false;

                        // Share check: any earlier pending check is removed, so only the newest
                        // result decides, 10 ms later, whether the share activity is enabled.
                        mainHandler.removeMessages(MSG_QUERY_SHAREXPOSE);
                        Message msg = mainHandler.obtainMessage(MSG_QUERY_SHAREXPOSE);

                        // Searches every space for an activity accepting ACTION_SEND of any type
                        // whose package is one of the listed apps; the breaks stop all three loops
                        // at the first match. Any exception leaves canShare false, which disables
                        // the component.
                        if (allList != null && allList.size() > 0) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("*/*");
                            try {
                                for (int uid : RemoteServiceProxy.getInstance().getUidList()) {
                                    List<ResolveInfo> resolveInfos = RemoteServiceProxy.getInstance().queryIntentActivities(context, uid, shareIntent);
                                    if (resolveInfos != null && resolveInfos.size() > 0) {
                                        for (ResolveInfo ri : resolveInfos) {
                                            if (ri != null && ri.resolvePackageName != null) {
                                                for (GaltenorAppInfo temp : allList) {
                                                    if (temp != null && ri.resolvePackageName.equals(temp.getAppPackageName())) {
                                                        canShare = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (canShare) {
                                                break;
                                            }
                                        }
                                        if (canShare) {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        msg.arg1 = canShare ? 1 : 0;
                        mainHandler.sendMessageDelayed(msg, 10);

                        if (allList != null) {
                            if (recommendManager != null && intent.getBooleanExtra("refreshRecomm", false)) {
                                recommendManager.loadAll(context);
                                // Target number of main-grid tiles: 4, or 5 for members, or 7 for
                                // members past the first start, minus one when the add-privilege
                                // tile shows; recommendations fill the gap. Example: a member past
                                // first start with the tile and 3 apps gets 7 - 1 - 3 = 3
                                // recommendations; with 8 apps the count floors at 0.
                                int totalCount = 4;
                                if (MembershipManager.getInstance().isMembership(context)) {
                                    totalCount = 5;
                                    if (!MainActivity.firstStart) {
                                        totalCount = 7;
                                    }
                                }
                                int totalRecom = totalCount - (appAdapter.needAddPriv ? 1 : 0);
                                int listCount = allList.size();
                                int need_recom_count = totalRecom - listCount > 0 ? (totalRecom - listCount) : 0;
                                List<AppInfo> recomList = recommendManager.getRecommList(need_recom_count);
                                // size() >= 0 holds for any list, so only a null list is skipped.
                                if (recomList != null && recomList.size() >= 0) {
                                    appAdapter.setRecommNum(recomList);
                                }
                            }

                            // Setting the adapter again makes the grid drop and rebuild its item
                            // views before the list is reloaded.
                            useAppGridView.setAdapter(appAdapter);
                            refreshAppList();
                            if (gridContainer != null) {
                                gridContainer.refreshGridViews(true);
                            }
                        }
                    }
                } else if (action.equals(packageName + "addgame")) {
                    if (recommendManager != null) {
                    }
                } else if (action.equals(packageName + ".action.billing_changed")) {
                    int billingType = intent.getIntExtra("type", 0);
                    Log.d(TAG, "boadcast type:" + billingType);
                    // Only the number in "type" is passed on; onBillingChanged compares it with
                    // the stored billing type and acts only when they differ.
                    onBillingChanged(billingType);
                } else if (action.equals(packageName + ".action.switch.button")) {
                    // behavior 1 refreshes after a tile was added or removed, 2 sets the
                    // visibility of the first section, 3 rereads the add-privilege toggle; uid 0
                    // stands for the main grid.
                    int behavior = intent.getIntExtra("behavior", 0);
                    int uid = intent.getIntExtra("uid", 0);
                    if (behavior == 1) {
                        //添加或者删除
                        if (gridContainer != null && uid != 0) {
                            // Grids are looked up by index uid - 1, so this relies on the grid for
                            // space n sitting at index n - 1.
                            CustomGridView customGridView = gridContainer.getGridView(uid - 1);
                            if (customGridView != null) {
                                customGridView.refreshAdapter();
                            }
                        }

                        if (appAdapter != null && uid == 0) {
                            appAdapter.notifyDataSetChanged();
                        }
                        // Flips the title button between menu and done once per broadcast, so a
                        // second broadcast flips it back.
                        animateMenuButton();
                    } else if (behavior == 2) {
                        // The value is used as a View visibility constant;
                        // setFirstRelativeVisibility ignores anything but VISIBLE and GONE.
                        int box = intent.getIntExtra("view_gone_visible", 0);
                        setFirstRelativeVisibility(box);
                    } else if (behavior == 3) {
                        // A positive toggle value enables the add-privilege tile and shows the
                        // first section again if it was gone.
                        int toggleOn = MembershipManager.getInstance().isToggleOn(context);
                        if (appAdapter != null) {
                            appAdapter.needAddPriv = toggleOn > 0;
                            if (appAdapter.needAddPriv && firstRelativeLayout != null
                                    && firstRelativeLayout.getVisibility() == View.GONE) {
                                setFirstRelativeVisibility(View.VISIBLE);
                            }
                            appAdapter.notifyData();
                        }
                    }
                } else if (action.equals(packageName + ".b64.action.addList.done")) {
                    Log.d(TAG, "boadcast .b64.action.addList.done");
                    Log.d("WHEG", "结束动画 from=" + intent.getIntExtra("from", 0));
                    // "from" tells which companion step finished: 1 ends the recommendation
                    // animation, 2 and 3 end the launch animation, 3 also runs the pending
                    // permission callback, and any other value is an install completion for "pkg".
                    if (intent.getIntExtra("from", 0) == 1) {//停止推荐图标动画
                        if (appAdapter != null) {
                            appAdapter.stopRecAnim();
                        }
                    } else if (intent.getIntExtra("from", 0) == 2) {//起飞完成
                        if (appAdapter != null) {
                            appAdapter.stopLaunchAnim();
                        }
                    } else if (intent.getIntExtra("from", 0) == 3) {//起飞完成
                        if (appAdapter != null) {
                            appAdapter.stopLaunchAnim();
                        }
                        PermissionUtil.getInstance().executePendingCallBack(context);
                    } else {
                        // The completion goes through MSG_INSTALL_OVER like a local install,
                        // replacing any still-queued completion, so the batch queue advances; a
                        // named package is also removed from VersionManager's list.
                        String pkg = intent.getStringExtra("pkg");
                        mainHandler.removeMessages(MSG_INSTALL_OVER);
                        Message msg = mainHandler.obtainMessage(MSG_INSTALL_OVER);
                        msg.obj = pkg;
                        mainHandler.sendMessage(msg);
                        if (!TextUtils.isEmpty(pkg)) {
                            VersionManager.getInstance().setContext(context);
                            VersionManager.getInstance().removeAppFromList(pkg, true);
                        }
                    }
                }
            }
        }
    };
    /**
     * Made with the no-argument Handler constructor, so it runs on the looper of the thread that
     * builds the fragment; list, view and queue changes go through it, while MSG_INSTALL_APP hands
     * the install itself to a new thread.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_LIFE_DAYS:
                    updateLifeDays();
                    break;
                case MSG_DELETE_CLONE_TAB:
                    // Only empties tabViews; no view changes here.
                    tabViews.clear();
                    break;
                case MSG_QUERY_SHAREXPOSE: {
                    // arg1 of 1 enables the share activity and any other value disables it;
                    // DONT_KILL_APP keeps the running app alive while the component state changes.
                    PackageManager pm = appContext.getPackageManager();
                    if (msg.arg1 == 1) {
                        pm.setComponentEnabledSetting(new ComponentName(appContext.getPackageName(),
                                        "com.galtenor.kxqp.ShareCenterActivity"),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        pm.setComponentEnabledSetting(new ComponentName(appContext.getPackageName(),
                                        "com.galtenor.kxqp.ShareCenterActivity"),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    break;
                }
                case MSG_INSTALL_APP: {
                    // values[0] is the apk or save path and values[1], when present, the package
                    // name; arg1 is the target space and arg2 is 1 for a 64-bit install.
                    final String[] values = (String[]) msg.obj;
                    final int user = msg.arg1;
                    final boolean isArm64 = msg.arg2 == 1;
                    if (values != null) {
                        new Thread() {
                            @Override
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                // The tracking event carries the package name only when the
                                // message has one.
                                if (values.length > 1) {
                                    params.put("appname", values[1]);
                                }
                                AppsflyerTracker.trackEventWithParams(appContext, "add_app", params);
                                // 64-bit installs are handed to an activity in the ".b64"
                                // companion package with type 1, path, package and space; this
                                // thread does not wait, and the result comes back as the
                                // ".b64.action.addList.done" broadcast.
                                if (isArm64) {//安装arm64
                                    try {
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName(appContext.getPackageName() + ".b64",
                                                "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                                        intent.setPackage(appContext.getPackageName() + ".b64");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("type", 1);
                                        intent.putExtra("path", values[0]);
                                        intent.putExtra("pkg", values[1]);
                                        intent.putExtra("uid", user);
                                        // Raises the stored highest space index when installing
                                        // beyond it, before the companion starts.
                                        int curIndex = PlatSdk.getCurrentIndex(appContext);
                                        if (user > curIndex) {
                                            PlatSdk.saveMaxIndex(appContext, user);
                                        }

                                        GlobalFlags.installing = true;
                                        appContext.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // When the companion package is missing, the batch flag is
                                        // cleared, the app is dropped from VersionManager's list,
                                        // and MSG_INSTALL_OVER resets the grids before a dialog
                                        // names the app. Other exceptions are only printed.
                                        if (e instanceof ActivityNotFoundException) {
                                            if (isInstalling) {
                                                isInstalling = false;
                                            }
                                            VersionManager.getInstance().removeAppFromList(values[1], true);

                                            mainHandler.removeMessages(MSG_INSTALL_OVER);
                                            Message message = mainHandler.obtainMessage(MSG_INSTALL_OVER);
                                            message.obj = values[1];
                                            mainHandler.sendMessage(message);

                                            // showRelevanceDialog casts appContext to an Activity
                                            // and posts to its UI thread, so it can be called from
                                            // this worker thread.
                                            showRelevanceDialog(appContext, values[1], new NoticeDialogUtil.DialogButtonListener() {
                                                @Override
                                                public void onLeftClick(Dialog dialog) {
                                                }

                                                @Override
                                                public void onRightClick(Dialog dialog) {
                                                    dialog.dismiss();
                                                    // Only on the one device model matched by
                                                    // Build.MODEL, ignoring case, the right button opens
                                                    // that model's security app and then kills this
                                                    // process; on other models it just closes the
                                                    // dialog.
                                                    if ("zuk z2131".equalsIgnoreCase(Build.MODEL)) {//ZUK手机管家
                                                        try {
                                                            Intent intent = new Intent();
                                                            intent.setComponent(new ComponentName("com.zui.safecenter",
                                                                    "com.lenovo.safecenter.MainTab.LeSafeMainActivity"));
                                                            MainFragment.this.startActivity(intent);
                                                            android.os.Process.killProcess(android.os.Process.myPid());
                                                        } catch (Exception e1) {
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Non-64-bit path: installs into space "user" in this process;
                                    // the later steps run only when the install succeeded and a
                                    // package name was given.
                                    boolean isSuccess = PlatSdk.getInstance().installAppAtIndex(appContext, values[0], user);
                                    VersionManager version = VersionManager.getInstance();
                                    if (isSuccess && values.length > 1) {
                                        int index = user;
                                        // Blocked packages are started in their space right after
                                        // install.
                                        if (VersionManager.isBlockedPackage(values[1], appContext)) {
                                            PlatSdk.getInstance().startAppInSpace(appContext, values[0], values[1], index);
                                        }
                                        // dstatus 1 is the value that removeStaleAppsAndRefresh
                                        // and the installing broadcast treat as installed, so
                                        // writing it keeps the tile when those clean up.
                                        if (version.existsInAppList(values[1], -1, 0, user)) {
                                            Map<String, String> entry = new HashMap<String, String>();
                                            entry.put("savepath", values[0]);
                                            entry.put("dstatus", String.valueOf(1));
                                            version.editAppEntryInFile("", values[1], entry, version.getConfigPath(user));
                                        }
                                        // MODE_MULTI_PROCESS from API 11 lets the app's other
                                        // processes see the flag; once "not_first_animation" is
                                        // true, playFirstAnimation no longer shows the
                                        // first-install hand guide.
                                        SharedPreferences shared = appContext.getSharedPreferences("first_animation",
                                                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                        if (!shared.getBoolean("not_first_animation", false)) {
                                            shared.edit().putBoolean("not_first_animation", true).commit();
                                        }
                                        // Plugins are installed for the package in this space, and
                                        // games are added only when checkAccess passes.
                                        GameUtil.getIntance().installPluginsFor(appContext, values[1], index);
                                        if (GameUtil.getIntance().checkAccess(values[1], appContext)) {
                                            GameUtil.getIntance().addGames(appContext, index);
                                        }
                                    }

                                    String installedPkg = values.length > 1 ? values[1] : null;
                                    // Reported after each non-64-bit install, whether it succeeded
                                    // or not, with the package name or null.
                                    EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(1)
                                            .setStringKey1(installedPkg).upload(appContext);
                                    mainHandler.removeMessages(MSG_INSTALL_OVER);
                                    Message overMsg = mainHandler.obtainMessage(MSG_INSTALL_OVER);
                                    overMsg.obj = installedPkg;
                                    // With a gear drawable present the install finishes at once;
                                    // without it, the highlight on the grid tagged with this space
                                    // is cleared along with GlobalFlags.enabled, and the
                                    // completion is delayed 1000 ms.
                                    if (GearOpenAnimator.getInstance().gearDrawable != null) {
                                        mainHandler.sendMessage(overMsg);
                                    } else {
                                        if (gridContainer != null) {
                                            for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                                                CustomGridView customGridView = gridContainer.getGridView(i);
                                                // Each grid's tag must be its numeric space id;
                                                // parseInt throws on any other tag.
                                                int temp = Integer.parseInt(customGridView.getTag().toString());
                                                if (temp == user) {
                                                    customGridView.pendingHighlight = false;
                                                    GlobalFlags.enabled = false;
                                                }
                                            }
                                        }
                                        mainHandler.sendMessageDelayed(overMsg, 1000);
                                    }
                                    GameUtil.onAppInstalled(appContext);
                                }
                            }
                        }.start();
                    } else {
                        // A null payload means there is nothing to install, so only the installing
                        // state of the last-use tile is cleared.
                        if (appAdapter != null) {
                            appAdapter.setInstallingLastUseItem(false);
                        }
                    }
                    break;
                }
                case MSG_INSTALL_OVER: {
                    // Finishes an install: clears the installing and gear state and the ready
                    // flag, reloads the main list and all grids, then advances the batch queue.
                    Log.d(TAG, "MSG_INSTALL_OVER");
                    if (appAdapter != null) {
                        appAdapter.setInstallingLastUseItem(false);
                        refreshAppList();
                        appAdapter.notifyDataSetChanged();
                    }
                    GearOpenAnimator.getInstance().reset();
                    GlobalFlags.ready = false;

                    if (gridContainer != null) {
                        gridContainer.refreshGridViews(true);
                    }

                    // The queue advances only while a batch from addShortcutApps is running.
                    if (isInstalling && pendingInstallList.size() > 0) {
                        if (msg.obj != null && msg.obj instanceof String) {
                            String pkg = (String) msg.obj;

                            // Searches from the end and removes one entry matching the finished
                            // package; if none matches, the queue is unchanged and the same head
                            // is started again below.
                            for (int i = pendingInstallList.size() - 1; i >= 0; i--) {
                                GaltenorAppInfo appInfo1 = pendingInstallList.get(i);
                                if (!TextUtils.isEmpty(pkg) && TextUtils.equals(appInfo1.getAppPackageName(), pkg)) {
                                    pendingInstallList.remove(i);
                                    break;
                                }
                            }
                        } else {
                            // Without a package name the head is taken as finished.
                            pendingInstallList.remove(0);
                        }
                        // Example: queue [A, B] with "A" finished leaves [B]; 200 ms later B is
                        // added to the main list at space 0, installed and animated. When the
                        // queue empties, isInstalling drops and the batch ends.
                        if (pendingInstallList.size() > 0) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (appAdapter != null) {
                                        AppShortcutAnimator iconAnimation = appAdapter.getIconAnimation();
                                        if (iconAnimation != null) {
                                            iconAnimation.setBusy(true);
                                        }
                                        appAdapter.setInstallingLastUseItem(true);

                                        if (addAppToList(appAdapter.getAppInfoList(), pendingInstallList.get(0), 0)
                                                && appAdapter != null) {
                                            appAdapter.notifyData();
                                        }

                                        startInstallApp(pendingInstallList.get(0), 0);

                                        appAdapter.lastUseItemAnimation();
                                    }
                                }
                            }, 200L);
                        } else {
                            isInstalling = false;
                        }
                    }
                    break;
                }
                case MSG_BANNER:
                    if (carouselManager != null) {
                        carouselManager.loadBannerAds(MainFragment.this);
                    }
                    break;
                case MSG_POST_USERINFO:
                    // Polls every 1000 ms until VersionManager has a user id, then sends the user
                    // info once through toServer.
                    if (TextUtils.isEmpty(VersionManager.getInstance().getUserId())) {
                        mainHandler.removeMessages(MSG_POST_USERINFO);
                        mainHandler.sendEmptyMessageDelayed(MSG_POST_USERINFO, 1000);
                    } else {
                        mainHandler.removeMessages(MSG_POST_USERINFO);
                        toServer();
                    }
                    break;
                // shortcutManager is set in onCreate just before this message is sent.
                case MSG_BIND_REMOTE_SERVICE:
                    shortcutManager.bindRemoteService();
                    break;
                case MSG_ADD_SHORTCUT_APPS:
                    addShortcutApps();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callback given to MainAdManager.fetchSplashAd for the single-source splash; a load records
     * the show time, while an error or a dismissal ends the splash.
     */
    private AdSplashCallBack splashAdCallback = new AdSplashCallBack() {
        @Override
        public void onAdDismissed() {
            Log.d(TAG, "onAdDismissed: ");
            dismissSplash();
        }

        @Override
        public void onAdLoaded(ViewGroup group, Ads_TongjiData data) {
            Log.d(TAG, "onAdLoaded: ");
            // Three timestamps are written: splash_config_new's last_time and the "lasttime" of
            // both adSwitcher and adSwitcherTime; the last two feed the interval checks in
            // checkSplashTime.
            SpManager.putLong2(appContext, "splash_config_new", "last_time", System.currentTimeMillis());
            // The failure-count key is built from the "sl" preference prefix for slot 1 and reset
            // on each successful load.
            adSwitcherPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
            long currentTimeMillis = System.currentTimeMillis();
            adSwitcherPrefs.edit().putLong("lasttime", currentTimeMillis).commit();
            adTimePrefs.edit().putLong("lasttime", currentTimeMillis).commit();
            EventReporter.getInstance().newBean().setId(138).setPriKey1(data.supplier).setPriKey2(1).enableIntKey3().upload(appContext);
            EventReporter.getInstance().newBean().setId(138).setPriKey1(data.supplier).setPriKey2(1).enableIntKey1().upload(appContext);
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            Log.d(TAG, "onAdclick: ");
            EventReporter.getInstance().newBean().setId(138).setPriKey1(data.supplier).setPriKey2(1).enableIntKey4().upload(appContext);
        }

        @Override
        public void onError(Ads_TongjiData data, String errorMessage, int errorCode) {
            Log.d(TAG, "onError: errorMessage:" + errorMessage + "   errorCode:" + errorCode);
            EventReporter.getInstance().newBean().setId(138).setPriKey1(data.supplier).setPriKey2(1).enableIntKey0().upload(appContext);
            // Error code 1000 is reported with one more event flag on top of the general error
            // event.
            if (errorCode == 1000) {
                EventReporter.getInstance().newBean().setId(138).setPriKey1(data.supplier).setPriKey2(1).enableIntKey5().upload(appContext);
            }
            dismissSplash();
        }
    };

    // 开屏跳过按钮的倒计时
    private Handler jumpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Countdown: each message shows the label with jumpSeconds, then decrements and
            // re-sends itself one second later. Starting at 5 it shows 5, 4, 3, 2, 1 and 0 over
            // five seconds, and at 0 dismisses the splash unless the skip text was tapped.
            if (msg.what == 0) {
                // If the "jump" string is not found by name, the text stays as it was but the
                // countdown goes on.
                int identifier = appResources.getIdentifier("jump", "string", packageName);
                if (identifier > 0) {
                    String jump = appResources.getString(identifier);
                    jumpCountdownText.setText(jump + "  " + jumpSeconds);
                }
                if (jumpSeconds == 0) {
                    if (!jumpClicked) {
                        dismissSplash();
                    }
                } else {
                    jumpSeconds--;
                    jumpHandler.sendEmptyMessageDelayed(0, 1000L);
                }
            }
        }
    };
    private View.OnClickListener fragmentClickListener = null;

    /**
     * Must run after onAttach has set appContext; adSwitcherPrefs is assigned first because
     * checkSplashTime reads it.
     */
    private void initAdSettings() {
        adSwitcherPrefs = appContext.getSharedPreferences("adSwitcher", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        checkSplashTime();
        Log.d(TAG, "timeIsOk:" + isSplashTime);

        if (carouselManager == null) {
            carouselManager = new MainAdManager(appContext);
        }
        // A MainAdManager is made only once per fragment; its banner configuration is reloaded on
        // each call.
        carouselManager.reloadBannerConfig();

        int splashOuttimeValue = adSwitcherPrefs.getInt("splashOutTime", -1);
        if (splashOuttimeValue > 0) {
            splashOutTime = splashOuttimeValue;
        }
    }

    /**
     * Decides isSplashTime from the adSwitcher preferences: "time" is the gap in hours between
     * splashes, "minInterTime" the minimum gap in minutes since the last shortcut splash, and
     * "splashStartMinute" a daily start minute, where -2 means unset and -1 means off.
     */
    private void checkSplashTime() {
        isSplashTime = false;
        adTimePrefs = appContext.getSharedPreferences("adSwitcherTime", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        final String prefix = InitFactory.getPref("sl", 1);
        int time = adSwitcherPrefs.getInt(InitFactory.getPref("sl", 1) + "time", -1);
        int minInterTime = adSwitcherPrefs.getInt(prefix + "minInterTime", 0);

        // Example with no daily start minute: time 2 and a last splash 3 hours ago give 10800000 >
        // 7200000 ms, so isSplashTime is true; with minInterTime 30 and a shortcut splash 10
        // minutes ago, the later check turns it back to false.
        int minutesOfDate = adSwitcherPrefs.getInt(prefix + "splashStartMinute", -2);
        Log.d(TAG, "isSplashTime: minInterTime:" + minInterTime + " splashStartMinute:" + minutesOfDate);

        long lastTime = adSwitcherPrefs.getLong("lasttime", 0);

        long currentTime = System.currentTimeMillis();
        // Math.abs keeps the gap positive if the clock moved back, so a backward change also
        // counts as elapsed time.
        long difftime1 = Math.abs(currentTime - lastTime);

        long lastTime2 = adTimePrefs.getLong("lasttime", 0);

        //没有该偏好设置，需要从原有的偏好设置初始化
        if (lastTime2 == 0 && lastTime != 0) {
            adTimePrefs.edit().putLong("lasttime", lastTime).commit();
            lastTime2 = lastTime;
        }

        long difftime2 = Math.abs(currentTime - lastTime2);

        Log.d(TAG, "sp1 time:" + time + "  difftime:" + difftime1 + "  lasttime:" + lastTime + ", context = " + appContext);
        Log.d(TAG, "sp1 time:" + time + "  2 difftime:" + difftime2 + "  2 lasttime:" + lastTime2);

        // With no recorded show time in either file, the current time is stored and no splash is
        // shown, so a first launch waits a full interval.
        if (lastTime2 == 0) {
            adSwitcherPrefs.edit().putLong("lasttime", currentTime).commit();
            adTimePrefs.edit().putLong("lasttime", currentTime).commit();
            isSplashTime = false;
        } else if (minutesOfDate != -1 && minutesOfDate != -2) {
            //设置了每日广告显示时间
            SplashTimeUtil.setSplashStartTime(appContext, minutesOfDate);
            // With a daily start minute set, SplashTimeUtil decides from the hour gap, the last
            // show and the minimum gap.
            isSplashTime = SplashTimeUtil.shouldShowSplashAd(appContext, time, lastTime2, minInterTime);
        } else if (time > 0 && difftime2 > time * 60 * 60 * 1000L) {
            isSplashTime = true;
        }

        long ms = 0;
        if (isSplashTime) {
            //距上次显示需超过最小间隔
            long showAdCacheLastTime = adTimePrefs.getLong("shortcut_splash_lasttime", 0);
            Log.d(TAG, "shortcutSplashLastTime = " + showAdCacheLastTime);
            // Math.abs again covers clock changes; a missing shortcut_splash_lasttime of 0 gives a
            // large gap, which passes the check.
            ms = Math.abs(System.currentTimeMillis() - showAdCacheLastTime);
            if (ms < minInterTime * 60 * 1000) {
                isSplashTime = false;
            }
        }

        Log.d(TAG, "ms diffTime = " + (ms / 1000 / 60) + ", timeIsOk = " + isSplashTime + ", miniTime = " + minInterTime);

        Log.d(TAG, "isSplashTime: timeIsOk = " + isSplashTime);
    }

    /**
     * Members and offline devices get no splash; the splash type comes from splash_config_new and
     * defaults to the ad style.
     */
    private void showSplashAd() {
        if (hasNetwork && !MembershipManager.getInstance().isMembership(appContext)) {
            showSplashByType(SpManager.getInt(appContext, "splash_config_new", "type", SPLASH_STYLE_AD));
        } else {
            dismissSplash();
        }
    }

    /**
     * Ends the splash on every path: clears ad state and full-screen mode, shows a pending
     * shortcut-permission notice, hides the splash and shows the main layout, then runs the rating
     * prompt and the delayed 64-bit version check.
     */
    private void dismissSplash() {
        if (splashCallback != null) {
            splashCallback.resetSplashState();
        }

        hostActivity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int identifier;
        // The notice shows once when "from" was "addIcon" on models with permission type -1;
        // removing "from" keeps it from showing on the next dismiss or resume.
        SharedPreferences spPermission = appContext.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS);
        String from = spPermission.getString("from", "");
        if (ShortcutPermissionUtil.getModelPermissionType() == -1 && TextUtils.equals(from, "addIcon")) {
            NoticeUtil.showNoticeDialog(appContext, 2);
            spPermission.edit().remove("from").apply();
        }
        // On a first start the splash is hidden at once; otherwise it fades to half opacity over
        // 200 ms and is hidden when the fade ends.
        if (isFirstStart) {
            identifier = appResources.getIdentifier("rsplash", "id", packageName);
            if (identifier > 0) {
                rootView.findViewById(identifier).setVisibility(View.GONE);
            }

            identifier = appResources.getIdentifier("full_layout", "id", packageName);
            if (identifier > 0) {
                rootView.findViewById(identifier).setVisibility(View.VISIBLE);
            }

        } else {
            int mShortAnimationDuration = 200;
            Log.e(TAG, "mShortAnimationDuration=" + mShortAnimationDuration);
            identifier = appResources.getIdentifier("rsplash", "id", packageName);
            if (identifier > 0) {
                final RelativeLayout splash = (RelativeLayout) (rootView.findViewById(identifier));
                splash.animate().alpha(0.5f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        splash.setVisibility(View.GONE);
                        // Alpha is restored after hiding so the splash is opaque the next time it
                        // is shown.
                        splash.setAlpha(1f);

                        int identifier = appResources.getIdentifier("rsplash", "id", packageName);
                        if (identifier > 0) {
                            (rootView.findViewById(identifier)).setVisibility(View.GONE);
                        }
                    }
                });
            }

            identifier = appResources.getIdentifier("full_layout", "id", packageName);
            if (identifier > 0) {
                RelativeLayout view = (RelativeLayout) (rootView.findViewById(identifier));
                view.setVisibility(View.VISIBLE);
            }
        }
        // On the first call the entry time is stored and gradeDialog set to 1; the rating dialog
        // then appears once, on the first dismiss more than 259200000 ms (three days) later,
        // because gradeDialog is set to 0 before it shows.
        SharedPreferences gradeSp = appContext.getSharedPreferences("chargelockSwitcher", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        Long l = gradeSp.getLong("newuserEnterTime", 0);
        if (l == 0) {
            l = System.currentTimeMillis();
            gradeSp.edit().putLong("newuserEnterTime", l).commit();
            gradeSp.edit().putInt("gradeDialog", 1).commit();
        }
        // 新用户三天后弹出评分对话框
        if (gradeSp.getInt("gradeDialog", 0) == 1) {
            // Example: entry on day 0 and a dismiss on day 4 give 345600000 > 259200000, so the
            // dialog shows.
            if (System.currentTimeMillis() - l > 259200000L) {
                gradeSp.edit().putInt("gradeDialog", 0).commit();
                showPraiseDialog();
            }
        }

        // The 64-bit version check is delayed one second and skipped offline.
        if (hasNetwork) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Arm64UpdateHelper.getInstance().checkVersion64(appContext);
                }
            }, 1000);
        }
    }

    /**
     * Two-button rating dialog: the left button closes it, the right one opens this package's
     * store page, or the first URL in arr_encourageurl when the store package checked is not
     * installed.
     */
    private void showPraiseDialog() {
        String title = ResourceHelper.getString(appContext, "dialog_title");
        String content = ResourceHelper.getString(appContext, "cm_content1");
        String cancel = ResourceHelper.getString(appContext, "cancel");
        String praise = ResourceHelper.getString(appContext, "praise");
        Dialog dialog = NoticeDialogUtil.createButtonDialog(appContext, title, false, content, false, cancel, praise, new NoticeDialogUtil.DialogButtonListener() {
            @Override
            public void onLeftClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightClick(Dialog dialog) {
                dialog.dismiss();
                // setPackage limits the market link to the store package checked above.
                if (AppInfoUtil.isAppInstalled(appContext, "com.android.vending")) {
                    Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.vending");
                    appContext.startActivity(intent);
                } else {
                    // The array must exist and hold at least one entry, since array[0] is read
                    // without a check.
                    int identifier = appContext.getResources().getIdentifier("arr_encourageurl", "array", appContext.getPackageName());
                    String[] array = appContext.getResources().getStringArray(identifier);
                    Uri uri = Uri.parse(array[0]);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            }
        }, false, null);
        dialog.show();
    }

    /**
     * 滚动到最后一个使用的应用
     */
    private void scrollToLastItem() {
        // Scrolls mainScrollView so the last main-grid tile is fully on screen, working from its
        // screen position; nothing happens when that tile is not among the grid's current child
        // views.
        if (mainScrollView == null) {
            return;
        }
        if (appAdapter == null) {
            return;
        }

        // The add-privilege tile takes one grid slot, so the last app sits at child index size;
        // without it the index is size - 1. Example: 3 apps with the tile give child 3.
        int addPostionId = 0;
        if (appAdapter.needAddPriv) {
            addPostionId = 1;
        }

        int sizeOfUseApp = appAdapter.getAppInfoList().size();
        Log.d(TAG, "use app size = " + sizeOfUseApp + ", addPostionId = " + addPostionId + ", childCount = " + useAppGridView.getChildCount());
        if (sizeOfUseApp != 0) {
            // getChildCount covers only the children the GridView has laid out, so an index past
            // them skips the scroll.
            if ((sizeOfUseApp + addPostionId - 1 < useAppGridView.getChildCount())) {
                View childView = useAppGridView.getChildAt(sizeOfUseApp + addPostionId - 1);
                Log.d(TAG, "childView = " + childView);
                if (childView != null) {

                    float scrollY = mainScrollView.getScrollY();

                    DisplayMetrics dm = new DisplayMetrics();
                    hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int heightPixels = dm.heightPixels;

                    int[] location = new int[2];
                    // Screen coordinates are read once before any scroll, so the upward check
                    // below still uses the position from before a downward scroll.
                    childView.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];

                    Log.d(TAG, "scrollY = " + scrollY + ", heightPixels = " + heightPixels + ", rawX = " + x + ", rawY = " + y);

                    // Example: screen height 1920, tile top 1850 and tile height 200 give y1 =
                    // 130, so the view scrolls down 130 px to show the tile's bottom edge.
                    if (y + childView.getHeight() >= heightPixels) {
                        int y1 = y - heightPixels + childView.getHeight();
                        Log.d(TAG, "y1 = " + y1);
                        mainScrollView.scrollBy(0, y1);

                        Log.d(TAG, "x = " + childView.getX() + ", y = " + childView.getY() + ",scrollY = " + mainScrollView.getScrollY());
                    }

                    // titleBarView is assigned only in showLeftMenuPopup; until the menu has
                    // opened the height is 0, so only a negative y scrolls up.
                    int titleBarHeight = 0;
                    if (titleBarView != null) {
                        titleBarHeight = titleBarView.getHeight();
                    }

                    Log.d(TAG, "titleBarHeight = " + titleBarHeight);

                    // Scrolls up by how far the tile's top sits above the title bar plus the
                    // status bar; y2 is negative, which gives an upward scroll.
                    if (y < titleBarHeight) {
                        int y2 = y - (titleBarHeight + DensityUtil.getStatusBarHeight(appContext));
                        Log.d(TAG, "y2 = " + y2);
                        mainScrollView.scrollBy(0, y2);
                    }
                }
            }
        }
    }

    /**
     * The context is cast to Activity, so one must be passed; the dialog is built on that
     * activity's UI thread, which lets worker threads call this.
     */
    public static void showRelevanceDialog(final Context context, final String pkg, final NoticeDialogUtil.DialogButtonListener listener) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = context.getPackageManager();
                    // If the package is not installed, getApplicationInfo throws, the exception is
                    // printed and no dialog is shown.
                    String appName = pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
                    String content = String.format(ResourceHelper.getString(context, "relevance_notice"), appName);
                    // On the one device model checked, the button offers a settings step instead
                    // of a plain acknowledgement, matching the right-button handler in
                    // MSG_INSTALL_APP.
                    String buttonText = "zuk z2131".equalsIgnoreCase(Build.MODEL)
                            ? ResourceHelper.getString(context, "set_it")
                            : ResourceHelper.getString(context, "i_know");
                    Dialog dialog = NoticeDialogUtil.createTwoButtonDialog(context, content, true, "", buttonText, listener);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 处理入口的点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The pop-up menu is closed before anything else, so each menu row both closes it and runs
        // its action.
        dismissLeftMenu();
        // Clicks are ignored while GlobalFlags.enabled is set; while MainActivity.backKeyEnabled
        // is set, the click only sends the delete broadcast and is otherwise ignored.
        if (GlobalFlags.enabled || exitEditModeIfNeeded()) {
            return;
        }
        // The tag set on each button or menu row picks the branch below; a view whose tag is not a
        // String throws ClassCastException here, and a null tag matches no branch.
        final String tag = (String) v.getTag();
        int identifier = appResources.getIdentifier("arr_leftmenu", "array", appContext.getPackageName());
        String[] leftmenu = appResources.getStringArray(identifier);
        for (String str : leftmenu) {
            if (str.equals(tag)) {
            }
        }
        Intent intent;
        // The lock button sends members to the lock screen through "show_lock_app" with
        // LockActivity as target, and others to AdvFeaturesNavActivity with entrance 3; the first
        // "show_lock" intent is replaced in both cases.
        if ("ib_lock".equals(tag)) {
            intent = new Intent("show_lock");
            if (MembershipManager.getInstance().isMembership(appContext)) {
                intent = new Intent("show_lock_app");
                if (Build.VERSION.SDK_INT >= 4) {
                    intent.setPackage(appContext.getPackageName());
                }
                Bundle bundle = new Bundle();
                bundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
                intent.putExtras(bundle);
            } else {
                intent = new Intent(appContext, AdvFeaturesNavActivity.class);
                intent.putExtra("entrance", 3);
            }
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            startActivity(intent);
        } else if ("ib_pay".equals(tag)) {
            EventReporter.getInstance().newBean().setId(136).setPriKey1(5).enableIntKey2().upload(appContext);
            intent = new Intent(appContext, PayNavActivity.class);
            startActivity(intent);
        } else if ("advanced".equals(tag)) {
            // The advanced row opens PayNavActivity on tab 2, started from appContext with
            // FLAG_ACTIVITY_NEW_TASK.
            Intent intent2 = new Intent();
            intent2.putExtra("enterTab", 2);
            intent2.setComponent(new ComponentName(appContext.getPackageName(), "com.galtenor.kxqp.ui.PayNavActivity"));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent2);

            AppsflyerTracker.trackEvent(appContext, "click_menu_get_vip");
        } else if ("taskmanager".equals(tag)) {
            // Action-string intents are limited to this package with setPackage, so only the app's
            // own activities can answer them.
            intent = new Intent("show_taskmanager");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            AppsflyerTracker.trackEvent(appContext, "click_menu_task_manager");
        } else if ("setting".equals(tag)) {
            intent = new Intent("show_moresetting");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            AppsflyerTracker.trackEvent(appContext, "click_menu_settings");
        } else if ("helpcontent".equals(tag)) {
            // The help, feedback, rating and about rows report the same static event with item
            // numbers 1 to 4 before starting their screens.
            EventReporter2.uploadStatic(appContext, "460", null, "set_a000", "1", "1", null);
            intent = new Intent();
            intent.setClass(appContext, HelpCenterActivity.class);
            intent.setPackage(appContext.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppsflyerTracker.trackEvent(appContext, "click_menu_faq");
        } else if ("feedback".equals(tag)) {
            EventReporter2.uploadStatic(appContext, "460", null, "set_a000", "1", "2", null);
            intent = new Intent("show_feedback");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            AppsflyerTracker.trackEvent(appContext, "click_menu_feedback");
        } else if ("ic_grade".equals(tag)) {
            EventReporter2.uploadStatic(appContext, "460", null, "set_a000", "1", "3", null);
            intent = new Intent("show_grade");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            AppsflyerTracker.trackEvent(appContext, "click_menu_grade");
        } else if ("about".equals(tag)) {
            intent = new Intent("show_about");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(appContext.getPackageName());
            }
            EventReporter2.uploadStatic(appContext, "460", null, "set_a000", "1", "4", null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else if ("ib_menuorcontent".equals(tag)) {
            // The menu button opens the pop-up; once animateMenuButton has changed its tag to
            // "edit_over", the same button takes the branch below instead.
            EventReporter2.uploadStatic(appContext, "460", "set_f000", "1");
            showLeftMenuPopup();
        } else if ("edit_over".equals(tag)) {
            //按钮由编辑状态转为非编辑状态
            GlobalFlags.phase = -1;
            // Setting phase to -1 leaves edit mode; the button flips back to the menu icon and the
            // main grid and space grids are redrawn.
            animateMenuButton();

            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            if (gridContainer != null) {
                gridContainer.refreshGridViews(false);
            }
        }
    }

    /**
     * Order matters: gridContainer is bound before anything uses it, and registerActionReceiver
     * creates recommendManager, which initGridView reads. onResume calls this again on a member's
     * first resume.
     */
    private void initAllViews() {
        setupTopBarStyles();

        initContainerLayout();

        bindMenuButtons();

        if (carouselManager != null) {
            carouselManager.initBannerView((ViewGroup) getView());
        }

        registerActionReceiver();

        initGridView();

        bindFullLayoutClicks();
    }

    /**
     * Taps on the full layout and on the shadow send the same delete broadcast as
     * exitEditModeIfNeeded, and only while MainActivity.backKeyEnabled is set.
     */
    private void bindFullLayoutClicks() {
        int identifier = appResources.getIdentifier("full_layout", "id", appContext.getPackageName());
        fullLayout = (RelativeLayout) hostActivity.findViewById(identifier);
        fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.backKeyEnabled) {
                    Intent intent = new Intent(appContext.getPackageName() + ".action.dele");
                    appContext.sendBroadcast(intent);
                }
            }
        });

        identifier = appResources.getIdentifier("shadow_view", "id", appContext.getPackageName());
        shadowView = hostActivity.findViewById(identifier);
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.backKeyEnabled) {
                    Intent intent = new Intent(appContext.getPackageName() + ".action.dele");
                    appContext.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Shows how many whole days have passed since firstStartTime, which is stored on the first
     * call; the day_lasting format is used when it exists, otherwise the first run of digits in
     * the current text is replaced.
     */
    private void updateLifeDays() {
        String text = (String) lifeDaysText.getText();
        String replacedSrc;
        SharedPreferences preferences = extractInfoPrefs;
        long firstStartTime = preferences.getLong("firstStartTime", 0);
        long current = System.currentTimeMillis();
        if (firstStartTime == 0) {
            preferences.edit().putLong("firstStartTime", current).commit();
            firstStartTime = current;
        }
        // Integer division truncates: 2.5 days since first start gives 2.
        int diff = (int) ((current - firstStartTime) / 86400000L);
        int contentId = appContext.getResources().getIdentifier("day_lasting", "string", appContext.getPackageName());
        if (contentId != 0) {
            replacedSrc = String.format(appContext.getResources().getString(contentId), diff);
        } else {
            replacedSrc = text.replaceFirst("[\\d]+", "" + diff);
        }
        lifeDaysText.setText(replacedSrc);

        // Reposting messageTask 86400000 ms (one day) later makes this repeat daily until
        // onDestroy removes it.
        mainHandler.postDelayed(messageTask, 86400000L);
    }

    /**
     * Each view is found by resource name and skipped when the name is unknown; the lock button is
     * hidden unless allowed, and the pay button is hidden for members and gets a listener only for
     * non-members.
     */
    private void bindMenuButtons() {

        int identifier = appResources.getIdentifier("main_scroller", "id", packageName);
        if (identifier > 0) {
            mainScrollView = (MainScrollView) getView().findViewById(identifier);
        }

        identifier = appResources.getIdentifier("tv_main_title", "id", packageName);
        if (identifier > 0) {
            View view = getView().findViewById(identifier);
            // An empty listener makes the title take taps without doing anything.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        identifier = appResources.getIdentifier("ib_menuorcontent", "id", packageName);
        if (identifier > 0) {
            menuButton = (Button) getView().findViewById(identifier);
            if (menuButton != null) {
                ViewUtils.setBgDrawable(menuButton, StyleUtils.getDrawableByName(appContext, "icn_more"), "ib_menuorcontent");
                menuButton.setOnClickListener(this);
            }
        }

        identifier = appResources.getIdentifier("ib_lock", "id", packageName);
        if (identifier > 0) {
            lockButton = (ImageButton) getView().findViewById(identifier);
            if (lockButton != null) {
                ViewUtils.setBgDrawable(lockButton, StyleUtils.getDrawableByName(appContext, "lock_main"), "ib_lock");
                lockButton.setOnClickListener(this);
                if (!MembershipManager.getInstance().isAllowed(appContext)) {
                    lockButton.setVisibility(View.GONE);
                }
            }
        }

        identifier = appResources.getIdentifier("ib_pay", "id", packageName);
        if (identifier > 0) {
            payButton = (ImageButton) getView().findViewById(identifier);
            if (payButton != null) {
                ViewUtils.setBgDrawable(payButton, StyleUtils.getDrawableByName(appContext, "ib_pay"), "ib_pay");
                if (MembershipManager.getInstance().isMembership(appContext)) {
                    payButton.setVisibility(View.GONE);
                } else {
                    payButton.setVisibility(View.VISIBLE);
                    payButton.setOnClickListener(this);
                }
            }
        }
    }

    private void addAdmobStatistic() {
        Log.d(TAG, "addStatisticAboutAdmobIcon: ");
        EventReporter.getInstance().newBean().setId(134).setPriKey1(1).enableIntKey2().upload(appContext);
    }

    /**
     * Reloads the main grid from InitialData's merged list for space 0; appAdapter must be
     * non-null.
     */
    private void refreshAppList() {
        ArrayList<GaltenorAppInfo> appInfoList = InitialData.getInstance(hostActivity).getMergedAppList(-1, 0);
        appAdapter.addList(appInfoList);
        appAdapter.notifyData();
    }

    /**
     * Sets up the main grid once views exist: style, adapter flags, share-component state and
     * recommendations, then loads the list. Nothing is built when gv_useapp is not found by name.
     */
    private void initGridView() {
        int identifier = appResources.getIdentifier("gv_useapp", "id", packageName);
        if (identifier > 0) {
            useAppGridView = (GridView) getView().findViewById(identifier);

            // The hat image and its label are shown for allowed users; both ids are used without a
            // check.
            if (MembershipManager.getInstance().isAllowed(appContext)) {
                int id = getResources().getIdentifier("hat_1", "id", packageName);
                ImageView l = (ImageView) getView().findViewById(id);
                l.setVisibility(View.VISIBLE);

                id = getResources().getIdentifier("hat_tv_1", "id", packageName);
                TextView textView = (TextView) getView().findViewById(id);
                textView.setVisibility(View.VISIBLE);
            }

            identifier = getResources().getIdentifier("first_relative", "id", packageName);
            firstRelativeLayout = (RelativeLayout) getView().findViewById(identifier);

            // The split-line colour is set only for a MyGridView and only when the colour resource
            // exists.
            if (useAppGridView instanceof MyGridView) {
                int colorId = StyleUtils.getColorId(appContext, "priv_main_color_bg");
                if (colorId != 0) {
                    ((MyGridView) useAppGridView).setSpliteLineColor(appContext.getResources().getColor(colorId));
                }
            }

            useAppGridView.requestFocus();

            if (useAppGridView != null) {
                appAdapter = new AppShortcutGridAdapter(appContext);
                // The reward-ad tile state is computed once here; toServer and
                // AdmobRefreshReceiver update it later.
                boolean needShowAdmobIcon = needShowAdmobIcon();
                appAdapter.setNeedShowAdmobAdward(needShowAdmobIcon);

                appAdapter.setFragment(this);
                setupAddButton();

                if (!MembershipManager.getInstance().isMembership(appContext)) {
                    appAdapter.needTryLuck = false;
                }

                if (!MembershipManager.getInstance().isMembership(appContext)) {
                    appAdapter.needTryLuck = false;
                }

                // The add-privilege tile needs both the allowed flag and a positive toggle; switch
                // broadcast behavior 3 can change it later.
                if (MembershipManager.getInstance().isAllowed(appContext)
                        && MembershipManager.getInstance().isToggleOn(appContext) > 0) {
                    appAdapter.needAddPriv = true;
                }
                ArrayList<GaltenorAppInfo> allList = InitialData.getInstance(hostActivity).getAllAppList();
                int size = allList == null ? 0 : allList.size();
                boolean canShare = false;
                // Same share check as in mainReceiver's downloading branch, run when the grid is
                // first built.
                mainHandler.removeMessages(MSG_QUERY_SHAREXPOSE);
                Message msg = mainHandler.obtainMessage(MSG_QUERY_SHAREXPOSE);

                if (size > 0) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    try {
                        for (int uid : RemoteServiceProxy.getInstance().getUidList()) {
                            List<ResolveInfo> resolveInfos = RemoteServiceProxy.getInstance().
                                    queryIntentActivities(appContext, uid, shareIntent);
                            if (resolveInfos != null && resolveInfos.size() > 0) {
                                for (ResolveInfo ri : resolveInfos) {
                                    if (ri != null && ri.resolvePackageName != null) {
                                        for (GaltenorAppInfo temp : allList) {
                                            if (temp != null && ri.resolvePackageName.equals(temp.getAppPackageName())) {
                                                canShare = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (canShare) {
                                        break;
                                    }
                                }
                                if (canShare) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                msg.arg1 = canShare ? 1 : 0;
                // The second assignment wins, so the share activity is enabled whenever at least
                // one app exists, whatever canShare found.
                msg.arg1 = size == 0 ? 0 : 1;
                mainHandler.sendMessageDelayed(msg, 10);

                // Same tile target as in the downloading branch: 4, 5 or 7, minus one for the
                // add-privilege tile, minus the app count, floored at 0.
                int totalCount = 4;
                if (MembershipManager.getInstance().isMembership(appContext)) {
                    totalCount = 5;
                    if (!MainActivity.firstStart) {
                        totalCount = 7;
                    }
                }
                int totalRecom = totalCount - (appAdapter.needAddPriv ? 1 : 0);
                int listCount = size;
                int need_recom_count = totalRecom - listCount > 0 ? (totalRecom - listCount) : 0;
                // recommendManager must already exist; initAllViews creates it in
                // registerActionReceiver before calling this method.
                List<AppInfo> recomList = recommendManager.getRecommList(need_recom_count);
                if (recomList != null && recomList.size() >= 0) {
                    appAdapter.setRecommNum(recomList);
                }
                // The adapter reports data changes back through onDataChanged.
                appAdapter.setDataChangeListener(this);
                useAppGridView.setAdapter(appAdapter);

                refreshAppList();
            }
        }
    }

    /**
     * Builds the filter for mainReceiver; the ".b64" action gets its own filter in a second
     * registration. Registration failures are printed and not rethrown.
     */
    private void registerActionReceiver() {

        receiverFilter = new IntentFilter();
        receiverFilter.addAction(packageName + VersionManager.actionSuffix);
        receiverFilter.addAction(packageName + "addgame");
        receiverFilter.addAction(packageName + ".action.load_ad_clicked");
        receiverFilter.addAction(packageName + ".action.billing_changed");
        receiverFilter.addAction(packageName + ".action.switch.button");
        try {
            // Only this app sends these actions; RECEIVER_NOT_EXPORTED exists only from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                hostActivity.registerReceiver(mainReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                hostActivity.registerReceiver(mainReceiver, receiverFilter);
            }
            // The ".b64" companion is another package, so its action stays open to other apps.
            hostActivity.registerReceiver(mainReceiver, new IntentFilter(packageName + ".b64.action.addList.done"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // recommendManager is created after the receivers are registered, and onDestroy takes a
        // non-null recommendManager as the sign that mainReceiver is registered.
        recommendManager = new GameRecommendAdapter();
        recommendManager.initialize(appContext);
    }

    /**
     * When MainActivity.backKeyEnabled is set, sends the delete broadcast and returns true;
     * otherwise returns false with no side effect.
     */
    private boolean exitEditModeIfNeeded() {
        boolean needExit = false;
        if (MainActivity.backKeyEnabled) {
            Intent intent = new Intent(appContext.getPackageName() + ".action.dele");
            appContext.sendBroadcast(intent);
            needExit = true;
        }
        return needExit;
    }

    /**
     * Builds a new pop-up each time, shown at the top right just below the title bar; the rows are
     * wired after it is shown, and the advanced and setting rows depend on membership.
     */
    private void showLeftMenuPopup() {
        int id = appResources.getIdentifier("lyl_setting", "layout", appContext.getPackageName());
        View leftMenuView = LayoutInflater.from(appContext).inflate(id, null, false);
        leftMenuView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Measured with unspecified specs before showing, so it has a size for the WRAP_CONTENT
        // pop-up.
        leftMenuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        leftMenuPopup = new PopupWindow(leftMenuView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        id = appResources.getIdentifier("popwin_anim_style", "style", appContext.getPackageName());
        leftMenuPopup.setAnimationStyle(id);
        leftMenuPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        leftMenuPopup.setFocusable(true);
        leftMenuPopup.setOutsideTouchable(false);
        //从标题栏下边显示
        id = appResources.getIdentifier("menu_top", "id", appContext.getPackageName());
        // The title bar view is kept in titleBarView, which scrollToLastItem also reads.
        titleBarView = hostActivity.findViewById(id);
        int[] location = new int[2];
        titleBarView.getLocationOnScreen(location);

        int titleBarHeight = titleBarView.getBottom() - titleBarView.getTop();

        // Example: a title bar whose top is at y 72 on screen with height 144 puts the pop-up's
        // top at y 216.
        leftMenuPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, location[1] + titleBarHeight);
        setupLeftMenuItem(leftMenuView, "leftmenu_advanced", "advanced");
        advancedMenuItem = leftMenuView.findViewById(appResources.getIdentifier("rl_leftmenu_advanced", "id", appContext.getPackageName()));
        // The advanced row is hidden unless membership has expired, or the user is allowed but not
        // a member; a missing row is skipped.
        if (!MembershipManager.hasExpired(appContext)
                && (!MembershipManager.getInstance().isAllowed(appContext) || MembershipManager.getInstance().isMembership(appContext))
                && advancedMenuItem != null) {
            advancedMenuItem.setVisibility(View.GONE);
        }

        View settingLayout = leftMenuView.findViewById(appResources.getIdentifier("rl_leftmenu_setting", "id", appContext.getPackageName()));
        // The settings row is made visible only for allowed users; otherwise it keeps its layout
        // visibility.
        if (MembershipManager.getInstance().isAllowed(appContext) && settingLayout != null) {
            settingLayout.setVisibility(View.VISIBLE);
        }

        setupLeftMenuItem(leftMenuView, "leftmenu_helpcontent", "helpcontent");
        setupLeftMenuItem(leftMenuView, "leftmenu_feedback", "feedback");
        setupLeftMenuItem(leftMenuView, "leftmenu_encourage", "ic_grade");
        setupLeftMenuItem(leftMenuView, "leftmenu_about", "about");
        setupLeftMenuItem(leftMenuView, "leftmenu_TaskManager", "taskmanager");
        setupLeftMenuItem(leftMenuView, "leftmenu_setting", "setting");
    }

    /**
     * Does nothing when no menu is open; dropping the reference makes the next open build a fresh
     * pop-up.
     */
    private void dismissLeftMenu() {
        if (leftMenuPopup != null) {
            leftMenuPopup.dismiss();
            leftMenuPopup = null;
        }
    }

    /**
     * @param view
     * @param name
     * @param tag
     */
    private void setupLeftMenuItem(View view, String name, String tag) {
        // The clickable row is the TextView's RelativeLayout parent; it gets the tag that onClick
        // switches on. Unknown names are skipped.
        int itemId = appResources.getIdentifier(name, "id", appContext.getPackageName());
        if (itemId > 0) {
            TextView textView = (TextView) view.findViewById(itemId);
            if (textView != null) {
                RelativeLayout r = (RelativeLayout) textView.getParent();
                // The task manager row is made visible whenever found; other rows keep their
                // layout visibility.
                if (tag.equals("taskmanager")) {
                    r.setVisibility(View.VISIBLE);
                }
                r.setTag(tag);
                r.setOnClickListener(this);
            }
        }
    }

    /**
     * 不在常用应用列表中
     *
     * @param pkg
     * @return
     */
    private boolean isNotAddedApp(String pkg) {
        // True when pkg is not in the common-use list; getAppList(1) must return a non-null list.
        ArrayList<GaltenorAppInfo> allInfo = InitialData.getInstance(hostActivity).getAppList(1);
        for (GaltenorAppInfo appInfo : allInfo) {
            if (appInfo.getAppPackageName().equals(pkg)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 添加info到list中，排除已经存在
     *
     * @param list
     * @param appInfo
     * @param type
     * @return
     */
    private boolean addAppToList(List<GaltenorAppInfo> list, GaltenorAppInfo appInfo, int type) {
        // Adds a new GaltenorAppInfo built from appInfo unless a package of the same name,
        // ignoring case, is already there; setUid(type) acts on the new object, not the argument.
        // Example: the list holds "com.Foo", so adding "com.foo" returns false. A null list or
        // info returns false.
        boolean isAdd = false;

        if (list != null && appInfo != null) {
            appInfo = new GaltenorAppInfo(appInfo);
            boolean isExisted = false;
            for (int i = 0; i < list.size(); i++) {
                GaltenorAppInfo temp = list.get(i);
                // Every list entry must have a non-null package name.
                if (temp.getAppPackageName().equalsIgnoreCase(appInfo.getAppPackageName())) {//存在
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                appInfo.setUid(type);
                list.add(appInfo);
                isAdd = true;
            }
        }

        return isAdd;
    }

    /**
     * 开始安装应用
     *
     * @param info
     * @param uid
     */
    private void startInstallApp(GaltenorAppInfo info, int uid) {
        // Looks up install data for the package in space uid; when found, the grid tagged uid is
        // flagged for the launch animation and MSG_INSTALL_APP is posted with path, package, space
        // and the 64-bit flag.
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(hostActivity);
        AppInfo appInfo = vm.createInstalledApp(info.getAppPackageName(), uid, info.isArm64());

        // With no install data nothing is posted, so no MSG_INSTALL_OVER follows either.
        if (appInfo != null) {
            //标记该GridView正在执行起飞动画
            for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                CustomGridView customGridView = gridContainer.getGridView(i);
                // Every grid tagged uid is flagged; for uid 0 that is only a grid tagged 0, if one
                // exists.
                int temp = Integer.parseInt(customGridView.getTag().toString());
                if (temp == uid) {
                    customGridView.pendingHighlight = true;
                    GlobalFlags.enabled = true;
                    isAnimRunning = true;
                }
            }

            String[] values = new String[]{appInfo.savePath, appInfo.gameLib};
            Message message = mainHandler.obtainMessage(MSG_INSTALL_APP);
            message.obj = values;
            message.arg1 = uid;
            message.arg2 = info.isArm64() ? 1 : 0;
            mainHandler.sendMessage(message);
        }
    }

    /**
     * 显示开屏
     *
     * @param type
     */
    private void showSplashByType(int type) {
        //再次判断是否为显示时间，保证开屏广告显示频次准确
        checkSplashTime();
        // The ad path shows the splash container only when a fetch starts, and the ad callback
        // ends it; every other case ends the splash at once.
        if (isSplashTime && hasNetwork) {
            switch (type) {
                case SPLASH_STYLE_AD:
                    // fetchSplashAd returning false means no request started, so the main screen
                    // is shown right away.
                    boolean splashFetched = carouselManager.fetchSplashAd(splashAdCallback);
                    if (!splashFetched) {
                        dismissSplash();
                    } else {
                        int splashId = appResources.getIdentifier("rsplash", "id", packageName);
                        if (splashId > 0) {
                            RelativeLayout view = (RelativeLayout) (rootView.findViewById(splashId));
                            view.setVisibility(View.VISIBLE);

                            int splashRootId = appResources.getIdentifier("adv_bg", "drawable", packageName);
                            if (splashRootId > 0) {
                                Versioning.setBackgroundDrawable(splashRootId, view, appContext);
                            }
                        }
                    }
                    break;
                case SPLASH_STYLE_PAY:
                    // The pay splash needs a non-member and the "switch" flag set to 1 in
                    // splash_config_new; the pay screen opens with no transition and the home
                    // screen is revealed behind it.
                    if (!MembershipManager.getInstance().isMembership(appContext)
                            && SpManager.getInt(appContext, "splash_config_new", "switch", 0) == 1) {
                        Intent intent = new Intent(appContext, PayNavActivity.class);
                        intent.putExtra("from", "launch");
                        startActivity(intent);
                        hostActivity.overridePendingTransition(0, 0);
                        // The shown pay splash waits its interval as a shown ad does.
                        long currentTimeMillis = System.currentTimeMillis();
                        adSwitcherPrefs.edit().putLong("lasttime", currentTimeMillis).commit();
                        adTimePrefs.edit().putLong("lasttime", currentTimeMillis).commit();
                        dismissSplash();
                    } else {
                        dismissSplash();
                    }
                    break;
                default:
                    dismissSplash();
            }
        } else {
            dismissSplash();
        }
    }

    /**
     * Prompts for a free VIP trial. The right button checks trial eligibility through TrialManager
     * after a 2-second double-tap guard; the left button or the back key opens
     * showFreeVipHintDialog. Showing it restarts the waiting window that onAttach checks.
     */
    private void showFreeVipDialog() {
        String title = ResourceHelper.getString(appContext, "free_vip_dialog_notice_title");
        String content = ResourceHelper.getString(appContext, "free_vip_dialog_notice_content");
        String leftText = ResourceHelper.getString(appContext, "free_vip_dialog_notice_left");
        String rightText = ResourceHelper.getString(appContext, "free_vip_dialog_notice_right");
        freeVipDialog = NoticeDialogUtil.createButtonDialog(appContext, title, true, content, false, leftText, rightText, new NoticeDialogUtil.DialogButtonListener() {

            @Override
            public void onLeftClick(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    showFreeVipHintDialog();
                }
            }

            @Override
            public void onRightClick(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    // lastVipClickTime starts at 0, so the first tap passes; a second tap within
                    // 2000 ms returns after the dialog is already dismissed.
                    long lastTime = lastVipClickTime;
                    lastVipClickTime = System.currentTimeMillis();
                    long milliseconds = Math.abs(lastVipClickTime - lastTime);
                    if (milliseconds < 2000) {
                        return;
                    }
                    int identifier = appContext.getResources().getIdentifier("free_trial_progress", "string", appContext.getPackageName());
                    // The progress dialog is closed in both callbacks, so it does not stay up
                    // after an answer.
                    ProgressDialogUtil.getInstance().showProgress(appContext, appContext.getString(identifier));
                    TrialManager.getInstance().checkTrialAsync(appContext, new TrialManager.TrialCallback() {
                        @Override
                        public void onError() {
                            ProgressDialogUtil.getInstance().dismissProgress();
                            int identifier = appContext.getResources().getIdentifier("network_error", "string", appContext.getPackageName());
                            ToastUtil.show(appContext, appContext.getString(identifier));
                        }

                        @Override
                        public void onResult(int callbackType) {
                            ProgressDialogUtil.getInstance().dismissProgress();
                            // Result 1 resets the SKUs and starts billing with request code 10001
                            // when the host is MainActivity; 2 stores user_no_use 100, which
                            // matches neither case onAttach checks, so the prompt stops; other
                            // results only show a toast.
                            if (callbackType == 1) {
                                PayNavActivity.resetDefaultSkus();
                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).launchBilling(10001);
                                }
                            } else if (callbackType == 2) {
                                //已经使用过试用vip
                                SpManager.putInt2(appContext, FREE_VIP_SP, "user_no_use", 100);
                                TrialManager.getInstance().showTrialToast(appContext, callbackType);
                            } else {
                                TrialManager.getInstance().showTrialToast(appContext, callbackType);
                            }
                        }
                    });
                }
            }
        }, false, null);

        // Shown only if not already showing; touches outside do not close it.
        if (freeVipDialog != null && !freeVipDialog.isShowing()) {
            freeVipDialog.setCanceledOnTouchOutside(false);
            freeVipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.d(TAG, "onKey: " + keyCode);
                    //back键
                    if (keyCode == 4 && freeVipDialog != null && freeVipDialog.isShowing()) {
                        showFreeVipHintDialog();
                    }
                    // Returning false lets the dialog handle the key as usual after the hint is
                    // opened.
                    return false;
                }
            });

            freeVipDialog.show();
            // user_first_time is reset on each show, so onAttach's one-day and seven-day waits
            // count from this show.
            SpManager.putLong2(appContext, FREE_VIP_SP, "user_first_time", System.currentTimeMillis());
        }
    }

    /**
     * The hint dialog is built once and reused; its left button closes both dialogs and records
     * user_no_use 1, its right button closes only the hint.
     */
    private void showFreeVipHintDialog() {
        if (vipHintDialog == null) {
            String title = ResourceHelper.getString(appContext, "hint");
            String content = ResourceHelper.getString(appContext, "free_vip_dialog_notice_content2");
            String leftText = ResourceHelper.getString(appContext, "free_vip_dialog_notice_left2");
            String rightText = ResourceHelper.getString(appContext, "free_vip_dialog_notice_right2");
            vipHintDialog = NoticeDialogUtil.createButtonDialog(appContext, title, false, content, false, leftText, rightText, new NoticeDialogUtil.DialogButtonListener() {

                @Override
                public void onLeftClick(Dialog dialog) {
                    // user_no_use 1 is written only while the main prompt is still showing, so the
                    // seven-day re-prompt in onAttach applies only to declines made from that
                    // prompt.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();

                        if (freeVipDialog != null && freeVipDialog.isShowing()) {
                            freeVipDialog.dismiss();
                            SpManager.putInt2(appContext, FREE_VIP_SP, "user_no_use", 1);
                        }
                    }
                }

                @Override
                public void onRightClick(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, false, null);
        }

        // Not shown again while already showing.
        if (vipHintDialog != null && !vipHintDialog.isShowing()) {
            vipHintDialog.setCanceledOnTouchOutside(false);
            vipHintDialog.show();
        }
    }

    /**
     * Decides whether the main grid shows the reward-ad tile: only for the one package name
     * checked and display style 3, when the tile was shown before or "sp_total" is non-zero, for
     * non-members, and when stored server info parses with show_icon 1. A true result also records
     * "has_showed", so later calls pass the first gate.
     */
    private boolean needShowAdmobIcon() {
        boolean show = false;
        if (TextUtils.equals(appContext.getPackageName(), "com.galtenor.multiaccounts")
                && StyleConfig.getDisplayStyle(appContext) == 3) {
            boolean hasShowedAdmob = SpManager.getBoolean(appContext, "admob_award", "has_showed", false);
            if (hasShowedAdmob || appContext.getSharedPreferences("adSwitcher", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("sp_total", 0) != 0) {
                //非会员
                if (!MembershipManager.getInstance().checkMembership(appContext, false)) {
                    SharedPreferences extractInfo = appContext.getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    boolean isAfterTime = extractInfo.getBoolean("due_time", false);
                    int showCount = extractInfo.getInt("due_time_show_count", 0);

                    // Past the due time the tile is allowed only after 3 shows; the stored server
                    // info must be non-empty.
                    if ((!isAfterTime || showCount >= 3)
                            && !TextUtils.isEmpty(SpManager.getString(appContext, "admob_award", "server_info", ""))) {
                        try {
                            // A parse failure, by a false result or an exception, leaves show
                            // false.
                            boolean flag = AdmobAwardUtil.parseAndSaveServerInfo(appContext);
                            Log.d(TAG, "checkNeedShowAdmobIcon: parseResult = " + flag);
                            if (flag) {
                                int showIcon = SpManager.getInt(appContext, "admob_award", "show_icon", 1);
                                Log.d(TAG, "checkNeedShowAdmobIcon: showIcon = " + showIcon);
                                //服务器下发显示admob广告属性
                                if (showIcon == 1) {
                                    SpManager.putBoolean2(appContext, "admob_award", "has_showed", true);
                                    show = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return show;
    }

    /**
     * 从服务器请求admob广告信息
     */
    private void toServer() {
        // Only for display style 3. Without a user id it retries through MSG_POST_USERINFO after
        // 2000 ms, which then polls every second; with one, it posts the user JSON encrypted by
        // AesUtil and stores the URL-decoded reply as server_info.
        if (StyleConfig.getDisplayStyle(appContext) == 3) {
            String postUserInfo = VersionManager.getInstance().getUserId();
            Log.d(TAG, "toServer: userId = " + postUserInfo);
            if (TextUtils.isEmpty(postUserInfo)) {
                mainHandler.removeMessages(MSG_POST_USERINFO);
                mainHandler.sendEmptyMessageDelayed(MSG_POST_USERINFO, 2000);
            } else {
                String json = VersionManager.buildUserJson(appContext);
                String encrypt = AesUtil.encrypt(json);
                Log.d(TAG, "toServer: content = " + json + ", encrypt = " + encrypt);
                OkNetUtil.getInstance().postRequest("http://api.example/lookVideoGetVip.php", encrypt, new OkNetUtil.RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "onSuccess: response = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            String decode = "";
                            try {
                                // A decoding failure leaves decode empty, so nothing is stored.
                                decode = URLDecoder.decode(response, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onSuccess: decode = " + decode);
                            if (!TextUtils.isEmpty(decode)) {
                                SpManager.putString2(appContext, "admob_award", "server_info", decode);

                                // After storing, the tile state is recomputed and the grid
                                // redrawn; the statistic is reported only when the tile shows.
                                boolean needShowAdmobIcon = needShowAdmobIcon();
                                if (appAdapter != null) {
                                    appAdapter.setNeedShowAdmobAdward(needShowAdmobIcon);
                                    if (needShowAdmobIcon) {
                                        addAdmobStatistic();
                                    }
                                    appAdapter.notifyDataSetChanged();
                                }

                                // onResume is called directly when the reply grants VIP, so its
                                // first-resume member rebuild can run.
                                if (AdmobAwardUtil.isVip(appContext)) {
                                    onResume();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String info) {
                        Log.d(TAG, "onFailed: info = " + info);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are wired here because getView and the host's views exist by now; initAllViews
        // must run before the splash code uses rootView and carouselManager.
        initAllViews();

        // A first start or no network skips the splash; otherwise showSplashAd decides.
        if (isFirstStart) {
            Log.e(TAG, "firstStart");
            dismissSplash();
        } else if (!hasNetwork) {
            dismissSplash();
        } else {
            showSplashAd();
        }

        // The banner load waits 100 ms on the handler, and any earlier pending load is dropped.
        if (hasNetwork) {
            //延迟加载banner
            mainHandler.removeMessages(MSG_BANNER);
            mainHandler.sendEmptyMessageDelayed(MSG_BANNER, 100);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Sets the class loader for ReflectUtil only if none is set yet.
        if (ReflectUtil.classLoader == null) {
            ReflectUtil.classLoader = activity.getClassLoader();
        }
        // These fields are read by nearly every method, so onAttach must run before anything else;
        // the host must implement PreferencesProvider and be a MainActivity, as both casts here
        // require.
        appResources = getResources();
        appContext = getActivity();
        this.hostActivity = getActivity();
        packageName = getActivity().getPackageName();
        // A null from the host falls back to the "extractInfo" preferences.
        extractInfoPrefs = ((PreferencesProvider) getActivity()).getPreferences();
        if (extractInfoPrefs == null) {
            extractInfoPrefs = appContext.getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        isFirstStart = ((MainActivity) hostActivity).firstStart;

        if (isFirstStart) {
            //首次启动，初始化免费vip的启动时间
            SpManager.putLong2(appContext, FREE_VIP_SP, "user_first_time", System.currentTimeMillis());
        }

        // Free VIP prompt for non-members of the one package checked: shown when user_no_use is
        // unset and more than 86400000 ms (one day) has passed since user_first_time, or after a
        // decline once more than 604800000 ms (seven days) has passed. Example: declined with the
        // prompt last shown five days ago, no prompt; nine days ago, prompt.
        if (!MembershipManager.getInstance().isMembership(appContext)
                && TextUtils.equals(appContext.getPackageName(), "com.galtenor.multiaccounts")) {
            long userFirstTime = SpManager.getLong(appContext, FREE_VIP_SP, "user_first_time", 0L);
            int userNoUse = SpManager.getInt(appContext, FREE_VIP_SP, "user_no_use", -1);
            Log.d(TAG, "onAttach: firstTime = " + userFirstTime + ", user_no_use = " + userNoUse);
            if (userNoUse == -1 && userFirstTime > 0 && Math.abs(System.currentTimeMillis() - userFirstTime) > 86400000L) {
                showFreeVipDialog();
            } else if (userNoUse == 1 && userFirstTime > 0 && Math.abs(System.currentTimeMillis() - userFirstTime) > 604800000L) {
                //用户拒绝过
                showFreeVipDialog();
            }
        }

        // Network state is read once here, and the ad timing checked before the views exist.
        hasNetwork = GameUtil.getIntance().isNetworkConnected(appContext);
        initAdSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appContext is already set because onAttach runs before onCreate.
        EventReporter2.uploadStatic(appContext, "460", "main_ent", "1");

        // The home-key receiver is made fresh with its pressed flag cleared; onResume reads that
        // flag.
        homeKeyReceiver = new HomeKeyEventReceiver();
        homeKeyReceiver.setHomeKeyPressed(false);
        registerHomeKeyReceiver(getActivity());

        // Listens for the reward-tile refresh and VIP update actions; registered on appContext and
        // unregistered in onDestroyView.
        if (admobRefreshReceiver == null) {
            admobRefreshReceiver = new AdmobRefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(getActivity().getPackageName() + ".action.refresh.admob");
            filter.addAction(getActivity().getPackageName() + ".action.update.vip");
            appContext.registerReceiver(admobRefreshReceiver, filter);
        }

        String serverInfo = SpManager.getString(appContext, "admob_award", "server_info", "");
        Log.d(TAG, "onCreate: serverInfo = " + serverInfo);
        // With no stored server info it is fetched now; otherwise the tile statistic is reported
        // if the tile shows.
        if (TextUtils.isEmpty(serverInfo)) {
            toServer();
        } else if (needShowAdmobIcon()) {
            addAdmobStatistic();
        }
        shortcutManager = Connect64Helper.getInstance(appContext);
        // Binding to the remote service goes through the handler, so it runs after onCreate
        // returns; onDestroy unbinds.
        mainHandler.sendEmptyMessage(MSG_BIND_REMOTE_SERVICE);
        UpdateChecker.getInstance().checkPkgUpdateAsync(appContext, UpdateChecker.NO_VERSION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view comes from StyleUtils by layout name; the inflater and container are not
        // used.
        rootView = StyleUtils.findView(appContext, "ly_mainfragment");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shortcutManager is set in onCreate, so this relies on onCreate having run.
        shortcutManager.unbindRemoteService();
        // mainReceiver is unregistered only when recommendManager exists, as both are set up in
        // registerActionReceiver.
        if (recommendManager != null) {
            hostActivity.unregisterReceiver(mainReceiver);
        }

        // The adapter's own receiver is unregistered from the host before the adapter is destroyed
        // and detached.
        if (useAppGridView != null) {
            if (appAdapter != null) {
                hostActivity.unregisterReceiver(appAdapter.receiver);
                appAdapter.onDestroy();
                appAdapter = null;
            }
            useAppGridView.setAdapter(null);
        }
        if (secondaryGridView != null) {
            secondaryGridView.setAdapter(null);
        }

        if (recommendManager != null) {
            recommendManager.release(hostActivity);
            recommendManager = null;
        }

        // Stops the daily life-days update.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(messageTask);
        }
        refreshPending = false;
        if (carouselManager != null) {
            carouselManager.destroyAds();
        }
        // After teardown a native ad may be preloaded: optimization starts at 1 for display style
        // 5, else 0, and a numeric adOptimization other than "0" overrides it; a non-numeric value
        // keeps the style-based one.
        boolean appInstalled = GameUtil.isPackageInstalled(appContext, "com.facebook.katana");
        SharedPreferences adSp = appContext.getSharedPreferences("adSwitcher", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String adOptimization = adSp.getString("adOptimization", "0");
        Log.d(TAG, "onDestroy: appInstalled = " + appInstalled + ", adOptimization = " + adOptimization);
        int displayStyle = StyleConfig.getDisplayStyle(appContext);
        Log.d(TAG, "loadNativeAd: displayStyle = " + displayStyle);

        int optimization = 0;
        if (displayStyle == 5) {
            optimization = 1;
        }
        if (!TextUtils.isEmpty(adOptimization) && !TextUtils.equals(adOptimization, "0")) {
            try {
                optimization = Integer.parseInt(adOptimization);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (optimization != 0) {
            InitFactory.b_total = adSp.getInt("b_total", 0);
            Log.v(TAG, "InitFactory.b_total:" + InitFactory.b_total);
            boolean hasFbAd = false;
            // Scans banner slots 1 to b_total for a "con" value of 8; b_total is also stored on
            // InitFactory.
            for (int i = 1; i <= InitFactory.b_total; i++) {
                int con = adSp.getInt(InitFactory.getPref("bl", i) + "con", -1);
                if (con == 8) {
                    hasFbAd = true;
                    break;
                }
            }

            Log.d(TAG, "onDestroy: appInstalled = " + appInstalled + ", adOptimization = " + adOptimization + ", hasFbAd = " + hasFbAd + ", adOptimization = " + adOptimization);
            // The preload needs the checked package installed, such a slot, and optimization 1 or
            // 3. Example: adOptimization "3" with a matching slot and the package installed
            // preloads; "2" does not.
            if (appInstalled && hasFbAd && (optimization == 1 || optimization == 3)) {
                facebookAdManager = FbNativeManager.getInstance();
                facebookAdManager.loadNativeAd(appContext.getApplicationContext(), false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Edit mode is left so a new view starts in normal mode.
        GlobalFlags.phase = -1;
        // animViews is set to null here, so nothing may use it after the view is destroyed.
        animViews.clear();
        animViews = null;
        super.onDestroyView();
        // Wrapped because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        try {
            unregisterHomeKeyReceiver(getActivity());
            if (admobRefreshReceiver != null) {
                appContext.unregisterReceiver(admobRefreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        dismissLeftMenu();
        // Clearing isAnimRunning lets the next onResume resume the adapter.
        isAnimRunning = false;
        GameUtil.setDebug(false);

        // Banner auto-play is paused only when the carousel exists and is active.
        if (carouselManager != null && carouselManager.carouselBanner != null && carouselManager.carouselBanner.isCarouselActive()) {
            carouselManager.carouselBanner.pauseAutoPlay();
        }
        if (appAdapter != null) {
            appAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        // Reads the shortcut-permission hand-off left in "permissionSp", opened with
        // MODE_MULTI_PROCESS so writes from other processes are seen.
        SharedPreferences shared = appContext.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS);
        String from = shared.getString("from", "");

        boolean isHome = shared.getBoolean("isHome", false);
        String shortcutName = shared.getString("shortcut_name", "");
        // A stored shortcut name is checked once and removed; a status of 0 sets "not_remind".
        if (!TextUtils.isEmpty(shortcutName)) {
            int shortcutStatus = GameUtil.getShortcutStatus(appContext, shortcutName);
            shared.edit().remove("shortcut_name").apply();
            if (shortcutStatus == 0) {
                shared.edit().putBoolean("not_remind", true).apply();
            }
        }

        // Shows the shortcut permission notice once when the user came back from the home screen
        // after adding an icon, then clears both keys.
        if (ShortcutPermissionUtil.getModelPermissionType() == -1 && TextUtils.equals(from, "addIcon") && isHome) {
            NoticeUtil.showNoticeDialog(appContext, 2);
            shared.edit().remove("from").apply();
            shared.edit().remove("isHome").apply();
        }

        // Reports the reward-tile statistic once per home-key return while the tile shows.
        if (homeKeyReceiver != null && homeKeyReceiver.isHomeKeyPressed() && needShowAdmobIcon()) {
            homeKeyReceiver.setHomeKeyPressed(false);
            addAdmobStatistic();
        }

        // carouselManager is created in onAttach through initAdSettings, so only its banner is
        // null-checked; the next slide is scheduled after half the scroll interval.
        if (carouselManager.carouselBanner != null && carouselManager.carouselBanner.isCarouselActive()) {
            carouselManager.carouselBanner.scheduleNext(carouselManager.carouselBanner.scrollInterval / 2L, "onResume");
        }

        super.onResume();

        // While a launch animation is running the adapter is not resumed.
        if (appAdapter != null && !isAnimRunning) {
            appAdapter.onResume();
        }

        GameUtil.setDebug(true);
        // vipFirstResume defaults to true, so the first resume as a member rebuilds all views once
        // and then stores false; a non-member keeps true until they become a member.
        boolean firstResume = extractInfoPrefs.getBoolean("vipFirstResume", true);

        //刚购买vip,立即刷新界面显示
        if (MembershipManager.getInstance().isMembership(appContext) && firstResume) {
            initAllViews();
            isVipResumed = false;
            extractInfoPrefs.edit().putBoolean("vipFirstResume", false).commit();
        }
        Log.d(TAG, "onResume1");
        // Skipped on the first resume, since onActivityCreated already posted a banner load.
        if (isResumedOnce) {
            Log.e(TAG, "hasNet:" + hasNetwork);
            if (hasNetwork) {
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences adSwitcherSp = appContext.getSharedPreferences("adSwitcher", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                SharedPreferences prefs = appContext.getSharedPreferences("statistics", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // "rePullAdTime" is in seconds, defaulting to the current interval. Example: 600
                // gives 600000 ms; a last banner 720000 ms ago is older, so ads resume and a new
                // banner load is posted after 100 ms.
                long refreshInterval = adSwitcherSp.getLong("rePullAdTime", adRePullInterval / 1000L) * 1000L;

                if (refreshInterval != adRePullInterval) {
                    adRePullInterval = refreshInterval;
                }

                if (Math.abs(currentTimeMillis - prefs.getLong("BannerLastTime", 0L)) > adRePullInterval) {
                    Log.v(TAG, "-------rePullAd-------QUERY_AD_INTERVAL>>>" + adRePullInterval);
                    carouselManager.resumeAds();
                    mainHandler.removeMessages(MSG_BANNER);
                    mainHandler.sendEmptyMessageDelayed(MSG_BANNER, 100);
                }
            }
        }
        // From here on, resumes count as returns to the screen.
        isResumedOnce = true;

        // App and space counts are reported one second after each resume.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GameUtil.reportAppAndSpaceCount(appContext, true);
            }
        }, 1000);

        // A pending permission callback runs now, and isWaitingIdle makes the next idle check skip
        // the notification dialog.
        if (PermissionUtil.getInstance().needResumeCheck()) {
            isWaitingIdle = true;
            PermissionUtil.getInstance().executePendingCallBack(appContext);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // The notification permission check runs once, at the first idle moment after start;
        // returning false removes the idle handler after that run.
        if (appAdapter != null) {
            appAdapter.onStart();
        }

        //通知权限检测
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                // Consumes the skip flag set by onResume; otherwise the dialog appears only when
                // the helper says it should.
                if (isWaitingIdle) {
                    isWaitingIdle = false;
                } else if (NotificationPermissionHelper.shouldShowNotificationDialog(appContext, appContext.getPackageName())) {
                    NotificationPermissionHelper.showNotificationDialog((Context) appContext, appContext.getPackageName(),
                            (NotificationPermissionHelper.PermissionDialogListener) null);
                }
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Schedules the icon animator to close and stops the adapter; without an adapter, a
        // leftover launching flag is cleared instead.
        if (appAdapter != null) {
            AppShortcutAnimator iconAnimation = appAdapter.getIconAnimation();
            if (iconAnimation != null) {
                iconAnimation.scheduleDismiss();
            }
            appAdapter.onStop();
        } else if (GlobalFlags.launching) {
            GlobalFlags.launching = false;
        }
        // A running gear animation is reset when the screen stops.
        if (GearOpenAnimator.getInstance().isAnimating()) {
            GearOpenAnimator.getInstance().reset();
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    /**
     * Handles the reward-tile refresh and VIP update actions after stripping the package prefix.
     * Example: the host package name followed by ".action.update.vip" becomes
     * ".action.update.vip", which calls onResume directly.
     */
    class AdmobRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: intent " + intent);
            if (intent != null) {
                String action = intent.getAction();
                // 注册的action带有包名前缀
                String prefix = context.getPackageName();
                // An action without the prefix is compared as is and falls to the default case.
                if (action != null && action.startsWith(prefix)) {
                    action = action.substring(prefix.length());
                }
                if (action == null) {
                    return;
                }
                switch (action) {
                    case ".action.refresh.admob":
                        if (needShowAdmobIcon() && appAdapter != null) {
                            appAdapter.notifyDataSetChanged();
                        }
                        break;
                    case ".action.update.vip":
                        onResume();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads one banner slot and, on errors, retries with fallback ad sources, adding each loaded
     * banner to the carousel.
     */
    public class BannerCallBack extends AdCallBack {
        /**
         * Order of sources tried after an error; each retry takes the first and removes it.
         */
        public ArrayList<Integer> fallbackSources = new ArrayList<>();
        /**
         * Raised on download progress and cleared when a download succeeds.
         */
        private boolean downloading = false;
        BannerAd bannerAd;
        private int originSource;

        public BannerCallBack(BannerAd ad) {
            bannerAd = ad;
            fallbackSources.clear();
            originSource = ad.getAd_source();
            // Prefers the slot's own backups "con2" and "con3" when both are set; otherwise every
            // source from FactoryData in order, minus the original one.
            ArrayList<Integer> list = getBackupSources(ad.position);
            if (list != null && list.size() > 0) {
                fallbackSources.addAll(list);
            } else {
                fallbackSources.addAll(FactoryData.getOrderAdsFactory(false, appContext));
                fallbackSources.remove(Integer.valueOf(originSource));
            }
        }

        private ArrayList<Integer> getBackupSources(int position) {
            ArrayList<Integer> list = new ArrayList<>();
            SharedPreferences sp = appContext.getSharedPreferences("adSwitcher",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String pref = InitFactory.getPref("bl", position);
            int con2 = sp.getInt(pref + "con2", -1);
            int con3 = sp.getInt(pref + "con3", -1);
            // Both backups must be set; one alone is ignored and the default order used.
            if (con2 != -1 && con3 != -1) {
                list.add(Integer.valueOf(con2));
                list.add(Integer.valueOf(con3));
            }
            return list;
        }

        @Override
        public void onAdLoaded(ViewGroup view, Ads_TongjiData data) {
            Log.v(TAG, "onAdLoaded banner in BannerCallBack");
            // bannerAd is required; without it the load is only logged.
            if (bannerAd == null) {
                Log.e(TAG, "carouselement of BannerCallBack is null");
            } else {
                Log.v(TAG, "carouselement.i:" + bannerAd.position);
                Log.v(TAG, "carouselement.ad_source:" + bannerAd.getAd_source());
                // Marks the slot loaded, stores the title and ad label texts, and keeps the view
                // as both view and adView.
                bannerAd.loading = false;
                int identifier = appResources.getIdentifier("ic_ad_baidu", "string", appContext.getPackageName());
                String adLabel = appResources.getString(identifier);
                bannerAd.texts.append(0, bannerAd.nativeAd.getAd_title());
                bannerAd.texts.append(1, adLabel);
                bannerAd.view = bannerAd.adView = view;
                if (view == null) {
                    Log.v(TAG, "view is null");
                } else {
                    bannerAd.nativeAd.registerForViewInteraction(bannerAd.adView, null);
                    // The item is added only when the carousel exists; a load with no view is
                    // logged and dropped.
                    if (carouselManager.carouselBanner != null) {
                        if (carouselManager.carouselBanner.getMeasuredHeight() < view.getMeasuredHeight()) {
                            Log.v(TAG, "cb of height :" + carouselManager.carouselBanner.getMeasuredHeight()
                                    + "  < view of height:" + view.getMeasuredHeight());
                        }
                        carouselManager.carouselBanner.addBannerItem(bannerAd);
                        Log.v(TAG, "carouselement:" + bannerAd.nativeAd.getAd_title());
                    }
                    EventReporter.getInstance().newBean().setId(101).setPriKey1(2).setPriKey2(bannerAd.getAd_source())
                            .setPriKey3(bannerAd.position).setPriKey4(bannerAd.retryCount).enableIntKey3().upload(appContext);
                    if (carouselManager != null) {
                        int total = adSwitcherPrefs.getInt("b_total", 0);
                        Log.d(TAG, "onAdLoaded: b_total = " + total);
                        // With a single banner slot there is no page change to report a show, so
                        // the show is reported 1000 ms later, once per slot position, tracked in
                        // the shown-ids set.
                        if (total == 1) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HashSet<String> set = carouselManager.getShownBannerIds();
                                    boolean contains = set.contains(String.valueOf(bannerAd.position));
                                    Log.d(TAG, "bannerTest run: contains = " + contains);
                                    if (!contains) {
                                        if (bannerAd.nativeAd != null) {
                                            bannerAd.nativeAd.whenShow();
                                            Log.d(TAG, "bannerTest onPageSelected: whenShow");
                                            Log.d(TAG, "bannerTest current carouslement postion:" + bannerAd.position);
                                        }
                                        set.add(String.valueOf(bannerAd.position));
                                        EventReporter.getInstance().newBean().setId(101).setPriKey1(2).setPriKey2(bannerAd.getAd_source())
                                                .setPriKey3(bannerAd.position).setPriKey4(bannerAd.retryCount).enableIntKey0().upload(appContext);
                                    }
                                }
                            }, 1000L);
                        }
                    }
                }
            }
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            Log.v(TAG, "onAdclick BannerCallBack " + bannerAd.position);
            EventReporter.getInstance().newBean().setId(101).setPriKey1(2).setPriKey2(bannerAd.getAd_source())
                    .setPriKey3(bannerAd.position).setPriKey4(bannerAd.retryCount).enableIntKey1().upload(appContext);
        }

        @Override
        public void onDownloadSuccess(String path) {
            downloading = false;
            if (appContext != null) {
            }
        }

        @Override
        public void onError(Ads_TongjiData data, String errorMessage, int errorCode) {
            Log.v(TAG, "onError BannerCallBack " + bannerAd.position + "\torigin_ad_source:" + originSource
                    + "\t current_ad_source:" + bannerAd.getAd_source());
            Log.v(TAG, "errorMessage:" + errorMessage + " errorcode:" + errorCode);
            // Example: fallbacks [3, 5]: the first error retries with source 3, the next with 5,
            // and a third error stops with no retry. An empty list ends retries.
            if (!fallbackSources.isEmpty()) {
                Integer source = fallbackSources.get(0);
                bannerAd.factory = InitFactory.getFactoryByType(appContext, source);
                fallbackSources.remove(0);
                // The new factory gets the slot's source, upload flag and bid; retryCount rises
                // with each retry and goes into the events.
                if (bannerAd.factory != null) {
                    bannerAd.factory.setAd_source(source);
                    bannerAd.factory.setAd_flag_upload(bannerAd.getAd_flag_upload());
                    bannerAd.factory.setAd_bid(bannerAd.getAd_bid());
                    bannerAd.cloneBaseData(bannerAd.factory);
                    bannerAd.retryCount = bannerAd.retryCount + 1;
                    MainAdManager.showNativeBanner(appContext, bannerAd, this);
                } else {
                    // With no factory for a source this recurses with code -3, so the next
                    // fallback is tried at once; it ends when the list is empty.
                    bannerAd.setAd_source(source);
                    onError(data, "adsfactory is null", -3);
                }
            }
        }

        @Override
        public void onInstallComplete() {
        }

        @Override
        public void onProgress(int progress, int total, NativeListAd ad) {
            if (!downloading) {
                downloading = true;
            }
        }

        @Override
        public void onRequestInstall() {
        }
    }

    /**
     * Tracks the splash ads of a multi-source request: the first load is shown, ads from other
     * sources are destroyed, and the splash ends once failures reach the number of ads.
     */
    public class SplashAdCallback extends AdSplashCallBack {
        public List<SplashAd> splashAds = Collections.synchronizedList(new ArrayList<SplashAd>());
        /**
         * Guards destroySplashAds so it acts once until resetSplashState clears it.
         */
        boolean destroyed = false;
        /**
         * Counts failures before any ad is shown; compared with the number of ads in splashAds.
         */
        private int errorCount = 0;

        /**
         * Shows a loaded splash: destroys other sources' ads, moves the ad view into "adsRl",
         * records the show time, then starts the skip countdown or, for supplier 17, the 5-second
         * runnable.
         */
        private void showSplashView(ViewGroup group, Ads_TongjiData data) {
            int supplier;
            // Without data, 100 is used as the supplier, so every ad whose source is not 100 is
            // destroyed.
            if (data == null) {
                supplier = 100;
            } else {
                supplier = data.supplier;
            }
            destroySplashAds(supplier);
            int identifier = appResources.getIdentifier("adsRl", "id", appContext.getPackageName());
            if (identifier != 0) {
                try {
                    ViewGroup container = (ViewGroup) rootView.findViewById(identifier);
                    if (container != null) {
                        // The group is moved into the container only when it is a different,
                        // non-null view; removeAllViews clears an earlier ad first.
                        boolean needReplace = container != group && group != null;
                        Log.v(TAG, "viewGroup!=view:" + needReplace);
                        if (needReplace) {
                            container.removeAllViews();
                            container.addView(group);
                        }
                    } else {
                        Log.v(TAG, "viewgroup==null :");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "e:" + e.getLocalizedMessage());
                }
            }
            View bottomView = rootView.findViewById(ResourceHelper.getId(appContext, "splashBottomView"));
            if (bottomView != null) {
                bottomView.setVisibility(View.VISIBLE);
            }
            // Same show-time and failure-count writes as the single-source callback, so
            // checkSplashTime sees this splash.
            adSwitcherPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
            long currentTimeMillis = System.currentTimeMillis();
            adSwitcherPrefs.edit().putLong("lasttime", currentTimeMillis).commit();
            adTimePrefs.edit().putLong("lasttime", currentTimeMillis).commit();
            Log.v(TAG, "lasttime:" + currentTimeMillis);
            // For every supplier but 17, the skip text is shown and the countdown starts at 5; the
            // tv_jump view must exist, as it is used without a check.
            if (supplier != 17) {
                int jumpId = appResources.getIdentifier("tv_jump", "id", packageName);
                if (jumpId > 0) {
                    jumpCountdownText = (TextView) rootView.findViewById(jumpId);
                }
                // jumpClicked is cleared so this countdown can dismiss on its own.
                jumpClicked = false;
                jumpSeconds = 5;
                jumpCountdownText.setAlpha(1.0F);
                jumpCountdownText.setVisibility(View.VISIBLE);
                int jumpTextId = appResources.getIdentifier("jump", "string", packageName);
                if (jumpTextId > 0) {
                    String jump = appResources.getString(jumpTextId);
                    jumpCountdownText.setText(jump + "  " + jumpSeconds);
                }
                jumpCountdownText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        jumpClicked = true;
                        dismissSplash();
                    }
                });
                jumpHandler.sendEmptyMessage(0);
            } else {
                // Supplier 17 gets no countdown; showMainRunnable dismisses the splash after 5000
                // ms unless a callback removes it first.
                mainHandler.postDelayed(showMainRunnable, 5000L);
            }
            EventReporter.getInstance().newBean().setId(101).setPriKey1(1).setPriKey2(supplier).enableIntKey0().upload(appContext);
        }

        /**
         * Called from dismissSplash: clears isSplashDone and the error count, destroys every ad
         * whose source is not -1, then re-arms destroySplashAds.
         */
        public void resetSplashState() {
            isSplashDone = false;
            errorCount = 0;
            destroySplashAds(-1);
            destroyed = false;
        }

        /**
         * Destroys every ad whose source differs from the given one, once until reset. Example:
         * ads from sources 2 and 5 with source 5 shown: only the source-2 ad is destroyed.
         */
        public void destroySplashAds(int source) {
            if (!destroyed) {
                destroyed = true;
                for (int i = 0; i < splashAds.size(); i++) {
                    SplashAd ad = splashAds.get(i);
                    if (ad.getAd_source() != source) {
                        ad.destory();
                        Log.v(TAG, "destroySplashAds: " + ad.getClass().toString() + " source:" + ad.getAd_source());
                    }
                }
            }
        }

        @Override
        public void onAdDismissed() {
            // The 5-second fallback is cancelled first so the splash is dismissed once.
            mainHandler.removeCallbacks(showMainRunnable);
            Log.e(TAG, "get  baidu ADV dismissed");
            dismissSplash();
        }

        @Override
        public void onAdLoaded(ViewGroup group, Ads_TongjiData data) {
            if (data != null) {
                Log.v(TAG, "onAdLoaded of Splash:" + data.toString());
            }
            mainHandler.removeCallbacks(showMainRunnable);
            // Only the first loaded ad is shown; later loads are ignored until resetSplashState.
            if (!isSplashDone) {
                isSplashDone = true;
                showSplashView(group, data);
            }
        }

        @Override
        public void onAdclick(Ads_TongjiData data) {
            Log.e(TAG, "onclick  SplashAd ");
            // A click ends the splash right away and cancels the fallback.
            mainHandler.removeCallbacks(showMainRunnable);
            if (data != null) {
                EventReporter.getInstance().newBean().setId(101).setPriKey1(1).setPriKey2(data.supplier).enableIntKey1().upload(appContext);
            }
            dismissSplash();
        }

        @Override
        public void onError(Ads_TongjiData data, String errorMessage, int errorCode) {
            if (!isSplashDone) {
                errorCount++;
                Log.e(TAG, "get SplashAd  failed errorMessage:" + errorMessage + " errorCode:" + errorCode + " size:" + splashAds.size());
                // Example: with 3 ads the splash ends after the third error; with an empty list
                // the first error ends it, since 1 >= 0.
                if (errorCount >= splashAds.size() && !isSplashDone) {
                    mainHandler.removeCallbacks(showMainRunnable);
                    dismissSplash();
                }
            }
        }

        @Override
        public void onGetStatusCode(int code, int type, String message) {
        }
    }

    /**
     * Shows the full layout and binds gridContainer, which later steps in initAllViews and the
     * install flow rely on.
     */
    private void initContainerLayout() {
        int identifier = appResources.getIdentifier("full_layout", "id", packageName);
        if (identifier > 0) {
            rootView.findViewById(identifier).setVisibility(View.VISIBLE);
        }

        identifier = appResources.getIdentifier("layout_container", "id", packageName);
        gridContainer = (GridviewContainerLayout) rootView.findViewById(identifier);
    }

    private void setupAddButton() {
        int identifier = appResources.getIdentifier("add_but", "id", packageName);
        // The button is found in the host activity's view tree, not in rootView, and must exist.
        addButton = (Button) hostActivity.findViewById(identifier);
        addButton.setVisibility(View.VISIBLE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 300 ms of the last accepted one are dropped.
                if (isClickTooFast()) {
                    return;
                }
                // Adding is allowed only when no launch animation is flagged, GlobalFlags.ready is
                // clear and edit mode is off; otherwise the toast_adv_animation message is shown.
                if (!GlobalFlags.enabled && !GlobalFlags.ready && GlobalFlags.phase == -1) {
                    if (appAdapter != null) {
                        appAdapter.setIsDelete(false);
                        // Delete mode is turned off and the delete broadcast sent when needed
                        // before AddGameActivity opens.
                        exitEditModeIfNeeded();
                    }

                    Intent intent = new Intent(appContext, AddGameActivity.class);
                    appContext.startActivity(intent);
                    // The slide transition is applied only when appContext is an Activity and both
                    // animations exist.
                    if (appContext instanceof Activity) {
                        Activity activity = (Activity) appContext;
                        int enter = getResources().getIdentifier("slide_left_in", "anim", appContext.getPackageName());
                        int exit = getResources().getIdentifier("slide_left_out", "anim", appContext.getPackageName());
                        if (enter != 0 && exit != 0) {
                            activity.overridePendingTransition(enter, exit);
                        }
                    }
                } else {
                    int id = appContext.getResources().getIdentifier("toast_adv_animation", "string", appContext.getPackageName());
                    ToastHelper.show(appContext, id, ToastHelper.defaultDuration);
                }
            }
        });
    }

    /**
     * Example: taps at 1000 and 1200 ms: the second is dropped and lastClickTime stays 1000, so a
     * tap at 1350 passes.
     */
    private boolean isClickTooFast() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 300) {
            return true;
        } else {
            lastClickTime = now;
        }
        return false;
    }

    /**
     * Builds a tile for a package installed on the device, with label, icon bitmap, a logo path
     * under the external app directory and the installed apk path; returns null when the package
     * is missing or any step throws.
     */
    public GaltenorAppInfo buildAppInfo(Context context, String pkg, boolean isArm64, int uid) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            if (packageInfo != null) {
                String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                Bitmap b = GameUtil.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
                VersionManager version = VersionManager.getInstance();
                version.setContext(context);
                String logoPath = version.getExternalAppDir() + "game_res/3rd/icon/" + pkg + ".png";
                String apkPath = GameUtil.getIntance().getInstalledApkPath(pkg);

                // The ninth argument is the hash code of label plus package name, written in
                // decimal.
                GaltenorAppInfo appInfo = new GaltenorAppInfo(context, pkg, appName, b, logoPath, apkPath, "0", String.valueOf(5), "" + (appName + pkg).hashCode(), 0L);
                appInfo.setArm64(isArm64);
                appInfo.setUid(uid);
                return appInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDataChanged() {
        // Tells the rest of the app, through a broadcast limited to this package with action
        // "deleteUseAPP", that a main-grid entry changed.
        Intent i = new Intent("com.galtenor.kxqp.action.init.finish");
        i.putExtra("action", "deleteUseAPP");
        i.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(i);
    }

    /**
     * Other values such as INVISIBLE are ignored, and nothing happens before initGridView has
     * found the section.
     */
    public void setFirstRelativeVisibility(int behavior) {
        //0 view visible ,  8 view gone
        if (firstRelativeLayout != null) {
            if (behavior == 0) {
                firstRelativeLayout.setVisibility(View.VISIBLE);
            } else if (behavior == 8) {
                firstRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 注册home key监听器
     *
     * @param context
     */
    public void registerHomeKeyReceiver(Context context) {
        // Home presses reach the receiver as the system's CLOSE_SYSTEM_DIALOGS broadcast; a
        // missing receiver is created first.
        if (context == null) {
            return;
        }
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyEventReceiver();
        }

        IntentFilter systemFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        context.registerReceiver(homeKeyReceiver, systemFilter);
    }

    /**
     * Adds to the main list and every grid, flagging the last grid for scroll adjustment.
     */
    public void addNewApp(GaltenorAppInfo appInfo) {
        addAppWithUid(appInfo, -1);
    }

    /**
     * Adds appInfo to the main list when it is in neither the common-use list nor the main list,
     * then to each grid's merged list with the grid's tag as uid, refreshing grids that changed.
     * The scroll flag goes on the last grid for uid -1, else on the grid at index uid - 1.
     */
    public void addAppWithUid(GaltenorAppInfo appInfo, int uid) {
        needRefreshAnim = true;

        List<GaltenorAppInfo> appInfoList = appAdapter.getAppInfoList();
        String packageName2 = appInfo.getAppPackageName();

        if (packageName2 != null) {
            // isNotAddedApp is checked first, so an app in the common-use list does not enter the
            // main list.
            if (isNotAddedApp(packageName2) && addAppToList(appInfoList, appInfo, 0)) {
                appAdapter.notifyDataSetChanged();
                if (firstRelativeLayout != null && firstRelativeLayout.getVisibility() == View.GONE) {
                    setFirstRelativeVisibility(View.VISIBLE);
                }
            }
            int gridViewCount = gridContainer.getGridViewListSize();
            for (int i = 0; i < gridViewCount; i++) {
                CustomGridView customGridView = gridContainer.getGridView(i);
                // A missing grid stops the whole loop, so later grids are not updated.
                if (customGridView == null) {
                    return;
                }
                int type = Integer.parseInt(customGridView.getTag().toString());
                ArrayList<GaltenorAppInfo> lastUseApp = InitialData.getInstance(hostActivity).getMergedAppList(-1, type);
                if (lastUseApp == null) {
                    lastUseApp = new ArrayList<>();
                }
                if (addAppToList(lastUseApp, appInfo, type)) {
                    gridContainer.refreshData(lastUseApp, i);
                }
                // Example: with 3 grids, uid 2 flags the grid at index 1 and uid -1 flags index 2.
                if (uid == -1) {
                    if (i == gridContainer.getGridViewListSize() - 1) {
                        customGridView.needScrollAdjust = true;
                    }
                } else if (i == uid - 1) {
                    customGridView.needScrollAdjust = true;
                }
            }
        }
    }

    public void setRefreshPending(boolean flag) {
        refreshPending = flag;
    }

    /**
     * Refreshes every grid except the one tagged exUid, then removes that grid. An exception, such
     * as a non-numeric tag, is printed and stops the rest.
     */
    public void refreshOtherGridView(int exUid) {
        // Counts grids for which refreshData returned true, taken as grids that left the
        // container, so later indices shift back by one. Example: tags [1, 2, 3] and exUid 2; grid
        // 1 returns true, so offset is 1, index 0 then holds tag 2 and lostItemPos is 0, tag 3 is
        // refreshed at index 1, and index 0 is removed last.
        int offset = 0;
        try {
            int gridViewCount = gridContainer.getGridViewListSize();
            int lostItemPos = -1;

            for (int i = 0; i < gridViewCount; i++) {
                int uid = Integer.parseInt(gridContainer.getGridView(i - offset).getTag().toString());

                if (exUid != uid) {
                    ArrayList<GaltenorAppInfo> lastUseApp = InitialData.getInstance(hostActivity).getMergedAppList(-1, uid);
                    if (gridContainer.refreshData(lastUseApp, i - offset)) {
                        ++offset;
                    }
                } else {
                    lostItemPos = i - offset;
                }
            }

            if (lostItemPos != -1) {
                gridContainer.removeGridViewAt(lostItemPos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "refresh Other GridView :" + e);
        }
    }

    /**
     * 解除home key监听器
     *
     * @param context
     */
    public void unregisterHomeKeyReceiver(Context context) {
        // Does nothing once unregistered; clearing the reference stops a second call from
        // unregistering twice.
        if (context != null && homeKeyReceiver != null) {
            context.unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Applies the current style's drawables and colours to the host's top bar, grids, dividers,
     * texts and buttons, each found by name.
     */
    void setupTopBarStyles() {
        ViewUtils.setBgDrawable((View) ViewUtils.findView("top", hostActivity), StyleUtils.getDrawableByName(appContext, "bg_status"), "top");
        ViewUtils.setBgDrawable((View) ViewUtils.findView("menu_top", hostActivity), StyleUtils.getDrawableByName(appContext, "bg_status"), "menu_top");
        ViewUtils.setBgDrawable((View) ViewUtils.findView("view_bottom", hostActivity), StyleUtils.getDrawableByName(appContext, "bg_status"), "bottom_view");
        ViewUtils.setBgColor((View) ViewUtils.findView("gv_localapp", hostActivity), StyleUtils.getColorByName(appContext, "home_full_bg"), "gv_localapp");
        ViewUtils.setBgColor((View) ViewUtils.findView("shadow_0", hostActivity), StyleUtils.getColorByName(appContext, "priv_main_color_bg"), "shadow_0");
        ViewUtils.setBgColor((View) ViewUtils.findView("gv_useapp", hostActivity), StyleUtils.getColorByName(appContext, "home_full_bg"), "gv_useapp");
        ViewUtils.setBgColor((View) ViewUtils.findView("shadow_1", hostActivity), StyleUtils.getColorByName(appContext, "priv_main_color_bg"), "shadow_1");
        ViewUtils.setImageSrc((ImageView) ViewUtils.findView("hat_1", hostActivity), StyleUtils.getDrawableByName(appContext, "hat"), "hat_1");
        ViewUtils.setBgColor((View) ViewUtils.findView("streamMainGap", hostActivity), StyleUtils.getColorByName(appContext, "about_full_bg"), "streamMainGap");
        ViewUtils.setTextColor((TextView) ViewUtils.findView("tv_news", hostActivity), StyleUtils.getColorByName(appContext, "text_color_white"), "tv_news");
        ViewUtils.setBgColor((View) ViewUtils.findView("tv_news_left", hostActivity), StyleUtils.getColorByName(appContext, "text_color_white"), "tv_news_left");
        ViewUtils.setBgColor((View) ViewUtils.findView("tv_news_right", hostActivity), StyleUtils.getColorByName(appContext, "text_color_white"), "tv_news_right");
        ViewUtils.setBgColor((View) ViewUtils.findView("shadow_view", hostActivity), StyleUtils.getColorByName(appContext, "priv_main_color_bg"), "shadow_view");
        ViewUtils.setBgDrawable((View) ViewUtils.findView("add_but", hostActivity), StyleUtils.getDrawableByName(appContext, "add_main_but"), "add_but");
        ViewUtils.setBgDrawable((View) ViewUtils.findView("iv_main_refresh_bg", hostActivity), StyleUtils.getDrawableByName(appContext, "main_refresh_bg"), "main_refresh");
        ViewUtils.setBgDrawable((View) ViewUtils.findView("custom_status_bar", hostActivity), StyleUtils.getDrawableByName(appContext, "bg_status"), "custom_status_bar");
        ViewUtils.setBgColor((View) ViewUtils.findView("banner_info_Rl", hostActivity), StyleUtils.getColorByName(appContext, "add_title_bg"), "banner_info_Rl");
    }

    /**
     * Reacts to a billing type change; a type of 0 or below clears the locked app package even
     * when the type is unchanged.
     */
    public void onBillingChanged(int billingType) {
        SharedPreferences shared = hostActivity.getSharedPreferences("lock_app", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        if (billingType <= 0) {
            shared.edit().putString("lock_app_package", "").commit();
        }

        // Compared with the stored type; nothing more happens when they match or the adapter is
        // missing.
        int oldBillingType = MembershipManager.getInstance().getBillingType(appContext);
        if (appAdapter != null && oldBillingType != billingType) {
            // Becoming a member: users not allowed before get the advanced row, lock button and
            // add-privilege tile; ads and the try-luck tile are turned off and the list reloaded.
            if (billingType > 0) {//变为VIP
                if (!MembershipManager.getInstance().isAllowed(appContext)) {
                    if (advancedMenuItem != null) {
                        advancedMenuItem.setVisibility(View.VISIBLE);
                    }
                    if (lockButton != null) {
                        lockButton.setVisibility(View.VISIBLE);
                    }
                    appAdapter.needAddPriv = true;
                }

                if (oldBillingType <= 0) {
                    isVipResumed = false;

                    // Coming from non-member, the third tab view is dropped when exactly three
                    // exist.
                    if (tabViews != null && tabViews.size() == 3) {
                        tabViews.remove(2);
                    }
                    if (tabViews != null && tabViews.size() > 0) {
                        int index = pageIndex < tabViews.size() ? pageIndex : 0;
                        String tag = (String) tabViews.get(index).getTag();
                    }
                }
                appAdapter.needAdv = false;
                appAdapter.needTryLuck = false;
                refreshAppList();
            } else {//变成非VIP
                // Losing membership turns ads back on in the grid.
                appAdapter.needAdv = true;
                appAdapter.needTryLuck = false;
                refreshAppList();
            }
        }
    }

    /**
     * 切换标题栏右侧按钮的编辑状态
     */
    public void animateMenuButton() {
        // Squeezes the button to zero width over 200 ms, swaps its look at the end, then expands
        // it over 200 ms. The tag set here is what onClick switches on, so one button acts as menu
        // or as done.
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuButton, "scaleX", 1.0F, 0F);
        animator.setDuration(200L);
        animator.start();
        // The listener is added after start() and still receives the end callback 200 ms later.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Drawable d = null;
                String tag = menuButton.getTag().toString();
                // Menu to done: 24 dp high with wrapping width, transparent background and the
                // "menu_over" text; done to menu: 24 by 24 dp with the icn_more drawable and no
                // text. Any other tag only replays the animation.
                if (tag.equalsIgnoreCase("ib_menuorcontent")) {
                    ViewGroup.LayoutParams layoutParams = menuButton.getLayoutParams();
                    layoutParams.height = DensityUtil.dip2px(appContext, 24.0F);
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    int transparent = appResources.getIdentifier("transparent", "color", appContext.getPackageName());

                    Versioning.setBackground(menuButton, null);
                    menuButton.setBackgroundColor(getResources().getColor(transparent));
                    int id = appResources.getIdentifier("menu_over", "string", appContext.getPackageName());
                    menuButton.setText(id);
                    menuButton.setTag("edit_over");
                } else if (tag.equalsIgnoreCase("edit_over")) {
                    ViewGroup.LayoutParams layoutParams = menuButton.getLayoutParams();
                    layoutParams.height = DensityUtil.dip2px(appContext, 24.0F);
                    layoutParams.width = DensityUtil.dip2px(appContext, 24.0F);
                    int moreIcon = StyleUtils.getDrawableId(appContext, "icn_more");
                    if (moreIcon > 0) {
                        d = appResources.getDrawable(moreIcon);
                    }
                    menuButton.setText("");
                    Versioning.setBackground(menuButton, d);
                    menuButton.setTag("ib_menuorcontent");
                }
                menuButton.clearAnimation();
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(menuButton, "scaleX", 0F, 1F);
                animator1.setDuration(200L);
                animator1.start();
            }
        });
    }

    /**
     * Plays the post-add animation: sets the root background once, then, if an app was added,
     * scrolls to and animates its tile for non-members, or for members shows the first-install
     * hand guide or sets GlobalFlags.ready while a pre-list tile is still installing.
     */
    public void playFirstAnimation() {
        if (!isBgInited) {
            isBgInited = true;
            if (rootView != null) {
                //根布局背景色初始化
                rootView.setBackgroundColor(StyleUtils.getColorByName(appContext, "priv_main_color_bg"));
            }
        }

        if (!MembershipManager.getInstance().isMembership(appContext)) {
            if (needRefreshAnim) {
                scrollToLastItem();
                needRefreshAnim = false;
                if (appAdapter != null) {
                    appAdapter.lastUseItemAnimation();
                }
            }
        } else if (needRefreshAnim) {
            // needRefreshAnim is cleared before the checks, so each addition plays at most once.
            needRefreshAnim = false;
            SharedPreferences shared =
                    appContext.getSharedPreferences("first_animation", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            List<GaltenorAppInfo> appInfos = appAdapter.getAppInfoList();

            if (gridContainer != null && useAppGridView != null) {
                // The hand guide plays only before a first install has set "not_first_animation"
                // and when the main list has entries.
                if (!shared.getBoolean("not_first_animation", false) && appInfos != null && appInfos.size() > 0) {
                    CustomGridView customGridView = gridContainer.getGridView(0);

                    if (customGridView != null) {
                        int itemCount;
                        //是否显示添加特权图标
                        if (appAdapter.needAddPriv) {
                            itemCount = appInfos.size() + 1;
                        } else {
                            itemCount = appInfos.size();
                        }

                        View lastMainUiView = null;
                        // The start view is the last main tile only when that app is a pre-list
                        // entry, counting the add-privilege tile. Example: 4 apps and the tile
                        // give child index 4.
                        if (appInfos.get(appInfos.size() - 1).isPreToList()) {
                            lastMainUiView = useAppGridView.getChildAt(itemCount - 1);
                        }

                        // The target is the last item of the first space grid; without it, or
                        // without mainScrollView, no guide plays.
                        View lastDialogView = customGridView.getChildAt(customGridView.getList().size() - 1);

                        GearOpenAnimator.getInstance().init(appContext);

                        if (lastDialogView != null && mainScrollView != null) {
                            // ready is set before the hand shows, which blocks the add button and
                            // makes the back key clean up until it is cleared.
                            GlobalFlags.ready = true;

                            GearOpenAnimator.getInstance().showHand(lastMainUiView, lastDialogView, mainScrollView);
                        }
                    }
                } else if (shared.getBoolean("not_first_animation", false)) {
                    //不是第一次安装，检测是否存在安装中的应用
                    if (appInfos != null && appInfos.size() > 0 &&
                            appInfos.get(appInfos.size() - 1).isPreToList()) {
                        // On later installs, ready is set when the last main tile, or the last
                        // item of any grid, is still a pre-list entry.
                        GlobalFlags.ready = true;
                    } else {
                        for (int i = 0; i < gridContainer.getGridViewListSize(); i++) {
                            List<GaltenorAppInfo> appData = gridContainer.getGridView(i).getList();
                            if (appData != null && appData.size() > 0 &&
                                    appData.get(appData.size() - 1).isPreToList()) {
                                GlobalFlags.ready = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return true  表示返回键已被处理
     */
    public boolean onBackPressed() {
        // Returns true when the back key was used here: edit mode was left, or a running icon
        // animation, hand guide, launch animation or pending guide was stopped.
        boolean enabled = false;
        Log.d(TAG, "backPressed: " + freeVipDialog);
        // In edit mode the back key leaves it, flips the title button and drops pre-list tiles
        // that are not installed.
        if (GlobalFlags.phase != -1) {
            GlobalFlags.phase = -1;
            animateMenuButton();
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            if (gridContainer != null) {
                removeStaleAppsAndRefresh();
            }
            enabled = true;
        } else if (appAdapter != null) {
            boolean isActive = false;
            AppShortcutAnimator iconAnimation = appAdapter.getIconAnimation();
            if (iconAnimation != null) {
                isActive = iconAnimation.isActive();
            }

            GearOpenAnimator gearOpenAnimator = GearOpenAnimator.getInstance();
            boolean c1 = GlobalFlags.enabled;
            boolean active = gearOpenAnimator.active;
            boolean c2 = GlobalFlags.ready;
            // The non-short-circuit | gives the same result here; each active flag is then
            // handled: the hand stopped, the gear reset, stale tiles removed and ready cleared.
            enabled = isActive | (active || c1 || c2);
            if (active) {
                gearOpenAnimator.stopHand();
            }
            if (c1) {
                gearOpenAnimator.reset();
            }
            if (c2) {
                removeStaleAppsAndRefresh();
                GlobalFlags.ready = false;
            }
        }
        return enabled;
    }

    /**
     * Removes pre-list tiles that are not installed, reloads the main list if any were removed,
     * and refreshes the grids in either case.
     */
    public void removeStaleAppsAndRefresh() {
        Iterator<GaltenorAppInfo> it = appAdapter.getAppInfoList().iterator();
        boolean modified = false;
        while (it.hasNext()) {
            GaltenorAppInfo appInfo = it.next();
            if (appInfo != null && appInfo.isPreToList() && appInfo.getDownloadStatus() != 1) {//状态不为1说明安装未成功
                it.remove();
                modified = true;
            }
        }
        if (modified) {
            refreshAppList();
            appAdapter.notifyData();
        }

        gridContainer.refreshGridViews(true);
    }

    /**
     * Installs the apps named in the host intent's "pkgs" extra as a queue; until the fragment is
     * resumed it re-posts itself every 500 ms.
     */
    public void addShortcutApps() {
        if (!isResumed()) {
            mainHandler.removeMessages(MSG_ADD_SHORTCUT_APPS);
            mainHandler.sendEmptyMessageDelayed(MSG_ADD_SHORTCUT_APPS, 500);
            return;
        }
        if (hostActivity == null) {
            return;
        }
        // Format: two groups split by ";", each a list of package names split by ","; the first
        // group is queued as non-64-bit apps and the second as 64-bit, all for space 0. Example:
        // "p1,p2;p3" queues p1, p2 and p3, with p3 marked 64-bit. Empty names are skipped.
        String packageNames = hostActivity.getIntent().getStringExtra("pkgs");
        if (TextUtils.isEmpty(packageNames)) {
            return;
        }
        List<String> listPkgChinese = new ArrayList<>();
        List<String> listPkgEnglish = new ArrayList<>();
        String[] allPackages = packageNames.split(";");

        if (allPackages != null && allPackages.length > 0 && !TextUtils.isEmpty(allPackages[0])) {
            String[] chinesePackages = allPackages[0].split(",");
            if (chinesePackages != null && chinesePackages.length > 0) {
                for (String packageName : chinesePackages) {
                    if (!TextUtils.isEmpty(packageName)) {
                        listPkgChinese.add(packageName);
                    }
                }
            }
        }
        if (allPackages != null && allPackages.length > 1 && !TextUtils.isEmpty(allPackages[1])) {
            String[] englishPackages = allPackages[1].split(",");
            if (englishPackages != null && englishPackages.length > 0) {
                for (String packageName : englishPackages) {
                    if (!TextUtils.isEmpty(packageName)) {
                        listPkgEnglish.add(packageName);
                    }
                }
            }
        }

        // Packages not installed on the device are skipped by buildAppInfo; new entries are
        // appended to whatever is already queued.
        if (listPkgChinese.size() + listPkgEnglish.size() > 0) {
            isInstalling = true;
            for (int i = 0; i < listPkgChinese.size(); i++) {
                GaltenorAppInfo appInfo = buildAppInfo(appContext, listPkgChinese.get(i), false, 0);
                if (appInfo != null) {
                    pendingInstallList.add(appInfo);
                }
            }
            for (int i = 0; i < listPkgEnglish.size(); i++) {
                GaltenorAppInfo appInfo = buildAppInfo(appContext, listPkgEnglish.get(i), true, 0);
                if (appInfo != null) {
                    pendingInstallList.add(appInfo);
                }
            }
        } else {
            // With no names the queue is cleared and no batch runs.
            isInstalling = false;
            pendingInstallList.clear();
        }

        if (isInstalling && !pendingInstallList.isEmpty()) {
            AppShortcutGridAdapter.recommNum.clear();

            // Only the head is started here; MSG_INSTALL_OVER starts each next entry.
            if (addAppToList(appAdapter.getAppInfoList(), pendingInstallList.get(0), 0) && appAdapter != null) {
                appAdapter.notifyData();
            }

            startInstallApp(pendingInstallList.get(0), 0);

            if (appAdapter != null) {
                AppShortcutAnimator iconAnimation = appAdapter.getIconAnimation();
                if (iconAnimation != null) {
                    iconAnimation.setBusy(true);
                }
                appAdapter.setInstallingLastUseItem(true);
                appAdapter.lastUseItemAnimation();
            }
        }
    }

    /**
     * Runnable that puts the daily life-days update back onto mainHandler.
     */
    class DelayedPostTask implements Runnable {
        @Override
        public void run() {
            mainHandler.sendEmptyMessage(MSG_UPDATE_LIFE_DAYS);
        }
    }

    /**
     * Implemented by the host activity; onAttach casts to it, and a null from getPreferences falls
     * back to the "extractInfo" preferences.
     */
    public interface PreferencesProvider {
        /**
         * 获取SharedPreferences
         *
         * @return
         */
        SharedPreferences getPreferences();

        void setBackKeyEnabled(boolean enabled);
    }
}
