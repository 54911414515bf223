/*
 * Backs a grid of square app cells built by getView from a view type that getItemViewType derives
 * from counts: an optional private-space entry at position 0, the added apps, then recommended
 * packages and optional try-luck, add, award and share cells. Tapping an added app runs the
 * 64-bit, update and permission checks, then onClickCallback and startApp, which, by game type,
 * launch inside the host platform, hand off to the companion ".b64" package, or wait for a splash
 * ad and launch from SplashCallback.onOpen. Adding a recommended package runs addApp on a worker
 * thread that registers it with VersionManager and posts ANIM_CALLBACK to mHandler to end the icon
 * animation. Delete mode, the static recommended list, the static add guard, the GlobalFlags
 * statics and splshCallback are shared by these paths. The owning screen must forward onStart,
 * onResume, onPause, onStop and onDestroy so the splash dialog and the launch overlay are shown,
 * dismissed or timed out.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.ShortCutActivity;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.sdk.ImageDisplayer;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.AdMobAwardActivity;
import com.galtenor.kxqp.ui.AdvFeaturesNavActivity;
import com.galtenor.kxqp.ui.DeleteModeListener;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.PrivActivity;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.UninstallManager;
import com.galtenor.kxqp.ui.multiple.AppActionPopup;
import com.galtenor.kxqp.ui.multiple.AppShortcutAnimator;
import com.galtenor.kxqp.ui.multiple.GearOpenAnimator;
import com.galtenor.kxqp.ui.multiple.ToastHelper;
import com.galtenor.kxqp.ui.splash.SplashAdManager;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimator;
import com.galtenor.kxqp.util.AdmobAwardUtil;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deprecation warnings are suppressed for the old-API calls used throughout, such as
 * setBackgroundDrawable, Resources.getDrawable(int), MODE_MULTI_PROCESS and the no-argument
 * Handler constructor.
 */
@SuppressWarnings("deprecation")
public class AppShortcutGridAdapter extends AppListAdapter {
    public static final String TAG = "AppShortcutGridAdapter";
    public static final int SHORTCUT_OP_ADD = 1;
    public static final int SHORTCUT_OP_REMOVE = 2;
    public static final int SHORTCUT_OP_UPDATE = 3;
    /**
     * Appended to the host package name to form the action that the receiver field listens for;
     * sending that broadcast takes the grid out of delete mode from outside the adapter.
     */
    public static final String DELE_ACTION = ".action.dele";
    public static final boolean ENABLE_DEFAULT_SHOW_APPS = false;
    /**
     * View type codes returned by getItemViewType and dispatched in getView's switch; each one
     * selects a holder class and a layout, and a recycled view whose tag is the wrong holder class
     * is re-inflated.
     */
    private static final int USE_TYPR = 0;
    private static final int RECOMM_TYPR = 1;
    private static final int ADV_TYPR = 2;
    private static final int LUCK_TYPR = 3;
    private static final int ADD_TYPR = 4;
    private static final int SHARE_TYPR = 5;
    private static final int TYPE_SECRET = 6;
    private static final int TYPE_ADMOB_ADWARD = 7;
    /**
     * Message codes handled by mHandler. Each send in this class first removes pending messages
     * with the same code, so at most one request of a kind waits in the queue and a newer request
     * replaces an older one.
     */
    private static final int MSG_FINISH = 0;
    private static final int MSG_CANCEL_UPLOAD_DIALOG = 1;
    private static final int REMOVE_ALL_VIEW = 2;
    private static final int ANIM_CALLBACK = 3;
    private static final int LAST_USE_ANIM = 4;
    private static final int MSG_START_LAST_APP = 5;
    private static final int MSG_STOP_LAUNCHING_ANIM = 6;
    private static final int MSG_DELAY_START = 7;
    private static final int MSG_DELAY_ADD = 8;
    private static final int MSG_DELAY_START_ANIMATION = 9;
    private static final int POP_TYPE_ADD_SHORTCUT = 0;
    private static final int POP_TYPE_DEL_APK = 1;
    private static final int POP_TYPE_INSTALL = 2;
    private static final int POP_TYPE_UNINSTALL = 3;
    private static final int POP_TYPE_SHARE = 4;
    private static final int POP_TYPE_DEL_ICON = 5;
    private static final int POP_TYPE_CANCEL = 6;
    /**
     * Error codes accepted by showErrorDialog; each picks the string resource shown as the dialog
     * message.
     */
    private static final int ERROR_NO_SPACE = 0;
    private static final int ERROR_NETWORK_UNAVAILABLE = 1;

    /**
     * Recommended packages shown after the added apps. The field is static, so every adapter
     * instance shares one list; setRecommNum replaces it only with a non-null argument, and a
     * delete-mode click removes entries from it in place.
     */
    public static List<AppInfo> recommNum;
    public static String sInstallPackageName;
    /**
     * Starts at -1 and is set once by the first addList: 1 if the platform resources list at least
     * one asset under extract/3rd/config, otherwise 0, including when listing throws.
     * deletabaleItemCount reads it to decide whether to consult the extractInfo components string.
     */
    public static int mInApk = -1;
    private static String[] mDefaultShowPkg = null;
    private static String[] mDefaultShowAppName = null;
    /**
     * Static wake lock held by the addApp worker during registration and plugin install; the
     * worker releases it at the end of the run and in its catch block.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Static guard letting only one addApp worker run at a time; a call made while it is true is
     * dropped rather than queued, and the worker clears it when its run ends.
     */
    private static boolean mAdding = false;

    protected Context mContext;
    /**
     * Splash ad manager created anew for each type-5 launch in startApp; its views become the ad
     * holder of the current splash callback.
     */
    private SplashAdManager adManagerOfApp;
    private boolean isNeverRemindChecked;
    /**
     * Time of the last accepted award-cell click; another click within 500 ms of it is ignored.
     */
    private long lastClickAdmob;
    private DataChangeListener mDataListener;
    private Dialog mDialog;
    private MainFragment mFragment;
    /**
     * Convert view of the last added-app cell, captured by getUseView while the icon animator is
     * busy, so LAST_USE_ANIM can play the launch animation on it; cleared after the animation
     * starts.
     */
    private View mLastUserView;
    private ProgressDialog mPd;
    /**
     * Path of the app last passed through the 32-bit branch of startGame, set whether that launch
     * ran at once or was deferred.
     */
    public String mStartPath;
    public String mUninstallPackageName;
    /**
     * Splash callback for the current launch. A new one is created each time a launch is granted,
     * startApp gives it the ad holder and app, and the lifecycle methods read its paused flag and
     * holder.
     */
    public SplashCallback splshCallback;
    /**
     * Time of the last progress-driven redraw in setAppProgress; it throttles plain progress
     * updates to one redraw per second.
     */
    private long updateTime;
    public boolean isloadShardJar = false;
    /**
     * Added apps as GaltenorAppInfo, rebuilt by addList. Grid position p maps to index p - 1 when
     * needAddPriv puts the private-space cell at position 0, and to p otherwise.
     */
    private List mAppList = new ArrayList();
    /**
     * VersionManager apps keyed by package name (gameLib); addList uses it as the filter deciding
     * which incoming entries enter mAppList, and checkGprc reads gprc from it.
     */
    private Map<String, AppInfo> mGameDetailMap = new HashMap<String, AppInfo>();
    private Dialog uninstallDialog = null;
    private Dialog addShortcutDialog = null;
    private Dialog errorDialog = null;
    private boolean isShowDelete = false;
    private boolean shakeMode = false;
    private boolean showAddItem = false;
    public boolean isPrivate = false;
    public boolean needAddPriv = false;//需要添加私有空间按钮
    public boolean needRecomm = true;//需要显示推荐系列
    public boolean needAddPlus = false;
    public boolean needAddShare = false;
    public boolean needTryLuck = false;
    public boolean needAdv = false;
    private boolean needShowAdmobAdward = false;
    /**
     * Delete mode: icons shake, the delete badges show and clicks turn into delete actions. A long
     * press enters it; tapping a non-app cell or receiving the DELE_ACTION broadcast leaves it.
     */
    public boolean isDeleState = false;
    /**
     * True while a 64-bit install handed off by addApp is pending; setInstallingLastUseItem acts
     * when it goes from true to false, and getUseView does not forward clicks on the last app cell
     * while it is set.
     */
    public boolean mInstallingLastUseItem = false;
    /**
     * Replaced in the constructor by 40 dp converted to pixels for the current density.
     */
    private int dr_size = 38;
    /**
     * Normalised in the constructor to 0 or 1 from the configured banner style.
     */
    int defBannerStyle = -1;
    /**
     * Slot key handed to SplashAdManager and to InitFactory.getPref("sl", ...), so launch splash
     * settings and timing are read and stored under this slot.
     */
    public int splashPostion = 2;
    /**
     * Set by each startApp call and copied into the fromShortCut extra of every lock-screen intent
     * that startGame builds.
     */
    private boolean mFromShortcut = false;
    /**
     * -1 until the first add cell is bound; getAddView then caches its measured height.
     */
    private int viewHeight = -1;
    /**
     * Set by onDestroy; from then on, in debug builds, ANIM_CALLBACK messages carry arg2 = 1,
     * which makes the handler broadcast a recommended-list refresh.
     */
    private boolean mDestroyed = false;
    /**
     * Host package name used for the getIdentifier resource lookups; getView refreshes it on every
     * call.
     */
    private String packageName;
    private AppShortcutAnimator iconAnimation;
    /**
     * Preference files opened with MODE_MULTI_PROCESS from API 11 so values written by other
     * processes are re-read: lock state, deleted recommendations and clicked offline ads.
     */
    private SharedPreferences spLock;
    private SharedPreferences spSetDele;
    private SharedPreferences spOffLineAd;
    private int screenWidth;
    private int screenHeight;
    /**
     * Action popup shown on long press of an app cell outside the private screen.
     */
    private AppActionPopup mCustomPopupWindow;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter; the
     * addApp worker posts here so animation changes, app starts and view updates run on that
     * thread instead of the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Finishes the host screen; mContext is cast to Activity, so this message is only
                // meaningful when the adapter was built with an Activity.
                case MSG_FINISH: {
                    Activity act = (Activity) mContext;
                    if (mContext != null) {
                        act.finish();
                    }
                    break;
                }

                // End of an add. arg1 0 (added) sets animator mode 1 and arg1 1 (failed) sets mode
                // -1; arg2 1 additionally broadcasts a STATUS_DOWNLOADING intent with
                // refreshRecomm so the recommended list reloads.
                case ANIM_CALLBACK:
                    Log.d("WHEG", "ANIM_CALLBACK 收到回调,结束动画 msg.arg1=" + msg.arg1 + " msg.arg2=" + msg.arg2);
                    iconAnimation.stopFrameAnimation();
                    // Clearing the installing flag first matters: if a 64-bit install was pending
                    // and the animator is still active, setInstallingLastUseItem posts
                    // MSG_START_LAST_APP so the newly installed app starts.
                    setInstallingLastUseItem(false);
                    if (msg.arg1 == 0) {
                        iconAnimation.setMode(1);
                        if (msg.arg2 == 1 && mContext != null) {
                            Intent recommendIntent = new Intent(mContext.getPackageName() + VersionManager.actionSuffix);
                            recommendIntent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                            recommendIntent.putExtra("refreshRecomm", true);
                            mContext.sendBroadcast(recommendIntent);
                        }
                    } else {
                        iconAnimation.setMode(-1);
                    }
                    iconAnimation.resetOverlay();
                    break;

                // Runs only while the animator is busy and getUseView captured the last app cell:
                // shows the new-dot, hides the front icon, plays the launch animation once and
                // forgets the view so it is not replayed.
                case LAST_USE_ANIM:
                    if (iconAnimation.isBusy() && mLastUserView != null) {
                        UseViewHolder holder = (UseViewHolder) mLastUserView.getTag();
                        ImageView hintPoint = holder.hintPoint;
                        int id = mContext.getResources().getIdentifier("point_new", "drawable", packageName);
                        hintPoint.setImageDrawable(mContext.getResources().getDrawable(id));
                        hintPoint.setVisibility(View.VISIBLE);
                        holder.frontIcon.setVisibility(View.GONE);
                        if (iconAnimation != null) {
                            iconAnimation.playLaunchAnimation(mLastUserView, hintPoint, holder.name, holder.frontIcon);
                            mLastUserView = null;
                        }
                    }
                    break;

                // Starts the last entry of mAppList; posted by setInstallingLastUseItem when an
                // install finishes while the animator is active.
                case MSG_START_LAST_APP: {
                    GaltenorAppInfo info = (GaltenorAppInfo) mAppList.get(mAppList.size() - 1);
                    if (info != null) {
                        startApp(info);
                    }
                    break;
                }

                // Tears down the launch window overlay if one is up and lets the icon animator
                // stop and dismiss. It is posted 60 s after a granted launch, 40 s after onPause,
                // or at once by stopLaunchAnim.
                case MSG_STOP_LAUNCHING_ANIM:
                    if (LaunchWindowAnimator.getInstance().isLaunched()) {
                        LaunchWindowAnimator.getInstance().setLaunched(false).reset();
                    }
                    iconAnimation.setBusy(false);
                    iconAnimation.scheduleDismiss();
                    break;

                // Retry of a launch deferred by startGame. The temporary sync path is deleted
                // first (File.delete only removes an empty directory, and failures are ignored),
                // then startGame runs again.
                case MSG_DELAY_START: {
                    try {
                        File file = new File(GameUtil.getTempSyncDir(mContext));
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                    }
                    // The path's current flagged state is passed as doCopy: a still-flagged path
                    // goes back through the wait in startGame and is deferred again, while a
                    // cleared one takes the doCopy false branch and launches directly.
                    GaltenorAppInfo in = (GaltenorAppInfo) msg.obj;
                    if (in != null) {
                        boolean uninstalling = GameUtil.isFlagged(in.getPath());
                        startGame(in, uninstalling);
                    }
                    break;
                }

