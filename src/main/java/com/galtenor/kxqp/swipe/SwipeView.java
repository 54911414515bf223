/*
 * Builds and drives a swipe overlay from views handed out by the SwipeNavManager singleton: two
 * side lists (app shortcuts on the left, folders on the right), a function swipe that switches
 * between page 0 (side lists) and page 1 (top and bottom nav swipes), and a close swipe. init
 * reads the launch intent, detaches the cached root view, registers broadcast receivers, builds
 * the views, then posts message 1 so nav pages and the background service bind happen 500 ms
 * later. Page and mode state is shared through static fields of FoldState, FuncSwipe and
 * SwipeLayout. After a show animation, listeners chain showPendingViews, animateViewIn and
 * onFirstAnimationEnd, which reveals labels, starts SwipeMainActivity and sets up the nav hint.
 * Static helpers start, stop or show SwipeServicer through intents and use the static context set
 * by the two-argument constructor.
 */
package com.galtenor.kxqp.swipe;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.android.ggapsvc.LBService;
import com.galtenor.cloneapp.CntServiceInterface2;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 整个插屏界面 <br>
 */
public class SwipeView extends RelativeLayout {
    /**
     * view的布局方向
     */
    public static int direction;

    /**
     * Static, so it is shared by all instances; init overwrites it from the launch intent's
     * "isHome" extra, defaulting to true.
     */
    public static boolean isHome = true;
    /**
     * Assigned only by the constructor that takes an Intent. The static helpers setSwipeView and
     * stopMainService read it, so they need such a view to have been built first.
     */
    private static Context context;
    /**
     * Singleton that owns the cached root view and every swipe layout; init fetches it again on
     * each run.
     */
    private static SwipeNavManager viewFactory;
    /**
     * Set when the service connects and cleared when it disconnects. While it is non-null, both
     * bind methods skip binding again.
     */
    private static CntServiceInterface2 smtServiceBinder;
    /**
     * Recomputed on each countVisibleFolderApps call and used as the default for packages that
     * have no stored folder flag.
     */
    private static boolean folderDefaultChecked = true;
    /**
     * Only read in this class; while it is true, checkAdAndLaunch starts the ad-load service.
     */
    private static boolean adEnabled = true;
    /**
     * 开启SmtServService的连接对象
     */
    private static ServiceConnection smtServiceConnection = null;
    /**
     * Main layout. A click sends the state broadcast and closes the overlay only when
     * FoldState.sendStateBroadcast returns false.
     */
    private View settingsView;
    private SwipeLayout leftSwipe;
    private SwipeLayout rightSwipe;
    /**
     * 功能滑屏
     */
    private SwipeLayout funcSwipe;
    private CloseSwipe closeSwipe;
    private RecommAdapter folderAdapter;
    /**
     * Rebuilt by refreshFolders from the folder adapter and handed to rightSwipe.
     */
    private ArrayList<View> folderViews = new ArrayList<View>();
    private AppShortcutGridAdapter2 useAppAdapter;
    /**
     * Holds the footer view at index 0, followed by one view per shortcut; refreshUseApps rebuilds
     * it.
     */
    private ArrayList<View> useAppViews;
    private SwipeLayout topNavSwipe;
    private SwipeLayout bottomNavSwipe;
    private SwipeNav swipeNav;
    private SharedPreferences preferences;
    /**
     * Read from the "gameCenterFirstStart" preference, which defaults to true when it has never
     * been written.
     */
    private boolean firstStart;
    /**
     * The launch intent's "defaultPage" extra, or -1 when it is absent; a value of 1 forces the
     * nav page on in setupViews.
     */
    private int defaultPage;
    private Intent launchIntent;
    /**
     * Non-null only between showPendingViews and onFirstAnimationEnd. Entry i here is the name
     * label of the view at entry i of pendingClickableViews, because both lists are filled only
     * for views that have a cached point.
     */
    ArrayList<View> pendingViews;
    ArrayList<View> pendingClickableViews;
    /**
     * Animation resource names resolved by ResourceHelper.loadAnimation; the current pair is
     * chosen from SwipeLayout.popDirection.
     */
    private String showInLeftAnim = "showinleft";
    private String showInRightAnim = "showinright";
    private String closeInLeftAnim = "closeinleft";
    private String closeInRightAnim = "closeinright";
    private String currentShowAnim = showInLeftAnim;
    private String currentCloseAnim = closeInLeftAnim;
    private long startTime = 0;
    /**
     * The same instance is set on every fly-in translation, so several views finishing together
     * still trigger onFirstAnimationEnd only once per batch.
     */
    public Animation.AnimationListener endAnimationListener = new Animation.AnimationListener() {
        boolean animationEnded = false;

        @Override
        public void onAnimationEnd(Animation animation) {
            // Example: three icons fly in; the first end sets the flag and runs
            // onFirstAnimationEnd, and the other two ends do nothing.
            if (!animationEnded) {
                animationEnded = true;
                onFirstAnimationEnd();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Marks that at least one fly-in animation has started.
            FoldState.initialized = true;
            // A start while views are still pending belongs to a new batch, so its first end runs
            // onFirstAnimationEnd again.
            if (pendingViews != null) {
                animationEnded = false;
            }
        }
    };
    /**
     * Attached only to the left list's show animation, and only when init runs with init true (a
     * relaunch). Its end starts the icon fly-in.
     */
    public Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            showPendingViews();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }


