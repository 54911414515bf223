/*
 * Decides whether to show a full-screen splash ad and runs the countdown that comes before an app
 * is opened. The constructor reads the configured ad source from the shared "adSwitcher"
 * preferences and picks a factory for it. fetchSplashAd checks membership, the display interval,
 * the network and a failure counter, then builds the dialog views once, applies a splash ad into
 * them and shows the dialog. SplashViews keeps the views and a Handler state machine that moves
 * from countdown ticks to one open callback and then to dismissal, with countDown, opened and
 * callback shared between its public methods and the handler.
 */
package com.galtenor.kxqp.ui.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.SplashAd;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.util.ReflectUtil;

public class SplashAdManager {


    /**
     * Starting value, in seconds, that show resets countDown to; it is static, so changing it
     * affects every later show.
     */
    public static int defaultCountDown = 3;

    public SplashViews views = new SplashViews();
    public class SplashViews{
        public Dialog dialog;
        public ViewGroup container;
        public TextView jumpView;
        public RelativeLayout bottomView;
        public ViewGroup adContainer;

        public GaltenorAppInfo appInfo;

        /** 为 true 时倒计时结束后回调 callback */
        public boolean opened;
        /**
         * A value of 17 makes show skip the skip label and the countdown entirely.
         */
        public int mode;

        private final int countDownWhat = 0;
        private final int openWhat = 1;
        private final int dismissWhat = 3;
        private String jumpText;
        public int countDown = defaultCountDown;
        public boolean hideJump = false;
        public OpenCallback callback;


        /**
         * The no-argument Handler binds to the looper of the thread that constructs the manager,
         * so construction must happen on a looper thread and every message runs there.
         */
        public Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // With countDown 3 after show, ticks at 1s, 2s and 3s give 2, 1 and 0, then
                    // open is posted at once and dismiss follows 500 ms later.
                    case countDownWhat:
                        tick();
                        if(countDown > 0){
                            Message newMsg = new Message();
                            newMsg.what = countDownWhat;
                            newMsg.obj = msg.obj;


                            // Clearing pending ticks before reposting keeps a single tick chain
                            // alive even if scheduleTick or jumpNow queued another one.
                            removeMessages(countDownWhat);
                            sendMessageDelayed(newMsg, 1000);
                        } else {
                            Message newMsg1 = new Message();
                            newMsg1.obj = msg.obj;
                            newMsg1.what = openWhat;

                            removeMessages(openWhat);
                            sendMessageDelayed(newMsg1, 0);
                        }
                        break;
                    case openWhat:
                        Log.v("AdManager", "openApp:" + opened);
                        // Nulling the callback after the call means onOpen runs at most once per
                        // assigned callback, even if open is posted again.
                        if(opened) {
                            if(callback != null) {
                                callback.onOpen();
                                callback = null;
                            }
                        }

