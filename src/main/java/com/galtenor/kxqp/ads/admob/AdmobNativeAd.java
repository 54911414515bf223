/*
 * Wraps AdMob native ads fetched through one static AdmobNativeManager shared by all instances.
 * applyNativeAd stores the context and callback, creates the manager on first use, registers this
 * instance's listener and starts a batch load. When the batch ends, the listener claims the first
 * view, copies its body text into ad_title and hands the view to the callback. whenShow points the
 * manager's click and error reporting at this callback, and destroy releases the view and tears
 * down the shared manager.
 */
package com.galtenor.kxqp.ads.admob;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class AdmobNativeAd extends NativeAd {
    private static final String TAG = "AdmobNativeAd";
    private Ads_TongjiData tongjiData = new Ads_TongjiData(1, 9);
    View boundView;
    /**
     * Because this is static, calling destroy on any instance nulls it for every instance, and the
     * next applyNativeAd builds and initializes a new one.
     */
    private static AdmobNativeManager nativeManager;
    UnifiedNativeAdView unifiedAdView = null;

    public AdmobNativeAd(AdsFactory factory) {
        super(factory);

    }

    @Override
    public void applyNativeAd() {

    }

    AdmobNativeManager.AdViewsLoadedListener listener = new AdmobNativeManager.AdViewsLoadedListener() {
        @Override
        public void onViewsLoaded(List<UnifiedNativeAdView> adViews) {
            Log.d(TAG, "onAdLoadSuccess adView = " + adViews.size());
            if (adViews != null && adViews.size() > 0) {
                unifiedAdView = adViews.get(0);
                // adViews is the manager's own list, so removing the claimed view lets each
                // waiting instance take a different one. Once the list runs out, a later listener
                // takes the error path with -1.
                adViews.remove(0);
                // The body view is hidden by the manager but still holds the ad body text, which
                // becomes ad_title.
                View titleV = unifiedAdView.getBodyView();
                if (titleV != null && titleV instanceof TextView) {
                    CharSequence text = ((TextView) titleV).getText();
                    // Converted to a plain String so styled body text is accepted as well.
                    ad_title = text.toString();
                }
                if (callback != null) {
                    callback.onAdLoaded(unifiedAdView, tongjiData);
                }
            } else {
                Log.d(TAG, "onAdLoadSuccess: view List is empty");
                if (callback != null) {
                    callback.onError(tongjiData, "view list is empty", -1);
                }
            }
        }
    };

    @Override
    public void applyNativeAd(Context context, final AdCallBack adCallBack) {
        Log.d(TAG, "applyNativeAd");
        setContext(context);
        setCallback(adCallBack);
        if (nativeManager == null) {
            nativeManager = new AdmobNativeManager();
            nativeManager.initialize(context);
        }
        // If a batch is already loading, loadNativeAd returns at once. The listener stays
        // registered, so it is served when that batch ends.
        nativeManager.addListener(listener);
        nativeManager.loadNativeAd(context);
    }

    @Override
    public void whenShow() {
        super.whenShow();
        if (nativeManager != null) {
            // The manager keeps a single callback, so the instance that called whenShow last
            // receives its click and failure events.
            nativeManager.setCallBack(callback);
        }
    }

    @Override
    public void destroy() {
        if (unifiedAdView != null) {
            unifiedAdView.destroy();
        }
        if (callback != null) {
            callback = null;
        }
        if (context != null) {
            context = null;
        }

        // This destroys every native ad the manager holds and drops the listeners of other
        // instances too.
        if (nativeManager != null) {
            nativeManager.destroy2();
            nativeManager = null;
        }
    }

    @Override
    public boolean isValidOfNative() {
        return false;
    }

    @Override
    public void registerForViewInteraction(View view, List<View> clickables) {
    }

    @Override
    public void unRegisterForViewInteraction(View view, List<View> clickables) {
        this.boundView = null;
    }

    @Override
    public void setPlaceId(int placeid) {
        switch (placeid) {
            case 0:
                break;
            default:
                break;
        }

    }
}
