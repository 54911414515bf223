/*
 * Runs a long-lived Android service that puts overlay windows on top of other apps through the
 * WindowManager as system-alert windows: small transparent corner buttons, a full-screen swipe
 * view hosted by SwipeView, and a splash window. Callers control it with start intents.
 * onStartCommand dispatches on the intent action, and helper methods build, rebuild or toggle each
 * overlay kind. View lists, visibility flags and listeners are static, so they survive a service
 * instance and are shared with code that reads them directly. onCreate schedules a keep-alive
 * timer, binds SmtCntService after a delay, registers a dismiss receiver and goes foreground, and
 * onDestroy cancels the timer, removes the corner buttons and unbinds.
 */
package com.galtenor.kxqp.swipe;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galtenor.cloneapp.CntServiceInterface;
import com.galtenor.cloneapp.SmtCntService;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SwipeServicer extends Service
{
    /**
     * Each list holds the views currently added to the WindowManager for one overlay kind. The
     * builders remove every listed view before clearing and refilling the list, so a view must
     * stay in its list to be removed later.
     */
    public static ArrayList<View> floatViews = new ArrayList();
    public static ArrayList<View> screenViews = new ArrayList();
    public static ArrayList<View> splashViews = new ArrayList();
    /**
     * Filled by addListener. notifyListeners calls every listener on each shown or hidden change
     * from a swpmain intent, and a listener that throws is skipped without stopping the rest.
     */
    private static ArrayList<SwipeStateListener> listeners = new ArrayList();
    private static SwipeView swipeView;
    /**
     * Last requested visibility of the swipe screen. onStartCommand resyncs it from the real view
     * visibility when it already equals the requested state.
     */
    private static boolean shown = false;
    private static boolean splashShown = false;
    /**
     * Makes only the first deferred splash hide wait 150 ms; every later one waits 50 ms.
     */
    private static boolean firstDelay = true;
    /**
     * Set to the service instance in onCreate. Static methods such as setScreenVisible, and the
     * keep-alive task, dereference it, so they must not run before the first onCreate.
     */
    private static Context appContext;
    /**
     * Reset to false at the end of every swpmain request. While it is true, a hide request skips
     * closeSwipe.
     */
    private static boolean suppressClose = false;
    /**
     * Set on the first shown launch, so later show requests can resume the swipe view instead of
     * relaunching it.
     */
    private static boolean swipeStarted = false;
    /**
     * Mirrors the "guide_viewed" preference. onCreate loads it and markGuideViewed sets it true.
     */
    public static boolean guideViewed = true;
    /**
     * One connection object is created and reused across binds. unbindCntService resets both
     * fields to null, so the next bind creates a fresh connection.
     */
    private static ServiceConnection cntConnection = null;
    private static CntServiceInterface cntService = null;
    private SharedPreferences prefs;
    private WindowManager windowManager;
    private View floatView;
    private WindowManager.LayoutParams mBaseParams;
    private View splashView;
    private OverView overView;
    private IBinder binder = new LocalBinder();
    private Timer timer;
    private List<String> homePackages;
    final int stateHidden = 0;
    final int stateShown = 1;
    /**
     * Message 0 shows the corner buttons again and is posted 3 s after a dismiss broadcast.
     * Message 1 binds SmtCntService and is posted 3 s after onCreate. Case 1 breaks out of the
     * switch to reach the bind call, while any other value returns.
     */
    Handler uiHandler = new Handler()
    {
        public void handleMessage(Message paramAnonymousMessage)
        {
            super.handleMessage(paramAnonymousMessage);
            switch (paramAnonymousMessage.what)
            {
                default:
                    return;
                case 0:
                    SwipeServicer.this.showFloatViews();
                    return;
                case 1:
            }
            SwipeServicer.this.bindCntService();
        }
    };
    private int dimenId;
    private int btnWidth1;
    private int btnHeight1;
    private int btnWidth2;
    private int btnHeight2;
    /**
     * Handles the "<package>disappear" broadcast by hiding the corner buttons and queueing message
     * 0, so they come back 3 s later. It returns early while windowManager is still null, which is
     * the case until some overlay window has been added.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
            if (paramAnonymousIntent.getAction().equals(paramAnonymousContext.getPackageName() + "disappear"))
            {
                if (SwipeServicer.this.windowManager == null) {
                    return;
                }
                SwipeServicer.this.hideFloatViews();
                SwipeServicer.this.uiHandler.sendEmptyMessageDelayed(0, 3000L);
            }
        }
    };
    /**
     * Tracks corner-button visibility so flw intents toggle them only when the requested state
     * differs.
     */
    boolean overlayVisible = true;

    /**
     * Creates the shared SwipeView on the first call and otherwise hands the new intent to the
     * existing one. Modes other than 0, 1 and 2 do nothing and leave swipeView as it was.
     */
    private void prepareSwipeView(int paramInt, Intent paramIntent)
    {
        switch (paramInt)
        {
            case 0:
            case 1:
            case 2:
                if (swipeView == null)
                {
                    swipeView = new SwipeView(appContext, paramIntent);
                    return;
                }
                swipeView.onNewLaunchIntent(paramIntent);
                return;
            default:
                return;
        }
    }

    /**
     * Starts the service with no action. That lands in the final branch of onStartCommand, which
     * rebuilds the corner buttons.
     */
    public static void start(Context paramContext)
    {
        Intent localIntent = new Intent();
        localIntent.setClass(paramContext, SwipeServicer.class);
        paramContext.startService(localIntent);
    }

    /**
     * Adds two transparent buttons at the bottom-right corner (gravity 85 is Gravity.BOTTOM |
     * Gravity.RIGHT): first with the w_bt/h_bt size, then with the w_bt2/h_bt2 size. One params
     * object can be reused because addFloatView copies its width, height and gravity into new
     * params. updateFloatViews must load the sizes first.
     */
    private void addBottomRightViews(WindowManager.LayoutParams paramLayoutParams)
    {
        paramLayoutParams.width = this.btnWidth1;
        paramLayoutParams.height = this.btnHeight1;
        paramLayoutParams.gravity = 85;
        addFloatView(paramLayoutParams);
        paramLayoutParams.width = this.btnWidth2;
        paramLayoutParams.height = this.btnHeight2;
        paramLayoutParams.gravity = 85;
        addFloatView(paramLayoutParams);
    }

    /**
     * ArrayList.add keeps duplicates, so a listener added twice is notified twice until it is
     * removed twice.
     */
    public static void addListener(SwipeStateListener paramListener)
    {
        listeners.add(paramListener);
    }

    /**
     * Static variant of showScreen for outside callers. It switches the screen views between
     * VISIBLE (0) and GONE (8), and on hide it broadcasts "<package>.action.close" limited to this
     * package. Unlike showScreen, it never starts the activity or rebuilds the corner buttons.
     */
    public static void setScreenVisible(boolean paramBoolean)
    {
        Iterator localIterator = screenViews.iterator();
        while (localIterator.hasNext()) {
            ((View)localIterator.next()).setVisibility(paramBoolean ? 0 : 8);
        }
        if (!paramBoolean)
        {
            Intent localIntent = new Intent(appContext.getPackageName() + ".action.close");
            localIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(localIntent);
        }
        shown = paramBoolean;
    }

    /**
     * Toggles the screen views, then handles side effects. On show, it launches SwipeMainActivity
     * in a new task (268435456 is FLAG_ACTIVITY_NEW_TASK) with the current time, and rebuilds the
     * corner buttons. On hide, it sends the package-local close broadcast only when
     * paramFinishActivity is true.
     */
    private void showScreen(boolean paramShow, boolean paramFinishActivity)
    {
        Iterator localIterator = screenViews.iterator();
        while (localIterator.hasNext()) {
            ((View)localIterator.next()).setVisibility(paramShow ? 0 : 8);
        }
        if (paramShow)
        {
            // The flag must be read before markGuideViewed writes it. This way the very first show
            // only records the guide as seen and starts no activity, and every later show starts
            // it.
            boolean bool = appContext.getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("guide_viewed", false);
            markGuideViewed();
            if (bool)
            {
                Intent localIntent = new Intent(appContext, SwipeMainActivity.class);
                localIntent.putExtra("start_time", System.currentTimeMillis());
                localIntent.setFlags(268435456);
                appContext.startActivity(localIntent);
            }
        }
        else if (paramFinishActivity)
        {
            Intent localIntent = new Intent(appContext.getPackageName() + ".action.close");
            localIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(localIntent);
        }
        if (paramShow) {
            updateFloatViews();
        }
        shown = paramShow;
    }

    public static boolean isShown()
    {
        return shown;
    }

    /**
     * Mirror of addBottomRightViews for the bottom-left corner; gravity 83 is Gravity.BOTTOM |
     * Gravity.LEFT.
     */
    private void addBottomLeftViews(WindowManager.LayoutParams paramLayoutParams)
    {
        paramLayoutParams.width = this.btnWidth1;
        paramLayoutParams.height = this.btnHeight1;
        paramLayoutParams.gravity = 83;
        addFloatView(paramLayoutParams);
        paramLayoutParams.width = this.btnWidth2;
        paramLayoutParams.height = this.btnHeight2;
        paramLayoutParams.gravity = 83;
        addFloatView(paramLayoutParams);
    }

    public static void removeListener(SwipeStateListener paramListener)
    {
        listeners.remove(paramListener);
    }

    /**
     * Removes and forgets any earlier splash windows, then inflates activity_splash by resource
     * name. If a dr_bg2 drawable exists, it becomes the background of the overview child. The new
     * view is not added to the screen yet, so addSplashWindow has to follow.
     */
    private void createSplash()
    {
        new WindowManager.LayoutParams();
        if (this.windowManager != null)
        {
            Iterator localIterator = splashViews.iterator();
            while (localIterator.hasNext()) {
                this.windowManager.removeView((View)localIterator.next());
            }
        }
        splashViews.clear();
        this.splashView = LayoutInflater.from(appContext).inflate(appContext.getResources().getIdentifier("activity_splash", "layout", appContext.getPackageName()), null);
        this.overView = ((OverView)this.splashView.findViewById(appContext.getResources().getIdentifier("overview", "id", appContext.getPackageName())));
        int drawableId = appContext.getResources().getIdentifier("dr_bg2", "drawable", appContext.getPackageName());
        if (drawableId != 0) {
            Versioning.setBackgroundDrawable(drawableId, this.overView, appContext);
        }
    }

    /**
     * Each call creates a new FloatView, records it in floatViews and adds it as a system-alert
     * window (type 2003, format 1 is RGBA_8888). Flags 40 are FLAG_NOT_FOCUSABLE |
     * FLAG_NOT_TOUCH_MODAL, so touches outside the button still reach the app below. The floatView
     * and mBaseParams fields are overwritten on every call, so only the last button stays
     * referenced there. The gravity is stored as the view's tag.
     */
    private void addFloatView(WindowManager.LayoutParams paramLayoutParams)
    {
        this.floatView = new FloatView(getApplicationContext());
        floatViews.add(this.floatView);
        this.windowManager = ((WindowManager)getApplicationContext().getSystemService("window"));
        this.mBaseParams = new WindowManager.LayoutParams();
        this.mBaseParams.type = 2003;
        this.mBaseParams.format = 1;
        this.mBaseParams.flags = 40;
        this.mBaseParams.width = paramLayoutParams.width;
        this.mBaseParams.height = paramLayoutParams.height;
        this.mBaseParams.gravity = paramLayoutParams.gravity;
        this.floatView.setBackgroundColor(getResources().getColor(getResources().getIdentifier("transparent", "color", getPackageName())));
        this.windowManager.addView(this.floatView, this.mBaseParams);
        this.floatView.setTag(Integer.valueOf(paramLayoutParams.gravity));
    }

    /**
     * Listener exceptions are caught and dropped, so one failing listener cannot stop the others
     * or abort the visibility change that follows in onStartCommand.
     */
    private void notifyListeners(boolean paramBoolean)
    {
        Iterator localIterator = listeners.iterator();
        while (localIterator.hasNext())
        {
            SwipeStateListener localListener = (SwipeStateListener)localIterator.next();
            try
            {
                localListener.onSwipeStateChanged(paramBoolean);
            }
            catch (Exception localException) {}
        }
    }

    /**
     * Adds the splash as a centred (gravity 17) system-alert window that spans the display width
     * and the display height minus the status bar, with y set to the status bar height. For
     * example, a 1080x1920 display with a 60 px status bar gives a 1080x1860 window with y = 60.
     */
    private void addSplashWindow()
    {
        splashViews.add(this.splashView);
        if (this.windowManager == null) {
            this.windowManager = ((WindowManager)getApplicationContext().getSystemService("window"));
        }
        this.mBaseParams = new WindowManager.LayoutParams();
        this.mBaseParams.type = 2003;
        this.mBaseParams.format = 1;
        this.mBaseParams.flags = 40;
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        int widthPixels = localDisplayMetrics.widthPixels;
        int heightPixels = localDisplayMetrics.heightPixels;
        int statusBarHeight = FloatView.getStatusBarHeight();
        this.mBaseParams.x = 0;
        this.mBaseParams.y = statusBarHeight;
        this.mBaseParams.width = localDisplayMetrics.widthPixels;
        this.mBaseParams.height = (heightPixels - statusBarHeight);
        this.mBaseParams.gravity = 17;
        this.windowManager.addView(this.splashView, this.mBaseParams);
    }

    /**
     * A hide while the splash is marked shown is deferred: 150 ms the first time and 50 ms after
     * that. The deferred step then hides each splash view and the swipe screen without sending the
     * close broadcast. Every other call sets the splash visibility at once. splashShown is updated
     * synchronously at the end, before any delayed runnable runs.
     */
    private void setSplashVisible(boolean paramBoolean)
    {
        if ((!paramBoolean) && (splashShown))
        {
            int delay = 50;
            if (firstDelay)
            {
                firstDelay = false;
                delay = 150;
            }
            this.uiHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Iterator localIterator = SwipeServicer.splashViews.iterator();
                    while (localIterator.hasNext())
                    {
                        View localView = (View)localIterator.next();
                        // Runs once per splash view, so with the single splash view that
                        // onStartCommand creates, showScreen is called once.
                        SwipeServicer.this.showScreen(false, false);
                        localView.setVisibility(8);
                        SwipeServicer.splashShown = false;
                    }
                }
            }, delay);
        }
        else
        {
            Iterator localIterator = splashViews.iterator();
            while (localIterator.hasNext()) {
                ((View)localIterator.next()).setVisibility(paramBoolean ? 0 : 8);
            }
        }
        if (paramBoolean) {
            // the splash hides itself again shortly after being shown
            this.uiHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    Iterator localIterator = SwipeServicer.splashViews.iterator();
                    while (localIterator.hasNext())
                    {
                        View localView = (View)localIterator.next();
                        SwipeServicer.this.showScreen(false, false);
                        localView.setVisibility(8);
                        SwipeServicer.splashShown = false;
                    }
                }
            }, 400L);
        }
        splashShown = paramBoolean;
    }

    /**
     * Replaces the screen window with the SwipeView root view. It removes the old screen views,
     * tints the root with the c_screen color, and adds it bottom-aligned (gravity 80) at full
     * width and display height minus status bar height. swipeView must already exist, so
     * prepareSwipeView has to run first.
     */
    private void addScreenWindow()
    {
        if (this.windowManager == null) {
            this.windowManager = ((WindowManager)getApplicationContext().getSystemService("window"));
        }
        if (this.windowManager != null)
        {
            Iterator localIterator = screenViews.iterator();
            while (localIterator.hasNext()) {
                this.windowManager.removeView((View)localIterator.next());
            }
        }
        screenViews.clear();
        View localView = swipeView.getRootView();
        localView.setBackgroundColor(getResources().getColor(getResources().getIdentifier("c_screen", "color", getPackageName())));
        screenViews.add(localView);
        this.mBaseParams = new WindowManager.LayoutParams();
        this.mBaseParams.type = 2003;
        this.mBaseParams.format = 1;
        this.mBaseParams.flags = 40;
        if (Build.VERSION.SDK_INT >= 19) {}
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        int widthPixels = localDisplayMetrics.widthPixels;
        int heightPixels = localDisplayMetrics.heightPixels;
        int statusBarHeight = FloatView.getStatusBarHeight();
        this.mBaseParams.width = localDisplayMetrics.widthPixels;
        this.mBaseParams.height = (heightPixels - statusBarHeight);
        this.mBaseParams.gravity = 80;
        this.windowManager.addView(swipeView.getRootView(), this.mBaseParams);
    }

    /**
     * Reloads the four button sizes from dimension resources, falling back to 300 px wide and 60
     * px high when a name is missing. It then removes and rebuilds every corner button. Both
     * preference values are copied into the static FoldState fields, and the stored value wins
     * over the current one when present. prefs is set in onCreate, so this must run after it.
     */
    private void updateFloatViews()
    {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        this.dimenId = getResources().getIdentifier("w_bt", "dimen", getPackageName());
        this.btnWidth1 = this.dimenId != 0 ? getResources().getDimensionPixelOffset(this.dimenId) : 300;
        this.dimenId = getResources().getIdentifier("h_bt", "dimen", getPackageName());
        this.btnHeight1 = this.dimenId != 0 ? getResources().getDimensionPixelOffset(this.dimenId) : 60;
        this.dimenId = getResources().getIdentifier("w_bt2", "dimen", getPackageName());
        this.btnWidth2 = this.dimenId != 0 ? getResources().getDimensionPixelOffset(this.dimenId) : 300;
        this.dimenId = getResources().getIdentifier("h_bt2", "dimen", getPackageName());
        this.btnHeight2 = this.dimenId != 0 ? getResources().getDimensionPixelOffset(this.dimenId) : 60;
        if (this.windowManager != null)
        {
            Iterator localIterator = floatViews.iterator();
            while (localIterator.hasNext()) {
                this.windowManager.removeView((View)localIterator.next());
            }
        }
        floatViews.clear();
        FoldState.launchCount = this.prefs.getInt("Coverage", FoldState.launchCount);
        switch (FoldState.launchCount)
        {
            // coverage mode 2 adds no float views
            case 2:
                break;
            default:
                // swipe_direction 0 gives left buttons, 1 gives right buttons and 2 gives both
                // sides (four buttons). Any other value leaves floatViews empty.
                FoldState.defaultMode = this.prefs.getInt("swipe_direction", FoldState.defaultMode);
                switch (FoldState.defaultMode)
                {
                    case 0:
                        addBottomLeftViews(localLayoutParams);
                        return;
                    case 1:
                        addBottomRightViews(localLayoutParams);
                        return;
                    case 2:
                        addBottomRightViews(localLayoutParams);
                        addBottomLeftViews(localLayoutParams);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Collects the package name of every activity that answers the HOME intent. Flag 65536 is
     * MATCH_DEFAULT_ONLY, so only activities in the default category count. A package with several
     * home activities appears once per activity.
     */
    private List<String> loadHomePackages()
    {
        ArrayList localArrayList = new ArrayList();
        PackageManager localPackageManager = getPackageManager();
        Intent localIntent = new Intent("android.intent.action.MAIN");
        localIntent.addCategory("android.intent.category.HOME");
        Iterator localIterator = localPackageManager.queryIntentActivities(localIntent, 65536).iterator();
        while (localIterator.hasNext())
        {
            ResolveInfo localResolveInfo = (ResolveInfo)localIterator.next();
            localArrayList.add(localResolveInfo.activityInfo.packageName);
            System.out.println(localResolveInfo.activityInfo.packageName);
        }
        return localArrayList;
    }

    /**
     * Binds through the application context with flag 1 (BIND_AUTO_CREATE), reusing the static
     * connection. On connect, the binder is wrapped into cntService. On disconnect, cntService is
     * cleared and SmtCntService is started again.
     */
    private void bindCntService()
    {
        if (cntConnection == null) {
            cntConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
                {
                    SwipeServicer.cntService = CntServiceInterface.CntHelperStub.asInterface(paramAnonymousIBinder);
                }

                public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
                {
                    SwipeServicer.cntService = null;
                    Intent localIntent = new Intent("com.galtenor.kxqp.action.SmtCntService");
                    localIntent.setComponent(new ComponentName(SwipeServicer.appContext, SmtCntService.class));
                    SwipeServicer.this.startService(localIntent);
                }
            };
        }
        Intent localIntent = new Intent("com.galtenor.kxqp.action.SmtCntService");
        localIntent.setComponent(new ComponentName(appContext, SmtCntService.class));
        getApplicationContext().bindService(localIntent, cntConnection, 1);
    }

    private void unbindCntService()
    {
        // Unbinds only after the connection has delivered a service. If a bind is pending but not
        // yet connected, the connection is kept and reused by the next bind.
        if ((cntConnection == null) || (cntService == null)) {
            return;
        }
        getApplicationContext().unbindService(cntConnection);
        cntConnection = null;
        cntService = null;
    }

    /**
     * Changes only visibility. The windows stay added, so showFloatViews can bring them back
     * without rebuilding them.
     */
    private void hideFloatViews()
    {
        Iterator localIterator = floatViews.iterator();
        while (localIterator.hasNext()) {
            ((View)localIterator.next()).setVisibility(8);
        }
        this.overlayVisible = false;
    }

    private void showFloatViews()
    {
        Iterator localIterator = floatViews.iterator();
        while (localIterator.hasNext()) {
            ((View)localIterator.next()).setVisibility(0);
        }
        this.overlayVisible = true;
    }

    private void markGuideViewed()
    {
        // Multi-process mode from API 11 onward lets the app's other processes read the updated
        // flag. commit writes it synchronously, and only when it is not already set.
        SharedPreferences localSharedPreferences = appContext.getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        if (!localSharedPreferences.getBoolean("guide_viewed", false))
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            localEditor.putBoolean("guide_viewed", true);
            localEditor.commit();
        }
        guideViewed = true;
    }

    /**
     * Every binding client receives the same LocalBinder, whose runService does no work.
     */
    public IBinder onBind(Intent paramIntent)
    {
        return this.binder;
    }

    /**
     * mode 4 is MODE_MULTI_PROCESS, used for the final guide_viewed read.
     */
    public void onCreate()
    {
        int mode = 4;
        super.onCreate();
        // appContext must be set first, because the timer task, the notification builder and the
        // static helpers all use it.
        appContext = this;
        if (this.timer == null)
        {
            this.timer = new Timer();
            // First keep-alive run after 60 s, then every 420 s (seven minutes), on the Timer's
            // own thread.
            this.timer.scheduleAtFixedRate(new KeepAliveTask(), 60000L, 420000L);
        }
        // Dropping any pending message 1 before posting a new one keeps repeated creations to a
        // single bind 3 s later.
        this.uiHandler.removeMessages(1);
        this.uiHandler.sendEmptyMessageDelayed(1, 3000L);
        this.prefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        this.homePackages = loadHomePackages();
        IntentFilter localIntentFilter = new IntentFilter(getPackageName() + "disappear");
        registerReceiver(this.dismissReceiver, localIntentFilter);
        // Goes foreground with id 20732 only when a notification was built. A failure is printed
        // and the service carries on.
        Notification localNotification = NotificationHelper.buildNotification(appContext);
        if (localNotification != null)
        {
            try
            {
                startForeground(20732, localNotification);
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
            }
        }
        Intent localIntent = new Intent("com.galtenor.kxqp.action.srvready");
        localIntent.setComponent(new ComponentName(appContext.getPackageName(), "com.galtenor.cloneapp.SmtServService"));
        localIntent.putExtra("src", 1);
        appContext.startService(localIntent);
        guideViewed = appContext.getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? 0 : mode).getBoolean("guide_viewed", false);
    }

    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.dismissReceiver);
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
        Iterator localIterator;
        if ((this.windowManager != null) && (floatViews != null))
        {
            localIterator = floatViews.iterator();
            while (localIterator.hasNext()) {
                this.windowManager.removeView((View)localIterator.next());
            }
        }
        if (floatViews != null) {
            floatViews.clear();
        }
        unbindCntService();
    }

    /**
     * Dispatches on the intent action. A null intent or an unknown action rebuilds the corner
     * buttons. swpsrv builds them only when none exist and returns 1 (START_STICKY) directly,
     * while every other branch returns the superclass result.
     */
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        String action;
        if (paramIntent == null) {
            action = null;
        } else {
            action = paramIntent.getAction();
        }
        if ((action != null) && (action.equals("com.galtenor.kxqp.action.swpsrv")))
        {
            if (floatViews.size() == 0) {
                updateFloatViews();
            }
            return 1;
        }
        if ((action != null) && (action.equals("com.galtenor.kxqp.action.flw")))
        {
            // show defaults to true, and the corner buttons are built first if none exist, so a
            // hide request on an empty list builds the buttons and then hides them.
            boolean show = paramIntent.getBooleanExtra("show", true);
            if (floatViews.size() < 1) {
                updateFloatViews();
            }
            if ((show) && (!this.overlayVisible)) {
                showFloatViews();
            } else if ((!show) && (this.overlayVisible)) {
                hideFloatViews();
            }
        }
        else if ((action != null) && (action.equals("com.galtenor.kxqp.action.swpmain")))
        {
            boolean show = paramIntent.getBooleanExtra("show", true);
            boolean restore = paramIntent.getBooleanExtra("restore", false);
            boolean finishActivity = paramIntent.getBooleanExtra("finish_activity", true);
            boolean cleanStart = paramIntent.getBooleanExtra("cleanStart", false);
            // Resolves direction and mode. Without a DIRECTION extra, mode comes from
            // swipe_direction and direction is 3 for mode 0 or unknown modes, 5 for mode 1, and
            // the current SwipeView.direction for mode 2. With an extra, mode is 0 when direction
            // is 3, otherwise 1. For example, DIRECTION=5 gives mode 1 and direction 5.
            FoldState.defaultMode = this.prefs.getInt("swipe_direction", FoldState.defaultMode);
            int direction = paramIntent.getIntExtra("DIRECTION", -1);
            int mode;
            if (direction == -1)
            {
                int defaultDirection = 3;
                if (FoldState.defaultMode == 2) {
                    defaultDirection = SwipeView.direction;
                } else if (FoldState.defaultMode == 1) {
                    defaultDirection = 5;
                }
                mode = FoldState.defaultMode;
                direction = defaultDirection;
            }
            else
            {
                mode = direction == 3 ? 0 : 1;
            }
            boolean created;
            // The first request builds the swipe view and its window. created then forces the
            // update block below even when nothing else changed.
            if (screenViews.size() < 1)
            {
                prepareSwipeView(mode, paramIntent);
                addScreenWindow();
                created = true;
            }
            else
            {
                created = false;
            }
            // When the flag already matches the request, it is resynced from the real view
            // visibility, with the last screen view winning.
            if (shown == show)
            {
                Iterator localIterator = screenViews.iterator();
                while (localIterator.hasNext()) {
                    shown = ((View)localIterator.next()).getVisibility() == 0;
                }
            }
            // act only when the requested state differs from the current one or the screen was just created
            boolean changed = show ? ((!shown) || (SwipeView.direction != direction) || ((cleanStart) && (FuncSwipe.currentPage != 0))) : shown;
            // For example, show=true with the screen already shown, the same direction and no
            // cleanStart makes changed false, so nothing happens unless the view was just created.
            if ((changed) || (created))
            {
                // The currentPage test is repeated with the same condition, which has no extra
                // effect.
                if ((show) && (cleanStart) && (FuncSwipe.currentPage != 0) && (FuncSwipe.currentPage != 0)) {
                    swipeView.resetState();
                }
                // A show relaunches the view when the direction changed, when this is the first
                // launch, or on restore with a nonzero FoldState.launchFlags. Otherwise a show
                // without restore resumes it, and a show with restore does neither.
                if ((show) && ((SwipeView.direction != direction) || (!swipeStarted) || ((restore) && (FoldState.launchFlags != 0))))
                {
                    swipeStarted = true;
                    swipeView.onNewLaunchIntent(paramIntent);
                }
                else if ((show) && (!restore))
                {
                    swipeView.onResumeLaunch(paramIntent);
                }
                // closeSwipe runs only when an existing screen is hidden with finishActivity set
                // and suppressClose clear.
                if ((!show) && (!created) && (finishActivity) && (!suppressClose) && (swipeView != null)) {
                    swipeView.closeSwipe();
                }
                // Order matters: listeners hear the new state first, then the windows change, and
                // finally swipeView is told.
                notifyListeners(show);
                showScreen(show, finishActivity);
                if (swipeView != null) {
                    swipeView.onFirstStartChanged(show);
                }
            }
            suppressClose = false;
        }
        else if ((action != null) && (action.equals("com.galtenor.kxqp.action.swpspsh")))
        {
            boolean show = paramIntent.getBooleanExtra("show", true);
            // The first splash request builds the window and hides it before honouring show.
            if (splashViews.size() < 1)
            {
                createSplash();
                addSplashWindow();
                setSplashVisible(false);
            }
            // This compares the screen's shown flag, not splashShown, with the request. When they
            // match, splashShown is resynced from the splash view's actual visibility.
            if (shown == show)
            {
                Iterator localIterator = splashViews.iterator();
                while (localIterator.hasNext()) {
                    splashShown = ((View)localIterator.next()).getVisibility() == 0;
                }
            }
            // setSplashVisible is called only when the requested state differs from splashShown.
            if (((show) && (!splashShown)) || ((!show) && (splashShown))) {
                setSplashVisible(show);
            }
        }
        else
        {
            updateFloatViews();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    // periodically restarts the companion services
    class KeepAliveTask extends TimerTask
    {
        KeepAliveTask()
        {
        }

        /**
         * Runs on the Timer thread, not the UI thread. It starts SmtServService with the smtsrv
         * action and SmtCntService with the cntsrv action through the static appContext.
         */
        public void run()
        {
            Intent localIntent1 = new Intent("com.galtenor.kxqp.action.smtsrv");
            localIntent1.setComponent(new ComponentName(SwipeServicer.appContext.getPackageName(), "com.galtenor.cloneapp.SmtServService"));
            SwipeServicer.appContext.startService(localIntent1);
            Intent localIntent2 = new Intent("com.galtenor.kxqp.action.cntsrv");
            localIntent2.setComponent(new ComponentName(SwipeServicer.appContext, SmtCntService.class));
            SwipeServicer.appContext.startService(localIntent2);
        }
    }

    public class LocalBinder extends SwipeServiceInterface.Stub
    {
        public LocalBinder() {}

        public void runService()
        {}
    }
}
