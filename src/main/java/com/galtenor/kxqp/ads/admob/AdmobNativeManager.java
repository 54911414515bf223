/*
 * Loads batches of AdMob unified native ads and builds each one into an inflated ad_unified
 * layout. Usable views are collected in adViews, and their source ads in nativeAds. loadNativeAd
 * picks the ad unit from the package name and display style, and requests as many ads as the
 * "adSwitcher" preferences mark with value 9, or 3 when none are marked. When the loader stops
 * loading, every registered AdViewsLoadedListener receives the collected views and the listener
 * list is cleared. Click and load-failure events go to the one AdCallBack set through setCallBack.
 */
package com.galtenor.kxqp.ads.admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdCallBack;
import com.galtenor.kxqp.ads.Ads_TongjiData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class AdmobNativeManager {
    private static final String TAG = "AdMobNativeManager";
    private AdLoader adLoader;
    private View inflatedView;
    private AdCallBack callBack;
    private Ads_TongjiData tongjiData = new Ads_TongjiData(1, 9);
    UnifiedNativeAdView unifiedAdView = null;//存放新的UI
    private boolean loadingAds = false;
    private int loadCount = 0;

    public List<UnifiedNativeAdView> adViews = new ArrayList<>();
    public List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * The result is false only when the ad has neither an image nor video. In that case the ad is
     * not bound to the view and the caller discards it.
     */
    private boolean populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView, Context context) {
        VideoController vc = unifiedNativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaVideoView = adView.findViewById(ResourceUtil.getResourceId(context, "ad_media"));
        ImageView imageView = adView.findViewById(ResourceUtil.getResourceId(context, "ad_image"));
        List<NativeAd.Image> images = unifiedNativeAd.getImages();
        Log.d(TAG, "image size = " + images.size());
        // Images take precedence: when at least one exists, the first is shown and the video check
        // is skipped.
        if (images.size() > 0) {
            imageView.setImageDrawable(images.get(0).getDrawable());
            adView.setImageView(imageView);
        } else {
            boolean b = vc.hasVideoContent();
            Log.d(TAG, "populateUnifiedNativeAdView: b = " + b);
            if (b) {
                adView.setMediaView(mediaVideoView);
            } else {
                // 既没有图片也没有视频，视为不可用
                mediaVideoView.setVisibility(View.GONE);
                return false;
            }
        }
        // Asset views are found by resource name, so the ad_unified layout must contain each of
        // these IDs.
        adView.setHeadlineView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_headline")));
        adView.setBodyView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_body")));
        adView.setCallToActionView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_call_to_action")));
        adView.setIconView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_app_icon")));
        adView.setPriceView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_price")));
        adView.setStarRatingView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_stars")));
        adView.setStoreView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_store")));
        adView.setAdvertiserView(adView.findViewById(ResourceUtil.getResourceId(context, "ad_advertiser")));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        //设置不显示标题
        adView.getHeadlineView().setVisibility(View.GONE);

        String body = unifiedNativeAd.getBody();
        ((TextView) adView.getBodyView()).setText(body);
        adView.getBodyView().setVisibility(View.GONE);

        Log.d(TAG, "ad body = " + body);

        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        // Assets the ad lacks become INVISIBLE, and assets it has are filled and then set GONE.
        // The image or media area and the call-to-action button are the only ones not hidden here.
        if (unifiedNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
            adView.getPriceView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
            adView.getStoreView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // The ad is bound to the view only after every asset view has been registered.
        adView.setNativeAd(unifiedNativeAd);

        return true;
    }

    /**
     * Drops the callback and listeners, destroys each stored native ad, then empties both lists.
     */
    public void destroy2() {
        if (callBack != null) {
            callBack = null;
        }
        if (listeners != null) {
            listeners.clear();
        }
        if (nativeAds != null) {
            for (int i = 0; i < nativeAds.size(); i++) {
                UnifiedNativeAd ad = nativeAds.get(i);
                ad.destroy();
            }
            nativeAds.clear();
        }
        if (adViews != null) {
            adViews.clear();
        }
    }

    /**
     * The app ID comes from the package name, one per known package. Any other package passes the
     * empty initial value.
     */
    @SuppressLint("MissingPermission")
    public void initialize(Context context) {
        String key = "";
        String pkgName = context.getPackageName();
        Log.d(TAG, "pkgName = " + pkgName);
        if (TextUtils.equals(pkgName, "com.galtenor.multiaccounts")) {
            key = "ADMOB_APP_ID_1";
        } else if (TextUtils.equals(context.getPackageName(), "com.galtenor.multiaccount")) {
            key = "ADMOB_APP_ID_2";
        }
        MobileAds.initialize(context, key);
    }

    public void setCallBack(AdCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * These are listeners waiting for the current batch. Adding the same listener twice calls it
     * twice per batch.
     */
    private List<AdViewsLoadedListener> listeners = new ArrayList<>();

    public interface AdViewsLoadedListener {
        void onViewsLoaded(List<UnifiedNativeAdView> adViews);
    }

    public void addListener(AdViewsLoadedListener listener) {
        listeners.add(listener);
    }

    @SuppressLint("MissingPermission")
    public void loadNativeAd(final Context context) {
        // Guards against overlapping batches; the flag is cleared when the last ad of a batch
        // arrives, or when the request fails.
        if (loadingAds) {
            return;
        }
        // Clearing adViews here means a batch's listeners see only that batch's views. nativeAds
        // is not cleared, so earlier ads stay until destroy2.
        loadingAds = true;
        adViews.clear();
        String adUnitId = "";
        String pkgName = context.getPackageName();
        Log.d(TAG, "pkgName = " + pkgName);
        if (TextUtils.equals(pkgName, "com.galtenor.multiaccounts")) {
            // The first package chooses among three units by display style 3, 4 or other. The
            // second package has one unit, and any other package keeps the empty ID.
            if (StyleConfig.getDisplayStyle(context) == 3) {
                adUnitId = "ADMOB_NATIVE_UNIT_ID_1";
            } else if (StyleConfig.getDisplayStyle(context) == 4) {
                adUnitId = "ADMOB_NATIVE_UNIT_ID_2";
            } else {
                adUnitId = "ADMOB_NATIVE_UNIT_ID_3";
            }

        } else if (TextUtils.equals(context.getPackageName(), "com.galtenor.multiaccount")) {
            adUnitId = "ADMOB_NATIVE_UNIT_ID_4";
        }
        Log.d(TAG, "loadNativeAd: adUnitId = " + adUnitId);
        final AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // A fresh ad_unified layout is inflated for each arriving ad, so every ad gets its
                // own view.
                @SuppressLint("InflateParams") int id = context.getResources().getIdentifier("ad_unified", "layout", context.getPackageName());
                if (id != 0) {
                    inflatedView = LayoutInflater.from(context).inflate(id, null);
                }

                unifiedAdView = null;
                // The cast applies only when the layout's root is a UnifiedNativeAdView.
                if (inflatedView != null && inflatedView instanceof UnifiedNativeAdView) {
                    unifiedAdView = (UnifiedNativeAdView) inflatedView;
                }
                Log.d(TAG, "mView = " + inflatedView + ", unifiedNativeAd = " + unifiedNativeAd);
                boolean success = populateAdView(unifiedNativeAd, unifiedAdView, context);
                // Ads that populateAdView rejects are neither delivered nor kept for destroy2.
                if (success) {
                    adViews.add(unifiedAdView);
                    nativeAds.add(unifiedNativeAd);
                }
                // The arrival that finds the loader idle delivers the whole batch. With a count of
                // 3, the first two arrivals only log "isLoading", and the third hands all usable
                // views, possibly fewer than 3, to the listeners.
                if (adLoader != null && adLoader.isLoading()) {
                    Log.d(TAG, "isLoading");
                } else {
                    loadingAds = false;
                    Log.d(TAG, "has finished loading ads");
                    for (int i = 0; i < adViews.size(); i++) {
                        UnifiedNativeAdView v = adViews.get(i);
                        View titleV = v.getBodyView();
                        if (titleV != null && titleV instanceof TextView) {
                            Log.d(TAG, "title = " + ((TextView) titleV).getText());
                        }
                    }

                    Log.d(TAG, "listenerList size = " + listeners.size());
                    // Every listener receives the same list object, so views removed by an earlier
                    // listener are gone for later ones.
                    if (listeners != null && listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onViewsLoaded(adViews);
                        }
                    }

                    // Listeners are served once, so each must register again before the next
                    // loadNativeAd.
                    listeners.clear();
                }
            }
        });
        // Video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);
        // adLoader is assigned here, before loadAds runs, so the isLoading check in the arrival
        // callback reads this loader.
        adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d(TAG, "onAdClicked, callBack = " + callBack);
                if (callBack != null) {
                    callBack.onAdclick(tongjiData);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "onAdClosed, this = " + this);
            }

            @Override
            public void onAdFailedToLoad(int errCode) {
                String s = "";
                switch (errCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        s = "内部发生了一些事情; 例如，从广告服务器收到无效响应";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        s = "广告请求无效; 例如，广告单元ID不正确";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        s = "由于网络连接，广告请求未成功";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        s = "广告请求已成功，但由于缺少广告资源，因此未返回任何广告";
                        break;
                }
                Log.d(TAG, "onAdFailedToLoad " + errCode + ", " + s + ", this = " + this);
                loadingAds = false;
                if (callBack != null) {
                    callBack.onError(tongjiData, s, errCode);
                }
                super.onAdFailedToLoad(errCode);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d(TAG, "onAdImpression, this = " + this);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.d(TAG, "onAdLeftApplication, this = " + this);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded, this = " + this);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "onAdOpened , this = " + this);
            }
        }).build();
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // The test-device result is only logged.
        boolean testDevice = adRequest.isTestDevice(context);
        Log.d(TAG, "testDevice = " + testDevice);
        SharedPreferences settings = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // The value is stored in the static InitFactory.b_total, shared with other code that reads
        // it.
        InitFactory.b_total = settings.getInt("b_total", 0);
        Log.v(TAG, "InitFactory.b_total:" + InitFactory.b_total);
        // 统计配置中需要展示 Admob 广告的位置数量，没有配置时默认请求 3 个
        int count = 0;
        // For each position from 1 to b_total, the string InitFactory.getPref("bl", i) returns,
        // with "con" appended, is the preference key. With b_total 4 and stored values 9, 2, 9 and
        // missing (-1), count is 2, so two ads are requested.
        for (int i = 1; i <= InitFactory.b_total; i++) {
            String bl_channel = InitFactory.getPref("bl", i);
            int need_show = settings.getInt(bl_channel + "con", -1);
            if (need_show == 9) {
                count++;
            }
        }
        // Value 9 matches the second argument given to Ads_TongjiData in these classes.
        if (count == 0) {
            count = 3;
        }
        Log.d(TAG, "needAdMobCounts = " + count);
        try {
            // An exception here is only printed; neither callBack nor the listeners are told.
            adLoader.loadAds(adRequest, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