        @Override
        public void onAnimationStart(Animation animation) {

        }
    };
    /**
     * Attached to the close animation started by the function swipe's action. When that animation
     * ends, it shows whichever page FuncSwipe holds at that moment.
     */
    public Animation.AnimationListener slideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            Animation anim = ResourceHelper.loadAnimation(context, currentShowAnim);
            // Page 0 brings both side lists back and hides the nav swipes. Page 1 hides the side
            // lists and animates the nav swipes in with the show animation.
            switch (FuncSwipe.currentPage) {
                case 0:
                    leftSwipe.setVisibility(View.VISIBLE);
                    rightSwipe.setVisibility(View.VISIBLE);
                    leftSwipe.startAnimation(anim);
                    rightSwipe.startAnimation(anim);
                    // Passing null is fine here because case 0 of updatePageAnimation only hides
                    // views and starts no animation.
                    updatePageAnimation(FuncSwipe.currentPage, true, null);
                    break;
                case 1:
                    leftSwipe.setVisibility(View.GONE);
                    rightSwipe.setVisibility(View.GONE);
                    updatePageAnimation(FuncSwipe.currentPage, true, anim);
                    break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    };

    /**
     * Handles three actions: entering delete state, returning to normal state, and a
     * version-status broadcast for this package.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Delete state: records the state, sets the broadcast flag read by the close swipe and
            // closeSwipe(), and shows the delete badge on every shortcut and folder item.
            if (FoldState.stateDele.equals(intent.getAction())) {
                FoldState.currentState = FoldState.stateDele;
                FoldState.broadcastEnabled = true;
                closeSwipe.refreshState();
                if (useAppViews != null) {
                    for (View v : useAppViews) {
                        showDeleteIcon(v);
                    }
                }
                if (folderViews != null) {
                    for (View v : folderViews) {
                        showDeleteIcon(v);
                    }
                }
            } else if (FoldState.stateNormal.equals(intent.getAction())) {
                // Normal state mirrors the delete branch: it clears the flag and hides every
                // delete badge.
                FoldState.currentState = FoldState.stateNormal;
                FoldState.broadcastEnabled = false;
                closeSwipe.refreshState();
                if (useAppViews != null) {
                    for (View v : useAppViews) {
                        hideDeleteIcon(v);
                    }
                }
                if (folderViews != null) {
                    for (View v : folderViews) {
                        hideDeleteIcon(v);
                    }
                }
            } else if ((context.getPackageName() + VersionManager.actionSuffix).equals(intent.getAction())) {
                // Only the downloading status matters; a missing "type" extra reads as 0.
                if (VersionManager.STATUS_DOWNLOADING == intent.getIntExtra("type", 0)) {
                    // Both lists are rebuilt, so their item views come fresh from the factory.
                    refreshFolders();
                    refreshUseApps();
                    // The rebuilt views have no delete badges yet. Re-sending the delete broadcast
                    // makes this receiver run its delete branch again and badge them.
                    if (FoldState.currentState == FoldState.stateDele) {
                        context.sendBroadcast(new Intent(FoldState.stateDele));
                        closeSwipe.refreshState();
                    }

                }
            }
        }

    };
    /**
     * Message 1 finishes setup that is deferred after layout, with arg1 telling an ordinary launch
     * (0) from a first run (1). Message 2 scans for game plugins that need installing.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // init posts arg1 0 after 500 ms; onFirstStartChanged(true) posts arg1 1 after
                    // 1500 ms.
                    int flag = msg.arg1;
                    if (flag == 0) {
                        // Nav pages are built late, here, instead of in setupViews. The page shown
                        // is FoldState.launchFlags, which setupViews last set from
                        // FuncSwipe.currentPage.
                        setupNavPages();
                        updatePageAnimation(FoldState.launchFlags, true, ResourceHelper.loadAnimation(context, currentShowAnim));
                    }
                    VersionManager vm = VersionManager.getInstance();
                    vm.setContext(context);
                    if (flag == 1) {
                        // On a first run only, starts LBService explicitly by component and
                        // reports action 4.
                        Intent serviceIntent = new Intent(context.getPackageName() + ".action.smtmasrv");
                        serviceIntent.setComponent(new ComponentName(context.getPackageName(), LBService.class.getName()));
                        context.startService(serviceIntent);
                        vm.reportAction(4);
                    }
                    // Runs for both arg1 values, so every launch tries to bind the background
                    // service.
                    bindSmtServiceInBackground();
                    if (flag == 1) {
                        checkAdAndLaunch();
                    }
                    // File.delete returns false when the file is absent, so a missing temp file is
                    // harmless.
                    new File(GameUtil.getTempFilePath(context)).delete();
                }
                break;
                case 2:
                    // Skipped while an earlier install thread is still running.
                    if (!loadingApps) {
                        ArrayList<GaltenorAppInfo> allAppList = InitialData.getInstance(context)
                                .getAllAppList();
                        GameUtil.getIntance().attachContext(context);
                        ArrayList<String> systemInfoList = new ArrayList<String>();

                        VersionManager vm = VersionManager.getInstance();
                        vm.setContext(context);
                        for (int i = 0; i < allAppList.size(); i++) {
                            GaltenorAppInfo appinfo = allAppList.get(i);
                            String pkg = appinfo.getAppPackageName();
                            String path = appinfo.getPath();
                            int status = appinfo.getDownloadStatus();
                            String type = appinfo.getGameType();

                            // Only entries that have a path and a game type equal to 5 are
                            // considered; download status 8 is skipped below.
                            if (path == null || type == null
                                    || Integer.parseInt(type) != 5) {
                                continue;
                            }
                            if (status != 8) {
                                // refPath selection: if the stored path is gone, the installed
                                // path is used and the app is assumed present. If both exist but
                                // differ, the installed path is used and the app is marked absent.
                                // Otherwise the stored path is kept. Example: stored /a.apk exists
                                // and installed /b.apk exists, so /b.apk is queued and saved.
                                String extraPath = GameUtil.getIntance().getInstalledApkPath(pkg);
                                String refPath = extraPath;
                                boolean isAppExist;
                                boolean changedPath;
                                if (!new File(path).exists()) {
                                    changedPath = true;
                                    isAppExist = true;
                                } else if (extraPath != null && new File(extraPath).exists()
                                        && !path.equals(extraPath)) {
                                    changedPath = true;
                                    isAppExist = false;
                                } else {
                                    isAppExist = true;
                                    refPath = path;
                                    changedPath = false;
                                }

                                // Entries whose chosen file does not exist, or was never found,
                                // are dropped.
                                if (refPath == null || !new File(refPath).exists()) {
                                    continue;
                                }

                                // A PluginInfo file must exist under the app's gameplugins folder
                                // for the package, or the entry is skipped.
                                File pluginInfoCheck = new File("/data/data/"
                                        + context.getPackageName() + "/gameplugins/"
                                        + pkg + "/PluginInfo");
                                if (!pluginInfoCheck.exists()) {
                                    continue;
                                }

                                // Both a null package info and any exception from the proxy count
                                // as not installed.
                                try {
                                    if (RemoteServiceProxy.getInstance().getPackageInfo(pkg, 0) == null) {
                                        isAppExist = false;
                                    }
                                } catch (Exception e) {
                                    isAppExist = false;
                                }
                                // Entries not installed are queued for install. When the path
                                // changed, the config entry's savepath is rewritten to refPath.
                                if (!isAppExist) {
                                    systemInfoList.add(refPath);
                                    if (changedPath) {
                                        String filepath = "";
                                        Map<String, String> appEntry = new HashMap<String, String>();
                                        appEntry.put("savepath", refPath);
                                        vm.editAppEntryInFile(filepath,
                                                pkg, appEntry, vm.getDefaultConfigPath());
                                    }
                                }
                            }

                        }
                        // The install thread starts only when at least one path was queued.
                        if (systemInfoList.size() > 0) {
                            loadAppsAsync(systemInfoList);
                        }
                    }
                    break;
            }

        }

    };
    /**
     * Set before the install thread starts and cleared by that thread when it finishes. It guards
     * both handler case 2 and loadAppsAsync.
     */
    private boolean loadingApps = false;

    /**
     * Sets the shared static context and runs the first init with init false.
     */
    public SwipeView(Context context, Intent intent) {
        super(context);
        this.context = context;
        init(intent, false);
    }

    /**
     * The layout-inflation constructors set neither the static context nor any views, and they do
     * not call init.
     */
    public SwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds only while the multi-process "bg_running" preference is true (default true). The
     * connection object is created once and reused, and binding goes through the application
     * context.
     */
    private static void bindSmtService(Context context) {
        SharedPreferences settingsPref = context.getSharedPreferences("gameCenter_setting",
                Context.MODE_MULTI_PROCESS);
        boolean widgetBackgroundOn = settingsPref.getBoolean("bg_running", true);
        if (widgetBackgroundOn) {
            if (smtServiceConnection == null) {
                smtServiceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        smtServiceBinder = CntServiceInterface2.CntServiceStub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        smtServiceBinder = null;
                    }
                };
            }

            if (smtServiceBinder == null) {
                Intent serviceIntent = new Intent("com.galtenor.kxqp.action.SmtServService");
                ComponentName cn = new ComponentName(context.getPackageName(),
                        "com.galtenor.cloneapp.SmtServService");
                serviceIntent.setComponent(cn);
                context.getApplicationContext()
                        .bindService(serviceIntent, smtServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SwipeServicer with no style check, always asking for a clean, visible start in the
     * given direction.
     */
    public static void startMainService(Context context, int direction, boolean isHome) {
        Intent data = new Intent("com.galtenor.kxqp.action.swpmain");
        data.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.swipe.SwipeServicer"));
        data.putExtra("DIRECTION", direction);
        data.putExtra("isHome", isHome);
        data.putExtra("cleanStart", true);
        data.putExtra("show", true);
        data.setPackage(context.getPackageName());
        context.startService(data);
    }

    /**
     * Returns without starting anything when the style is 0 or a banner style is set, that is,
     * anything other than -1.
     */
    public static void startSplashService(Context context, boolean show) {
        int style = StyleConfig.loadStyle(context);
        int banner = StyleConfig.getBannerStyle(context);
        if (style == 0 || banner != -1)
            return;

        Intent intent = new Intent("com.galtenor.kxqp.action.swpspsh");
        intent.setClass(context, SwipeServicer.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("show", show);
        context.startService(intent);
    }

    /**
     * Uses the same style and banner gate as startSplashService. A visible start also binds the
     * background service.
     */
    public static void startMainServiceWithOptions(Context context, boolean show, boolean restore, boolean finishActivity) {
        int style = StyleConfig.loadStyle(context);
        int banner = StyleConfig.getBannerStyle(context);
        if (style == 0 || banner != -1)
            return;

        Intent intent = new Intent("com.galtenor.kxqp.action.swpmain");
        intent.setClass(context, SwipeServicer.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("show", show);
        intent.putExtra("restore", restore);
        intent.putExtra("finish_activity", finishActivity);
        context.startService(intent);
        if (show) {
            bindSmtService(context);
        }
    }

    /**
     * The init flag is false from the constructor and true from onNewLaunchIntent; setupViews uses
     * it to persist the first-start flag and to attach the fly-in listener.
     */
    private void init(Intent intent, boolean init) {
        if (intent != null) {
            launchIntent = intent;
        }

        viewFactory = SwipeNavManager.getInstance();
        viewFactory.setContext(context);
        View cachedView = viewFactory.getRootView();
        // The cached root view may still be attached from an earlier run. Adding a view that
        // already has a parent throws IllegalStateException, so it is removed first.
        if (cachedView.getParent() != null) {
            if (cachedView.getParent() instanceof ViewGroup) {
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
            }
        }
        // Needs a launch intent from this call or an earlier one; a null intent keeps the previous
        // one.
        defaultPage = launchIntent.getIntExtra("defaultPage", -1);
        launchIntent = getIntent();

        // 注册广播
        IntentFilter filter = new IntentFilter(FoldState.stateDele);
        filter.addAction(FoldState.stateNormal);
        filter.addAction(context.getPackageName() + VersionManager.actionSuffix);
        // The action receiver and the touch receiver are registered on every init, including
        // relaunches through onNewLaunchIntent. Any earlier registration is removed first.
        unregisterLocalReceiver(actionReceiver);
        registerLocalReceiver(actionReceiver, filter);
        IntentFilter filter2 = new IntentFilter(context.getPackageName() + "onclik");
        unregisterLocalReceiver(touchReceiver);
        registerLocalReceiver(touchReceiver, filter2);
        // Read from the stored launch intent, defaulting to true.
        isHome = getIntent().getBooleanExtra("isHome", true);

        setupViews(false, init);
        // Deferred setup runs 500 ms after the views are built.
        Message msg = messageHandler.obtainMessage(1);
        msg.arg1 = 0;
        messageHandler.sendMessageDelayed(msg, 500);
        startTime = System.currentTimeMillis();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which is the case on the first init.
     */
    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered yet.
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // do not reach them.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing until setupNavPages has assigned both nav swipes. Page 0 hides the nav swipes.
     * Page 1 hides the side lists and shows the nav swipes when visible is true, then starts anim
     * on both nav swipes.
     */
    private void updatePageAnimation(int page, boolean visible, Animation anim) {

        if (topNavSwipe == null || bottomNavSwipe == null) {
            return;
        }
        switch (page) {
            case 0:
                if (visible) {
                    topNavSwipe.setVisibility(View.GONE);
                    bottomNavSwipe.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (visible) {
                    leftSwipe.setVisibility(View.GONE);
                    rightSwipe.setVisibility(View.GONE);

                    topNavSwipe.setVisibility(View.VISIBLE);
                    bottomNavSwipe.setVisibility(View.VISIBLE);

                }
                // With visible false only this animation starts; the function swipe uses that to
                // play the close animation on the nav swipes.
                topNavSwipe.startAnimation(anim);
                bottomNavSwipe.startAnimation(anim);
                break;
        }
    }

    /**
     * Views without an "iv_appdel" child, such as the footer, are left alone.
     */
    private void hideDeleteIcon(View v) {
        View delView = v.findViewById(ResourceHelper.getId((v.getContext()), "iv_appdel"));
        if (delView != null) {
            delView.setVisibility(GONE);
        }
    }

    /**
     * Flies a shortcut in from its cached point to its laid-out position and hides its name label
     * until onFirstAnimationEnd. Example: point (100,400) with the view at (20,300) starts the
     * view offset by (80,100) and ends at offset 0.
     */
    private void animateViewIn(View v, boolean last) {
        // The view's tag must be an AppItemHolder; showPendingViews checks this before calling.
        Point point = FoldState.pointCache.get(((AppShortcutGridAdapter2.AppItemHolder) v.getTag()).packageName);
        if (point == null) {
            String hint = "location is error,no translateAnimation";
            Log.e("SwipeView", hint);
        } else {
            v.setVisibility(VISIBLE);
            AppShortcutGridAdapter2.AppItemHolder holder = (AppShortcutGridAdapter2.AppItemHolder) v.getTag();
            holder.nameText.setVisibility(INVISIBLE);
            holder.frontIcon.setVisibility(VISIBLE);
            pendingViews.add(holder.nameText);
            TranslateAnimation translateAnimation = new TranslateAnimation(point.x - v.getX(),
                    0f, point.y - v.getY(), 0f);
            translateAnimation.setDuration(500);

            // Example: an icon size of 48 and a w_app of 64 give a scale of 0.75, which grows to 1
            // over 500 ms.
            float scale = ((float) ResourceHelper.getDimen(context, "main_app_icon_size")) / ResourceHelper
                    .getDimen(context, "w_app");
            ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1f, scale, 1f);
            scaleAnimation.setDuration(500);
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(scaleAnimation);
            set.addAnimation(translateAnimation);
            // The listener sits on the translation in both cases, including inside the set, so the
            // last icon's end is also seen.
            translateAnimation.setAnimationListener(endAnimationListener);
            if (last) {
                v.startAnimation(set);
            } else {
                v.startAnimation(translateAnimation);
            }
        }

    }

    /**
     * Installs each entry of the list, which are file paths from handler case 2, on a background
     * thread. A call made while one is running is ignored.
     */
    private void loadAppsAsync(final ArrayList<String> list) {
        if (!loadingApps) {
            loadingApps = true;
            new Thread() {
                @Override
                public void run() {
                    if (list != null) {
                        for (String pkg : list) {
                            PlatSdk.getInstance().installAppDefault(context, pkg);
                        }
                    }
                    loadingApps = false;
                }
            }.start();
        }
    }

    /**
     * The same style and banner gate applies. Hiding always passes through. Showing is skipped
     * when the top activity's name ends with ".RecentsActivity", and otherwise it also binds the
     * background service.
     */
    public static void setSwipeView(boolean out) {
        int style = StyleConfig.loadStyle(context);
        int banner = StyleConfig.getBannerStyle(context);
        if (style == 0 || banner != -1)
            return;
        boolean actInForeground = false;
        if (out && context != null) {
            String[] str = GameUtil.getIntance().getTopTaskInfo(context);
            actInForeground = (str[1] != null && str[1].endsWith(".RecentsActivity"));//当前后台活动是最近任务的时候也不出现插屏
        }
        if (!out || !actInForeground) {
            SwipeServicer.setScreenVisible(out);

            if (out) {
                bindSmtService(context);
            }
        }
    }

    /**
     * The finish_activity extra is put only when finishActivity is false, so a call with true
     * sends no such extra and the service's own default applies.
     */
    public static void stopMainService(boolean finishActivity) {
        Intent intent = new Intent("com.galtenor.kxqp.action.swpmain");
        intent.setClass(context, SwipeServicer.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("show", false);
        if (!finishActivity) {
            intent.putExtra("finish_activity", finishActivity);
        }
        context.startService(intent);
    }

    /**
     * Loads saved preferences, resolves the slide direction and start page, then builds the close
     * swipe, side lists, main layout and function swipe, and starts the show animation for the
     * start page. The only caller here passes hasSetupNavPages false.
     */
    private void setupViews(boolean hasSetupNavPages, boolean init) {

        preferences = FoldState.getExtractPrefs(context);
        firstStart = preferences.getBoolean("gameCenterFirstStart", true);
        // launchFlags is set three times: first from the "defaultPage" preference, then forced to
        // 1 by the intent's defaultPage, and finally replaced by FuncSwipe.currentPage after
        // setupFuncSwipe.
        FoldState.launchFlags = preferences.getInt("defaultPage", 0);
        FoldState.defaultMode = preferences.getInt("swipe_direction", FoldState.defaultMode);//如果找不到key返回defaultMode
        if (launchIntent != null) {
            // Without a "DIRECTION" extra this reads -1, which falls back to the saved mode: 1
            // gives RIGHT, and any other value gives LEFT.
            direction = launchIntent.getIntExtra("DIRECTION", -1);
        }
        SwipeLayout.popDirection = direction;
        if (direction == -1) {
            direction = FoldState.defaultMode == 1
                    ? Gravity.RIGHT : Gravity.LEFT;
            SwipeLayout.popDirection = direction;
        }
        // "Coverage" falls back to the current static value when the key is absent.
        FoldState.launchCount = preferences.getInt("Coverage", FoldState.launchCount);
        if (defaultPage == 1) {
            FoldState.launchFlags = 1;
        }
        // Runs first; it also broadcasts the normal state so that any delete mode left from an
        // earlier run is cleared.
        setupCloseSwipe();
        findLayouts();
        settingsView = viewFactory.getMainLayout();
        settingsView.setVisibility(View.VISIBLE);
        settingsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay closes only when FoldState.sendStateBroadcast reports that nothing
                // was sent.
                boolean send = FoldState.sendStateBroadcast(v.getContext());
                if (!send) {
                    closeSwipe();
                }
            }
        });
        if (hasSetupNavPages) {
            setupNavPages();
        }
        setupFuncSwipe();
        FoldState.launchFlags = FuncSwipe.currentPage;
        // Hides up to the last three shortcut views, stopping before index 0 so the footer stays
        // visible. Example: footer plus four items hides indexes 4, 3 and 2; footer plus two items
        // hides 2 and 1.
        if (firstStart) {
            if (init) {
                preferences.edit().putBoolean("gameCenterFirstStart", false).commit();
            }
            int beforeDefaultVisible = 3;
            for (int i = useAppViews.size() - 1; i > 0; ) {
                if (beforeDefaultVisible > 0) {
                    useAppViews.get(i).setVisibility(View.INVISIBLE);
                    i--;
                    beforeDefaultVisible--;
                } else {
                    break;
                }
            }
        }
        // Other gravity values keep the previously chosen show animation.
        switch (SwipeLayout.popDirection) {
            case Gravity.LEFT:
                currentShowAnim = showInLeftAnim;
                break;
            case Gravity.RIGHT:
                currentShowAnim = showInRightAnim;
                break;
        }
        // Page 0 animates both side lists in, and on a relaunch the left list's animation end
        // starts the fly-in. Page 1 only hides the side lists, since the nav swipes are animated
        // later by message 1.
        switch (FoldState.launchFlags) {
            case 0:
                leftSwipe.setVisibility(View.VISIBLE);
                rightSwipe.setVisibility(View.VISIBLE);
                if (hasSetupNavPages) {
                    updatePageAnimation(FoldState.launchFlags, true, null);
                }
                rightSwipe.startAnimation(ResourceHelper.loadAnimation(context, currentShowAnim));
                Animation animation = ResourceHelper.loadAnimation(context, currentShowAnim);
                if (init) {
                    animation.setAnimationListener(showAnimationListener);
                }
                leftSwipe.startAnimation(animation);
                break;
            case 1:
                leftSwipe.setVisibility(View.INVISIBLE);
                rightSwipe.setVisibility(View.INVISIBLE);
                if (hasSetupNavPages) {
                    updatePageAnimation(FoldState.launchFlags, true, ResourceHelper.loadAnimation(context, currentShowAnim));
                }
                break;
        }
    }

    /**
     * Views without an "iv_appdel" child are skipped.
     */
    private void showDeleteIcon(View v) {
        View delView = v.findViewById(ResourceHelper.getId((v.getContext()), "iv_appdel"));
        if (delView != null) {
            delView.setVisibility(VISIBLE);
        }
    }

    /**
     * 获取可显示的文件夹有多少个
     */
    private void countVisibleFolderApps() {
        // MODE_MULTI_PROCESS exists from API 11, so older versions fall back to private mode.
        SharedPreferences prefsNew = null;
        if (android.os.Build.VERSION.SDK_INT < 11) {
            prefsNew = context.getSharedPreferences("folder", Context.MODE_PRIVATE);
        } else {
            prefsNew = context.getSharedPreferences("folder",
                    Context.MODE_MULTI_PROCESS);
        }
        // The default is false when a style other than -1 is set or defSet is 0 or 2. Otherwise it
        // is true, including when defSet has never been stored (-1).
        int defSet = prefsNew.getInt("defSet", -1);
        if (StyleConfig.loadStyle(context) != -1) {
            folderDefaultChecked = false;
        } else if (defSet == 0 || defSet == 2) {
            folderDefaultChecked = false;
        } else {
            folderDefaultChecked = true;
        }
        int count = 0;
        ArrayList<GaltenorAppInfo> sysFolders = InitialData.getInstance(context)
                .getAllAppList();
        if (sysFolders != null) {
            for (int i = 0; i < sysFolders.size(); i++) {
                GaltenorAppInfo info = sysFolders.get(i);
                String pkgname = info.getAppPackageName();
                // A package counts when its stored flag is true, or when it has no flag and the
                // default is true.
                if (prefsNew.getBoolean(pkgname, folderDefaultChecked)) {
                    count++;
                }
            }
        }
    }

    /**
     * Both side layouts must be assigned before the refresh calls, because each refresh hands its
     * views to one of them.
     */
    private void findLayouts() {

        leftSwipe = (SwipeLayout) viewFactory.getAppSwipe();
        rightSwipe = (SwipeLayout) viewFactory.getRecomSwipe();
        useAppViews = new ArrayList<View>();
        folderAdapter = new RecommAdapter();
        refreshFolders();
        refreshUseApps();

        leftSwipe.setVisibility(View.VISIBLE);
        rightSwipe.setVisibility(View.VISIBLE);
    }

    /**
     * Feeds the whole app list from InitialData to the shortcut adapter.
     */
    private void getUseApp() {
        ArrayList<GaltenorAppInfo> sysFolders = InitialData.getInstance(context)
                .getAllAppList();
        useAppAdapter.setApps(sysFolders);
    }

    /**
     * The adapter is created once and reused. The factory builds one view per position, and the
     * footer is placed first.
     */
    private void refreshUseApps() {
        useAppViews.clear();
        if (useAppAdapter == null) {
            useAppAdapter = new AppShortcutGridAdapter2(context);
        }
        getUseApp();
        viewFactory.setRecomAdapter(useAppAdapter);
        useAppViews.add(viewFactory.getFooterView());
        for (int i = 0; i < useAppAdapter.getCount(); i++) {
            useAppViews.add(viewFactory.getRecomItem(i));
        }

        leftSwipe.setViews(useAppViews, SwipeLayout.popDirection);
    }

    /**
     * The folder count comes from the adapter nested inside RecommAdapter after init reloads it.
     */
    private void refreshFolders() {
        folderViews.clear();
        folderAdapter.init(context);
        viewFactory.setAppAdapter(folderAdapter);
        int numOfFolders = folderAdapter.adapter.getCount();
        for (int i = 0; i < numOfFolders; i++) {
            folderViews.add(viewFactory.getAppItem(i));
        }

        rightSwipe.setViews(folderViews, SwipeLayout.popDirection);
    }

    /**
     * Rebuilds both nav swipes from SwipeAdapter types 0 and 1. For LEFT items are added in
     * reverse order, and for RIGHT in natural order. Example: three items are added as 2, 1, 0 for
     * LEFT. Other directions leave both swipes empty.
     */
    private void setupNavPages() {
        topNavSwipe = (SwipeLayout) viewFactory.getSet1Swipe();
        bottomNavSwipe = (SwipeLayout) viewFactory.getSet2Swipe();
        SwipeAdapter top_adapter = new SwipeAdapter(context, 0);
        topNavSwipe.removeAllViews();
        topNavSwipe.itemCount = top_adapter.getCount();
        topNavSwipe.layoutMode = 3;
        bottomNavSwipe.removeAllViews();
        bottomNavSwipe.itemCount = top_adapter.getCount();
        int popDirection = SwipeLayout.popDirection;
        switch (popDirection) {
            case Gravity.LEFT: {
                for (int i = 0; i < top_adapter.getCount(); i++) {
                    topNavSwipe.addView(top_adapter.getView(top_adapter.getCount() - 1 - i, null, null));
                }
                SwipeAdapter bottom_adapter = new SwipeAdapter(context, 1);
                for (int i = 0; i < bottom_adapter.getCount(); i++) {
                    bottomNavSwipe.addView(bottom_adapter.getView(bottom_adapter.getCount() - 1 - i, null, null));
                }
            }
            break;
            case Gravity.RIGHT: {
                for (int i = 0; i < top_adapter.getCount(); i++) {
                    topNavSwipe.addView(top_adapter.getView(i, null, null));
                }
                SwipeAdapter bottom_adapter = new SwipeAdapter(context, 1);
                for (int i = 0; i < bottom_adapter.getCount(); i++) {
                    bottomNavSwipe.addView(bottom_adapter.getView(i, null, null));
                }
            }
            break;
        }
    }

    /**
     * The action listener picks the animations from the current direction and plays the close
     * animation. Data 0 closes the nav swipes and data 1 closes the side lists;
     * slideAnimationListener then shows the page held by FuncSwipe.
     */
    private void setupFuncSwipe() {
        funcSwipe = (SwipeLayout) viewFactory.getFuncSwipe();
        funcSwipe.setVisibility(View.VISIBLE);
        FuncSwipe _funcSwipe = ((FuncSwipe) funcSwipe);
        _funcSwipe.keepBalance = false;
        funcSwipe.actionListener = new SwipeLayout.OnActionListener() {
            @Override
            public void onAction(Object data) {
                switch (SwipeLayout.popDirection) {
                    case Gravity.LEFT:
                        currentCloseAnim = closeInLeftAnim;
                        currentShowAnim = showInLeftAnim;
                        break;
                    case Gravity.RIGHT:
                        currentCloseAnim = closeInRightAnim;
                        currentShowAnim = showInRightAnim;
                        break;
                }
                Animation anim = ResourceHelper.loadAnimation(context, currentCloseAnim);
                anim.setAnimationListener(slideAnimationListener);
                // data is unboxed as an Integer; values other than 0 and 1 start no animation.
                switch ((Integer) data) {
                    case 0:
                        updatePageAnimation(1, false, anim);
                        break;
                    case 1:
                        leftSwipe.startAnimation(anim);
                        rightSwipe.startAnimation(anim);
                        break;
                }
            }
        };
        funcSwipe.requestLayout();
    }

    /**
     * In delete state, the close swipe's action starts adding a game; otherwise it closes the
     * overlay.
     */
    private void setupCloseSwipe() {
        closeSwipe = (CloseSwipe) viewFactory.getCloseSwipe();
        closeSwipe.setVisibility(View.VISIBLE);
        closeSwipe.actionListener = new SwipeLayout.OnActionListener() {
            @Override
            public void onAction(Object data) {
                if (FoldState.broadcastEnabled) {
                    FoldState.startAddGame(context);
                } else {
                    closeSwipe();
                }
            }
        };
        closeSwipe.requestLayout();
        // Delivered asynchronously; once the action receiver gets it, the state is reset to normal
        // and delete badges are hidden.
        Intent stateIntent = new Intent(FoldState.stateNormal);
        context.sendBroadcast(stateIntent);
    }

    /**
     * Starts with type 1. A click moves type 1 to type 0, and a click in type 0 hides the view.
     */
    private void setupSwipeNav() {
        swipeNav = (SwipeNav) viewFactory.getNavView();
        swipeNav.setVisibility(View.VISIBLE);
        swipeNav.setType(1);
        swipeNav.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (SwipeNav.currentType) {
                    case 0:
                        swipeNav.setVisibility(View.GONE);
                        break;
                    case 1:
                        swipeNav.setType(0);
                        break;
                }
            }
        });
    }

    /**
     * Recounts visible folders, then starts the ad-load service when ads are enabled.
     */
    private void checkAdAndLaunch() {
        countVisibleFolderApps();
        if (adEnabled) {
            Intent intent = new Intent("com.galtenor.kxqp.swipe.action.loadAd");
            ComponentName cn = new ComponentName(context.getPackageName(),
                    "com.galtenor.cloneapp.SmtServService");
            intent.setComponent(cn);
            context.startService(intent);
        }
        PackageManager mPackageManager = context.getPackageManager();
        try {
            mPackageManager.getLaunchIntentForPackage("com.facebook.katana");
        } catch (Exception e) {
        }
    }

    /**
     * Restores the label and clickability of every flown-in item. Clearing both lists also stops
     * endAnimationListener from re-arming. The hint step runs only while the nav hint is not
     * visible; setupSwipeNav makes it visible, so later calls skip it.
     */
    private void onFirstAnimationEnd() {
        Intent intent = new Intent();
        intent.setAction("closeAddAnimeActivity");
        if (pendingViews != null) {
            for (int i = 0; i < pendingViews.size(); i++) {
                pendingViews.get(i).setVisibility(VISIBLE);
                pendingClickableViews.get(i).setLongClickable(true);
                pendingClickableViews.get(i).setClickable(true);
                pendingClickableViews.get(i).clearAnimation();
            }
        }
        pendingViews = null;
        pendingClickableViews = null;
        Log.v("SwipeView", "first end");
        if (swipeNav == null || swipeNav.getVisibility() != VISIBLE) {
            context.sendBroadcast(intent);

            startMainActivity();
            setupSwipeNav();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
     * activity.
     */
    private void startMainActivity() {
        Intent intent = new Intent(context, SwipeMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Like bindSmtService, but it also starts the service with the smtsrv action before binding.
     * It shares the same static connection and binder.
     */
    private void bindSmtServiceInBackground() {
        SharedPreferences settingsPref = context.getSharedPreferences("gameCenter_setting",
                Context.MODE_MULTI_PROCESS);
        boolean widgetBackgroundOn = settingsPref.getBoolean("bg_running", true);

        if (widgetBackgroundOn) {
            Intent intent2 = new Intent("com.galtenor.kxqp.action.smtsrv");
            ComponentName cn2 = new ComponentName(context.getPackageName(),
                    "com.galtenor.cloneapp.SmtServService");
            intent2.setComponent(cn2);
            context.startService(intent2);

            if (smtServiceConnection == null) {
                smtServiceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        smtServiceBinder = CntServiceInterface2.CntServiceStub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        smtServiceBinder = null;
                    }
                };
            }

            if (smtServiceBinder == null) {
                Intent serviceIntent = new Intent("com.galtenor.kxqp.action.SmtServService");
                ComponentName cn = new ComponentName(context.getPackageName(),
                        "com.galtenor.cloneapp.SmtServService");
                serviceIntent.setComponent(cn);

                context.getApplicationContext()
                        .bindService(serviceIntent, smtServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Broadcasts the close action to this package and leaves delete mode if it is on. It resets
     * the function swipe to page 0, resetting that swipe only when it was on another page, then
     * asks SwipeServicer to hide without finishing the activity.
     */
    public void closeSwipe() {
        Intent intent = new Intent(context.getPackageName() + ".action.close");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        boolean hasReset = false;
        if (FuncSwipe.currentPage != 0) {
            hasReset = true;
        }
        if (FoldState.broadcastEnabled) {
            FoldState.sendStateBroadcast(context);
        }
        FoldState.launchFlags = 0;
        FuncSwipe.currentPage = 0;
        if (hasReset) {
            ((FuncSwipe) funcSwipe).reset();
        }
        switch (SwipeLayout.popDirection) {
            case Gravity.LEFT:
                currentCloseAnim = closeInLeftAnim;
                currentShowAnim = showInLeftAnim;
                break;
            case Gravity.RIGHT:
                currentCloseAnim = closeInRightAnim;
                currentShowAnim = showInRightAnim;
                break;
        }
        context.getResources()
                .getIdentifier(currentShowAnim, "anim", context.getPackageName());
        context.getResources()
                .getIdentifier(currentCloseAnim, "anim", context.getPackageName());
        stopMainService(false);

    }

    /**
     * Reruns the full setup with init true, which attaches the fly-in listener and persists the
     * first-start flag.
     */
    protected void onNewLaunchIntent(Intent intent) {
        init(intent, true);
    }

    /**
     * Same reset as closeSwipe, but it sends no close broadcast and does not stop the service.
     */
    public void resetState() {
        boolean hasReset = false;
        if (FuncSwipe.currentPage != 0) {
            hasReset = true;
        }
        if (FoldState.broadcastEnabled) {
            FoldState.sendStateBroadcast(context);
        }
        FoldState.launchFlags = 0;
        FuncSwipe.currentPage = 0;
        if (hasReset) {
            ((FuncSwipe) funcSwipe).reset();
        }
        switch (SwipeLayout.popDirection) {
            case Gravity.LEFT:

                currentCloseAnim = closeInLeftAnim;
                currentShowAnim = showInLeftAnim;
                break;
            case Gravity.RIGHT:
                currentCloseAnim = closeInRightAnim;
                currentShowAnim = showInRightAnim;
                break;
        }
    }

    /**
     * Replays the start page's show animation without rebuilding views. setupViews must have run
     * first, since preferences and the side lists come from it.
     */
    public void onResumeLaunch(Intent intent) {
        if (intent != null) {
            launchIntent = intent;
        }
        // Takes only the saved page; the intent's defaultPage extra is not applied here.
        FoldState.launchFlags = preferences.getInt("defaultPage", 0);
        switch (FoldState.launchFlags) {
            case 0:
                leftSwipe.setVisibility(VISIBLE);
                rightSwipe.setVisibility(VISIBLE);
                updatePageAnimation(FoldState.launchFlags, true, null);
                rightSwipe.startAnimation(ResourceHelper.loadAnimation(context, currentShowAnim));
                leftSwipe.startAnimation(ResourceHelper.loadAnimation(context, currentShowAnim));
                break;
            case 1:
                leftSwipe.setVisibility(View.INVISIBLE);
                rightSwipe.setVisibility(View.INVISIBLE);
                updatePageAnimation(FoldState.launchFlags, true,
                        ResourceHelper.loadAnimation(context, currentShowAnim));
                break;
        }
    }

    /**
     * On a first run, the app scan (message 2, 1400 ms) runs before the service start (message 1,
     * 1500 ms), and any pending scan is dropped first so only one remains. Otherwise pending
     * update kills are processed.
     */
    public void onFirstStartChanged(boolean firstRun) {
        if (firstRun) {
            Message msg = messageHandler.obtainMessage(1);
            msg.arg1 = 1;
            messageHandler.sendMessageDelayed(msg, 1500);
            messageHandler.removeMessages(2);
            messageHandler.sendEmptyMessageDelayed(2, 1400);
        } else {
            killUpdateProcesses();
        }
    }

    /**
     * Starts the fly-in for up to the last three recommended views. Example: five views process
     * indexes 4, 3 and 2, and only index 2 also scales. With one view, index 0 scales. With two
     * views, neither scales.
     */
    public void showPendingViews() {
        List<View> hideViews = viewFactory.getRecomViews();
        // Without cached points nothing happens, and the pending lists keep their previous values.
        if (FoldState.pointCache != null) {
            pendingClickableViews = new ArrayList<View>();
            pendingViews = new ArrayList<View>();
            int maxHideNum = 3;
            int count = hideViews.size();
            int hideNum = Math.min(count, maxHideNum);
            int cleanupFootView = 0;
            // 从最后一个开始，最多处理hideNum个视图
            for (int i = count - 1; i >= count - hideNum; i--) {
                View vpending = hideViews.get(i);
                if (vpending.getTag() instanceof AppShortcutGridAdapter2.AppItemHolder
                        && FoldState.pointCache.get(((AppShortcutGridAdapter2.AppItemHolder) vpending.getTag()).packageName) != null) {
                    animateViewIn(vpending, (i == 0 && count == 1) || (i == 2));
                    pendingClickableViews.add(vpending);
                    // Clicks stay off until onFirstAnimationEnd turns them back on.
                    vpending.setClickable(false);
                    vpending.setLongClickable(false);
                } else {
                    // Views that cannot fly in are shown immediately and counted.
                    vpending.setVisibility(VISIBLE);
                    cleanupFootView++;
                }
            }

            // If every processed view was a non-app view such as the footer, or an app view
            // without a cached point, no translation starts
            // and endAnimationListener never fires. So the end step runs directly here. Example:
            // count 1 and that view is the footer gives hideNum 1 and cleanupFootView 1.
            if (cleanupFootView == hideNum) {
                onFirstAnimationEnd();
            }
        }
    }

    /**
     * update_info holds bit flags as a decimal string. Bit 4 asks to kill the game process, and
     * bit 2 asks to kill this process. Each bit is cleared and committed before its kill, so it is
     * not acted on again. Example: "6" stores 2 and kills the game, then stores 0 and kills this
     * process.
     */
    protected void killUpdateProcesses() {
        SharedPreferences prefs = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String updateInfo = prefs.getString("update_info", "0");
        // Defaults to "0", which skips both steps.
        int info = Integer.parseInt(updateInfo);
        if ((info & 4) != 0) {
            info = (info & ~4);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("update_info", String.valueOf(info));
            editor.commit();

            GameUtil util = GameUtil.getIntance();
            util.attachContext(context);
            int _pid = util.getGamePid();
            // Kills only when a positive pid is known.
            if (_pid > 0) {
                android.os.Process.killProcess(_pid);
            }
        }
        if ((info & 2) != 0) {
            SharedPreferences.Editor editor2 = prefs.edit();
            info = (info & ~2);
            editor2.putString("update_info", String.valueOf(info));
            editor2.commit();
            // commit writes synchronously, so the cleared flag is saved before this process ends.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 把广播中的点击坐标转换为按下/抬起事件交给closeSwipe
     */
    private BroadcastReceiver touchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Replays a tap at the broadcast coordinates on the close swipe. Missing extras put
            // the tap at 0,0.
            if (intent.getAction().equals(receiverContext.getPackageName() + "onclik")) {
                long dowTime = SystemClock.uptimeMillis();
                float x = intent.getFloatExtra("x", 0);
                float y = intent.getFloatExtra("y", 0);
                Log.v("SwipeView", "x:" + x + " y:" + y);
                // Actions 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP. Both events share the
                // down time, and each event is recycled after being delivered.
                MotionEvent downEvent = MotionEvent.obtain(dowTime, dowTime, 0, x, y, 0);
                long currentTime = SystemClock.uptimeMillis();
                MotionEvent upEvent = MotionEvent.obtain(dowTime, currentTime, 1, x, y, 0);
                closeSwipe.onTouchEvent(downEvent);
                closeSwipe.onTouchEvent(upEvent);
                downEvent.recycle();
                upEvent.recycle();
            }
        }
    };

    /**
     * Returns the intent stored by init or onResumeLaunch.
     */
    Intent getIntent() {
        return launchIntent;
    }

    /**
     * Returns the factory's cached root view instead of walking up the view hierarchy.
     */
    @Override
    public View getRootView() {
        return viewFactory.getRootView();
    }
}