                        // Dismissal is queued whether or not the callback ran.
                        sendEmptyMessageDelayed(dismissWhat, 500);
                        break;
                    case dismissWhat:
                        //dismiss msg
                        removeMessages(openWhat);
                        removeMessages(countDownWhat);
                        removeMessages(dismissWhat);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            jumpView.setVisibility(View.GONE);
                            if (bottomView != null) {
                                bottomView.setVisibility(View.GONE);
                            }
                        }
                        // A null dialog makes the next fetchSplashAd rebuild all views; this also
                        // drops the outer manager's context reference.
                        dialog = null;
                        mContext = null;
                        Log.v("AdManager", "fullDialog.dismiss()");
                        break;
                }
            }
        };

        /**
         * Counts down by one and refreshes the label. With hideJump set, countDown is pinned to 1,
         * so the handler keeps ticking every second until openAfterDelay or dismiss replaces the
         * chain.
         */
        public void tick() {
            if(!hideJump){
                countDown -= 1;
                // The clamp keeps a tick at 0, such as the one posted by jumpNow, from going to
                // -1, so the handler still takes the open branch.
                countDown = countDown < 0 ? 0 : countDown;
            } else {
                countDown = 1;
            }
            if(jumpView != null) {
                jumpView.setText(jumpText + "  " + countDown);
                if(hideJump){
                    jumpView.setVisibility(View.GONE);
                } else if(jumpView.getVisibility() == View.GONE){
                    jumpView.setVisibility(View.VISIBLE);
                }
            }
            if(bottomView != null){
                if(hideJump){
                    bottomView.setVisibility(View.GONE);
                } else if(bottomView.getVisibility() != View.VISIBLE){
                    bottomView.setVisibility(View.VISIBLE);
                }
            }
            Log.v("AdManager", "mCountDown:" + countDown);
        }

        /**
         * Skips the rest of the countdown by cancelling all pending messages and posting a single
         * open after delay milliseconds. jumpView must already exist, so fetchSplashAd has to have
         * built the views.
         */
        public void openAfterDelay(long delay){

            opened = true;
            countDown = 0;
            jumpView.setVisibility(View.GONE);
            if(bottomView != null){
                bottomView.setVisibility(View.GONE);
            }

            Message newMsg = new Message();
            newMsg.obj = appInfo;
            newMsg.what = openWhat;

            handler.removeMessages(openWhat);
            handler.removeMessages(countDownWhat);
            handler.removeMessages(dismissWhat);
            handler.sendMessageDelayed(newMsg, delay);
        }

        /**
         * If the "jump" string resource is missing, jumpText keeps its previous value. In mode 17
         * nothing is scheduled, so the app opens only when openAfterDelay or jumpNow is called.
         */
        public void show(GaltenorAppInfo appInfo) {
            if(bottomView != null){
                bottomView.setVisibility(View.VISIBLE);
            }
            this.appInfo = appInfo;
            opened = true;
            // mode 为 17 时不显示跳过倒计时
            if(mode != 17){
                countDown = defaultCountDown;
                int jumpResId = resources.getIdentifier("jump","string",packageName);
                if(jumpResId != 0) {
                    jumpText = resources.getString(jumpResId);
                }
                jumpView.setText(jumpText + "  " + countDown);
                jumpView.setVisibility(View.VISIBLE);
                scheduleTick();
            }
        }

        public void scheduleTick(){
            handler.removeMessages(openWhat);
            handler.removeMessages(dismissWhat);
            // Only ticks whose obj is this same appInfo instance are removed here, compared by
            // reference, while every open and dismiss message is cleared.
            handler.removeMessages(countDownWhat, appInfo);
            Message newMsg = new Message();
            newMsg.obj = appInfo;
            newMsg.what = countDownWhat;
            handler.sendMessageDelayed(newMsg, 1000);
        }

        /**
         * Posts an immediate tick with countDown at 0, which leads to open and then dismiss. If
         * hideJump is set, tick resets the count to 1 and the countdown simply continues.
         */
        public void jumpNow(){
            countDown = 0;
            Message newMsg = new Message();
            newMsg.obj = appInfo;
            newMsg.what = countDownWhat;

            handler.removeMessages(openWhat);
            handler.removeMessages(countDownWhat);
            handler.removeMessages(dismissWhat);
            handler.sendMessageDelayed(newMsg, 0);
        }

        /**
         * Closes the dialog on the next loop pass without going through open, so onOpen is not
         * called.
         */
        public void dismiss() {
            Message newMsg = new Message();
            newMsg.obj = appInfo;
            newMsg.what = dismissWhat;

            handler.removeMessages(openWhat);
            handler.removeMessages(countDownWhat);
            handler.removeMessages(dismissWhat);
            handler.sendMessageDelayed(newMsg, 0);
        }
    }


    private final SharedPreferences prefs;
    private Context mContext;
    int adType;
    /**
     * type ad_source转成对应的类型的广告
     */
    AdsFactory adsFactory;
    private Resources resources;
    private String packageName;

    /**
     * Reads the ad source stored under the "sl" pref key plus "con" for this adType, defaulting to
     * -1. When no factory matches, adsFactory stays null and fetchSplashAd always returns false.
     */
    public SplashAdManager(Context context,
                           int adType) {
        mContext = context;
        // The class loader is set only once, so the first manager created decides it.
        if(ReflectUtil.classLoader == null){
            ReflectUtil.classLoader = context.getApplicationContext().getClassLoader();
        }
        resources = context.getResources();
        packageName = context.getPackageName();
        this.adType = adType;
        // From API 11 on, MODE_MULTI_PROCESS makes values written by other processes visible when
        // the file is read again.
        prefs = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int ad_source = prefs.getInt(InitFactory.getPref("sl",adType) + "con", -1);
        adsFactory = InitFactory.getFactoryByType(context, ad_source);
        if(adsFactory != null){
            adsFactory.setAd_source(ad_source);
        }
    }

    /**
     * 距上次显示的间隔是否超过配置的小时数
     */
    public static boolean isTimeOk(String pref, Context context) {
        return checkTimeOk(pref, context, false);
    }

    /**
     * Returns true only when a previous time is stored and more than the configured number of
     * hours has passed. For example, 2 hours is 7,200,000 ms, so a delta of 8,000,000 ms passes.
     * On the first call there is no stored time, so it returns false, and updateFirst stores the
     * current time so that the interval starts counting.
     */
    public static boolean checkTimeOk(String pref, Context context, boolean updateFirst) {
        boolean timeIsOk = false;
        SharedPreferences prefs = context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int prefIntervalTime = prefs.getInt(pref + "time",-1);
        long last = prefs.getLong(pref + "lasttime", 0L);
        Log.d("AdManager", pref + "lasttime :" + prefIntervalTime + " " + pref + "lasttime :" + last);
        long current = System.currentTimeMillis();
        // Math.abs lets a clock that has moved backwards still count as elapsed time.
        long delta = Math.abs(current - last);
        if(last == 0){
            if(updateFirst) {
                prefs.edit().putLong(pref + "lasttime", current).commit();
            }
        } else {
            // A setting of zero or less never passes; the trailing 1000L finishes the product as a
            // long.
            if(prefIntervalTime > 0 && delta > prefIntervalTime * 60 * 60 * 1000L) {
                timeIsOk = true;
            }
        }
        Log.v("AdManager", "curr-last:" + delta);
        Log.v("AdManager", "\t pref:" + pref + " timeIsOk:" + timeIsOk);
        return timeIsOk;
    }

    /**
     * Returns true only when an ad was applied. Members, a failed interval check, no network or
     * too many attempts all give false without any UI.
     */
    public boolean fetchSplashAd(AdSplashCallBack callback, final OpenCallback openCallback) {
        boolean fetchResult = false;
        if (adsFactory == null) {
            return fetchResult;
        }
        if (!MembershipManager.getInstance().isMembership(mContext)) {
            String pref = InitFactory.getPref("sl",adType);
            if (checkTimeOk(pref, mContext, true)) {
                if (!GameUtil.getIntance().isNetworkConnected(mContext)) {
                    return fetchResult;
                }
                // The counter is raised before each attempt and is not reset on success here. With
                // a max of 3, attempts one to three go ahead, and the fourth resets the counter
                // and restamps lasttime, so a whole new interval must pass first.
                int failed_count = prefs.getInt(pref + "failedcount", 0);
                int maxCount = InitFactory.failedMaxCount;
                if (failed_count >= maxCount) {
                    prefs.edit().putInt(pref + "failedcount", 0).commit();
                    prefs.edit().putLong(pref+"lasttime", System.currentTimeMillis()).commit();
                    Log.v("AdManager", "failed to:" + failed_count);
                    return fetchResult;
                }
                prefs.edit().putInt(pref + "failedcount", ++failed_count).commit();
                Log.v("AdManager", "fetSplashAd\t failed_count:" + failed_count);

                // Views are built once and reused for as long as the dialog exists; the handler's
                // dismiss step clears it so that they are rebuilt.
                if (views.dialog == null) {
                    views.container = (ViewGroup) ResourceHelper.inflateLayout(mContext, "full_ad_layout");
                    int tvJumpId = mContext.getResources().getIdentifier("tv_jump", "id", mContext.getPackageName());
                    views.jumpView = (TextView) views.container.findViewById(tvJumpId);

                    views.jumpView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            views.jumpNow();
                        }
                    });

                    //track ad 的容器
                    views.adContainer = (ViewGroup)views.container.findViewById(mContext.getResources().getIdentifier("adsRl", "id", mContext.getPackageName()));

                    int bottomId = mContext.getResources().getIdentifier("splashBottomView", "id", mContext.getPackageName());
                    views.bottomView = (RelativeLayout) views.container.findViewById(bottomId);

                    views.container.setBackgroundColor(mContext.getResources().getColor(mContext.getResources().getIdentifier("transparent", "color", mContext.getPackageName())));
                    int dialogTheme = mContext.getResources().getIdentifier("fullad_dialog_theme", "style", mContext.getPackageName());
                    views.dialog = new Dialog(mContext, dialogTheme);

                    views.dialog.setContentView(views.container);

                    Window window = views.dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Returning true for every key consumes all key events, so the back key never
                    // cancels the dialog.
                    views.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                                if (views.dialog == null) {
                                    return true;
                                }
                            }
                            return true;
                        }
                    });
                }

                if (adsFactory != null) {

                    // The factory's result is cast to SplashAd; when it is null, no dialog is
                    // shown and false is returned.
                    SplashAd ad = (SplashAd) adsFactory.getAD(4);

                    if(ad != null){
                        views.callback = openCallback;
                        // Ad types 2 and 3 map to place ids 5 and 6; other types keep the ad's own
                        // place id.
                        switch (adType) {
                            case 2:
                                ad.setPlaceId(5);
                                break;
                            case 3:
                                ad.setPlaceId(6);
                                break;
                        }
                        // The grid adapter's callback gets a reference to the ad so that it can
                        // reach it later.
                        if(callback instanceof AppShortcutGridAdapter.SplashCallback){
                            AppShortcutGridAdapter.SplashCallback splashCallback = (AppShortcutGridAdapter.SplashCallback)callback;
                            splashCallback.splashAd = ad;
                        }
                        // Reports event 101 with the ad's source before the ad is requested.
                        EventReporter.getInstance().newBean().setId(101).setPriKey1(1).setPriKey2(ad.getAd_source()).upload(mContext);
                        ad.applySplashAd(mContext, callback, views.adContainer);
                        fetchResult = true;
                    } else {
                        Log.e("AdManager", "adsFactory have not splash ad !");
                    }
                }

                // Shows the dialog only when an ad was applied, and only for a live Activity
                // context, since a dialog needs an Activity window token; views is never null here.
                if (fetchResult && views != null && !views.dialog.isShowing() && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    views.dialog.show();
                }
            }
        }

        return fetchResult;
    }


    public interface OpenCallback {
        /**
         * 倒计时结束或跳过后打开应用时回调
         */
        void onOpen();
    }
}
