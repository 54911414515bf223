/*
 * Loads one AdMob interstitial, shows it as soon as it arrives, and reports the outcome to the
 * AdSplashCallBack given to applyInterstitialAd. The SDK listener and a polling Handler both watch
 * the request. The listener acts only while isRequestTimeOut() is false, and the handler reports
 * error 1000 once it becomes true. applyInterstitialAd must run first, because the listener and
 * the handler both use the ad object, callback, timeout and start time it sets.
 */
package com.galtenor.kxqp.ads.admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class AdmobInterstitialAd extends InterstitialAd {
    private static final String TAG = "AdmobInterstitialAd";
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * The same statistics object goes with every callback this ad makes.
     */
    private Ads_TongjiData tongjiData = new Ads_TongjiData(2, 9);
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (callBack != null) {
                callBack.onAdclick(tongjiData);
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Log.d(TAG, "onAdClosed: ");
            if (callBack != null) {
                callBack.onAdDismissed();
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            Log.d(TAG, "onAdFailedToLoad: " + i);
            // A failure is passed on only before the timeout. After it, the handler's timeout
            // error is the one reported. Code 1001 marks an SDK failure and carries the SDK code
            // as text, so code 3 becomes the message "3".
            if (!isRequestTimeOut()) {
                resetRequestStartTime();
                if (callBack != null) {
                    callBack.onError(tongjiData, i + "", 1001);
                }
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Log.d(TAG, "onAdLeftApplication: ");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.d(TAG, "onAdLoaded: ");

            if (!isRequestTimeOut()) {
                resetRequestStartTime();
                // The ad is displayed here rather than by the caller, which is why onAdLoaded
                // receives null instead of a view.
                interstitialAd.show();
                if (callBack != null) {
                    callBack.onAdLoaded(null, tongjiData);
                }
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Log.d(TAG, "onAdOpened: ");
        }
    };
    /**
     * Poll interval in milliseconds for the timeout check.
     */
    private long handlerDelay = 100;
    // 定时检查请求是否超时
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (isRequestTimeOut()) {
                        Log.d(TAG, "finally requestTimeOut");
                        if (callBack != null) {
                            callBack.onError(tongjiData, "request time out !!", 1000);
                        }
                    } else if (isRequesting()) {
                        // Removing first keeps at most one pending check in the queue.
                        removeMessages(1);
                        sendEmptyMessageDelayed(1, handlerDelay);
                        Log.v(TAG, "is no time out ");
                    }
                    break;
            }
        }
    };

    public AdmobInterstitialAd(AdsFactory factory) {
        super(factory);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void applyInterstitialAd(Context context, AdSplashCallBack admCallBack) {
        Log.d(TAG, "applyInterstitialAd: ");
        setContext(context);
        setCallBack(admCallBack);
        MobileAds.initialize(context, "ADMOB_APP_ID_1");
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
        interstitialAd.setAdUnitId("ADMOB_INTERSTITIAL_UNIT_ID");
        interstitialAd.setAdListener(adListener);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);

        // MODE_MULTI_PROCESS exists only from API 11, so older devices fall back to MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int outTime = settings.getInt("splashOutTime", -1);
        // Only values from 1 to 4999 replace the inherited timeout. A stored 3000 sets 3000, while
        // a missing key (-1), 0 or 5000 leaves the timeout unchanged.
        if (outTime > 0 && outTime < 5 * 1000) {
            timeout = outTime;
        }
        // The timeout is measured from here, after loadAd has been called.
        requestStartTime = System.currentTimeMillis();
        // This clears any check left by an earlier call, then starts polling.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendEmptyMessageDelayed(1, handlerDelay);
    }

    @Override
    public void setPlaceId(int placeid) {

    }

}
