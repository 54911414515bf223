/*
 * Runs a swipe-in panel whose views all come from the shared SwipeFooterManager singleton: a top
 * row built from the full app list, a bottom row from RecommAdapter, left and right side pages
 * from SwipeAdapter, a close control and a page-switching swipe. onCreate builds the top and
 * bottom rows through setupPages(false), then a message posted 500 ms later fills the side pages,
 * starts LBService and binds a remote service; onNewIntent repeats setupPages(true) with the side
 * pages. A page switch plays a slide-out animation, and animationListener then slides in the page
 * chosen by FuncSwipe.currentPage. Static fields in FoldState, FuncSwipe and SwipeLayout carry the
 * current page, direction and delete mode between these steps, and broadcasts toggle delete icons
 * or replay taps on the close control.
 */
package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;

import com.android.ggapsvc.LBService;
import com.galtenor.cloneapp.CntServiceInterface2;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;

public class SwipeActivity extends Activity {

    /**
     * Set in setupPages from the intent's "DIRECTION" extra, or when that is absent from
     * FoldState.defaultMode (1 becomes 5, anything else becomes 3).
     */
    public static int direction;
    /**
     * Read from the "isHome" extra in onCreate and onNewIntent, defaulting to true.
     */
    public static boolean isHomeLaunch = true;//是否是从桌面进入
    /**
     * Stays null until initLayouts runs, which is why the receiver and onDestroy check it. Index 0
     * always holds the footer row added by refreshTopLayout.
     */
    private ArrayList<View> topViews;
    private ArrayList<View> bottomViews = new ArrayList<View>();
    private Context context;
    private RecommAdapter appAdapter;
    private View backButton;
    private int defaultPage;
    private boolean firstStart;
    /**
     * Static, so the views it hands out outlive a single activity instance. onCreate and onDestroy
     * detach its root view from any old parent for this reason.
     */
    private static SwipeFooterManager layoutFactory;
    private AppShortcutGridAdapter2 pageAdapter;
    private CloseSwipe closeSwipe;
    private SwipeLayout bottomLayout;
    private SwipeLayout leftLayout;
    private SwipeLayout rightLayout;
    private SwipeLayout topLayout;
    private SwipeLayout bottomSwipeLayout;
    private Intent launchIntent;
    private SharedPreferences preferences;

