/*
 * Runs a rewarded-video screen where watching ads earns VIP days that a server tracks. onCreate
 * picks an ad app ID from the package name, asks the server for the current award state (type "1")
 * and starts loading a rewarded ad. Every server reply is URL-decoded, stored under "server_info"
 * and drawn by refreshVipViews through AdmobAwardUtil. Taps pass through onClick to
 * startWatchVideo, which shows the ad through a Handler that polls for readiness with a 30-second
 * timeout; onRewarded posts type "2" and the claim button posts type "3". onStop stores the next
 * local midnight, which a later start compares against before asking for a daily free grant (type
 * "4").
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.util.AesUtil;
import com.galtenor.kxqp.util.AdmobAwardUtil;
import com.galtenor.kxqp.util.OkNetUtil;
import com.galtenor.kxqp.util.ProgressDialogUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and rewarded-ad listener, so every tagged view and every ad
 * callback is handled by this instance.
 */
public class AdMobAwardActivity extends Activity implements View.OnClickListener,
        RewardedVideoAdListener {

    private static final String TAG = "AdMobAwardActivity";

    //=====views
    private static final int TAG_GET_VIP = 1;
    /**
     * Integer view tags that onClick parses to choose an action; TAG_GET_VIP and TAG_WATCH_VIDEO
     * both lead to startWatchVideo.
     */
    private static final int TAG_BACK = 101;
    private static final int TAG_RULES = 102;
    private static final int TAG_BUTTON_GET_VIP = 103;
    private static final int TAG_WATCH_VIDEO = 104;

    /**
     * A view field stays null when bindViews cannot resolve its id by name; refreshVipViews checks
     * these fields for null before using them.
     */
    private View getVipView;
    private View backView;
    private View rulesView;

    private TextView receivedVipText;
    private TextView pendingVipText;

    private View getVipContentView;
    private TextView getVipButtonText;
    private View watchVideosView;
    private View getVipButton;

    /**
     * Created lazily by showLoading from ProgressDialogUtil.getInstance(). The load-failure paths
     * test it for null, so they dismiss and toast only after a loading dialog has been shown.
     */
    private ProgressDialogUtil loadingDialog;

    //=====Ad
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set in onCreate and cleared in onDestroy; several callbacks check it for null, so work that
     * arrives after destruction is skipped.
     */
    private Context context;

    /**
     * Mirrors whether the last refreshVipViews found more than zero pending VIP days; onClick
     * sends a claim only when it is true.
     */
    private boolean canGetVip;
    /**
     * Time of the last accepted tap; onClick uses it to drop taps that come within 500 ms.
     */
    private long lastClickTime;

    /**
     * Becomes true once the type "1" reply decodes to a non-empty string; onStop stores the next
     * free-VIP midnight only when it is set.
     */
    private boolean hasServerInfo;

    /**
     * Consecutive ad load failures counted by onRewardedVideoAdFailedToLoad. Retries stop at 3,
     * and both startWatchVideo and onRewarded reset the count to zero.
     */
    private int failedLoadCount;

    /**
     * Views are bound first so refreshVipViews has targets when server replies arrive. The
     * listener is registered before loadRewardedAd, so load callbacks reach this activity.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(ResourceHelper.getLayout(context, "activity_admob_award"));
        bindViews();


        String appId = "";
        String pkgName = getPackageName();
        Log.d(TAG, "pkgName = " + pkgName);

        // The ad app ID depends on which of two package names the app runs under; any other
        // package leaves it empty.
        if (TextUtils.equals(pkgName, "com.galtenor.multiaccounts")) {
            appId = "ca-app-pub-0000000000000000~0000000001";
        } else if (TextUtils.equals(getPackageName(), "com.galtenor.multiaccount")) {
            appId = "ca-app-pub-0000000000000000~0000000002";
        }

        // Without an app ID the activity finishes at once, and neither the server request nor the
        // ad instance is created.
        if (TextUtils.isEmpty(appId)) {
            Log.d(TAG, "onCreate: appId is Empty");
            finish();
        } else {
            requestVipFromServer();

            MobileAds.initialize(context, appId);

            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            rewardedVideoAd.setRewardedVideoAdListener(this);

            loadRewardedAd();

            Log.d(TAG, "onCreate: TimeZone = " + getTimeZoneName());
        }
    }

    /**
     * Returns the short, non-daylight display name of the default time zone; here it is only
     * written to the log.
     */
    public static String getTimeZoneName() {
        String returnValue = "";
        TimeZone timeZone = TimeZone.getDefault();
        returnValue = timeZone.getDisplayName(false, TimeZone.SHORT);
        return returnValue;
    }

    /**
     * Builds the plain JSON body shared by every server call. Only type differs between callers:
     * "1" comes from requestVipFromServer, "2" from onRewarded, "3" from the claim button and "4"
     * from requestFreeVip. Returns null if a JSONException occurs, and callers pass that result
     * straight to AesUtil.encrypt.
     */
    public static String buildParams(Context context, String type) {
        String returnValue = null;
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("chid", GameUtil.getMainChannel(context));
            jsonObject.put("subchid", GameUtil.getSubChannel(context));
            jsonObject.put("uid", VersionManager.getInstance().getUserId());
            jsonObject.put("gmt", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timeZone = TimeZone.getDefault();
            String gmt = timeZone.getDisplayName(false, TimeZone.SHORT);
            // The same display name is reused as a zone ID for the timestamp formatter.
            // TimeZone.getTimeZone returns GMT for a name it does not recognise, so in that case
            // clientTime is written in GMT.
            sdf.setTimeZone(TimeZone.getTimeZone(gmt));
            Date date = new Date();
            String format = sdf.format(date);
            Log.d(TAG, "getParams: date = " + format);
            jsonObject.put("clientTime", format);
            jsonObject.put("type", type);

            Log.d(TAG, "getParams: " + jsonObject.toString());

            returnValue = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Records the flag that onClick checks, and swaps the button background between the enabled
     * selector and the disabled drawable, both looked up by name.
     */
    private void updateGetVipButton(boolean canGetVip) {
        this.canGetVip = canGetVip;
        if (canGetVip) {
            getVipButton.setBackgroundResource(context.getResources().
                    getIdentifier("user_button_bg_selector", "drawable", context.getPackageName()));
        } else {
            getVipButton.setBackgroundResource(context.getResources().
                    getIdentifier("user_button_bg_disable", "drawable", context.getPackageName()));
        }
    }


    /**
     * Drives ad display. Message 1000 polls once a second until the ad is loaded and then shows
     * it; message 1001 is the 30-second load timeout posted by startWatchVideo. onDestroy clears
     * both.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    if (rewardedVideoAd.isLoaded()) {
                        showRewardedAd();
                    } else {
                        // Removing before re-posting keeps at most one poll queued, even when
                        // startWatchVideo has already posted one.
                        handler.removeMessages(1000);
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                    break;
                case 1001:
                    // If the ad is still not loaded after 30 s, polling stops and loadTimedOut is
                    // set. This makes onRewardedVideoAdFailedToLoad stop retrying and lets the
                    // next startWatchVideo begin a fresh load.
                    if (!rewardedVideoAd.isLoaded()) {
                        handler.removeMessages(1000);
                        loadTimedOut = true;

                        if (loadingDialog != null) {
                            loadingDialog.dismissProgress();
                            ToastUtil.show(context,
                                    ResourceHelper.getString(context, "network_error_later"));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * show ad
     */
    private void showRewardedAd() {
        // Cancels the pending 30-second timeout so it cannot dismiss the dialog or show an error
        // once the ad has been shown.
        handler.removeMessages(1001);

        EventReporter.getInstance().newBean().setId(134).setPriKey1(1).enableIntKey0().upload(context);

        hideLoading();
        rewardedVideoAd.show();
    }


    /**
     * get vip from server
     */
    private void requestVipFromServer() {
        // Asks for the current award state; the loading dialog stays up until one of the callbacks
        // hides it.
        final String params = buildParams(context, "1");
        Log.d(TAG, "toServer: params = " + params);
        String jsonString = AesUtil.encrypt(params);

        showLoading();
        // Both callbacks start with hideLoading. An empty body or a network error closes the
        // screen through showErrorAndExit. A body that fails to URL-decode leaves decode empty, so
        // nothing is stored or shown.
        OkNetUtil.getInstance().postRequest("http://server.example/lookVideoGetVip.php",
                jsonString, new OkNetUtil.RequestCallback() {
                    @Override
                    public void onSuccess(final String s) {
                        hideLoading();
                        Log.d(TAG, "onSuccess: " + s);
                        if (TextUtils.isEmpty(s)) {
                            showErrorAndExit();
                        } else {
                            String decode = "";
                            try {
                                decode = URLDecoder.decode(s, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onSuccess: decode = " + decode);
                            if (!TextUtils.isEmpty(decode)) {
                                // Set before parsing, so it stays true even when the parse below
                                // fails and the activity exits.
                                hasServerInfo = true;

                                try {
                                    JSONObject jsonObject = new JSONObject(decode);
                                    String serverTime = jsonObject.optString("serverTime");

                                    long currentTimeSeconds = System.currentTimeMillis() / 1000;
                                    // serverTime is read as seconds since the epoch. A missing or
                                    // non-numeric value makes parseLong throw, and the catch turns
                                    // that into showErrorAndExit.
                                    long send = Long.parseLong(serverTime);
                                    // The clock check allows 1200 s of drift either way. For
                                    // example, a device at 1,000,000 s and a server at 998,500 s
                                    // differ by 1,500 s, so the screen shows a toast and closes
                                    // without storing the reply.
                                    long abs = Math.abs(currentTimeSeconds - send);
                                    if (abs > 20 * 60) {//20分钟 设备时间不正确
                                        Log.d(TAG, "onSuccess: time is exception");
                                        ToastUtil.show(AdMobAwardActivity.this.context,
                                                ResourceHelper.getString(AdMobAwardActivity.this.context, "system_time_exception"));
                                        exitActivity();
                                        return;
                                    }

                                    //每日00点获取免费VIP时间
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // admob_award_last_time holds the next local midnight written
                                    // by onStop. It is 0 before the first stored visit and after a
                                    // free grant succeeds.
                                    long admob_award_last_time = SpManager.getLong(context, "free_vip_sp", "admob_award_last_time", 0L);
                                    Log.d(TAG, "onSuccess: currentTimeMillis = " + currentTimeMillis + ", ZeroTime = " + admob_award_last_time);
                                    // Once the current time passes that stored midnight, a type
                                    // "4" request starts asynchronously, and this handler still
                                    // goes on to store and display the current reply.
                                    if (currentTimeMillis != 0 && admob_award_last_time != 0 &&
                                            currentTimeMillis > admob_award_last_time) {
                                        requestFreeVip();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showErrorAndExit();
                                    return;
                                }

                                // Saved only after the time check passes; refreshVipViews reads it
                                // back through AdmobAwardUtil.
                                SpManager.putString2(context, "admob_award", "server_info", decode);

                                refreshVipViews();
                            }
                        }
                    }

                    @Override
                    public void onError(final String s) {
                        Log.d(TAG, "onFailed: " + s);
                        hideLoading();
                        showErrorAndExit();
                    }
                });
    }

    /**
     * request free vip from server
     */
    private void requestFreeVip() {
        // Requests the daily free VIP grant. It is called only from requestVipFromServer, after
        // the stored midnight has passed.
        final String params = buildParams(context, "4");
        Log.d(TAG, "toServer: params = " + params);
        String jsonString = AesUtil.encrypt(params);

        showLoading();
        OkNetUtil.getInstance().postRequest("http://server.example/lookVideoGetVip.php",
                jsonString, new OkNetUtil.RequestCallback() {
                    @Override
                    public void onSuccess(final String s) {
                        hideLoading();

                        Log.d(TAG, "onSuccess: " + s);
                        if (TextUtils.isEmpty(s)) {
                            showErrorAndExit();
                        } else {
                            String decode = "";
                            try {
                                decode = URLDecoder.decode(s, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onSuccess: decode = " + decode);
                            if (!TextUtils.isEmpty(decode)) {
                                // Resetting the stored midnight to 0 lets the next onStop store
                                // the following midnight, so a successful grant is not requested
                                // again until a new deadline has passed. A failed request leaves
                                // the old deadline, so a later start tries again.
                                SpManager.putLong2(context, "free_vip_sp", "admob_award_last_time", 0L);
                                SpManager.putString2(context, "admob_award", "server_info", decode);

                                refreshVipViews();
                            }
                        }
                    }

                    @Override
                    public void onError(final String s) {
                        hideLoading();
                        Log.d(TAG, "onFailed: " + s);
                        showErrorAndExit();
                    }
                });
    }

    /**
     * The isFinishing guard keeps a second failure from showing another toast after the activity
     * has begun to close.
     */
    private void showErrorAndExit() {
        if (context != null && !isFinishing()) {
            ToastUtil.show(context,
                    ResourceHelper.getString(context, "network_error_later"));
            exitActivity();
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed, so late network callbacks leave
     * the dialog alone.
     */
    private void hideLoading() {
        if (context != null && !isFinishing()) {
            if (loadingDialog != null) {
                loadingDialog.dismissProgress();
            }
        }
    }

    /**
     * Reuses one dialog helper for every request; callers pair it with hideLoading in both their
     * success and error paths.
     */
    private void showLoading() {
        if (context != null && !isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialogUtil.getInstance();
            }
            loadingDialog.showProgress(context, ResourceHelper.getString(context, "loading"));
        }
    }

    /**
     * refresh vip views
     */
    private void refreshVipViews() {
        // parseAndSaveServerInfo runs first so the AdmobAwardUtil getters below read the reply
        // just saved under server_info. The rules row is hidden when there is no rules text, the
        // day counters append the days_unit string, and the button text reads
        // videoCount/maxVideos, for example 2/5.
        if (context != null) {
            AdmobAwardUtil.parseAndSaveServerInfo(context);

            String rules = AdmobAwardUtil.getRules(context);
            if (rulesView != null) {
                if (TextUtils.isEmpty(rules)) {
                    rulesView.setVisibility(View.GONE);
                } else {
                    rulesView.setVisibility(View.VISIBLE);
                }
            }
            int pendingVipDays = AdmobAwardUtil.getPendingDays(context);
            if (pendingVipText != null) {
                pendingVipText.setText(pendingVipDays + ResourceHelper.getString(context, "days_unit"));
            }
            if (receivedVipText != null) {
                int receivedVipDays = AdmobAwardUtil.getReceivedVipDays(context);
                receivedVipText.setText(receivedVipDays + ResourceHelper.getString(context, "days_unit"));
            }
            if (getVipButtonText != null) {
                int maxVideos = AdmobAwardUtil.getMaxVideos(context);
                int videoCount = AdmobAwardUtil.getVideoCounts(context);
                getVipButtonText.setText(videoCount + "/" + maxVideos);
            }
            // The claim button is enabled only while pending days are above zero; 0 pending
            // disables it even if videos remain.
            if (getVipButton != null) {
                if (pendingVipDays > 0) {
                    updateGetVipButton(true);
                } else {
                    updateGetVipButton(false);
                }
            }
        }
    }

    /**
     * bind views with listener
     */
    private void bindViews() {
        // Each view is looked up by resource name, and an id of 0 means the name was not found, so
        // the field is left null. Each clickable view gets the integer tag that onClick parses.
        int id = ResourceHelper.getId(context, "iv_get_vip");
        if (id != 0) {
            getVipView = findViewById(id);
            getVipView.setTag(TAG_GET_VIP);
            getVipView.setOnClickListener(this);
        }
        int id1 = ResourceHelper.getId(context, "iv_back");
        if (id1 != 0) {
            backView = findViewById(id1);
            backView.setTag(TAG_BACK);
            backView.setOnClickListener(this);
        }
        int id2 = ResourceHelper.getId(context, "ll_rules");
        if (id2 != 0) {
            rulesView = findViewById(id2);
            rulesView.setTag(TAG_RULES);
            rulesView.setOnClickListener(this);
        }
        int id3 = ResourceHelper.getId(context, "tv_pending_vip");
        if (id3 != 0) {
            pendingVipText = findViewById(id3);
        }
        int id4 = ResourceHelper.getId(context, "tv_received_vip");
        if (id4 != 0) {
            receivedVipText = findViewById(id4);
        }

        int id5 = ResourceHelper.getId(context, "get_vip_content");
        if (id5 != 0) {
            getVipContentView = findViewById(id5);
        }

        int id6 = ResourceHelper.getId(context, "tv_button_get_vip");
        if (id6 != 0) {
            getVipButtonText = findViewById(id6);
        }
        int id7 = ResourceHelper.getId(context, "rl_watch_videos");
        if (id7 != 0) {
            watchVideosView = findViewById(id7);
            watchVideosView.setTag(TAG_WATCH_VIDEO);
            watchVideosView.setOnClickListener(this);
        }
        int id8 = ResourceHelper.getId(context, "tv_get_vip");
        if (id8 != 0) {
            getVipButton = findViewById(id8);
            getVipButton.setTag(TAG_BUTTON_GET_VIP);
            getVipButton.setOnClickListener(this);
            // The button starts disabled until a server reply shows pending days.
            updateGetVipButton(false);
        }
    }

    /**
     * 初始化Ad资源
     */
    private void loadRewardedAd() {
        // Clearing loadTimedOut re-enables the retry logic in onRewardedVideoAdFailedToLoad for
        // this new load attempt.
        loadTimedOut = false;
        EventReporter.getInstance().newBean().setId(134).setPriKey1(1).enableIntKey2().upload(context);

        if (rewardedVideoAd != null) {
            // Load results arrive through the listener callbacks below; the Handler checks
            // readiness separately by polling isLoaded.
            rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
        }
    }

    /**
     * finish
     */
    private void exitActivity() {
        // overridePendingTransition applies only when called right after finish: it sets no enter
        // animation and a zoom_out exit animation found by name.
        finish();
        overridePendingTransition(0, getResources().getIdentifier("zoom_out", "anim", getPackageName()));
    }


    @Override
    public void onBackPressed() {
        // Sends Back through exitActivity so it uses the same exit animation.
        exitActivity();
    }

    @Override
    public void onClick(View v) {
        // The tag is parsed before the debounce check, so each clickable view relies on the
        // integer tag set in bindViews.
        Integer tag = Integer.valueOf(v.getTag().toString());
        // Taps within 500 ms of the last accepted one are ignored. Because of Math.abs, a tap made
        // after the clock was set back still counts once the gap exceeds 500 ms.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) > 500) {
            lastClickTime = System.currentTimeMillis();

            switch (tag) {
                case TAG_GET_VIP:
                    startWatchVideo();
                    break;
                case TAG_BACK:
                    exitActivity();
                    break;
                case TAG_RULES:
                    showRulesDialog();
                    break;
                case TAG_BUTTON_GET_VIP:
                    int pendingVipDays1 = AdmobAwardUtil.getPendingDays(context);
                    int videoCounts = AdmobAwardUtil.getVideoCounts(context);
                    int maxVideos = AdmobAwardUtil.getMaxVideos(context);
                    Log.d(TAG, "onClick: TAG_BUTTON_GET_VIP " + canGetVip + ", " + pendingVipDays1 + ", " + videoCounts + ", " + maxVideos);
                    // canGetVip reflects the last refreshVipViews. The claim sends type "3" and
                    // records received days beforehand so the gain can be measured.
                    if (canGetVip) {
                        final String getVipParams = buildParams(context, "3");
                        String params = AesUtil.encrypt(getVipParams);
                        final int preDays = AdmobAwardUtil.getReceivedVipDays(context);

                        showLoading();
                        OkNetUtil.getInstance().postRequest("http://server.example/lookVideoGetVip.php",
                                params, new OkNetUtil.RequestCallback() {
                                    @Override
                                    public void onSuccess(final String s) {
                                        hideLoading();

                                        Log.d(TAG, "onSuccess: " + s);
                                        if (!TextUtils.isEmpty(s)) {
                                            String decode = "";
                                            try {
                                                decode = URLDecoder.decode(s, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Log.d(TAG, "onSuccess: decode = " + decode);
                                            if (!TextUtils.isEmpty(decode)) {
                                                SpManager.putString2(context, "admob_award", "server_info", decode);
                                                AdmobAwardUtil.parseAndSaveServerInfo(context);

                                                int afterDays = AdmobAwardUtil.getReceivedVipDays(context);
                                                Log.d(TAG, "onSuccess: " + preDays + ", " + afterDays);
                                                // The toast reports the gain; for example, 3
                                                // received days before and 5 after gives 2. No toast
                                                // appears when the count did not grow.
                                                int diffDays = afterDays - preDays;
                                                Log.d(TAG, "onSuccess: diffDays = " + diffDays);
                                                if (diffDays > 0) {
                                                    if (context != null && !isFinishing()) {
                                                        ToastUtil.show(context,
                                                                String.format(ResourceHelper.getString(context, "get_vip_count"), diffDays));
                                                    }
                                                }
                                                refreshVipViews();

                                                // An action built from the package name is broadcast
                                                // after every stored claim reply, whether or not the
                                                // day count changed.
                                                Intent intent = new Intent(getPackageName() + ".action.update.vip");
                                                sendBroadcast(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(final String s) {
                                        Log.d(TAG, "onFailed: " + s);
                                        // A failed claim keeps the screen open and only shows a
                                        // toast.
                                        if (context != null && !isFinishing()) {
                                            hideLoading();
                                            ToastUtil.show(context,
                                                    ResourceHelper.getString(context, "network_error_later"));
                                        }
                                    }
                                });
                    } else {
                        // With the button disabled, the come-back-tomorrow hint appears only when
                        // nothing is pending and the video count equals the maximum; otherwise the
                        // tap does nothing.
                        if (pendingVipDays1 == 0 && videoCounts == maxVideos) {
                            ToastUtil.show(context, ResourceHelper.getString(context, "please_tomorrow"));
                        }
                    }
                    break;
                case TAG_WATCH_VIDEO:
                    startWatchVideo();
                    break;
            }
        }
    }

    /**
     * Refuses once the day's count reaches the maximum. Otherwise it shows the loading dialog,
     * arms the 30-second timeout, and then either shows a ready ad or starts polling.
     */
    private void startWatchVideo() {
        int videoCounts = AdmobAwardUtil.getVideoCounts(context);
        int maxVideos = AdmobAwardUtil.getMaxVideos(context);
        if (videoCounts >= maxVideos) {
            ToastUtil.show(AdMobAwardActivity.this.context,
                    ResourceHelper.getString(AdMobAwardActivity.this.context, "watch_video_max_count"));
        } else {
            // A new load is started only if the retry chain has ended, after 3 failures or a
            // timeout; otherwise a load is still pending and polling just waits for it.
            // failedLoadCount is reset so a restarted load gets 3 fresh tries.
            boolean loadStopped = failedLoadCount >= 3 || loadTimedOut;
            failedLoadCount = 0;
            showLoading();

            // Posted before the isLoaded check; showRewardedAd removes it again when the ad is
            // ready immediately.
            handler.sendEmptyMessageDelayed(1001, 1000 * 30);
            if (rewardedVideoAd.isLoaded()) {
                showRewardedAd();
            } else {
                if (loadStopped) {
                    loadRewardedAd();
                }
                handler.removeMessages(1000);
                handler.sendEmptyMessageDelayed(1000, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // Removing all messages keeps pending polls and the timeout from touching the ad after it
        // is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
        // With context null, the context checks in late callbacks skip their work.
        context = null;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");

        super.onPause();
        // The rewarded ad instance is paused and resumed together with the activity.
        rewardedVideoAd.pause(context);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.d(TAG, "onPointerCaptureChanged: hasCapture = " + hasCapture);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardedVideoAd.resume(context);
    }

    /**
     * Computes the next local midnight.
     */
    private class NextDayInfo {
        private Date date;
        private long time;

        public Date getDate() {
            return date;
        }

        public long getTime() {
            return time;
        }

        /**
         * Adds the raw zone offset to the epoch time and takes the remainder of a day to get
         * milliseconds since local midnight, then steps forward to the next midnight. At UTC+8,
         * 22:00 local time gives 79,200,000 ms since midnight, so the result is 86,400,000 −
         * 79,200,000 = 7,200,000 ms (two hours) ahead.
         */
        public NextDayInfo computeNextMidnight() {
            long currentTime = System.currentTimeMillis();
            long daySinceMidnight = (currentTime + TimeZone.getDefault().getRawOffset()) % 86400000;
            long nextMidnight = currentTime - daySinceMidnight + 86400000;
            date = new Date(nextMidnight);
            time = date.getTime();
            Log.d(TAG, "invoke: " + date + "\n " + time);
            return this;
        }
    }

    /**
     * Ignores the reward when the activity is gone or finishing. A positive amount reports an
     * event and posts type "2"; the reply replaces the stored server_info and refreshes the views.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (rewardItem == null || context == null || isFinishing()) {
            return;
        }

        String type = rewardItem.getType();
        int amount = rewardItem.getAmount();

        // Resets the failure count so later load retries start from zero.
        failedLoadCount = 0;

        Log.d(TAG, "onRewarded: " + type + " : " + amount);
        if (amount > 0) {
            EventReporter.getInstance().newBean().setId(134).setPriKey1(1).enableIntKey1().upload(context);

            String params = buildParams(context, "2");
            String jsonString = AesUtil.encrypt(params);

            showLoading();
            OkNetUtil.getInstance().postRequest("http://server.example/lookVideoGetVip.php",
                    jsonString, new OkNetUtil.RequestCallback() {
                        @Override
                        public void onSuccess(final String s) {
                            hideLoading();
                            Log.d(TAG, "onSuccess: " + s);
                            if (!TextUtils.isEmpty(s)) {
                                String decode = "";
                                try {
                                    decode = URLDecoder.decode(s, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "onSuccess: decode = " + decode);
                                // An empty or undecodable body only hides the dialog, and the
                                // stored state is kept.
                                if (!TextUtils.isEmpty(decode)) {
                                    SpManager.putString2(context, "admob_award", "server_info", decode);
                                    refreshVipViews();
                                }
                            }
                        }

                        @Override
                        public void onError(final String s) {
                            Log.d(TAG, "onFailed: " + s);
                            // Errors here show network_error and keep the screen open, unlike the
                            // startup requests, which close it.
                            if (context != null && !isFinishing()) {
                                hideLoading();
                                ToastUtil.show(context,
                                        ResourceHelper.getString(context, "network_error"));
                            }
                        }
                    });
        }
    }

    /**
     * Set by the 1001 timeout and cleared by loadRewardedAd; while it is set, load failures are
     * not retried.
     */
    private boolean loadTimedOut;

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded: ");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened: ");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted: ");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed: ");
        // Starts loading the next ad as soon as one closes, so a later tap may find it ready.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication: ");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad: i = " + i + " : " + loadTimedOut);

        // stop retrying once the load timeout in the handler has fired
        if (loadTimedOut) {
            return;
        }

        // Failures 1 and 2 trigger a reload; the 3rd dismisses the loading dialog and shows a
        // toast. startWatchVideo then sees the count at 3 and starts a new load on the next tap.
        failedLoadCount++;

        if (context != null && !isFinishing()) {
            try {
                if (failedLoadCount < 3) {
                    loadRewardedAd();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismissProgress();
                        ToastUtil.show(context,
                                ResourceHelper.getString(context, "network_error_later"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(TAG, "onRewardedVideoCompleted: ");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();

        // When no midnight is stored and a server reply arrived during this visit, the next local
        // midnight is stored; requestVipFromServer compares against it on a later start.
        long admob_award_last_time = SpManager.getLong(context, "free_vip_sp", "admob_award_last_time", 0L);
        if (admob_award_last_time == 0 && hasServerInfo) {
            NextDayInfo nextDayInfo = new NextDayInfo().computeNextMidnight();
            Date date = nextDayInfo.getDate();
            long time = nextDayInfo.getTime();
            Log.d(TAG, "onSuccess: " + date + ", time = " + time);
            if (time != 0) {
                SpManager.putLong2(context, "free_vip_sp", "admob_award_last_time", time);
            }
        }

        // An action built from the package name is broadcast on every stop.
        sendBroadcast(new Intent(getPackageName() + ".action.refresh.admob"));
    }

    /**
     * Builds the rules dialog from a named layout. It returns null without showing anything when
     * the layout is missing or the activity is finishing; otherwise it shows a full-width, centred
     * dialog whose tv_content holds AdmobAwardUtil.getRules and whose fl_close view dismisses it.
     */
    private Dialog showRulesDialog() {
        View contentView = ResourceHelper.getLayout(context, "dialog_custom_admob_award_ly");
        if (contentView == null) {
            return null;
        }
        final Dialog dialog = new Dialog(context,
                ResourceHelper.getStyle(context, "pop_custom_dialog_theme"));
        // Checked after the Dialog is constructed but before content is attached, so no window
        // appears for a closing activity.
        if (((Activity) context).isFinishing()) {
            Log.d(TAG, "activity is finish");
            return null;
        }
        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(context.getResources().
                getIdentifier("dialog_bg_color", "color", context.getPackageName()));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        View closeView = dialog.findViewById(ResourceHelper.getId(context, "fl_close"));
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        TextView contentTv = dialog.findViewById(ResourceHelper.getId(context, "tv_content"));
        String rules = AdmobAwardUtil.getRules(context);
        contentTv.setText(rules);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }
}
