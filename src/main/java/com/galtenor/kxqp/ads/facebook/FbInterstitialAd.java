/*
 * Loads one Facebook interstitial per request, shows it as soon as it arrives, and reports load,
 * click, dismiss and error to the splash callback passed to applyInterstitialAd. That method
 * stores context and callback, starts the load, reads an optional timeout override, then starts a
 * handler loop that wakes every timeoutMillis. The listener and the loop share the base-class
 * request timing through isRequestTimeOut and resetRequestStartTime. A load or error arriving
 * after the timeout is dropped, while the loop reports the timeout itself with code 1000.
 */
package com.galtenor.kxqp.ads.facebook;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;

import java.util.EnumSet;

/**
 * FaceBook插屏
 */

public class FbInterstitialAd extends InterstitialAd {

    /**
     * One statistics record object goes with every callback this ad makes.
     */
    private Ads_TongjiData tongjiData = new Ads_TongjiData(2, 8);
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Polling interval of the timeout loop in milliseconds; the timeout length itself is the
     * base-class value the preference may override.
     */
    private long timeoutMillis = 100L;

    public FbInterstitialAd(AdsFactory adsFactory) {
        super(adsFactory);
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Interstitial ad displayed callback

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Interstitial dismissed callback
            callBack.onAdDismissed();
            // The ad is released once dismissed, and each applyInterstitialAd builds a new one.
            ad.destroy();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Ad error callback
            Log.d("FbInterstitialAd", "onError: " + adError.getErrorCode() + " " + adError.getErrorMessage());
            // An error after the timeout has passed is ignored here, leaving the timeout report to
            // the handler loop.
            if (isRequestTimeOut()) {
            } else {
                // Clears the timing state shared with timeoutHandler before the error is reported.
                resetRequestStartTime();
                if (callBack != null) {
                    // Text and code are joined with no separator, e.g. "No fill" with code 1001
                    // gives "No fill1001"; 1001 marks a load error, unlike 1000 for a timeout.
                    String msg = adError.getErrorMessage() + adError.getErrorCode();
                    callBack.onError(tongjiData, msg, 1001);
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Show the ad when it's done loading.
            if (isRequestTimeOut()) {
            } else {
                resetRequestStartTime();
                ((com.facebook.ads.InterstitialAd) ad).show();
                if (callBack != null) {
                    // No view is passed, since the interstitial draws itself.
                    callBack.onAdLoaded(null, tongjiData);
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            if (callBack != null) {
                callBack.onAdclick(tongjiData);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
        }
    };

    @Override
    public void setPlaceId(int placeId) {
    }

    @Override
    public void applyInterstitialAd(Context context, AdSplashCallBack callBack) {
        Log.d("FbInterstitialAd", "applyInterstitialAd: ");
        setContext(context);
        setCallBack(callBack);
        String adUnitId = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";

        interstitialAd = new com.facebook.ads.InterstitialAd(context, adUnitId);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(EnumSet.of(CacheFlag.IMAGE));

        // Reads the splash timeout override from the adSwitcher preferences, in multi-process mode
        // where the platform has it; -1 means not set.
        int value = context.getSharedPreferences("adSwitcher", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("splashOutTime", -1);
        // Only values strictly between 0 and 5000 ms replace the base timeout, e.g. 3000 is taken
        // while -1, 0 or 6000 keep the default.
        if(value > 0 && value < 5000) {
            timeout = value;
        }

        // The start time must be set before the first tick, because the loop measures the timeout
        // from it.
        requestStartTime = System.currentTimeMillis();
        // Dropping pending ticks first keeps a repeated apply from running two loops at once.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this ad, so
     * construction needs a thread with a Looper, such as the main thread.
     */
    Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Each tick either reports the timeout with code 1000 and stops, or re-arms
                    // itself for another timeoutMillis while the request is still running; in any
                    // other case the loop ends.
                    if (isRequestTimeOut()) {
                        Log.d("FbInterstitialAd", "finally requestTimeOut");
                        if (callBack != null) {
                            callBack.onError(tongjiData, "request time out !!", 1000);
                        }
                    } else {
                        if (isRequesting()) {
                            timeoutHandler.removeMessages(1);
                            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
                            Log.v("FbInterstitialAd", "is no time out ");
                        }
                    }
                    break;
            }
        }
    };
}