    /**
     * Animation resource names, resolved by name through ResourceHelper or getIdentifier. The
     * current pair is set from SwipeLayout.popDirection: 3 selects the "left" names and 5 the
     * "right" names.
     */
    private String showInLeftAnim = "showinleft";
    private String showInRightAnim = "showinright";
    private String closeInLeftAnim = "closeinleft";
    private String closeInRightAnim = "closeinright";
    private String currentShowAnim = showInLeftAnim;
    private String currentCloseAnim = closeInLeftAnim;
    /**
     * Set at the end of onCreate; onNewIntent ignores intents that arrive within 100 ms of it.
     */
    private long lastCreateTime = 0;
    /**
     * Attached to the slide-out animation in initBottomSwipe, so it runs once the old page has
     * left. Page 0 shows the top and bottom rows with a slide-in and hides the side pages. Page 1
     * hides both rows and lets applyAnimation show the side pages and slide them in. Any other
     * page value does nothing.
     */
    public Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            Animation slideIn = ResourceHelper.loadAnimation(context, currentShowAnim);
            switch (FuncSwipe.currentPage) {
                case 0:
                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    topLayout.startAnimation(slideIn);
                    bottomLayout.startAnimation(slideIn);
                    applyAnimation(FuncSwipe.currentPage, true, null);
                    break;
                case 1:
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    applyAnimation(FuncSwipe.currentPage, true, slideIn);
                    break;
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    /**
     * Registered in onCreate for three actions: the delete-mode action, the normal-mode action and
     * the package's version action. The first two also reset the close control.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // Delete mode sets broadcastEnabled, which makes the close control call
            // FoldState.startAddGame instead of finishing.
            if (FoldState.stateDele.equals(intent.getAction())) {
                FoldState.currentState = FoldState.stateDele;
                FoldState.broadcastEnabled = true;
                closeSwipe.reset();
                if (topViews != null) {
                    for (View v : topViews) {
                        showDeleteIcon(v);
                    }
                }
                if (bottomViews != null) {
                    for (View v : bottomViews) {
                        showDeleteIcon(v);
                    }
                }
            } else if (FoldState.stateNormal.equals(intent.getAction())) {
                FoldState.currentState = FoldState.stateNormal;
                FoldState.broadcastEnabled = false;
                closeSwipe.reset();
                if (topViews != null) {
                    for (View v : topViews) {
                        hideDeleteIcon(v);
                    }
                }
                if (bottomViews != null) {
                    for (View v : bottomViews) {
                        hideDeleteIcon(v);
                    }
                }
            } else if ((context.getPackageName() + VersionManager.actionSuffix).equals(intent.getAction())) {
                // A missing "type" extra reads as 0, and only STATUS_DOWNLOADING rebuilds the
                // rows.
                if (VersionManager.STATUS_DOWNLOADING == intent.getIntExtra("type", 0)) {//版本开始下载
                    refreshBottomLayout();
                    refreshTopLayout();
                    // The rebuilt rows are new views. Re-sending the delete action makes this same
                    // receiver run its delete branch again over them.
                    if (FoldState.currentState == FoldState.stateDele) {
                        Intent broadcastIntent = new Intent(FoldState.stateDele);
                        context.sendBroadcast(broadcastIntent);
                        closeSwipe.reset();
                    }
                }
            }
        }
    };
    /**
     * Static binder proxy set in onServiceConnected and cleared on disconnect or unbind. The
     * handler re-binds whenever it is null.
     */
    private static CntServiceInterface2 smtService = null;

    //绑定service
    private static ServiceConnection serviceConnection = null;

    /**
     * Message 1 is posted 500 ms after onCreate (arg1 0) and after onNewIntent (arg1 1). Only the
     * onCreate path fills the side pages here, because setupPages(false) skipped them. Both paths
     * start LBService with an explicit component and report action 4.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    int mode = msg.arg1;/*arg1==0 -> 'onCreate'; arg1 == 1 -> 'onNewIntent'*/
                    if (mode == 0) {
                        fillSideLayouts();

                        Animation slideIn = ResourceHelper.loadAnimation(context, currentShowAnim);
                        // With launchFlags 1 this slides the side pages in. With 0 it only hides
                        // them and the animation is ignored.
                        applyAnimation(FoldState.launchFlags, true, slideIn);
                    }

                    //启动后台 服务器
                    VersionManager vm = VersionManager.getInstance();
                    vm.setContext(SwipeActivity.this);
                    final Intent initIntent = new Intent(context.getPackageName() + ".action.smtmasrv");
                    initIntent.setComponent(new ComponentName(context.getPackageName(), LBService.class.getName()));
                    context.startService(initIntent);
                    vm.reportAction(4);

                    //绑定service
                    if (mode == 0 || smtService == null) {
                        bindSmtService();
                    }
                    break;
            }
        }
    };

    /*
     * 应用滑动效果
     * @param state
     */
    private void applyAnimation(int state, boolean isLeft, Animation anim) {
        // The side pages are null until fillSideLayouts runs, so calls made before it (such as
        // from setupPages(false)) do nothing.
        if (leftLayout == null || rightLayout == null) return;

        // State 0 only hides the side pages, and only when isLeft is true. State 1 always animates
        // the side pages. With isLeft false they keep their current visibility and just play anim,
        // which initBottomSwipe uses to slide them out.
        switch (state) {
            case 0:
                if (isLeft) {
                    leftLayout.setVisibility(View.GONE);
                    rightLayout.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (isLeft) {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    leftLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.VISIBLE);
                }
                leftLayout.startAnimation(anim);
                rightLayout.startAnimation(anim);
                break;
        }
    }

    /*
     * 隐藏删除快捷方式的入口
     * @param v
     */
    private void hideDeleteIcon(View v) {
        // The id is looked up by the name "iv_appdel" at run time. Views without that child are
        // left unchanged.
        View deleteIcon = v.findViewById(ResourceHelper.getResId(v.getContext(), "iv_appdel"));
        if (deleteIcon != null)
            deleteIcon.setVisibility(View.GONE);
    }


    /*
     * 读取设置并初始化各个页面
     * @param animation
     */
    private void setupPages(boolean animation) {
        // Reads its settings from FoldState's shared prefs. "gameCenterFirstStart" defaults to
        // true, so a fresh install takes the first-start branch below.
        preferences = FoldState.getExtractPrefs(context);
        firstStart = preferences.getBoolean("gameCenterFirstStart", true);

        FoldState.launchFlags = preferences.getInt("defaultPage", 0);
        FoldState.defaultMode = preferences.getInt("swipe_direction", FoldState.defaultMode);//提供用户选择的默认滑动模式
        // An absent extra (-1) is first copied into popDirection and then replaced. For example,
        // defaultMode 1 gives direction 5 and defaultMode 0 gives 3. An extra such as 5 is used as
        // is.
        direction = launchIntent.getIntExtra("DIRECTION", -1);//来自快捷方式的滑动模式
        SwipeLayout.popDirection = direction;
        if (direction == -1) {
            direction = FoldState.defaultMode;
            if (direction == 1) {
                direction = 5;
                SwipeLayout.popDirection = direction;
            } else {
                direction = 3;
                SwipeLayout.popDirection = direction;
            }
        }
        FoldState.launchCount = preferences.getInt("Coverage", FoldState.launchCount);
        // defaultPage comes from the "defaultPage" extra of the intent seen in onCreate; only 1
        // forces the side page.
        if (defaultPage == 1) {
            FoldState.launchFlags = 1;
        }

        // popDirection must already be set here, because initLayouts passes it to setItems on both
        // rows.
        initCloseSwipe();
        initLayouts();

        // 设置回退按钮
        backButton = layoutFactory.getMainLayout();
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FoldState.sendStateBroadcast(v.getContext()))
                    finish();
            }
        });
        // Only onNewIntent passes true. onCreate leaves the side pages to the delayed handler
        // message.
        if (animation) {
            fillSideLayouts();
        }
        initBottomSwipe();
        // The launch page is replaced by FuncSwipe's current page before the switch below reads
        // it.
        FoldState.launchFlags = FuncSwipe.currentPage;
        // On first start the flag is cleared and up to three of the last top views are made
        // invisible, never index 0. For example, five views hide indices 4, 3 and 2, while three
        // views hide only 2 and 1. No slide-in runs on this path.
        if (firstStart) {
            preferences.edit().putBoolean("gameCenterFirstStart", false).commit();
            int removeCount = 3;
            for (int i = topViews.size() - 1; i > 0 && removeCount > 0; i--) {
                topViews.get(i).setVisibility(View.INVISIBLE);
                removeCount--;
            }
        } else {
            // Directions other than 3 or 5 keep the previously chosen show animation.
            switch (SwipeLayout.popDirection) {
                case 3:
                    currentShowAnim = showInLeftAnim;
                    break;
                case 5:
                    currentShowAnim = showInRightAnim;
                    break;
            }
            switch (FoldState.launchFlags) {
                case 0:
                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    if (animation) applyAnimation(FoldState.launchFlags, true, null);
                    bottomLayout.startAnimation(ResourceHelper.loadAnimation(context, currentShowAnim));
                    topLayout.startAnimation(ResourceHelper.loadAnimation(context, currentShowAnim));
                    break;
                case 1:
                    // INVISIBLE rather than GONE keeps the rows' space in the layout while the
                    // side pages are shown.
                    topLayout.setVisibility(View.INVISIBLE);//INVISIBLE
                    bottomLayout.setVisibility(View.INVISIBLE);//INVISIBLE
                    if (animation) {
                        applyAnimation(FoldState.launchFlags, true, ResourceHelper.loadAnimation(context, currentShowAnim));
                    }
                    break;
            }
        }
    }


    /**
     * A "defSet" value of 0 or 2 unchecks apps by default. Any other value, including the unset
     * default -1, checks them. Each app's own boolean under its package name overrides that
     * default. MODE_MULTI_PROCESS is used from API 11 on.
     */
    private void countCheckedApps() {
        SharedPreferences preferences = context.getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int defSet = preferences.getInt("defSet", -1);
        if (defSet != 0 && defSet != 2) {
            checkedByDefault = true;
        } else {//默认不选
            checkedByDefault = false;
        }
        ArrayList<GaltenorAppInfo> allApps = InitialData.getActivityInstance(SwipeActivity.this).getAllAppList();
        if (allApps != null) {
            int count = 0;
            for (int i = 0; i < allApps.size(); i++) {
                if (preferences.getBoolean(allApps.get(i).getAppPackageName(), checkedByDefault)) {
                    count++;
                }
            }
        }

    }

    /*
     * 显示删除快捷方式的入口
     * @param v
     */
    private void showDeleteIcon(View v) {
        View deleteIcon = v.findViewById(ResourceHelper.getResId(v.getContext(), "iv_appdel"));
        if (deleteIcon != null)
            deleteIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Only records "guide_viewed" as true the first time; it shows no view itself.
     */
    private void showGuideOnce() {
        SharedPreferences sharedPreferences = getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean guideViewd = sharedPreferences.getBoolean("guide_viewed", false);
        if (!guideViewd) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("guide_viewed", true);
            editor.commit();
        }
    }

    /*
     * topLayout：应用的快捷方式
     * bottomLayout：推荐的快捷方式
     */
    private void initLayouts() {
        // Each call creates a new topViews list and a new RecommAdapter, while bottomViews is the
        // same list cleared and refilled. The adapter must exist before refreshBottomLayout runs.
        topLayout = (SwipeLayout) layoutFactory.getAppSwipe();
        bottomLayout = (SwipeLayout) layoutFactory.getRecomSwipe();
        topViews = new ArrayList<View>();
        appAdapter = new RecommAdapter();

        refreshBottomLayout();
        refreshTopLayout();
    }

    /*
     * 加载应用
     */
    private void refreshTopLayout() {
        // The footer row goes first, then one item view per adapter entry. The first-start loop in
        // setupPages relies on that footer sitting at index 0.
        topViews.clear();
        if (pageAdapter == null) {
            pageAdapter = new AppShortcutGridAdapter2(context);
        }
        loadAppList();
        layoutFactory.setRecomAdapter(pageAdapter);
        topViews.add(layoutFactory.getFooterView());//快捷方式的开始行
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            topViews.add(layoutFactory.getRecomItem(i));
        }//快捷方式集合
        topLayout.setItems(topViews, SwipeLayout.popDirection);
    }

    private void refreshBottomLayout() {
        bottomViews.clear();
        // init reloads the recommendation data, and the item count is taken from its inner adapter
        // after loading.
        appAdapter.init(context);
        layoutFactory.setAppAdapter(appAdapter);
        int count = appAdapter.adapter.getCount();
        for (int i = 0; i < count; i++) {
            bottomViews.add(layoutFactory.getAppItem(i));
        }
        bottomLayout.setItems(bottomViews, SwipeLayout.popDirection);
    }

    /*
     * 填充左右两侧的功能页
     */
    private void fillSideLayouts() {
        // Both side pages are emptied and refilled on each call: mode 0 feeds the left page and
        // mode 1 the right. For direction 3 the views are added last-first, so a count of 4 adds
        // items 3, 2, 1, 0. For direction 5 they are added in order. Any other direction leaves
        // both pages empty.
        leftLayout = (SwipeLayout) layoutFactory.getSet1Swipe();
        rightLayout = (SwipeLayout) layoutFactory.getSet2Swipe();

        final SwipeAdapter swipeAdapter = new SwipeAdapter(context, 0);
        leftLayout.removeAllViews();
        leftLayout.itemCount = swipeAdapter.getCount();
        leftLayout.layoutMode = 3;
        rightLayout.removeAllViews();
        rightLayout.itemCount = swipeAdapter.getCount();
        switch (SwipeLayout.popDirection) {
            case 3:
                for (int i = 0; i < swipeAdapter.getCount(); i++) {
                    View v = swipeAdapter.getView(swipeAdapter.getCount() - 1 - i, null, null);
                    leftLayout.addView(v);
                }

                final SwipeAdapter swipeAdapter1 = new SwipeAdapter(context, 1);
                for (int i = 0; i < swipeAdapter1.getCount(); i++) {
                    View v = swipeAdapter1.getView(swipeAdapter1.getCount() - 1 - i, null, null);
                    rightLayout.addView(v);
                }
                break;
            case 5:
                for (int i = 0; i < swipeAdapter.getCount(); i++) {
                    View v = swipeAdapter.getView(i, null, null);
                    leftLayout.addView(v);
                }

                final SwipeAdapter swipeAdapter2 = new SwipeAdapter(context, 1);
                for (int i = 0; i < swipeAdapter2.getCount(); i++) {
                    View v = swipeAdapter2.getView(i, null, null);
                    rightLayout.addView(v);
                }
                break;
        }


    }

    private void initBottomSwipe() {
        // getFuncSwipe must return a FuncSwipe for this cast. The listener receives the page being
        // left as an Integer.
        bottomSwipeLayout = (SwipeLayout) layoutFactory.getFuncSwipe();
        ((FuncSwipe) bottomSwipeLayout).keepBalance = false;
        bottomSwipeLayout.actionListener = new SwipeLayout.OnActionListener() {
            public void onAction(Object obj) {
                switch (SwipeLayout.popDirection) {
                    case 3:
                        currentCloseAnim = closeInLeftAnim;
                        currentShowAnim = showInLeftAnim;
                        break;
                    case 5:
                        currentCloseAnim = closeInRightAnim;
                        currentShowAnim = showInRightAnim;
                        break;
                }
                // The slide-out carries animationListener, which picks the incoming page from
                // FuncSwipe.currentPage when the animation ends.
                Animation slideOut = ResourceHelper.loadAnimation(context, currentCloseAnim);
                slideOut.setAnimationListener(animationListener);
                int state = (Integer) obj;
                switch (state) {
                    // Leaving state 0 slides the side pages out without changing their visibility.
                    // Leaving state 1 slides the top and bottom rows out.
                    case 0:
                        applyAnimation(1, false, slideOut);
                        break;
                    case 1:
                        topLayout.startAnimation(slideOut);
                        bottomLayout.startAnimation(slideOut);
                        break;
                }
            }
        };

    }

    private static boolean checkedByDefault = true;

    private void initCloseSwipe() {
        // In delete mode a tap on the close control starts FoldState.startAddGame; otherwise it
        // closes the activity.
        closeSwipe = (CloseSwipe) layoutFactory.getCloseSwipe();
        closeSwipe.actionListener = new SwipeLayout.OnActionListener() {
            public void onAction(Object obj) {
                if (FoldState.broadcastEnabled) {
                    FoldState.startAddGame(context);
                } else {
                    finish();
                }
            }
        };
        // actionReceiver is registered before setupPages runs, so this broadcast returns every
        // setup to normal mode with delete icons hidden.
        Intent intent = new Intent(FoldState.stateNormal);//默认情况下，不显示删除x
        context.sendBroadcast(intent);
    }

    /*
     * 加载数据
     */
    private void loadAppList() {
        pageAdapter.setApps(InitialData.getActivityInstance(SwipeActivity.this).getAllAppList());
    }


    private void bindSmtService() {
        // Nothing is bound when "bg_running" is false; it defaults to true. The application
        // context holds the binding, so it is not tied to this activity instance.
        SharedPreferences shareP = getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS);
        boolean isBgRunning = shareP.getBoolean("bg_running", true);
        if (isBgRunning) {
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        smtService = CntServiceInterface2.CntServiceStub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        smtService = null;
                    }

                };
            }
            Intent it = new Intent("com.galtenor.kxqp.action.SmtServService");
            it.setComponent(new ComponentName(getPackageName(), "com.galtenor.cloneapp.SmtServService"));
            getApplicationContext().bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSmtService() {
        // Unbinds only after a binder has arrived. Both statics are then cleared, so the next bind
        // builds a new connection.
        if (serviceConnection != null && smtService != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            smtService = null;
        }
    }

    @Override
    public void finish() {
        // Resets the static page state so the next launch starts on page 0. The exit transition
        // follows popDirection, and a name that cannot be resolved gives id 0.
        super.finish();
        FoldState.launchFlags = 0;
        FuncSwipe.currentPage = 0;
        switch (SwipeLayout.popDirection) {
            case 3:
                currentCloseAnim = closeInLeftAnim;
                currentShowAnim = showInLeftAnim;
                break;
            case 5:
                currentCloseAnim = closeInRightAnim;
                currentShowAnim = showInRightAnim;
                break;
        }
        // Resource names are resolved in the "anim" type of this package at run time.
        int showId = context.getResources().getIdentifier(currentShowAnim, "anim", context.getPackageName());
        int closeId = context.getResources().getIdentifier(currentCloseAnim, "anim", context.getPackageName());
        overridePendingTransition(showId, closeId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context and layoutFactory must be set before anything else, since every later step reads
        // them.
        super.onCreate(savedInstanceState);
        context = this;
        layoutFactory = SwipeFooterManager.getInstance();
        layoutFactory.setContext(this);
        showGuideOnce();
        // requestWindowFeature must run before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = layoutFactory.getRootView();
        // The shared root view may still hang on an earlier instance's window. Detaching it first
        // avoids adding one view to two parents.
        if (rootView.getParent() != null && (rootView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        setContentView(rootView);

        defaultPage = getIntent().getIntExtra("defaultPage", -1);
        SwipeServicer.start(context);
        launchIntent = getIntent();
        IntentFilter filter = new IntentFilter(FoldState.stateDele);
        filter.addAction(FoldState.stateNormal);
        filter.addAction(context.getPackageName() + VersionManager.actionSuffix);
        registerReceiver(actionReceiver, filter);

        isHomeLaunch = getIntent().getBooleanExtra("isHome", true);

        // Runs without side pages. The delayed message fills them, starts the service and binds.
        setupPages(false);
        android.os.Message msg = handler.obtainMessage(1);
        msg.arg1 = 0;
        handler.sendMessageDelayed(msg, 500);

        lastCreateTime = System.currentTimeMillis();
        countCheckedApps();

        PackageManager pkm = context.getPackageManager();
        try {
            Intent facebook = pkm.getLaunchIntentForPackage("com.facebook.katana");
        } catch (Exception ee) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View rootView = layoutFactory.getRootView();
        if (rootView.getParent() != null && (rootView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        unregisterReceiver(actionReceiver);
        if (appAdapter != null) appAdapter.release(context);
        if (topViews != null) {//release icon bitmap
            for (View v : topViews) {
                if (v.getTag() instanceof ItemHolder.IconHolder) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ((ItemHolder.IconHolder) (v.getTag())).icon.getDrawable();
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        if (bottomViews != null) {
            for (View v : bottomViews) {
                if (v.getTag() instanceof ItemHolder.IconHolder) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ((ItemHolder.IconHolder) (v.getTag())).icon.getDrawable();
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        if (topViews != null)
            topViews.clear();
        if (bottomViews != null)
            bottomViews.clear();
        int process_level = 0;
        SharedPreferences prf = getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // "update_info" holds an integer as a string and defaults to "0"; a non-numeric value
        // throws. For example, "6" has both bits set: the 0x4 branch stores "2" and ends the game
        // process if its pid is above 0, then the 0x2 branch stores "0".
        process_level = Integer.parseInt(prf.getString("update_info", "0"));
        if ((process_level & 0x4) != 0) {
            process_level &= ~0x4;
            SharedPreferences.Editor editor = prf.edit();
            editor.putString("update_info", String.valueOf(process_level));
            editor.commit();
            GameUtil gnb = GameUtil.getIntance();
            gnb.attachContext(this);
            int game_pid = gnb.getGamePid();
            if (game_pid > 0) {
                android.os.Process.killProcess(game_pid);
            }
        }
        // Killing this process here ends onDestroy, so unbindSmtService below is reached only when
        // bit 0x2 is clear.
        if ((process_level & 0x2) != 0) {
            SharedPreferences.Editor editor = prf.edit();
            process_level &= ~0x2;
            editor.putString("update_info", String.valueOf(process_level));
            editor.commit();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        unbindSmtService();
    }

    @Override
    protected void onNewIntent(Intent Intent) {
        super.onNewIntent(Intent);
        launchIntent = Intent;
        context = this;
        isHomeLaunch = getIntent().getBooleanExtra("isHome", true);
        long currTime = System.currentTimeMillis();
        // Intents within 100 ms of onCreate are dropped, since onCreate has just built the pages.
        // Later ones rebuild them with the side pages and post message 1 with arg1 1.
        if (Math.abs(currTime - lastCreateTime) > 100) {
            setupPages(true);
            android.os.Message msg = handler.obtainMessage(1);
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // touchReceiver is registered here and removed in onStop, so replayed taps are handled
        // only while the activity is started.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + "onclik");
        registerReceiver(touchReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(touchReceiver);
        super.onStop();
    }

    /**
     * Turns a broadcast with "x" and "y" extras into a down event and an up event at the same
     * point, fed straight to the close control as a tap. Missing extras place the tap at 0,0. Both
     * events are recycled after use.
     */
    private BroadcastReceiver touchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(context.getPackageName() + "onclik")) {
                long downTime = SystemClock.uptimeMillis();
                float x = intent.getFloatExtra("x", 0.0f);
                float y = intent.getFloatExtra("y", 0.0f);
                MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
                long upTime = SystemClock.uptimeMillis();
                MotionEvent upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);
                closeSwipe.onTouchEvent(downEvent);
                closeSwipe.onTouchEvent(upEvent);
                downEvent.recycle();
                upEvent.recycle();
            }
        }
    };
}
