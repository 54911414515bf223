/*
 * Keeps a process-wide queue of prefetched Facebook native ads for FbNativeAd. loadNativeAd with
 * firstLoad true looks only at the head: a loaded, valid ad is removed and returned, and a stale
 * one is removed and null returned. With firstLoad false it returns null and starts a request for
 * the display-style placement, unless the head ad is ready. That request's listener appends the ad
 * to the queue once it loads. Clicks and impressions on these ads go to the single CacheListener
 * set last.
 */
package com.galtenor.kxqp.ads.facebook;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.swipe.StyleConfig;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class FbNativeManager {

    private static FbNativeManager instance;
    /**
     * Static, so the cache outlives any use of the instance; ads join at the tail and are taken
     * from the head.
     */
    private static List<Ad> cachedAds = new ArrayList<>();
    private CacheListener listener;

    private FbNativeManager(){

    }

    public static FbNativeManager getInstance(){
        if (instance == null) {
            synchronized (FbNativeManager.class) {
                if (instance == null) {
                    instance = new FbNativeManager();
                }
            }
        }
        return instance;
    }

    public Ad loadNativeAd(final Context context, boolean firstLoad) {
        Log.d("FbNativeManager", "loadNativeAd: " + cachedAds.size());
        Ad ad = null;
        // Only the head entry is checked; later entries wait until they reach the head.
        if (cachedAds != null && cachedAds.size() > 0) {
            ad = cachedAds.get(0);
            Log.d("FbNativeManager", "loadNativeAd: ad = " + ad);
            if (ad != null && ad instanceof com.facebook.ads.NativeAd) {
                com.facebook.ads.NativeAd nativeAd = (com.facebook.ads.NativeAd) ad;
                boolean loaded = nativeAd.isAdLoaded();
                boolean invalidated = nativeAd.isAdInvalidated();
                Log.d("FbNativeManager", "loadNativeAd: " + loaded +" , "+invalidated);
                // For example, with a ready head, firstLoad true returns it and firstLoad false
                // returns null with no prefetch. With a head that is unloaded or invalidated,
                // firstLoad true drops it, while firstLoad false keeps it and goes on to request
                // another.
                if (loaded && !invalidated) {
                    if (firstLoad) {//初次加载直接展示
                        cachedAds.remove(0);
                        return ad;
                    }
                    return null;
                } else {
                    if (firstLoad) {//初次加载
                        cachedAds.remove(0);
                        ad = null;
                    }
                }
            }
        }

        // First loads never request, so the cache only fills through calls with firstLoad false,
        // such as after a click in FbNativeAd.
        if (!firstLoad) {
            String adUnitId = "";
            int style = StyleConfig.getDisplayStyle(context);
            Log.d("FbNativeManager", "loadNativeAd: displayStyle = "+style);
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

            Log.d("FbNativeManager", "applyNativeAd: adUnitId = "+adUnitId+", adList = "+cachedAds.size());
            // Every prefetched ad shares nativeAdListener, so its clicks and impressions go to
            // whichever listener is current.
            com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(context, adUnitId);
            nativeAd.setAdListener(nativeAdListener);
            nativeAd.loadAd();
            Log.d("FbNativeManager", "loadNativeAd: 缓存拉取");
        }
        return null;
    }

    private NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onError(final Ad ad, final AdError adError) {
            // A failed prefetch is only logged, and nothing is added to the cache.
            Log.d("FbNativeManager", "onError: 缓存拉取失败"+ad +", adError = "+(adError!=null ? adError.getErrorMessage():"null"));
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            Log.d("FbNativeManager", "onAdLoaded: 缓存拉取成功"+ad);
            if (ad != null) {
                // Each successful load adds one entry, and no size limit is applied.
                cachedAds.add(ad);
                Log.d("FbNativeManager", "onAdLoaded: "+cachedAds.size());
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            Log.d("FbNativeManager", "onAdClicked: "+ad +", "+listener);
            if (listener != null) {
                listener.onAdClick(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Log.d("FbNativeManager", "onLoggingImpression: "+ad +", "+listener);
            if (listener != null) {
                listener.onAdShow(ad);
            }
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            Log.d("FbNativeManager", "onMediaDownloaded: "+ad);
        }
    };

    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Receives impressions and clicks of ads that were loaded into this cache.
     */
    public interface CacheListener{
        void onAdShow(Ad ad);
        void onAdClick(Ad ad);
    }
}
