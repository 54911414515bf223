/*
 * Fills an inflated native-ad layout with a Facebook native ad and hands the container to the
 * AdCallBack. applyNativeAd looks up the views by resource name, then asks the shared
 * FbNativeManager for a cached ad. If one is ready, it is shown at once and a cache listener is
 * installed. Otherwise a new ad is requested for a placement chosen by display style and shown
 * from its load callback. Both paths end in inflateAd, which binds text, the AdChoices view and
 * click targets, then reports the container after 500 ms. A click can call refreshOnClick, which
 * may run applyNativeAd again.
 */
package com.galtenor.kxqp.ads.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.NativeAd;
import com.galtenor.kxqp.ads.ObtainData;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * FaceBook原生广告
 */

public class FbNativeAd extends NativeAd {

    private Ads_TongjiData tongjiData = new Ads_TongjiData(1, 8);
    /**
     * Static, so it is shared by every instance; it is refetched from FbNativeManager on each
     * apply.
     */
    private static FbNativeManager manager;
    private com.facebook.ads.NativeAd nativeAd;
    private TextView titleView;
    private TextView socialContextView;
    private TextView bodyView;
    private Button callToActionButton;
    private View adView;
    private AdIconView iconView;
    private MediaView mediaView;
    private String adUnitId;
    private ViewGroup choicesContainer;
    private TextView sponsoredLabelView;
    private ViewGroup adContainer;
    /**
     * The ad last clicked, kept so the next inflateAd or destroy can unregister and destroy it
     * after a refresh has replaced nativeAd.
     */
    private Ad clickedAd;