                // Retry of an add deferred because GameUtil.isEnabled() was false; the temporary
                // sync path is cleared as for MSG_DELAY_START.
                case MSG_DELAY_ADD: {
                    try {
                        File file = new File(GameUtil.getTempSyncDir(mContext));
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                    }
                    // Calls addApp with delay false, so this retry proceeds even if the platform
                    // is still not enabled; an empty or null package is ignored.
                    String pkg = (String) msg.obj;
                    if (pkg != null && pkg.length() > 0) {
                        addApp(pkg, mContext, false);
                    }
                    break;
                }

                // Fired 500 ms after a preToList cell is tapped, giving the STATUS_INSTALLING
                // broadcast time to arrive before the gear animation runs on the anchor views.
                case MSG_DELAY_START_ANIMATION:
                    GearOpenAnimator.getInstance().runIconAnimation();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered in the constructor for host package + DELE_ACTION. On that action it leaves
     * delete mode, tells the host activity when it implements DeleteModeListener, and redraws so
     * the shake animations and badges are cleared.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((mContext.getPackageName() + DELE_ACTION).equals(intent.getAction())) {
                isDeleState = false;
                if (mContext instanceof DeleteModeListener) {
                    ((DeleteModeListener) mContext).setDeleteMode(false);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Order matters here: the icon animator is given this adapter, the receiver must be registered
     * before delete mode can be ended by broadcast, and screen size is read before any getView
     * because cell sizes derive from it.
     */
    public AppShortcutGridAdapter(Context context) {
        mContext = context;
        packageName = mContext.getPackageName();
        dr_size = GameUtil.dip2px(mContext, 40.0f);
        iconAnimation = new AppShortcutAnimator(mContext, this);
        spLock = mContext.getSharedPreferences("lock_app", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        spSetDele = mContext.getSharedPreferences("deleRomm", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        spOffLineAd = mContext.getSharedPreferences("offLineClick", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        IntentFilter filter = new IntentFilter();
        filter.addAction(mContext.getPackageName() + DELE_ACTION);
        try {
            // Registration failures are printed and ignored, so the adapter still works, only
            // without remote exit from delete mode.
            mContext.registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // DensityUtil.getScreenSize gives "width,height"; cells are screenWidth / 3 square, e.g. a
        // 1080-pixel-wide screen gives 360 by 360 cells.
        screenWidth = Integer.parseInt(DensityUtil.getScreenSize(mContext).split(",")[0]);
        screenHeight = Integer.parseInt(DensityUtil.getScreenSize(mContext).split(",")[1]);
        Log.d(TAG, "screen:" + screenWidth + " X " + screenHeight);
        mCustomPopupWindow = new AppActionPopup();
        // Any non-zero banner style collapses to 1, e.g. 3 becomes 1, so only 0 and 1 are stored.
        defBannerStyle = StyleConfig.getBannerStyle(mContext);
        if (defBannerStyle != 0) {
            defBannerStyle = 1;
        }
    }

    /**
     * Entry used by recommended-cell clicks: delay is true, so a call made while the platform is
     * not yet enabled is retried 2.5 s later through MSG_DELAY_ADD.
     */
    private void addApp(String pkg, Context ct) {
        addApp(pkg, ct, true);
    }

    /**
     * Registers a package for use inside the host. After the delay and single-run checks, a worker
     * thread holds a wake lock and either registers the package with VersionManager (32-bit) or
     * hands it to the companion ".b64" package (64-bit). The 32-bit path ends by posting
     * ANIM_CALLBACK with the result; the 64-bit path leaves the animation busy until the install
     * result arrives through setInstallingLastUseItem or stopRecAnim.
     */
    private void addApp(final String pkg, final Context ctx, boolean delay) {
        // Not yet enabled: any pending retry is replaced by one firing in 2500 ms that carries the
        // package, so a burst of calls collapses into a single retry for the latest package.
        if (delay && !GameUtil.isEnabled()) {
            mHandler.removeMessages(MSG_DELAY_ADD);
            Message msg = mHandler.obtainMessage(MSG_DELAY_ADD);
            msg.obj = pkg;
            mHandler.sendMessageDelayed(msg, 2500);
        } else if (!mAdding) {
            mAdding = true;
            final VersionManager vm = VersionManager.getInstance();
            vm.setContext(ctx);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appname", pkg);
            params.put("vip", MembershipManager.getInstance().getBillingType(ctx));
            AppsflyerTracker.trackEventWithParams(ctx, "add_app", params);
            // Start time lets the worker keep the add animation visible for at least one second.
            final long start = System.currentTimeMillis();
            new Thread() {
                @Override
                public void run() {
                    boolean added = false;
                    try {
                        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                        // A lock left by an earlier add is released before a new one is acquired;
                        // SCREEN_BRIGHT with ON_AFTER_RELEASE keeps the screen on during the
                        // install and briefly after release.
                        if (mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                        mWakeLock.acquire();

                        // A package with a 64-bit APK is routed to the companion only when the
                        // companion package is installed; getApplicationInfo throws
                        // NameNotFoundException when it is not, and the catch turns the add into
                        // the 32-bit path.
                        boolean hasArm64Apk = Arm64UpdateHelper.hasArm64Apk(ctx, pkg);
                        if (hasArm64Apk) {
                            Log.d(TAG, "arm64 = " + hasArm64Apk + ", gameLib = " + pkg);
                            try {
                                if (ctx.getPackageManager().getApplicationInfo(ctx.getPackageName() + ".b64", 0) == null) {
                                    hasArm64Apk = false;
                                }
                            } catch (Exception e) {
                                hasArm64Apk = false;
                            }
                        }
                        AppInfo ai = null;
                        // 32-bit path: success means VersionManager returned a non-null AppInfo.
                        if (!hasArm64Apk) {
                            ai = vm.registerAppByPkg(pkg);
                            added = ai != null;
                        } else {
                            added = true;
                            // 交给64位插件安装
                            Intent it = new Intent();
                            String packageName = ctx.getPackageName();
                            // The suffix is not doubled when already running as the companion,
                            // e.g. "p" becomes "p.b64" while "p.b64" stays as it is.
                            if (!packageName.endsWith(".b64")) {
                                packageName += ".b64";
                            }
                            it.setComponent(new ComponentName(packageName, "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                            it.setPackage(packageName);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // type 1 with from 1 marks an install request to the companion;
                            // startGame64 sends type 2 or 4 with from 2 for launches.
                            it.putExtra("type", 1);
                            it.putExtra("path", GameUtil.getIntance().getInstalledApkPath(pkg));
                            if (pkg != null) {
                                it.putExtra("pkg", pkg);
                            }
                            Log.d("WHEG", "32位推荐发出请求");
                            if (iconAnimation != null) {
                                iconAnimation.setBusy(true);
                            }
                            // GlobalFlags.installing tells the next onPause that the pause came
                            // from this handoff, so it does not schedule the launch-overlay stop.
                            setInstallingLastUseItem(true);
                            it.putExtra("from", 1);
                            GlobalFlags.installing = true;
                            try {
                                ctx.startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // No companion activity: the gear animation is reset, the
                                // recommended-cell animation ended through stopRecAnim, and the
                                // relevance dialog shown; its left button does nothing.
                                if (e instanceof ActivityNotFoundException) {
                                    GearOpenAnimator.getInstance().reset();
                                    stopRecAnim();
                                    MainFragment.showRelevanceDialog(ctx, pkg, new NoticeDialogUtil.DialogButtonListener() {
                                        @Override
                                        public void onLeftClick(Dialog dialog) {
                                        }

                                        @Override
                                        public void onRightClick(Dialog dialog) {
                                            dialog.dismiss();

                                            // Only on one hard-coded device model, the right
                                            // button also opens a fixed system settings component
                                            // and then kills this process; on other models it just
                                            // closes the dialog.
                                            if ("zuk z2131".equalsIgnoreCase(Build.MODEL)) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setComponent(new ComponentName("com.zui.safecenter", "com.lenovo.safecenter.MainTab.LeSafeMainActivity"));
                                                    ctx.startActivity(intent);

                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // After a 32-bit registration: default plugins are installed, games
                        // installed when the access check passes, and a package VersionManager
                        // reports as blocked is started at once through PlatSdk from its saved
                        // path.
                        if (added && !hasArm64Apk) {
                            GameUtil.getIntance().installPluginsDefault(ctx, pkg);
                            if (GameUtil.getIntance().checkAccess(pkg, ctx)) {
                                GameUtil.getIntance().installGames(ctx);
                            }
                            if (VersionManager.isBlockedPackage(pkg, ctx)) {
                                PlatSdk.getInstance().startAppNew(ctx, ai.savePath, pkg);
                            }
                        }
                        // Released before the event upload and status notification, so the screen
                        // lock is not held for them.
                        if (mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                        EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(1).setStringKey1(pkg).upload(ctx);

                        // Reporting MODE_NONE tells VersionManager listeners the package is no
                        // longer in progress, for both paths.
                        vm.notifyAppStatus(pkg, VersionManager.MODE_NONE);
                        mHandler.removeMessages(ANIM_CALLBACK);
                        // Minimum visible animation: e.g. an add that took 300 ms posts with a
                        // 1000 ms delay, one that took 1500 ms posts with none.
                        if (!hasArm64Apk) {
                            Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
                            msg.arg1 = added ? 0 : 1;
                            msg.arg2 = mDestroyed && GameUtil.isDebug() ? 1 : 0;
                            long cost = System.currentTimeMillis() - start;
                            mHandler.sendMessageDelayed(msg, cost > 1000 ? 0 : 1000);
                        }

                        GameUtil.refreshPlugins(ctx);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                        mHandler.removeMessages(ANIM_CALLBACK);
                        Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
                        msg.arg1 = added ? 0 : 1;
                        msg.arg2 = mDestroyed && GameUtil.isDebug() ? 1 : 0;
                        long cost = System.currentTimeMillis() - start;
                        mHandler.sendMessageDelayed(msg, cost > 1000 ? 0 : 1000);
                    }
                    // Reached after both the normal path and the catch, reopening addApp for the
                    // next call.
                    mAdding = false;
                }
            }.start();
        }
    }

    /**
     * Appends the package to the semicolon-separated "offLineAdNames" list, e.g. "a" then "a;b";
     * no duplicate check is made, so the same name can be stored twice.
     */
    private void addClickOfflineName(String pkg) {
        String offlineAdNames = spOffLineAd.getString("offLineAdNames", null);
        StringBuilder sb;
        if (offlineAdNames == null || "".equals(offlineAdNames)) {
            sb = new StringBuilder();
            sb.append(pkg);
        } else {
            sb = new StringBuilder(offlineAdNames);
            sb.append(";" + pkg);
        }
        spOffLineAd.edit().putString("offLineAdNames", sb.toString()).commit();
    }

    /**
     * Compares each stored entry for equality, so "a.b" does not match a stored "a.bc"; with no
     * stored list the answer is false.
     */
    private boolean isClickedOffLineAd(String pkg) {
        String offlineAdNames = spOffLineAd.getString("offLineAdNames", null);
        if (offlineAdNames != null) {
            String[] appNames = offlineAdNames.split(";");
            if (appNames != null) {
                for (String name : appNames) {
                    if (pkg.equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a desktop shortcut for the app unless GameUtil reports one with the same label already
     * exists (status 0), in which case a "shortcut_exists" toast is shown; errors from the add are
     * swallowed.
     */
    private void addShortCut(GaltenorAppInfo appInfo) {
        Log.d(TAG, "addShortCut enter");
        Activity act = (Activity) mContext;
        String pkgName = act.getPackageName();
        // Clones with uid above 0 look up string "mate" + (uid + 1), e.g. uid 1 uses "mate2"; the
        // label suffix is applied only when cid is 0 and that resource exists, otherwise it is
        // empty.
        String instanceId = appInfo.getUid() > 0 ? String.valueOf(appInfo.getUid() + 1) : "";
        int id_shortcut = mContext.getResources().getIdentifier("mate" + instanceId, "string", pkgName);
        String instance1 = (appInfo.cid == 0 && id_shortcut != 0) ? mContext.getResources().getString(id_shortcut) : "";
        if (GameUtil.getShortcutStatus(mContext, appInfo.getAppName() + instance1) == 0) {
            int id = act.getResources().getIdentifier("shortcut_exists", "string", pkgName);
            Toast.makeText(mContext, act.getResources().getString(id), Toast.LENGTH_SHORT).show();
        } else {
            try {
                GameUtil g = GameUtil.getIntance();
                g.attachContext(mContext);
                g.addShortcut(appInfo);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns whether the package's gprc is positive. On a map miss it refills mGameDetailMap from
     * listAllApps(false) without addList's filters and looks again; a package still unknown gives
     * false.
     */
    private boolean checkGprc(GaltenorAppInfo fullAppInfo) {
        boolean result = false;
        String pkg = fullAppInfo.getAppPackageName();
        AppInfo game = mGameDetailMap.get(pkg);
        if (game == null) {
            VersionManager vm = VersionManager.getInstance();
            vm.setContext(mContext);
            List<AppInfo> games = vm.listAllApps(false);
            for (AppInfo gi : games) {
                mGameDetailMap.put(gi.gameLib, gi);
            }
            game = mGameDetailMap.get(pkg);
        }
        if (game != null) {
            result = game.gprc > 0;
        }
        return result;
    }

    /**
     * Count used in position arithmetic: 0 for a null list, and 0 for the recommended list while
     * needRecomm is off, so those cells drop out of the type ranges in getItemViewType.
     */
    private int checkList(List<?> list) {
        if (list == null) {
            return 0;
        } else {
            int size = list.size();
            if (list == recommNum) {
                if (!needRecomm) {
                    return 0;
                }
            }
            return size;
        }
    }

    /**
     * Binds the add cell: the cell is hidden when AddGameActivity does not resolve in this
     * package, long press is consumed with no action, and a click leaves delete mode or opens the
     * add screen. All clicks are ignored while GlobalFlags.enabled is set.
     */
    private void getAddView(AddViewHolder addViewHolder, View convertView) {
        final ImageView icon1 = addViewHolder.icon;

        final int id = mContext.getResources().getIdentifier("icn_add", "drawable", packageName);
        icon1.setBackgroundDrawable(mContext.getResources().getDrawable(id));

        addViewHolder.name.setText(mContext.getResources().getIdentifier("gamebox_add_text", "string", mContext.getPackageName()));

        Intent intent = new Intent(mContext, AddGameActivity.class);
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER);
        if (resolveInfo == null) {
            Log.d(TAG, "getView AddGameActivity is not exist");
            convertView.setVisibility(View.GONE);
        }

        // 长按
        addViewHolder.root.setLongClickable(true);
        addViewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                //没有删除模式
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!GlobalFlags.enabled) {
                    if (isDeleState) {
                        isDeleState = false;
                        if (mContext instanceof DeleteModeListener) {
                            ((DeleteModeListener) mContext).setDeleteMode(false);
                        }
                        notifyDataSetChanged();
                    } else {
                        EventReporter2.uploadStatic(mContext, "460", null, "app_a000", "1", "5", null);
                        // 跳转至添加游戏的activity
                        Intent intent;
                        // The private screen opens the private add activity so added apps land in
                        // the private space.
                        if (mContext instanceof PrivActivity) {
                            intent = new Intent(mContext, AddPrivGameActivity.class);
                        } else {
                            intent = new Intent(mContext, AddGameActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        // 跳转的转场动画
                        if (mContext instanceof MainActivity || mContext instanceof PrivActivity) {
                            Activity act = (Activity) mContext;
                            int zoomIn = mContext.getResources().getIdentifier("zoom_in", "anim", mContext.getPackageName());
                            int zoomOut = mContext.getResources().getIdentifier("zoom_out", "anim", mContext.getPackageName());
                            // The zoom transition is applied only for MainActivity or PrivActivity
                            // hosts and only when both anim resources exist, since
                            // overridePendingTransition needs valid ids.
                            if (zoomIn != 0 && zoomOut != 0) {
                                act.overridePendingTransition(zoomIn, zoomOut);
                            }
                        }
                    }
                }
            }
        });

        // The first bound add cell is measured with unconstrained specs (0 is
        // MeasureSpec.UNSPECIFIED) and its height cached; later binds skip the measurement.
        if (viewHeight == -1) {
            convertView.measure(0, 0);
            viewHeight = convertView.getMeasuredHeight();
        }
    }

    private void getAdvView(SecretViewHolder secretViewHolder, int position, View convertView) {
    }

    /**
     * Binds the try-luck cell. Its new-dot is made visible only while the fragment has no refresh
     * pending; the first click sets that flag and hides the dot, so later binds do not show it
     * again while the flag stays set.
     */
    private void getLuckView(LuckViewHolder lVh, View view) {
        //获得试试手气item展示
        final ImageView hintPoint = lVh.hintPoint;

        ImageView icon = lVh.icon;
        int id = mContext.getResources().getIdentifier("icn_gift", "drawable", packageName);
        icon.setBackgroundDrawable(mContext.getResources().getDrawable(id));
        lVh.root.setLongClickable(true);
        lVh.root.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        lVh.name.setText(mContext.getResources().getIdentifier("try_lucky", "string", mContext.getPackageName()));

        id = mContext.getResources().getIdentifier("point_new", "drawable", packageName);
        lVh.hintPoint.setImageDrawable(mContext.getResources().getDrawable(id));

        if (mFragment != null && !mFragment.isRefreshPending()) {
            lVh.hintPoint.setVisibility(View.VISIBLE);
        }
        // Delete mode is checked before GlobalFlags.enabled here, so a tap ends delete mode even
        // while a launch flag is set; otherwise the luck screen opens only when no launch is in
        // progress.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //处于删除软件状态，结束此状态
                if (isDeleState) {
                    isDeleState = false;
                    if (mContext instanceof DeleteModeListener) {
                        ((DeleteModeListener) mContext).setDeleteMode(false);
                    }
                    notifyDataSetChanged();
                } else if (!GlobalFlags.enabled) {
                    if (mFragment != null) {
                        mFragment.setRefreshPending(true);
                    }
                    hintPoint.setVisibility(View.GONE);
                    EventReporter2.uploadStatic(mContext, "460", null, "app_a000", "1", "3", null);
                    // The luck activity is named by class string within this package, started in a
                    // new task since mContext may not be an Activity.
                    Intent intent = new Intent();
                    intent.setClassName(mContext,
                            "com.galtenor.kxqp.sdk.Try_luckyActivity");
                    intent.setPackage(mContext.getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Binds one recommended entry; getView passes the index into recommNum, not the grid position.
     * An index past the end shows the last entry, e.g. index 5 with 3 entries shows entry 2, while
     * the listeners below use the index as given.
     */
    private void getRecomView(RecommViewHolder rVh, final int position, View convertView) {
        // 得到位置
        int recommIndex = position < recommNum.size() ? position : recommNum.size() - 1;

        String name = recommNum.get(recommIndex).gameName;
        Drawable icon = recommNum.get(recommIndex).icon;

        int id = mContext.getResources().getIdentifier("point_new", "drawable", packageName);
        final ImageView hintPoint = rVh.hintPoint;
        final ImageView icon1 = rVh.icon;
        final TextView nameView = rVh.name;
        final ImageView backIcon = rVh.frontIcon;

        hintPoint.setImageDrawable(mContext.getResources().getDrawable(id));
        hintPoint.setVisibility(View.VISIBLE);

        backIcon.setVisibility(View.GONE);

        icon1.setBackgroundDrawable(icon);

        if (name != null) {
            rVh.name.setText(name);
        } else {
            rVh.name.setText("");
        }
        int dr = StyleUtils.getDrawableId(mContext, "icon_dele");

        // Delete mode shakes both the icon and its delete badge with the "shake" animation;
        // leaving it hides the badge and clears both animations so recycled views do not keep
        // shaking.
        if (isDeleState) {
            ImageView delete_img = rVh.deleteIcon;
            delete_img.setImageDrawable(mContext.getResources().getDrawable(dr));
            delete_img.setVisibility(View.VISIBLE);
            int resId = mContext.getResources().getIdentifier("shake", "anim", packageName);
            icon1.startAnimation(AnimationUtils.loadAnimation(mContext, resId));
            delete_img.startAnimation(AnimationUtils.loadAnimation(mContext, resId));
        } else {
            ImageView delete_img = rVh.deleteIcon;
            delete_img.setImageDrawable(mContext.getResources().getDrawable(dr));
            delete_img.setVisibility(View.GONE);
            delete_img.clearAnimation();
            icon1.clearAnimation();
        }

        // 长按
        rVh.root.setOnLongClickListener(new View.OnLongClickListener() {

            // Enters delete mode only when neither GlobalFlags.enabled nor GlobalFlags.ready is
            // set; a stale index past the list just redraws. While a flag is set, a toast explains
            // instead. Returning true consumes the press so no click follows.
            @Override
            public boolean onLongClick(View v) {
                if (!GlobalFlags.enabled && !GlobalFlags.ready) {
                    if (position >= recommNum.size()) {
                        notifyDataSetChanged();
                    } else {
                        isDeleState = true;
                        EventReporter2.uploadStatic(mContext, "460", recommNum.get(position).gameLib, "app_press", "1", "2", null);
                        if (mContext instanceof DeleteModeListener) {
                            ((DeleteModeListener) mContext).setDeleteMode(true);
                        }
                        notifyDataSetChanged();
                    }
                } else {
                    int id = mContext.getResources().getIdentifier(
                            "toast_adv_animation", "string",
                            mContext.getPackageName());
                    ToastHelper.show(mContext, id, ToastHelper.defaultDuration);
                }
                return true;
            }
        });

        // Built for this entry with game type 5, status 1 and cid 0; its gameId is the hash of
        // name + package as a string, e.g. name "X" and package "p" give
        // String.valueOf("Xp".hashCode()).
        final GaltenorAppInfo fullAppInfo
                = new GaltenorAppInfo(mContext,          // contxt
                recommNum.get(position).gameLib,    // gamePkg
                name,                                   // appName
                null,                                   // bitmapIcon
                "",                                     // iconPath
                GameUtil.getIntance().getInstalledApkPath(recommNum.get(position).gameLib),          // apkPath
                "0",                                    // feature
                String.valueOf(5),                          // gameType
                String.valueOf((name + recommNum.get(position).gameLib).hashCode()),   // gameId
                0L);                                     // scrollSortKey

        fullAppInfo.setAppStatus(1);
        fullAppInfo.cid = 0;

        // A stale index past the list only redraws. In delete mode the package is appended to the
        // colon-separated "delepak" list in deleRomm, removed from recommNum and the grid redrawn;
        // since recommNum is static, the removal shows in every adapter.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                PackageInfo pInfo = null;
                if (!GlobalFlags.enabled) {
                    if (position >= recommNum.size()) {
                        notifyDataSetChanged();
                    } else if (isDeleState) {
                        String packs = spSetDele.getString("delepak", "") == "" ? "" : spSetDele.getString("delepak", "") + ":";
                        spSetDele.edit().putString("delepak", packs + recommNum.get(position).gameLib).commit();

                        EventReporter2.uploadStatic(mContext, "460", recommNum.get(position).gameLib, "app_press_del", "1", "2", null);

                        recommNum.remove(position);
                        notifyDataSetChanged();

                    } else {
                        // Normal click: only for packages installed on the device. A 64-bit APK
                        // with no companion installed shows the download dialog; otherwise an
                        // update check, then the storage permission, then the icon hides, the add
                        // animation starts on this cell and addApp runs with delay.
                        EventReporter2.uploadStatic(mContext, "460", recommNum.get(position).gameLib, "app_a000", "1", "2", null);
                        if (!GlobalFlags.enabled && !GlobalFlags.ready) {
                            try {
                                pInfo = mContext.getPackageManager().getPackageInfo(recommNum.get(position).gameLib, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (pInfo != null) {
                                final String pkg = recommNum.get(position).gameLib;
                                boolean hasArm64Apk = Arm64UpdateHelper.hasArm64Apk(mContext, pkg);
                                if (hasArm64Apk && !Arm64UpdateHelper.isArm64Installed(mContext)) {
                                    //64位应用，且64位app没有安装，直接弹提示框，进入下载流程
                                    Arm64UpdateHelper.getInstance().showCustomDialog(mContext);
                                } else {
                                    //检查是否有升级包，如果有则先升级
                                    Arm64UpdateHelper.getInstance().checkNeedUpdate(mContext, hasArm64Apk, new Arm64UpdateHelper.UpdateCallback() {
                                        @Override
                                        public void onProceed() {
                                            PermissionUtil.getInstance().showPermissionDialog(mContext, "STORAGE", true, new PermissionUtil.PermissionCallBack() {
                                                @Override
                                                public void onGranted() {
                                                    hintPoint.setVisibility(View.GONE);
                                                    icon1.setVisibility(View.GONE);

                                                    iconAnimation.setBusy(true);
                                                    iconAnimation.playMode(arg0, position, nameView);

                                                    addApp(pkg, mContext);
                                                }

                                                @Override
                                                public void onDenied() {
                                                    String permissionString = ResourceHelper.getString(mContext, "permission_string");
                                                    if (!TextUtils.isEmpty(permissionString)) {
                                                        ToastUtil.show(mContext, permissionString);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                // Package not installed on the device: a toast from the
                                // "uninstall" string, when that resource exists.
                                int id = mContext.getResources().getIdentifier(
                                        "uninstall", "string",
                                        mContext.getPackageName());
                                if (id > 0) {
                                    Toast.makeText(mContext, id,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 私密空间入口
     * @param secretViewHolder
     * @param position
     * @param convertView
     */
    private void getSecretView(SecretViewHolder secretViewHolder, int position, View convertView) {
        // Binds the private-space entry at position 0. getItem returns null there, so appInfo is
        // null and only the label, rounded icon, corner badge and click are bound; the progress
        // view, new-dot and advanced hint are hidden.
        GaltenorAppInfo appInfo = (GaltenorAppInfo) getItem(position);
        TextView nameView = secretViewHolder.name;
        ImageView icon = secretViewHolder.icon;

        secretViewHolder.progressView.setVisibility(View.GONE);
        secretViewHolder.hintPoint.setVisibility(View.GONE);
        if (secretViewHolder.advHint != null) {
            secretViewHolder.advHint.setVisibility(View.GONE);
        }
        final ImageView imgView = secretViewHolder.secretIcon;
        int drBack = mContext.getResources().getIdentifier("corner_pre", "drawable", packageName);
        if (drBack != 0) {
            Versioning.setBackgroundDrawable(drBack, imgView, mContext);
        }

        imgView.setVisibility(View.VISIBLE);
        convertView.setClickable(true);
        convertView.setLongClickable(true);
        icon.setVisibility(View.VISIBLE);

        int id = mContext.getResources().getIdentifier("priv_sz", "string", packageName);

        nameView.setText(id);
        // The icon is rounded through GameUtil's cache under key "icn_sz" with uid 0, so repeated
        // binds reuse one bitmap.
        BitmapDrawable bDrawable = (BitmapDrawable) StyleUtils.getDrawableByName(mContext, "icn_sz");
        Bitmap round = GameUtil.getCachedRoundIcon(bDrawable, "icn_sz", 0);
        BitmapDrawable rDrawable = new BitmapDrawable(round);
        if (Build.VERSION.SDK_INT >= 16) {
            icon.setBackground(rDrawable);
        } else {
            icon.setBackgroundDrawable(rDrawable);
        }

        // A tap in delete mode only leaves delete mode. Otherwise, when no launch flag is set,
        // members go through the lock screen targeting PrivActivity with from 1, others to the
        // advanced-features screen with entrance 4, and the click is tracked; while a flag is set
        // a toast is shown.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isDeleState) {
                    isDeleState = false;
                    if (mContext instanceof DeleteModeListener) {
                        ((DeleteModeListener) mContext).setDeleteMode(false);
                    }
                    notifyDataSetChanged();
                } else if (!GlobalFlags.enabled && !GlobalFlags.ready) {
                    mContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    Intent it;
                    if (MembershipManager.getInstance().isMembership(mContext)) {
                        it = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= 4) {
                            it.setPackage(mContext.getPackageName());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("targetActivity", "com.galtenor.kxqp.ui.PrivActivity");
                        it.putExtras(bundle);
                        it.putExtra("from", 1);
                    } else {
                        it = new Intent(mContext, AdvFeaturesNavActivity.class);
                        it.putExtra("entrance", 4);
                    }
                    mContext.startActivity(it);
                    AppsflyerTracker.trackEvent(mContext, "click_secret_zone");
                } else {
                    int id = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                    ToastHelper.show(mContext, id, ToastHelper.defaultDuration);
                }
            }
        });
    }

    /**
     * Binds an added-app cell: name, rounded icon greyed during an update, count badge, edit and
     * delete marks, and the click and long-press handlers. The captured appInfo and position are
     * what the handlers later act on.
     */
    private void getUseView(final UseViewHolder httVh, final int position, final View convertView) {
        final GaltenorAppInfo appInfo = (GaltenorAppInfo) getItem(position);
        appInfo.getDownloadStatus();
        // While the animator is busy, the last app cell is remembered for LAST_USE_ANIM: e.g. 4
        // apps put it at position 4 with the private cell and at 3 without.
        if (iconAnimation.isBusy() && position == mAppList.size() - (needAddPriv ? 0 : 1)) {
            mLastUserView = convertView;
        }
        TextView nameView = httVh.name;
        if (needAddPriv) {
            httVh.frontIcon.setVisibility(View.VISIBLE);
        }
        ImageView icon1 = httVh.icon;
        final ImageView backIcon = httVh.frontIcon;
        final ImageView hintPoint = httVh.hintPoint;
        ImageView done = httVh.countIcon;
        icon1.setVisibility(View.VISIBLE);

        nameView.setText(appInfo.getAppName());
        // A missing icon falls back to default_icon; icons are rounded through GameUtil's cache
        // keyed by package and uid, so clones of one app get separate entries.
        BitmapDrawable bmpdrawable = new BitmapDrawable(appInfo.getAppIcon());
        if (appInfo.getAppIcon() == null) {
            int nDefault = mContext.getResources().getIdentifier("default_icon", "drawable", packageName);
            bmpdrawable = (BitmapDrawable) mContext.getResources().getDrawable(nDefault);
        }
        Bitmap rounded = GameUtil.getCachedRoundIcon(bmpdrawable, appInfo.getAppPackageName(), appInfo.getUid());
        BitmapDrawable rDrawable = new BitmapDrawable(rounded);

        // pkgUpdateInfo keeps a per-package boolean but a single shared updateTime, so the
        // one-minute grey window is measured from the latest update of any package; Math.abs makes
        // a stamp in the future count as inside the window too.
        SharedPreferences updatePrefs = mContext.getSharedPreferences("pkgUpdateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // 应用更新中（一分钟内）图标置灰
        if (updatePrefs.getBoolean(appInfo.getAppPackageName(), false)
                && Math.abs(System.currentTimeMillis() - updatePrefs.getLong("updateTime", 0L)) < 60000L) {
            rDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            icon1.setBackground(rDrawable);
        } else {
            icon1.setBackgroundDrawable(rDrawable);
        }
        // A count above 0 draws a badge via GameUtil.createBadgeIcon over the rounded icon and
        // shows countIcon; 0 or less hides it. Layouts without item_count leave countIcon null and
        // skip this.
        if (done != null) {
            int drNew = appInfo.count;
            if (drNew > 0) {
                Bitmap rdRounded = GameUtil.getCachedRoundIcon(rDrawable, appInfo.getAppPackageName(), appInfo.getUid());
                Bitmap newBitmap = GameUtil.createBadgeIcon(rdRounded, drNew, mContext);
                BitmapDrawable fDrawable = new BitmapDrawable(newBitmap);
                if (Build.VERSION.SDK_INT >= 16) {
                    done.setBackground(fDrawable);
                } else {
                    done.setBackgroundDrawable(fDrawable);
                }
                done.setVisibility(View.VISIBLE);
            } else {
                done.setVisibility(View.GONE);
            }
        }

        // preToList is read from the holder that getView refreshed just before this bind, and
        // captured for the click.
        final boolean preToList = httVh.preToList;
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // All click paths are skipped while GlobalFlags.enabled is set. In delete mode
                // only the private screen acts, opening the delete dialog for this app with the
                // live list.
                if (!GlobalFlags.enabled) {
                    if (isDeleState) {
                        if (isPrivate) {
                            UninstallManager.getInstance().init(mContext,
                                    AppShortcutGridAdapter.this, getAppInfoList(), null);
                            UninstallManager.getInstance().showDeleteDialog(appInfo);
                        }
                    } else {
                        GearOpenAnimator gear = GearOpenAnimator.getInstance();
                        gear.init(mContext);

                        // A cell marked preToList: the mark is cleared, a STATUS_INSTALLING
                        // broadcast is sent with uid, package and arm64 flag, and the gear
                        // animation is anchored here and started 500 ms later.
                        if (preToList) {
                            gear.active = false;
                            appInfo.setPreToList(false);
                            Intent innet = new Intent(mContext.getPackageName() + VersionManager.actionSuffix);
                            innet.putExtra("type", VersionManager.STATUS_INSTALLING);
                            innet.putExtra("user", appInfo.getUid());
                            innet.putExtra("pkg", appInfo.getAppPackageName());
                            innet.putExtra("isArm64", appInfo.isArm64());
                            mContext.sendBroadcast(innet);
                            gear.init(mContext);
                            gear.setAnchorViews(httVh.root, hintPoint, backIcon);
                            mHandler.removeMessages(MSG_DELAY_START_ANIMATION);
                            Message msg = mHandler.obtainMessage(MSG_DELAY_START_ANIMATION);
                            mHandler.sendMessageDelayed(msg, 500);
                        } else if (!GlobalFlags.enabled && !GlobalFlags.ready && GlobalFlags.phase == -1) {
                            // Otherwise, with no launch flag set and phase -1: a 64-bit APK
                            // without the companion shows the download dialog; else an update
                            // check and the app's permission prompt run before the launch.
                            final boolean hasArm64Apk = Arm64UpdateHelper.hasArm64Apk(mContext, appInfo.getAppPackageName());
                            if (hasArm64Apk && !Arm64UpdateHelper.isArm64Installed(mContext)) {
                                Arm64UpdateHelper.getInstance().showCustomDialog(mContext);
                            } else {
                                Arm64UpdateHelper.getInstance().checkNeedUpdate(mContext, hasArm64Apk, new Arm64UpdateHelper.UpdateCallback() {
                                    @Override
                                    public void onProceed() {
                                        // launching is set to hasArm64Apk before the permission
                                        // prompt and to true once granted; onStop clears it, and
                                        // onResume skips dismissing the animation while it is set.
                                        GlobalFlags.launching = hasArm64Apk;
                                        PermissionUtil.getInstance().showPermissionDialog(mContext, appInfo.getAppPackageName(), new PermissionUtil.PermissionCallBack() {
                                            @Override
                                            public void onGranted() {
                                                GlobalFlags.launching = true;
                                                String pref = InitFactory.getPref("sl", splashPostion);
                                                // A launch overlay is shown only when the app is not
                                                // locked and either a 32-bit app's process is not
                                                // running or its splash interval has elapsed, or a
                                                // 64-bit app's plugin is not in an activity.
                                                if (!LockAppManager.getInstance().isLocked(mContext, appInfo) &&
                                                        (!appInfo.isArm64() && (!PlatSdk.getInstance().isProcessRunning(appInfo.getAppPackageName()) || SplashAdManager.isTimeOk(pref, mContext)) ||
                                                                appInfo.isArm64() && !Arm64UpdateHelper.checkPluginInActivity(mContext, appInfo.getAppPackageName(), appInfo.getUid()))) {
                                                    // The window animator is used for 32-bit apps when
                                                    // overlay permission exists and no splash is due;
                                                    // otherwise the icon animator's overlay is shown.
                                                    if (!appInfo.isArm64() && LaunchWindowAnimator.getInstance().hasOverlayPermission(mContext) && !SplashAdManager.isTimeOk(pref, mContext)) {
                                                        LaunchWindowAnimator.getInstance()
                                                                .setLaunched(true)
                                                                .setHideIcon(isPrivate)
                                                                .setAnchorView(arg0)
                                                                .showAnimationDialog(mContext);
                                                    } else {
                                                        iconAnimation.showLaunchOverlay(appInfo, arg0, isPrivate);
                                                    }
                                                    // A stop is queued 60 s out so the overlay is torn
                                                    // down even if no other stop request arrives.
                                                    mHandler.removeMessages(MSG_STOP_LAUNCHING_ANIM);
                                                    mHandler.sendEmptyMessageDelayed(MSG_STOP_LAUNCHING_ANIM, 60000);
                                                }
                                                // An ad dialog left from an earlier click is
                                                // dismissed, and a fresh callback holds this cell's
                                                // view; startApp fills in the ad holder and app.
                                                if (splshCallback != null && splshCallback.adHolder != null) {
                                                    splshCallback.adHolder.dismiss();
                                                }
                                                splshCallback = new SplashCallback();
                                                splshCallback.view = arg0;
                                                // position equals mAppList.size() only for the last
                                                // app cell when the private cell is shown; while
                                                // that item is still installing, the tap does not go
                                                // on to onClickCallback.
                                                if (!mInstallingLastUseItem || position != mAppList.size()) {
                                                    onClickCallback(appInfo);
                                                }
                                            }

                                            @Override
                                            public void onDenied() {
                                                String permissionString = ResourceHelper.getString(mContext, "permission_string");
                                                if (!TextUtils.isEmpty(permissionString)) {
                                                    ToastUtil.show(mContext, permissionString);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            int id = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                            ToastHelper.show(mContext, id, ToastHelper.defaultDuration);
                        }
                    }
                }
            }
        });

        ImageView editIcon = httVh.editIcon;
        // Phase 0 shows the edit-position hint on every app cell; other phases hide it.
        if (GlobalFlags.phase == 0) {
            int drBack = mContext.getResources().getIdentifier("edit_icon_position_hint", "drawable", packageName);
            editIcon.setImageDrawable(mContext.getResources().getDrawable(drBack));
            editIcon.setVisibility(View.VISIBLE);
        } else {
            editIcon.setVisibility(View.GONE);
        }

        // On the private screen the edit view doubles as the delete badge, shaking with the icon
        // in delete mode and cleared otherwise so recycled views stop shaking.
        if (isPrivate) {
            if (isDeleState) {
                int dr = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
                editIcon.setImageDrawable(mContext.getResources().getDrawable(dr));
                editIcon.setVisibility(View.VISIBLE);
                int resId = mContext.getResources().getIdentifier("shake", "anim", packageName);
                httVh.icon.startAnimation(AnimationUtils.loadAnimation(mContext, resId));
                editIcon.startAnimation(AnimationUtils.loadAnimation(mContext, resId));
            } else {
                int dr = mContext.getResources().getIdentifier("icon_dele", "drawable", packageName);
                editIcon.setImageDrawable(mContext.getResources().getDrawable(dr));
                editIcon.setVisibility(View.GONE);
                editIcon.clearAnimation();
                httVh.icon.clearAnimation();
            }
        }

        convertView.setLongClickable(true);
        // 长按
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // When idle and not in delete mode: the private screen enters delete mode, while
                // the main screen shows the action popup for this app. Otherwise a toast explains
                // why, using delete_status_hint in delete mode. Returning true consumes the press.
                if (!GlobalFlags.enabled && !GlobalFlags.ready && !isDeleState && GlobalFlags.phase == -1) {
                    if (isPrivate) {//进入删除模式
                        isDeleState = true;
                        if (mContext instanceof DeleteModeListener) {
                            ((DeleteModeListener) mContext).setDeleteMode(true);
                        }
                        EventReporter2.uploadStatic(mContext, "460", appInfo.getAppPackageName(), "app_press", "1", "1", null);
                        notifyDataSetChanged();
                    } else {
                        mCustomPopupWindow.show(mContext, view, position, appInfo, AppShortcutGridAdapter.this);
                    }
                } else {
                    int id;
                    if (isDeleState) {//处于删除状态， toast提示
                        id = mContext.getResources().getIdentifier("delete_status_hint", "string", mContext.getPackageName());
                    } else {
                        id = mContext.getResources().getIdentifier("toast_adv_animation", "string", mContext.getPackageName());
                    }
                    if (id > 0) {
                        ToastHelper.show(mContext, id, ToastHelper.defaultDuration);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Draws default_icon scaled to the w_app dimension and rounded with round_radius; when
     * rounding returns null the unscaled drawable is used, and when the resource is missing the
     * drawable stays null.
     */
    private void applyDefaultIcon(ImageView view) {
        Drawable drawable = null;
        int id = mContext.getResources().getIdentifier("default_icon", "drawable", mContext.getPackageName());
        if (id > 0) {
            drawable = mContext.getResources().getDrawable(id);
        }
        if (view != null) {
            Bitmap bitmap = GameUtil.drawableToBitmap(drawable);
            int size = ResourceHelper.getDimension(mContext, "w_app");
            Bitmap scaled = ResourceHelper.scaleBitmap(mContext, bitmap, size, size);
            int radius = ResourceHelper.getDimension(mContext, "round_radius");
            Bitmap rounded = ResourceHelper.roundBitmap(scaled, radius, radius);
            Versioning.setBackground(view,
                    rounded != null ? new BitmapDrawable(mContext.getResources(), rounded) : drawable);
        }
    }

    /**
     * Applies the style's dr_leftmenu_item background; getView calls this on every view it
     * returns.
     */
    private void setRootBg(View view) {
        int dr;
        dr = StyleUtils.getDrawableId(mContext, "dr_leftmenu_item");
        Versioning.setBackgroundDrawable(dr, view, view.getContext());
    }

    /**
     * Launch entry used by the splash path: logs the package and goes through startGame with
     * doCopy true.
     */
    private void startGameNew(GaltenorAppInfo fullAppInfo, View v) {
        Log.v(TAG, "fullAppInfo:" + fullAppInfo.getAppPackageName());
        if (!PlatSdk.getInstance().isProcessRunning(fullAppInfo.getAppPackageName())) {
        }
        startGame(fullAppInfo);
    }

    private void updateData() {
        notifyDataSetChanged();
    }

    /**
     * Rebuilds mAppList from the given list, keeping entries whose package VersionManager knows or
     * whose appType is -1. Null or empty input leaves the grid empty. The redraw is skipped while
     * GlobalFlags.enabled is set.
     */
    @Override
    public void addList(List list) {
        boolean listNotValid = list == null || list.isEmpty();
        // Both collections are cleared before refilling, so an earlier call's entries never
        // survive.
        mGameDetailMap.clear();
        mAppList.clear();
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(mContext);
        List<AppInfo> apps = vm.listAllApps(false);
        // Both listings are merged; for a package seen twice, the later entry overwrites the
        // earlier one in the map.
        apps.addAll(vm.listApps(false, true));
        for (AppInfo app : apps) {
            Log.d(TAG, "addList()" + app.gameName + "  CID = " + app.cid);
            // Only cid 0 or 1 apps that are not game type 4 count as known.
            if ((app.cid != 0 && app.cid != 1) || app.gameType == 4) {
                continue;
            }
            mGameDetailMap.put(app.gameLib, app);
        }
        if (!listNotValid) {
            for (GaltenorAppInfo entity : (List<GaltenorAppInfo>) list) {
                boolean mShared = false;
                // The duplicate check (same package, game type and uid) is against entries already
                // accepted, so the first of two matching inputs wins, e.g. [A uid 0, A uid 0, A
                // uid 1] yields [A uid 0, A uid 1].
                for (GaltenorAppInfo appInfo : (List<GaltenorAppInfo>) mAppList) {
                    if (appInfo.getAppPackageName().equals(entity.getAppPackageName()) && appInfo.getGameType().equals(entity.getGameType())
                            && appInfo.getUid() == entity.getUid()) {
                        mShared = true;
                    }
                }
                // 只添加 VersionManager 列表中存在的应用
                if (!mShared && (mGameDetailMap.containsKey(entity.getAppPackageName())
                        || entity.appType == -1)) {
                    mAppList.add(entity);
                }
            }
        }
        // The asset check runs once per process because mInApk is static.
        if (mInApk < 0) {
            mInApk = 0;
            try {
                if (ResourcesProvider.getPlatformResources(mContext).getAssets().list("extract/3rd/config").length > 0) {
                    mInApk = 1;
                }
            } catch (Exception e) {
            }
        }
        if (!GlobalFlags.enabled) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        if (mAppList != null) {
            mAppList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Counts apps whose download status is not 0, 2 or 3. When mInApk is 1, packages found by
     * substring in the extractInfo "components" string are left out; a null package is counted.
     * setIsShowDelete toggles only when this is positive.
     */
    public int deletabaleItemCount() {
        int CN = 0;
        if (mAppList != null) {
            if ((mContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("mode", 0) & 1) != 1) {
            }

            String mAppListPackage;
            if (mInApk == 1) {
                mAppListPackage = mContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                        .getString("components", "");
            } else {
                mAppListPackage = "";
            }
            new ArrayList<GaltenorAppInfo>();
            for (GaltenorAppInfo entity : (List<GaltenorAppInfo>) mAppList) {
                int status = entity.getDownloadStatus();
                if (status != 0 && status != 3 && status != 2
                        && (entity.getAppPackageName() == null || mAppListPackage.length() == 0
                        || !mAppListPackage.contains(entity.getAppPackageName()))) {
                    CN++;
                }
            }
        }
        return CN;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List getAppInfoList() {
        return mAppList;
    }

    /**
     * Null only when mAppList is null; otherwise the package names in grid order.
     */
    public ArrayList getAppPackageNameList() {
        ArrayList pkgList = null;
        if (mAppList != null) {
            pkgList = new ArrayList();
            for (GaltenorAppInfo entity : (List<GaltenorAppInfo>) mAppList) {
                pkgList.add(entity.getAppPackageName());
            }
        }
        return pkgList;
    }

    /**
     * Total cells: apps plus each enabled optional cell plus the recommended entries when
     * needRecomm is on, e.g. 4 apps, the private cell, 3 recommendations and try-luck give 9.
     */
    @Override
    public int getCount() {
        int plusCount = mAppList.size();
        if (needAddPriv) {
            plusCount += 1;
        }
        if (needAddPlus) {
            plusCount += 1;
        }
        if (needAddShare) {
            plusCount += 1;
        }
        if (recommNum != null && needRecomm) {
            plusCount += recommNum.size();
        }
        if (needTryLuck) {
            plusCount += 1;
        }
        if (needShowAdmobAdward) {
            plusCount += 1;
        }
        return plusCount;
    }

    public AppShortcutAnimator getIconAnimation() {
        if (iconAnimation != null)
            return iconAnimation;
        else
            return null;
    }

    public boolean getIsShowDelete() {
        return isShowDelete;
    }

    /**
     * Only app cells map to data: position 0 with the private cell and every position past the
     * apps return null. With the private cell, position p gives mAppList[p - 1], e.g. with 3 apps
     * positions 1 to 3 give entries 0 to 2.
     */
    @Override
    public Object getItem(int position) {
        if (needAddPriv && position == 0) {
            return null;
        }

        int appListCount = mAppList.size();

        if (position < appListCount + (needAddPriv ? 1 : 0)) {
            return mAppList.get((needAddPriv ? position - 1 : position));
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Positions fall into ranges: private cell at 0, then apps, then recommended entries, then
     * trailing cells. E.g. private cell, 2 apps, 3 recommendations, try-luck and add: 0 is secret,
     * 1 and 2 use, 3 to 5 recomm, 6 luck, 7 add, anything later share.
     */
    @Override
    public int getItemViewType(int position) {
        int privCellCount = needAddPriv ? 1 : 0;
        if (needAddPriv && position == 0) {
            return TYPE_SECRET;
        } else if (position >= mAppList.size() + privCellCount) {
            if (position < checkList(recommNum) + checkList(mAppList) + privCellCount) {
                return RECOMM_TYPR;
            } else {
                if (needAdv && position < checkList(recommNum) + checkList(mAppList) + privCellCount) {
                    return ADV_TYPR;
                }
                if (needTryLuck && position < checkList(recommNum) + checkList(mAppList) + 1 + privCellCount) {
                    return LUCK_TYPR;
                }
                if (needAddPlus && position < checkList(recommNum) + checkList(mAppList) + (needTryLuck ? 1 : 0) + 1 + privCellCount) {
                    return ADD_TYPR;
                }
                if (needShowAdmobAdward && position < checkList(recommNum) + checkList(mAppList) + (needTryLuck ? 1 : 0) + 1 + privCellCount + (needAddPlus ? 1 : 0)) {
                    return TYPE_ADMOB_ADWARD;
                }
                //分享
                return SHARE_TYPR;
            }
        }
        return USE_TYPR;
    }

    /**
     * Resolves the default home activity; returns "" when it has no activity info or resolves to
     * the platform's "android" package, otherwise that package name.
     */
    public String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null) {
            return "";
        } else if (res.activityInfo.packageName.equals("android")) {
            return "";
        } else {
            return res.activityInfo.packageName;
        }
    }

    /**
     * Parses "pkg:X:Y;" entries from shortcutinfo and returns X | (Y << 1), e.g. "com.a:1:1;"
     * gives 3 and "com.a:0:1;" gives 2. A null package or one not stored gives 0.
     */
    public int getNeverRemindSetting(String pkg) {
        if (pkg == null) {
            return 0;
        }
        int neverRemindSetting = 0;
        SharedPreferences sp = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
        String neverRemindSettings = sp.getString("pref_key_shortcut_games_never_remind", null);
        if (neverRemindSettings != null) {
            int index_pkg = neverRemindSettings.indexOf(pkg);
            int pkg_len = pkg.length();
            if (index_pkg >= 0) {
                //the form is "packagename:X:*;" ,so add 1
                String isRemindWhenInstall = neverRemindSettings.substring(index_pkg + pkg_len + 1, index_pkg + pkg_len + 2);
                //the form is "packagename:*:X;" ,so add 3
                int isRemindWhenStart = Integer.parseInt(neverRemindSettings.substring(index_pkg + pkg_len + 3, index_pkg + pkg_len + 4)) << 1;
                neverRemindSetting = Integer.parseInt(isRemindWhenInstall) | isRemindWhenStart;
            }
        }
        Log.d(TAG, "getNeverRemindSetting neverRemindSettings = " + neverRemindSetting);
        return neverRemindSetting;
    }

    /**
     * Creates or reuses a cell per view type, keeping a type-specific holder in the tag; a
     * recycled view whose tag is another holder class is replaced by a fresh layout. After
     * binding, every cell gets the root background, and preToList app cells hide the front icon
     * and take the app_main_press_multiple color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int recommIndex = -1;
        final int k = getItemViewType(position);
        packageName = mContext.getPackageName();

        switch (k) {// 判断类型
            case USE_TYPR:
                // For a reused app cell, preToList is refreshed from the current item before
                // binding, since getUseView captures it for the click.
                if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof UseViewHolder) {
                    ((UseViewHolder) convertView.getTag()).preToList = ((GaltenorAppInfo) getItem(position)).isPreToList();
                }
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof UseViewHolder)) {
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_recomm");
                    setRootBg(convertView);

                    UseViewHolder useViewHolder = new UseViewHolder();

                    // 点击区域
                    useViewHolder.root = (RelativeLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root_relative", "id", packageName));
                    // Square cell a third of the screen width on each side.
                    useViewHolder.root.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));
                    useViewHolder.frontIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_front", "id", packageName));
                    int id = mContext.getResources().getIdentifier("icon_front", "drawable", mContext.getPackageName());
                    if (id != 0) {
                        useViewHolder.frontIcon.setImageDrawable(mContext.getResources().getDrawable(id));
                    }
                    if (isPrivate) {
                        useViewHolder.frontIcon.setVisibility(View.GONE);
                    }

                    // 点击进入时闪烁的点
                    useViewHolder.hintPoint = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("hint_point", "id", packageName));
                    useViewHolder.hintPoint.setVisibility(View.GONE);

                    // 应用name
                    useViewHolder.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));

                    // 应用图标
                    useViewHolder.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));

                    id = mContext.getResources().getIdentifier("item_count", "id", packageName);
                    if (id != 0) {
                        useViewHolder.countIcon = (ImageView) convertView.findViewById(id);
                    }

                    useViewHolder.preToList = ((GaltenorAppInfo) getItem(position)).isPreToList();

                    useViewHolder.editIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("edit_item", "id", packageName));

                    // 删除标志
                    useViewHolder.deleteIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("delete_item", "id", packageName));

                    convertView.setTag(useViewHolder);
                }

                getUseView((UseViewHolder) convertView.getTag(), position, convertView);
                break;

            case RECOMM_TYPR:
                // Maps the grid position to a recommended index; entries start right after the
                // apps and private cell, e.g. with the private cell and 2 apps index 0 sits at 3,
                // so position 5 gives index 2. No match leaves -1.
                if (checkList(recommNum) > 0) {
                    int lastPostion = checkList(mAppList) + (needAddPriv ? 1 : 0);
                    int current = -1;
                    for (int i = 0; i < recommNum.size(); i++) {
                        if (current < 0) {
                            current = lastPostion;
                        } else {
                            current++;
                        }
                        if (current == position) {
                            recommIndex = i;
                            break;
                        }
                    }
                }
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof RecommViewHolder)) {
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_recomm");
                    RecommViewHolder recommViewHolder = new RecommViewHolder();
                    recommViewHolder.root = (LinearLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root", "id", packageName));
                    recommViewHolder.root.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
                    recommViewHolder.frontIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_front", "id", packageName));
                    int id = mContext.getResources().getIdentifier("icon_front", "drawable", mContext.getPackageName());
                    if (id != 0) {
                        recommViewHolder.frontIcon.setImageDrawable(mContext.getResources().getDrawable(id));
                    }
                    recommViewHolder.frontIcon.setVisibility(View.GONE);
                    recommViewHolder.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));
                    recommViewHolder.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));
                    recommViewHolder.hintPoint = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("hint_point", "id", packageName));
                    recommViewHolder.hintPoint.setVisibility(View.GONE);
                    recommViewHolder.deleteIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("delete_item", "id", packageName));

                    convertView.setTag(recommViewHolder);
                }
                getRecomView((RecommViewHolder) convertView.getTag(), recommIndex, convertView);
                break;

            case ADV_TYPR:
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof SecretViewHolder)) {
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_adv");
                    setRootBg(convertView);

                    SecretViewHolder secretViewHolder = new SecretViewHolder();
                    secretViewHolder.root = (RelativeLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root_relative", "id", packageName));
                    secretViewHolder.root.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));
                    secretViewHolder.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));
                    secretViewHolder.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));
                    secretViewHolder.hintPoint = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("hint_point", "id", packageName));
                    secretViewHolder.hintPoint.setVisibility(View.GONE);
                    convertView.setTag(secretViewHolder);
                }
                getAdvView((SecretViewHolder) convertView.getTag(), -1, convertView);
                break;

            case LUCK_TYPR:
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof LuckViewHolder)) {
                    // The try-luck and add cells reuse the advanced-cell layout but bind their own
                    // holder, so they never share recycled views with it.
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_adv");
                    setRootBg(convertView);
                    LuckViewHolder lVh = new LuckViewHolder();
                    lVh.root = (LinearLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root", "id", packageName));
                    lVh.root.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
                    lVh.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));
                    lVh.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));
                    lVh.hintPoint = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("hint_point", "id", packageName));
                    lVh.hintPoint.setVisibility(View.GONE);
                    convertView.setTag(lVh);
                }
                getLuckView((LuckViewHolder) convertView.getTag(), convertView);
                break;

            case ADD_TYPR:
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof AddViewHolder)) {
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_adv");
                    setRootBg(convertView);
                    AddViewHolder addViewHolder = new AddViewHolder();
                    addViewHolder.root = (LinearLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root", "id", packageName));
                    addViewHolder.root.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
                    addViewHolder.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));
                    addViewHolder.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));
                    convertView.setTag(addViewHolder);
                }
                getAddView((AddViewHolder) convertView.getTag(), convertView);
                break;

            case TYPE_SECRET:
                if (convertView != null && convertView.getTag() != null
                        && (convertView.getTag() instanceof SecretViewHolder)) {
                    SecretViewHolder sVh = (SecretViewHolder) convertView.getTag();
                }
                // The private cell gets its holder with type TYPE_SECRET, the progress view and
                // corner badge; the advanced hint is looked up only when its id exists.
                if (convertView == null || convertView.getTag() == null
                        || !(convertView.getTag() instanceof SecretViewHolder)) {
                    convertView = StyleUtils.findView(mContext, "app_category_shortcut_activity_adv");

                    setRootBg(convertView);

                    SecretViewHolder secretViewHolder = new SecretViewHolder();
                    secretViewHolder.type = TYPE_SECRET;
                    // 点击区域
                    secretViewHolder.root = (RelativeLayout) convertView.findViewById(mContext.getResources()
                            .getIdentifier("root_relative", "id", packageName));
                    secretViewHolder.root.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3));

                    // 点击进入时闪烁的点
                    secretViewHolder.hintPoint = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("hint_point", "id", packageName));
                    secretViewHolder.hintPoint.setVisibility(View.GONE);

                    secretViewHolder.progressView = (CircleProgressView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("circle_progress_view", "id", packageName));
                    secretViewHolder.progressView.setVisibility(View.GONE);
                    // 应用name
                    secretViewHolder.name = (TextView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_name", "id", packageName));

                    // 应用图标
                    secretViewHolder.icon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("item_app_icon", "id", packageName));

                    secretViewHolder.secretIcon = (ImageView) convertView.findViewById(mContext.getResources()
                            .getIdentifier("secret_item", "id", packageName));
                    int drNew = mContext.getResources().getIdentifier("adv_hint_img", "id", packageName);
                    if (drNew > 0) {
                        secretViewHolder.advHint = (ImageView) convertView.findViewById(drNew);
                    }

                    convertView.setTag(secretViewHolder);
                }
                getSecretView((SecretViewHolder) convertView.getTag(), position, convertView);
                break;

            case TYPE_ADMOB_ADWARD: {
                AdwardViewHolder adwardViewHolder;
                if (convertView != null && convertView.getTag() != null
                        && (convertView.getTag() instanceof AdwardViewHolder)) {
                    adwardViewHolder = (AdwardViewHolder) convertView.getTag();
                } else {
                    // The award cell has its own layout; views are looked up only when their ids
                    // exist, so fields can stay null.
                    convertView = StyleUtils.findView(mContext, "item_app_admob_adward_ly");
                    if (convertView != null) {
                        adwardViewHolder = new AdwardViewHolder();
                        int id = mContext.getResources().getIdentifier("root", "id", packageName);
                        if (id != 0) {
                            adwardViewHolder.root = (RelativeLayout) convertView.findViewById(id);
                            adwardViewHolder.root.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
                        }
                        id = mContext.getResources().getIdentifier("iv_notification_point", "id", packageName);
                        if (id != 0) {
                            adwardViewHolder.notificationPoint = (ImageView) convertView.findViewById(id);
                        }

                        id = mContext.getResources().getIdentifier("item_app_icon", "id", packageName);
                        if (id != 0) {
                            adwardViewHolder.icon = (ImageView) convertView.findViewById(id);
                        }
                        convertView.setTag(adwardViewHolder);
                    } else {
                        adwardViewHolder = null;
                    }
                }
                if (convertView != null) {
                    Versioning.setBackgroundDrawable(
                            mContext.getResources().getIdentifier("dr_leftmenu_item", "drawable", mContext.getPackageName()),
                            convertView, mContext);
                }

                SpManager.getInt(mContext, "admob_award", "videos_for_vip", 0);
                int maxVideos = SpManager.getInt(mContext, "admob_award", "max_videos", 0);
                int videos = SpManager.getInt(mContext, "admob_award", "video_counts", 0);
                String adIconUrl = SpManager.getString(mContext, "admob_award", "admob_award_icon", "");
                int usefulDays = AdmobAwardUtil.getPendingDays(mContext);
                // The red dot shows when videos are configured and the user has watched none,
                // fewer than the maximum, or has pending award days; e.g. max 5, watched 5 and 0
                // pending days hide it.
                if (maxVideos > 0 && (videos == 0 || videos < maxVideos || usefulDays > 0)) {
                    adwardViewHolder.notificationPoint.setVisibility(View.VISIBLE);
                } else {
                    adwardViewHolder.notificationPoint.setVisibility(View.GONE);
                }

                // Without a configured icon URL the bundled icon_award_vip drawable is used;
                // otherwise ImageDisplayer loads the URL into the icon.
                if (TextUtils.isEmpty(adIconUrl)) {
                    adwardViewHolder.icon.setBackgroundResource(ResourceHelper.getDrawableIdentifier(mContext, "icon_award_vip"));
                } else {
                    ImageDisplayer.getInstance().display(mContext, adIconUrl, adwardViewHolder.icon, true);
                }
                adwardViewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The network check comes before the debounce, so an offline tap only
                        // shows the error toast and does not count as the last click.
                        if (!GameUtil.getIntance().isNetworkConnected(mContext)) {
                            ToastUtil.show(mContext, ResourceHelper.getString(mContext, "network_error"));
                            return;
                        }

                        // Taps within 500 ms of the last accepted one are dropped; Math.abs also
                        // drops taps when the clock moved back by less than that.
                        if (Math.abs(System.currentTimeMillis() - lastClickAdmob) < 500) {
                            return;
                        }
                        lastClickAdmob = System.currentTimeMillis();

                        EventReporter.getInstance().newBean().setId(134)
                                .setPriKey1(1).upload(mContext);

                        Intent intent = new Intent(mContext, AdMobAwardActivity.class);
                        mContext.startActivity(intent);

                        Resources res = mContext.getResources();
                        int enterId = res.getIdentifier("slide_left_in", "anim", mContext.getPackageName());
                        int exitId = res.getIdentifier("slide_left_out", "anim", mContext.getPackageName());
                        if (enterId != 0 && exitId != 0) {
                            ((Activity) mContext).overridePendingTransition(enterId, exitId);
                        }
                    }
                });
                break;
            }

            default:
                break;
        }
        // Runs for every type, overriding any background set during binding, which is why the
        // preToList color is applied after it.
        if (convertView != null) {
            setRootBg(convertView);

            if (convertView.getTag() instanceof UseViewHolder && ((UseViewHolder) convertView.getTag()).preToList) {
                ((UseViewHolder) convertView.getTag()).frontIcon.setVisibility(View.GONE);
                convertView.setBackgroundColor(StyleUtils.getColorByName(mContext, "app_main_press_multiple"));
            }
        }
        return convertView;
    }

    /**
     * Only while the animator is busy: sets GlobalFlags.enabled, which makes this adapter's click
     * handlers ignore taps, and queues LAST_USE_ANIM to run next on the handler's thread.
     */
    public void lastUseItemAnimation() {
        if (iconAnimation.isBusy()) {
            GlobalFlags.enabled = true;
            mHandler.removeMessages(LAST_USE_ANIM);
            Message msg = mHandler.obtainMessage(LAST_USE_ANIM);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * When the grid is empty after redraw, broadcasts host package + ".action.switch.button" with
     * behavior 2 and view_gone_visible set to View.GONE.
     */
    @Override
    public void notifyData() {
        notifyDataSetChanged();
        if (getCount() == 0) {
            Intent intent = new Intent(packageName + ".action.switch.button");
            intent.putExtra("behavior", 2);
            intent.putExtra("view_gone_visible", View.GONE);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Chooses between three outcomes: flag bit 0x800 set, game type "1", no shortcut for the app
     * yet, the prompt preference still on and download status 1 lead to the add-shortcut dialog
     * that then starts the app; a locked app outside the private screen goes to the lock screen;
     * anything else goes to startApp.
     */
    public void onClickCallback(final GaltenorAppInfo appInfo) {
        boolean addToDesktop = mContext.getSharedPreferences("prompt", Context.MODE_PRIVATE).getBoolean("addShortcut", true);
        int downloadStatus = appInfo.getDownloadStatus();
        if ((Integer.parseInt(appInfo.getFlag()) & 0x800) != 0
                && appInfo.getGameType().equals("1")
                && !GameUtil.isShortcutAdded(mContext, appInfo.getAppName())
                && addToDesktop && downloadStatus == 1) {
            showAddShortcutDialog(appInfo, true);
        } else if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
            Intent it = new Intent("show_lock_app");
            if (Build.VERSION.SDK_INT >= 4) {
                it.setPackage(mContext.getPackageName());
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", appInfo.getPath());
            bundle.putString("iconPath", appInfo.getIconPath());
            bundle.putString("packageName", appInfo.getAppPackageName());
            bundle.putBoolean("arm64", appInfo.isArm64());
            it.putExtras(bundle);
            mContext.startActivity(it);
        } else {
            startApp(appInfo);
        }
    }

    /**
     * Marks the adapter destroyed, which changes arg2 of later ANIM_CALLBACK messages in debug
     * builds, and dismisses any open splash ad dialog.
     */
    public void onDestroy() {
        mDestroyed = true;
        if (splshCallback != null && splshCallback.adHolder != null) {
            splshCallback.adHolder.dismiss();
        }
    }

    /**
     * A pause caused by the addApp handoff only clears GlobalFlags.installing. Otherwise the
     * launch-overlay stop is scheduled 40 s out, and the ad holder is marked not opened with its
     * skip hidden when another activity of this package is on top or an ad click paused the
     * callback. Returns whether a holder was changed.
     */
    public boolean onPause() {
        boolean ready = false;
        if (GlobalFlags.installing) {
            GlobalFlags.installing = false;
        } else {
            String[] topActivityTaskInfo = GameUtil.getTopTaskInfo(mContext);
            if (mContext.getPackageName().equals(topActivityTaskInfo[0])
                    && !MainActivity.class.getName().equals(topActivityTaskInfo[1])
                    && !ShortCutActivity.class.getName().equals(topActivityTaskInfo[1])
                    && splshCallback != null) {
                splshCallback.paused = false;
                if (splshCallback.adHolder != null) {
                    splshCallback.adHolder.opened = false;
                    splshCallback.adHolder.hideJump = true;
                    ready = true;
                }
            }
            if (splshCallback != null && splshCallback.adHolder != null && splshCallback.paused) {
                splshCallback.adHolder.opened = false;
                splshCallback.adHolder.hideJump = true;
                ready = true;
            }
            mHandler.removeMessages(MSG_STOP_LAUNCHING_ANIM);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_LAUNCHING_ANIM, 40000);
        }
        return ready;
    }

    /**
     * After an ad click (paused set by onAdclick), opened must be set before onOpen, which checks
     * it, so the launch proceeds; the dialog is then dismissed and true returned. Otherwise,
     * unless a launch is in progress, the icon animator is told to dismiss.
     */
    public boolean onResume() {
        boolean answer = false;
        if (splshCallback != null && splshCallback.adHolder != null) {
            splshCallback.adHolder.hideJump = false;
            if (splshCallback.paused) {
                splshCallback.paused = false;
                splshCallback.adHolder.opened = true;
                splshCallback.onOpen();
                splshCallback.adHolder.dismiss();
                answer = true;
            }
        }
        if (!answer && !GlobalFlags.launching) {
            iconAnimation.scheduleDismiss();
        }
        return answer;
    }

    /**
     * Re-shows a splash ad dialog that onStop hid, so returning to the screen restores the ad.
     */
    public void onStart() {
        if (splshCallback != null && splshCallback.adHolder != null && splshCallback.adHolder.dialog != null && !splshCallback.adHolder.dialog.isShowing()) {
            splshCallback.adHolder.dialog.show();
        }
    }

    /**
     * Ends the launching state and hides a showing splash dialog while the screen is not visible;
     * the holder is kept for onStart.
     */
    public void onStop() {
        if (GlobalFlags.launching) {
            GlobalFlags.launching = false;
        }
        if (splshCallback != null && splshCallback.adHolder != null && splshCallback.adHolder.dialog != null && splshCallback.adHolder.dialog.isShowing()) {
            splshCallback.adHolder.dialog.dismiss();
        }
    }

    /**
     * 拖动排序后调整列表中项目的位置
     *
     * @param from
     * @param to
     */
    public void refreshList(int from, int to) {
        // Moves an item after a drag, with grid positions shifted down by one when the private
        // cell is shown. E.g. from 3 to 1 on [a,b,c,d]: b is inserted at 4 giving [a,b,c,d,b],
        // then index 1 is removed giving [a,c,d,b]; from 1 to 3 gives [a,d,b,c].
        if (mAppList != null) {
            from = from - (needAddPriv ? 1 : 0);
            to = to - (needAddPriv ? 1 : 0);
            GaltenorAppInfo item = (GaltenorAppInfo) mAppList.get(to);

            if (to < from) {
                mAppList.add(from + 1, item);
                mAppList.remove(to);
            } else {
                mAppList.add(from, item);
                mAppList.remove(to + 1);
            }
        }
    }

    /**
     * 更新进度条
     *
     * @param gameId
     * @param status
     * @param progress
     */
    public void setAppProgress(String gameId, int status, int progress) {
        // Finds the entry by gameId; an unknown id changes nothing. Status 0 sets status 2 and
        // raises progress, never lowering it, unless the entry is at status 4; statuses 2, 4 and 6
        // set that status directly.
        if (gameId != null && mAppList != null && !mAppList.isEmpty()) {
            boolean isfind = false;
            GaltenorAppInfo icon = null;
            int i = 0;
            for (GaltenorAppInfo entity : (List<GaltenorAppInfo>) mAppList) {
                icon = entity;
                if (gameId.equals(entity.getGameId())) {
                    isfind = true;
                    i = mAppList.indexOf(entity);
                    break;
                }
            }
            if (isfind) {
                switch (status) {
                    case 0:
                        if (icon.getDownloadStatus() != 4) {
                            icon.setAppStatus(2);
                            if (progress > icon.getDownloadProgress()) {
                                icon.setAppProgress(progress);
                            }
                        }
                        break;
                    case 2:
                        icon.setAppStatus(2);
                        if (icon.getDownloadStatus() != 4) {
                            icon.setAppStatus(2);
                            VersionManager.getInstance();
                        }
                        break;
                    case 4:
                        icon.setAppStatus(4);
                        VersionManager.getInstance();
                        break;
                    case 6:
                        icon.setAppStatus(6);
                        VersionManager.getInstance();
                        break;
                    default:
                        break;
                }
                mAppList.set(i, icon);
                long currentTime = System.currentTimeMillis();
                // Redraws at once for status 2, 4 or 6 or progress above 90, otherwise at most
                // once a second, e.g. updates every 200 ms redraw about every fifth time.
                if (status == 4 || status == 2 || status == 6
                        || (currentTime - updateTime >= 1000) || progress > 90) {
                    updateTime = currentTime;
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setDataChangeListener(DataChangeListener changeListener) {
        mDataListener = changeListener;
    }

    @Override
    public DataChangeListener getDataChangeListener() {
        return mDataListener;
    }

    public void setFragment(MainFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Acts only on a true to false change: with the animator active it posts MSG_START_LAST_APP to
     * launch the last app, otherwise it stops the busy animation and schedules its dismissal.
     * Other changes just store the flag.
     */
    public void setInstallingLastUseItem(boolean installing) {
        if (mInstallingLastUseItem && iconAnimation.isActive() && !installing) {
            mHandler.removeMessages(MSG_START_LAST_APP);
            mHandler.sendEmptyMessage(MSG_START_LAST_APP);
        } else if (mInstallingLastUseItem && !installing) {
            iconAnimation.setBusy(false);
            iconAnimation.scheduleDismiss();
        }
        mInstallingLastUseItem = installing;
    }

    /**
     * Sets delete mode directly, without telling a DeleteModeListener host, and redraws.
     */
    public void setIsDelete(boolean isDelete) {
        this.isDeleState = isDelete;
        notifyDataSetChanged();
    }

    /**
     * Toggles the delete marks only when at least one app can be deleted.
     */
    public void setIsShowDelete() {
        if (deletabaleItemCount() > 0) {
            isShowDelete = !isShowDelete;
            notifyDataSetChanged();
        }
    }

    public void setIsShowDelete(boolean show) {
        isShowDelete = show;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; getCount and the view types pick it up on the next redraw.
     */
    public void setNeedShowAdmobAdward(boolean need) {
        this.needShowAdmobAdward = need;
    }

    /**
     * null is ignored and keeps the previous list. The list is stored by reference in a static
     * field, so delete-mode clicks remove items from the caller's own list.
     */
    public void setRecommNum(List<AppInfo> recommNumList) {
        if (recommNumList != null) {
            recommNum = recommNumList;
        }
    }

    /**
     * 显示添加快捷方式操作窗口
     * @param appInfo
     * @param isOpendirectly 关闭窗口后是否直接启动应用
     */
    public void showAddShortcutDialog(final GaltenorAppInfo appInfo, final boolean isOpendirectly) {
        // Builds the dialog once and caches it in addShortcutDialog; both buttons dismiss it,
        // clear the cache and start the app when isOpendirectly. The yes button adds the shortcut
        // first. The never-remind box stores the inverse of its state in prompt/addShortcut, which
        // onClickCallback reads.
        Activity act = (Activity) mContext;
        if (addShortcutDialog == null) {
            CustomDialog.Builder builder = new CustomDialog.Builder(act);
            String pkgName = act.getPackageName();
            int id = act.getResources().getIdentifier("hint", "string", pkgName);
            builder.setTitle(act.getResources().getString(id));
            id = act.getResources().getIdentifier("add_shortcut_dialog_titile", "string", pkgName);
            builder.setMessage(String.format(act.getResources().getString(id), appInfo.getAppName()));
            id = act.getResources().getIdentifier("exit_dialog_yes", "string", pkgName);
            builder.setPositiveButton(act.getResources().getString(id), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    addShortCut(appInfo);
                    addShortcutDialog = null;
                    if (isOpendirectly) {
                        startApp(appInfo);
                    }
                }
            });
            id = act.getResources().getIdentifier("exit_dialog_no", "string", pkgName);
            builder.setNegativeButton(act.getResources().getString(id), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    addShortcutDialog = null;
                    if (isOpendirectly) {
                        startApp(appInfo);
                    }
                }
            });
            if (isOpendirectly) {
                id = act.getResources().getIdentifier("remind_never", "string", pkgName);
                builder.setCheckBox(act.getResources().getString(id), false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mContext.getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("addShortcut", !isChecked).commit();
                    }
                });
            }
            addShortcutDialog = builder.create();
        }
        // Showing a dialog for a finishing activity would fail to attach its window, so the call
        // is skipped then.
        if (!addShortcutDialog.isShowing() && !act.isFinishing()) {
            addShortcutDialog.show();
        }
    }

    public void showErrorDialog(final GaltenorAppInfo appInfo, int error) {
        Activity act = (Activity) mContext;
        if (errorDialog == null) {
            CustomDialog.Builder builder = new CustomDialog.Builder(act);
            String pkgName = act.getPackageName();
            int id = act.getResources().getIdentifier("hint", "string", pkgName);
            builder.setTitle(act.getResources().getString(id));
            // An unknown error code leaves id at the "hint" string, so the message repeats the
            // title. The dialog is cached like the shortcut dialog, and OK finishes the screen
            // when it is a ShortCutActivity.
            switch (error) {
                case ERROR_NO_SPACE:
                    id = act.getResources().getIdentifier("dl_space_not_enough", "string", pkgName);
                    break;
                case ERROR_NETWORK_UNAVAILABLE:
                    id = act.getResources().getIdentifier("dl_status_no_network", "string", pkgName);
                    break;
                default:
                    break;
            }
            builder.setMessage(mContext.getResources().getString(id));
            id = act.getResources().getIdentifier("exit_dialog_yes", "string", pkgName);
            builder.setPositiveButton(act.getResources().getString(id), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    errorDialog = null;
                    if (mContext instanceof ShortCutActivity) {
                        ((ShortCutActivity) mContext).finish();
                    }
                }
            });
            errorDialog = builder.create();
        }

        if (!errorDialog.isShowing() && !act.isFinishing()) {
            errorDialog.show();
        }
    }

    /**
     * Launch not from a desktop shortcut; mFromShortcut becomes false.
     */
    public void startApp(final GaltenorAppInfo appInfo1) {
        this.startApp(appInfo1, false);
    }

    /**
     * Apps updated within the last minute get a waiting toast instead. Otherwise the app's
     * priority flag in shortcutinfo is reset and the launch is chosen by game type: 1 and 3
     * directly or through PlatSdk, 2 from its jar or the device launcher intent, 5 after an
     * optional splash ad; other types do nothing.
     */
    public void startApp(final GaltenorAppInfo appInfo, boolean fromShortCut) {
        mFromShortcut = fromShortCut;
        //64位应用，但是本地没有64位，所以不能打开
        if ((!appInfo.isArm64() || Arm64UpdateHelper.isArm64Installed(mContext)) && appInfo != null) {
            SharedPreferences updatePrefs = mContext.getSharedPreferences("pkgUpdateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            if (updatePrefs.getBoolean(appInfo.getAppPackageName(), false)
                    && Math.abs(System.currentTimeMillis() - updatePrefs.getLong("updateTime", 0L)) < 60000L) {
                int id = mContext.getResources().getIdentifier("updating_waiting", "string", mContext.getPackageName());
                if (id != 0) {
                    Toast.makeText(mContext, mContext.getResources().getString(id), Toast.LENGTH_SHORT).show();
                }
            } else {
                int dstatus = appInfo.getDownloadStatus();
                final SharedPreferences sp = mContext.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = sp.edit();
                String aid = appInfo.getGameId();
                // Entries "id:x:p" separated by ';' are rewritten with p set to 0 for this game;
                // empty entries and ones not splitting into exactly three parts are dropped. E.g.
                // "7:a:1;8:b:1;bad" with id 7 becomes "7:a:0;8:b:1"; with no stored list an empty
                // string is written.
                if (aid != null && aid.length() > 0) {
                    // 将指定游戏的优先级重置为0
                    String names = sp.getString("pref_key_shortcut_game_list_priority", null);
                    String[] tmp;
                    String[] namesStr;
                    if (names != null && names.length() > 0 && (tmp = names.split(";")) != null) {
                        namesStr = new String[tmp.length];
                        for (int i = 0; i < tmp.length; i++) {
                            if (tmp[i].length() > 0) {
                                String[] contentStr = tmp[i].split(":");
                                if (contentStr != null && contentStr.length == 3) {
                                    if (contentStr[0].equals(aid)) {
                                        if (contentStr[2].equals("1")) {
                                        }
                                        tmp[i] = contentStr[0] + ":" + contentStr[1] + ":0";
                                    }
                                    namesStr[i] = tmp[i];
                                }
                            }
                        }
                    } else {
                        namesStr = null;
                    }
                    names = "";
                    for (int i = 0; namesStr != null && i < namesStr.length; i++) {
                        if (namesStr[i] != null && namesStr[i].length() > 0) {
                            if (names.length() > 0) {
                                names += ";";
                            }
                            names += namesStr[i];
                        }
                    }
                    edit.putString("pref_key_shortcut_game_list_priority", names);
                    edit.commit();
                }

                Log.d(TAG, "startApp app path:" + appInfo.getPath() + ", appInfo.gameType = " + appInfo.getGameType() + ", getPlayTime = " + appInfo.getPlayTime() + ", dstatus = " + dstatus);
                switch (Integer.parseInt(appInfo.getGameType())) {
                    case 1:
                    case 3:
                        // cid 0 needs download status 1 and an existing file; other cids cancel
                        // the notification whose id is the numeric gameId and start only if
                        // PlatSdk accepts the path.
                        if (appInfo.cid == 0) {
                            if (dstatus == 1 && new File(appInfo.getPath()).exists()) {
                                startGame(appInfo);
                            }
                        } else {
                            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(Integer.parseInt(appInfo.getGameId()));
                            if (PlatSdk.getInstance().checkVmRunnable(mContext, appInfo.getPath())) {
                                startGame(appInfo);
                            }
                        }
                        break;
                    // Type 2 with no jar: a background thread copies the installed APK while the
                    // app opens normally through its launcher intent; launch errors are swallowed,
                    // and a shortcut screen finishes after a successful start.
                    case 2: {
                        String jar = VersionManager.getInstance().getJarPath(appInfo.getAppPackageName());
                        if (new File(jar).exists()) {
                            startGame(appInfo);
                        } else {
                            final String pkg = appInfo.getAppPackageName();
                            new Thread() {
                                @Override
                                public void run() {
                                    GameUtil.getIntance().copyInstalledApk(pkg);
                                }
                            }.start();
                            try {
                                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                                if (launchIntent != null) {
                                    mContext.startActivity(launchIntent);
                                    if (mContext instanceof ShortCutActivity) {
                                        ((ShortCutActivity) mContext).finish();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                    // Type 5 falls back to the device-installed APK path when the stored path is
                    // gone and saves that path into appInfo before launching.
                    case 5: {
                        boolean exist = new File(appInfo.getPath()).exists();
                        Log.d(TAG, "startApp1: exist:" + exist);
                        if (!exist) {
                            String p = GameUtil.getIntance().getInstalledApkPath(appInfo.getAppPackageName());
                            if (p != null) {
                                exist = new File(p).exists();
                            }
                            Log.d(TAG, "startApp2: exist:" + exist);
                            if (exist) {
                                appInfo.setPath(p);
                            }
                        }
                        Log.d(TAG, "startApp3: exist:" + exist);
                        if (exist) {
                            //如果需要开屏广告的启动，则不继续调用下面的startGameNew
                            adManagerOfApp = new SplashAdManager(mContext, splashPostion);
                            // The callback gets the holder and app before fetchSplashAd runs,
                            // because onAdLoaded and onError call adHolder.show(appInfo) on it.
                            if (splshCallback != null) {
                                splshCallback.adHolder = adManagerOfApp.views;
                                splshCallback.appInfo = appInfo;
                            }
                            // If the splash ad manager accepts the callback, launch is deferred to
                            // SplashCallback.onOpen. Otherwise the game starts at once, and the
                            // holder, with no ad applied, is not kept for the grid's start and stop.
                            if (splshCallback == null || !adManagerOfApp.fetchSplashAd(splshCallback, splshCallback)) {
                                if (splshCallback != null) {
                                    splshCallback.adHolder = null;
                                }
                                startGameNew(appInfo, splshCallback != null ? splshCallback.view : null);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Launch with doCopy true, so the 32-bit path waits for the platform to be enabled and the
     * path unflagged.
     */
    public void startGame(GaltenorAppInfo appInfo) {
        startGame(appInfo, true);
    }

    /**
     * Runs only when PlatSdk accepts the path. Three branches: entries marked 64-bit, 32-bit
     * entries whose package now ships a 64-bit APK, and plain 32-bit entries. In each, a locked
     * app outside the private screen goes to the lock screen with path, icon, package, uid and
     * fromShortCut extras instead of launching.
     */
    public void startGame(final GaltenorAppInfo appInfo, boolean doCopy) {
        EventReporter2.uploadStatic(mContext, "460", appInfo.getAppPackageName(), "app_a000", "1", "1", null);

        final PlatSdk plat = PlatSdk.getInstance();
        if (plat.checkVmRunnable(mContext, appInfo.getPath())) {
            VersionManager v = VersionManager.getInstance();
            if (appInfo.isArm64()) {
                boolean hasArm64Apk = Arm64UpdateHelper.hasArm64Apk(mContext, appInfo.getAppPackageName());
                // Marked 64-bit but the package no longer has a 64-bit APK: once enabled and
                // unflagged, the old list entry is dropped, the package re-registered and launched
                // from the saved path; otherwise the launch is retried in 2.5 s through
                // MSG_DELAY_START.
                if (!hasArm64Apk) {
                    boolean uninstalling = GameUtil.isFlagged(appInfo.getPath());
                    if (GameUtil.isEnabled() && !uninstalling) {
                        if (v.existsInAppList(appInfo.getAppPackageName(), -1, 0, hasArm64Apk)) {
                            v.removeAppFromList(appInfo.getAppPackageName(), hasArm64Apk);
                        }

                        AppInfo ai = v.registerAppByPkg(appInfo.getAppPackageName());

                        if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
                            Intent intent = new Intent("show_lock_app");
                            if (Build.VERSION.SDK_INT >= 4) {
                                intent.setPackage(mContext.getPackageName());
                            }
                            Bundle data = new Bundle();
                            data.putString("path", appInfo.getPath());
                            data.putString("iconPath", appInfo.getIconPath());
                            data.putString("packageName", appInfo.getAppPackageName());
                            data.putInt("uid", appInfo.getUid());
                            data.putBoolean("arm64", true);
                            data.putBoolean("fromShortCut", mFromShortcut);
                            intent.putExtras(data);
                            mContext.startActivity(intent);
                        } else {
                            plat.launchApp(mContext, ai.savePath, appInfo.getAppPackageName(), appInfo.getUid());
                        }
                    } else {
                        mHandler.removeMessages(MSG_DELAY_START);
                        Message msg = mHandler.obtainMessage(MSG_DELAY_START);
                        msg.obj = appInfo;
                        mHandler.sendMessageDelayed(msg, 2500);
                    }
                } else if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
                    Intent intent = new Intent("show_lock_app");
                    if (Build.VERSION.SDK_INT >= 4) {
                        intent.setPackage(mContext.getPackageName());
                    }
                    Bundle data = new Bundle();
                    data.putString("path", appInfo.getPath());
                    data.putString("iconPath", appInfo.getIconPath());
                    data.putString("packageName", appInfo.getAppPackageName());
                    data.putInt("uid", appInfo.getUid());
                    data.putBoolean("arm64", true);
                    data.putBoolean("fromShortCut", mFromShortcut);
                    intent.putExtras(data);
                    mContext.startActivity(intent);
                } else {
                    startGame64(appInfo);
                }
            } else {
                // The entry is marked 64-bit only when the companion's version code is at least
                // 319, e.g. 318 leaves it unmarked. The launch goes to the companion with
                // needUpdate true only when it is installed and reports a newer version; otherwise
                // the download dialog is shown.
                boolean arm64 = Arm64UpdateHelper.hasArm64Apk(mContext, appInfo.getAppPackageName());
                Log.d(TAG, "startGame arm64 = " + arm64);
                if (arm64) {
                    final String pkgb64 = mContext.getPackageName() + ".b64";
                    int version = GameUtil.getVersionCode(mContext, pkgb64);
                    boolean need64patch = version < 319;
                    if (!need64patch) {
                        appInfo.setArm64(arm64);
                    }
                    //打开64位安装界面
                    if (Arm64UpdateHelper.isArm64Installed(mContext) && Arm64UpdateHelper.hasNewerArm64Version(mContext)) {
                        if (v.existsInAppList(appInfo.getAppPackageName(), -1, 0)) {
                            v.removeAppFromFile(appInfo.getAppPackageName());
                        }

                        if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
                            Intent intent = new Intent("show_lock_app");
                            if (Build.VERSION.SDK_INT >= 4) {
                                intent.setPackage(mContext.getPackageName());
                            }
                            Bundle data = new Bundle();
                            data.putString("path", appInfo.getPath());
                            data.putString("iconPath", appInfo.getIconPath());
                            data.putString("packageName", appInfo.getAppPackageName());
                            data.putInt("uid", appInfo.getUid());
                            data.putBoolean("arm64", true);
                            data.putBoolean("fromShortCut", mFromShortcut);
                            intent.putExtras(data);
                            mContext.startActivity(intent);
                        } else {
                            startGame64(appInfo, true);
                        }
                    } else {
                        Arm64UpdateHelper.getInstance().showCustomDialog(mContext);
                    }
                } else {
                    // Plain 32-bit: with doCopy the launch waits (retry in 2.5 s) unless the
                    // platform is enabled and the path is unflagged; without doCopy it launches at
                    // once.
                    if (doCopy) {
                        boolean uninstalling = GameUtil.isFlagged(appInfo.getPath());
                        if (GameUtil.isEnabled() && !uninstalling) {
                            if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
                                Intent intent = new Intent("show_lock_app");
                                if (Build.VERSION.SDK_INT >= 4) {
                                    intent.setPackage(mContext.getPackageName());
                                }
                                Bundle data = new Bundle();
                                data.putString("path", appInfo.getPath());
                                data.putString("iconPath", appInfo.getIconPath());
                                data.putString("packageName", appInfo.getAppPackageName());
                                data.putInt("uid", appInfo.getUid());
                                data.putBoolean("fromShortCut", mFromShortcut);
                                intent.putExtras(data);
                                mContext.startActivity(intent);
                            } else {
                                plat.launchApp(mContext, appInfo.getPath(), appInfo.getAppPackageName(), appInfo.getUid());
                            }
                        } else {
                            mHandler.removeMessages(MSG_DELAY_START);
                            Message msg = mHandler.obtainMessage(MSG_DELAY_START);
                            msg.obj = appInfo;
                            mHandler.sendMessageDelayed(msg, 2500);
                        }
                    } else if (LockAppManager.getInstance().isLocked(mContext, appInfo) && !isPrivate) {
                        Intent intent = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= 4) {
                            intent.setPackage(mContext.getPackageName());
                        }
                        Bundle data = new Bundle();
                        data.putString("path", appInfo.getPath());
                        data.putString("iconPath", appInfo.getIconPath());
                        data.putString("packageName", appInfo.getAppPackageName());
                        data.putInt("uid", appInfo.getUid());
                        data.putBoolean("fromShortCut", mFromShortcut);
                        intent.putExtras(data);
                        mContext.startActivity(intent);
                    } else {
                        plat.launchApp(mContext, appInfo.getPath(), appInfo.getAppPackageName(), appInfo.getUid());
                    }

                    // Recorded whether the launch ran now or was deferred.
                    mStartPath = appInfo.getPath();
                }
            }
        }
    }

    public void startGame64(GaltenorAppInfo appinfo) {
        startGame64(appinfo, false);
    }

    /**
     * Reports a launch event with package and uid, then starts the companion's
     * PermissionRequestActivity in a new task with the path, package, uid and private flag.
     */
    public void startGame64(GaltenorAppInfo appinfo, boolean needUpdate) {
        Log.d(TAG, "startGame64 install = " + needUpdate);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appname", appinfo.getAppPackageName());
        params.put("space_index", appinfo.getUid());
        AppsflyerTracker.trackEventWithParams(mContext, "launch_app", params);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(mContext.getPackageName() + ".b64");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from", 2);
        // type 4 asks the companion to update before launching, type 2 to launch only; from 2
        // marks a launch rather than the install request addApp sends.
        intent.putExtra("type", needUpdate ? 4 : 2);
        intent.putExtra("path", appinfo.getPath());
        intent.putExtra("pkg", appinfo.getAppPackageName());
        intent.putExtra("uid", appinfo.getUid());
        intent.putExtra("isPrivate", isPrivate);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing companion activity shows the relevance dialog, with the same device-model
            // special case on its right button as in addApp.
            if (e instanceof ActivityNotFoundException) {
                MainFragment.showRelevanceDialog(mContext, appinfo.getAppPackageName(), new NoticeDialogUtil.DialogButtonListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        dialog.dismiss();

                        if ("zuk z2131".equalsIgnoreCase(Build.MODEL)) {
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.zui.safecenter", "com.lenovo.safecenter.MainTab.LeSafeMainActivity"));
                                mContext.startActivity(intent);

                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the launch overlay right away instead of waiting for the scheduled stop.
     */
    public void stopLaunchAnim() {
        mHandler.removeMessages(MSG_STOP_LAUNCHING_ANIM);
        mHandler.sendEmptyMessage(MSG_STOP_LAUNCHING_ANIM);
    }

    /**
     * Only while the animator is busy: clears the installing flag, which may start the last app,
     * and ends the animation as a success at once, without the one-second minimum addApp applies.
     */
    public void stopRecAnim() {
        Log.d("WHEG", "Appshortcut 结束动画 stopRecAnim");
        if (iconAnimation.isBusy()) {
            setInstallingLastUseItem(false);
            mHandler.removeMessages(ANIM_CALLBACK);
            Message msg = mHandler.obtainMessage(ANIM_CALLBACK);
            msg.arg1 = 0;
            msg.arg2 = mDestroyed && GameUtil.isDebug() ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Hands the live list and this adapter to UninstallManager before showing its delete dialog
     * for the app.
     */
    @Override
    public void uninstallApp(GaltenorAppInfo appInfo) {
        UninstallManager.getInstance().init(mContext, this, getAppInfoList(), null);
        UninstallManager.getInstance().showDeleteDialog(appInfo);
    }

    /**
     * Splash ad listener for one launch. startApp sets its holder and app, onAdLoaded and onError
     * show the holder, onAdclick pauses the launch until the user returns, and onOpen performs the
     * launch.
     */
    public class SplashCallback extends AdSplashCallBack implements SplashAdManager.OpenCallback {
        public SplashAdManager.SplashViews adHolder;
        public View view;
        public GaltenorAppInfo appInfo;
        public boolean paused;
        public long lastClickTime;
        public SplashAd splashAd;
        public boolean adClicked = false;

        /**
         * Synchronized and guarded by adHolder.opened, which it clears first, so repeated or
         * concurrent calls launch at most once per time opened is set. It starts the holder's app,
         * not this callback's appInfo, and only when the holder has a dialog.
         */
        @Override
        public synchronized void onOpen() {
            if (adHolder.opened) {
                adHolder.opened = false;
                paused = false;
                if (adHolder != null) {
                    if (adHolder.bottomView != null) {
                        adHolder.bottomView.setVisibility(View.GONE);
                    }
                    if (adHolder.dialog != null) {
                        startGameNew(adHolder.appInfo, view);
                    }
                }
            }
        }

        /**
         * Closing the ad continues to the launch through onOpen.
         */
        @Override
        public void onAdDismissed() {
            if (mContext != null) {
                onOpen();
            }
        }

        /**
         * Shows the ad in the holder, resets the slot's failure count and stamps its last-shown
         * time in adSwitcher, stores shortcut_splash_lasttime in adSwitcherTime, and reports load
         * events when splashAd is set; adClicked is cleared so the next click counts.
         */
        @Override
        public void onAdLoaded(ViewGroup dialogView, Ads_TongjiData loadedData) {
            if (mContext != null) {
                if (splashAd != null) {
                    Log.v(TAG, "splash ad source:" + splashAd.getAd_source());
                }
                adClicked = false;
                if (adHolder != null) {
                    adHolder.mode = splashAd.getAd_source();
                    adHolder.show(appInfo);
                }
                String from = InitFactory.getPref("sl", splashPostion);
                SharedPreferences sp = mContext.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                sp.edit().putInt(from + "failedcount", 0).commit();
                sp.edit().putLong(from + "lasttime", System.currentTimeMillis()).commit();
                SharedPreferences timeSp = mContext.getSharedPreferences("adSwitcherTime", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                timeSp.edit().putLong("shortcut_splash_lasttime", now).commit();
                if (splashAd != null) {
                    EventReporter.getInstance().newBean().setId(101).setPriKey1(1).setPriKey2(splashAd.getAd_source()).enableIntKey0().upload(mContext);
                    EventReporter.getInstance().newBean().setId(137).setPriKey1(3).setPriKey2(loadedData.supplier).enableIntKey3().upload(mContext);
                }
            }
        }

        /**
         * The first click per loaded ad, more than 1 s after the previous click, marks paused and
         * adClicked so onPause and onResume resume the launch on return; repeated clicks only
         * refresh lastClickTime and report events.
         */
        @Override
        public void onAdclick(Ads_TongjiData clickedData) {
            if (mContext != null) {
                if (System.currentTimeMillis() - lastClickTime > 1000 && !adClicked) {
                    paused = true;
                    adClicked = true;
                    adHolder.show(adHolder.appInfo);
                }
                lastClickTime = System.currentTimeMillis();
                if (splashAd != null) {
                    EventReporter.getInstance().newBean().setId(101).setPriKey1(1).setPriKey2(splashAd.getAd_source()).enableIntKey1().upload(mContext);
                    EventReporter.getInstance().newBean().setId(137).setPriKey1(3).setPriKey2(clickedData.supplier).enableIntKey3().upload(mContext);
                }
            }
        }

        /**
         * On an ad error the holder is still shown and asked to open after 200 ms.
         */
        @Override
        public void onError(Ads_TongjiData clickedData, String message, int source) {
            if (mContext != null) {
                Log.e(TAG, "errorMessage:" + message + "    errorCode:" + source);
                if (adHolder != null) {
                    adHolder.show(appInfo);
                    adHolder.openAfterDelay(200L);
                }
            }
        }

        @Override
        public void onGetStatusCode(int code, int loadedsize, String cachekey) {

        }
    }

    /**
     * 添加
     */
    private class AddViewHolder {
        LinearLayout root;
        ImageView icon;
        TextView name;
    }

    /**
     * Holder for the try-luck cell, which reuses the advanced layout.
     */
    private class LuckViewHolder {
        LinearLayout root;
        ImageView icon;
        ImageView hintPoint;
        TextView name;
    }

    /**
     * Holder shared by the private-space and advanced cells; type is set to TYPE_SECRET only for
     * the private cell, and advHint stays null when its layout id is missing.
     */
    private class SecretViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView secretIcon;
        ImageView advHint;
        ImageView hintPoint;
        CircleProgressView progressView;
        TextView name;
        int type;
    }

    private class RecommViewHolder {
        LinearLayout root;
        ImageView deleteIcon;
        ImageView icon;
        ImageView hintPoint;
        TextView name;
        ImageView frontIcon;
    }

    /**
     * preToList caches the item's flag; getView refreshes it on reuse before getUseView reads it.
     */
    private class UseViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView deleteIcon;
        ImageView editIcon;
        TextView name;
        ImageView frontIcon;
        ImageView hintPoint;
        ImageView countIcon;
        boolean preToList;
    }

    /**
     * Fields are filled only when their layout ids exist, so any of them can be null.
     */
    private class AdwardViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView notificationPoint;
    }
}