    public FbNativeAd(AdsFactory adsFactory) {
        super(adsFactory);
        Log.d("FbNativeAd", "FbNativeAd");

    }
    /**
     * Bound to the Looper of the constructing thread; it delays the onAdLoaded report in
     * inflateAd.
     */
    Handler handler = new Handler();
    @Override
    public void applyNativeAd(Context context, final AdCallBack callBack) {
        setContext(context);
        setCallback(callBack);

        // Resources are resolved by name, and an id of 0 leaves the matching field as it was, null
        // on first use.
        int layoutId = ObtainData.idOfLayout("ly_ad_fb", context);
        if (layoutId != 0) {
            adView = LayoutInflater.from(context).inflate(layoutId, null);

            int id = ObtainData.idOfId("ad_unit", context);
            if (id != 0) {
                adContainer = (ViewGroup) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_icon", context);
            if (id != 0) {
                iconView = (AdIconView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_title", context);
            if (id != 0) {
                titleView = (TextView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_sponsored_label", context);
            if (id != 0) {
                sponsoredLabelView = (TextView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("ad_choices_container", context);
            if (id != 0) {
                choicesContainer = (ViewGroup) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_media", context);
            if (id != 0) {
                mediaView = (MediaView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_social_context", context);
            if (id != 0) {
                socialContextView = (TextView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_body", context);
            if (id != 0) {
                bodyView = (TextView) adView.findViewById(id);
            }
            id = ObtainData.idOfId("native_ad_call_to_action", context);
            if (id != 0) {
                callToActionButton = (Button) adView.findViewById(id);
            }
        }


        // With firstLoad true the manager takes a ready cached ad off its queue, or drops a stale
        // one, and never starts a request.
        manager = FbNativeManager.getInstance();
        if (manager != null) {
            Ad ad = manager.loadNativeAd(context.getApplicationContext(), true);
            if (ad != null && ad instanceof com.facebook.ads.NativeAd) {

                Log.d("FbNativeAd", "applyNativeAd: in");
                nativeAd = (com.facebook.ads.NativeAd) ad;
                // The manager keeps one listener, so the latest instance to take a cached ad
                // replaces any earlier instance's listener.
                manager.setListener(new FbNativeManager.CacheListener() {
                    @Override
                    public void onAdShow(Ad ad) {
                        Log.d("FbNativeAd", "onAdShow: 缓存展示" + ad);
                    }

                    @Override
                    public void onAdClick(Ad ad) {

                        Log.d("FbNativeAd", "onAdClick: 缓存点击"+ad +", context = "+context + ", callback = "+callBack);
                        clickedAd = ad;
                        if (callBack != null) {
                            callBack.onAdclick(tongjiData);
                        }
                        // After a click on a cached ad, the refresh rule runs first, then the
                        // manager is asked with firstLoad false to prefetch; it only requests when
                        // no ready ad sits at the head of its cache.
                        refreshOnClick(context, callBack);
                        if (context != null) {
                            manager.loadNativeAd(context, false);
                        }
                    }
                });

                // A cached ad is shown directly, and the return skips the fresh request below.
                inflateAd();
                return;
            }
            Log.d("FbNativeAd", "applyNativeAd: ad = "+ad);
        }

        //按显示样式选择广告位
        int style = StyleConfig.getDisplayStyle(context);
        Log.d("FbNativeAd", "applyNativeAd: displayStyle = "+style);
        if (style == 3) {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_STYLE_3";
        } else if (style == 4) {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_STYLE_4";
        } else if (style == 5) {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_STYLE_5";
        } else if (style == 6) {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_STYLE_6";
        } else if (style == 7) {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_STYLE_7";
        } else {
            adUnitId = "YOUR_FB_NATIVE_PLACEMENT_ID_DEFAULT";
        }
        Log.d("FbNativeAd", "applyNativeAd: adUnitId = "+adUnitId);

        // The fresh ad reports through nativeAdListener, so inflateAd runs from its onAdLoaded.
        nativeAd = new com.facebook.ads.NativeAd(context, adUnitId);
        nativeAd.setAdListener(nativeAdListener);
        nativeAd.loadAd();
        Log.d("FbNativeAd", "1 nativeAd = "+nativeAd);
    }

    private NativeAdListener nativeAdListener = new NativeAdListener() {

        @Override
        public void onError(final Ad ad, final AdError adError) {
            Log.d("FbNativeAd", "onError " + adError + ", " + (adError != null ? adError.getErrorMessage() : "") + ", ad = " + ad);
            if (callback != null) {
                // Every load failure reaches the callback with the same text and code -1, whatever
                // the SDK error was.
                callback.onError(tongjiData, "onError ", -1);
            }
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            Log.d("FbNativeAd", "onAdLoaded");
            inflateAd();
        }

        @Override
        public void onAdClicked(Ad ad) {
            Log.d("FbNativeAd", "onAdClicked");
            Log.d("FbNativeAd", "2 nativeAd = "+ad);
            // A click with no ad is reported as an error and triggers no refresh.
            if (ad == null) {
                if (callback != null) {
                    callback.onError(tongjiData, "no ad", -1);
                }
                return;
            }
            clickedAd = ad;
            if (callback != null) {
                callback.onAdclick(tongjiData);
            }

            // Uses the context and callback stored by the last applyNativeAd.
            refreshOnClick(context, callback);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Log.d("FbNativeAd", "onLoggingImpression");
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            Log.d("FbNativeAd", "onMediaDownloaded");
        }
    };

    /**
     * Decides whether a click reloads the ad at once. The default is 0, or 2 under display style
     * 6; a stored value that is non-empty and not "0" overrides it. For example, "3" gives 3 and a
     * refresh, "abc" fails to parse and keeps the default, and "0" with style 6 keeps 2 and
     * refreshes. Only 2 and 3 rerun applyNativeAd with the same context and callback. The context
     * is read right away, so it must not be null.
     */
    private void refreshOnClick(Context context, AdCallBack callback) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String adOptimizationStr = sharedPreferences.getString("adOptimization", "0");
        Log.d("FbNativeAd", "clickToReFreshAd: adOptimization = " + adOptimizationStr);
        int displayStyle = StyleConfig.getDisplayStyle(context);
        Log.d("FbNativeAd", "loadNativeAd: displayStyle = "+displayStyle);
        int adOptimization = 0;
        if (displayStyle == 6) {
            adOptimization = 2;
        }
        if (!TextUtils.isEmpty(adOptimizationStr) &&
                !TextUtils.equals(adOptimizationStr, "0")) {
            try {
                adOptimization = Integer.parseInt(adOptimizationStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Log.d("FbNativeAd", "clickToReFreshAd: optimizationValue = " + adOptimization);
        if (adOptimization != 0) {
            if (adOptimization == 2 ||
                    adOptimization == 3) {
                if (context != null && callback != null) {
                    Log.d("FbNativeAd", "clickToReFreshAd: 点击刷新");
                    applyNativeAd(context, callback);
                }
            }
        }
    }

    /**
     * Binds the current nativeAd to the views found in applyNativeAd. Those views must exist,
     * because the calls below use them without checks. It reports "no ad" when nothing has been
     * loaded.
     */
    private void inflateAd() {
        Log.d("FbNativeAd", "inflateAD: " + nativeAd);
        if (nativeAd == null) {
            if (callback != null) {
                callback.onError(tongjiData, "no ad", -1);
            }
            return;
        }
        try {
            // Clears any earlier binding of this ad and destroys the ad clicked last, so a refresh
            // does not leave the old ad attached to the shared views; failures here are logged and
            // skipped.
            nativeAd.unregisterView();
            if (clickedAd != null && clickedAd instanceof com.facebook.ads.NativeAd) {
                com.facebook.ads.NativeAd originNativeAd = (com.facebook.ads.NativeAd) clickedAd;
                originNativeAd.unregisterView();
                originNativeAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //标题展示
        titleView.setText(nativeAd.getAdvertiserName());
        // ad_title holds the body text, not the advertiser name, and also fills bodyView.
        ad_title = nativeAd.getAdBodyText();
        //提示信息来源等
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        // A new AdChoices view goes in at index 0 on every inflation, and earlier ones are not
        // removed here.
        choicesContainer.addView(adChoicesView, 0);
        //当前广告的描述
        bodyView.setText(ad_title);
        socialContextView.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout, while the text is set either way.
        callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(nativeAd.getAdCallToAction());

        sponsoredLabelView.setText(nativeAd.getSponsoredTranslation());

        // Only the container and the media view are passed as click targets.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adContainer);
        clickableViews.add(mediaView);

        try {
            // A failed registration is only logged, and the container is still reported below.
            nativeAd.registerViewForInteraction(adContainer, mediaView, iconView, clickableViews);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The container is reported 500 ms after binding, on the handler's thread, through
        // whatever callback is set by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdLoaded(adContainer, tongjiData);
                }
            }
        },500);

    }

    /**
     * Interaction is registered inside inflateAd, so this override does nothing.
     */
    @Override
    public void registerForViewInteraction(View viewGroup, List<View> viewList) {
    }

    @Override
    public void unRegisterForViewInteraction(View viewGroup, List<View> viewList) {
    }


    @Override
    public boolean isValidOfNative() {
        return false;
    }

    @Override
    public void setPlaceId(int placeId) {

    }

    /**
     * Unregisters and destroys the current ad and the ad clicked last, and any exception is caught
     * and logged.
     */
    @Override
    public void destroy() {
        Log.d("FbNativeAd", "destroy: ");
        try {
            if (nativeAd != null) {
                nativeAd.unregisterView();
                nativeAd.destroy();
            }
            nativeAd.unregisterView();
            if (clickedAd != null && clickedAd instanceof com.facebook.ads.NativeAd) {
                com.facebook.ads.NativeAd originNativeAd = (com.facebook.ads.NativeAd) clickedAd;
                originNativeAd.unregisterView();
                originNativeAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
