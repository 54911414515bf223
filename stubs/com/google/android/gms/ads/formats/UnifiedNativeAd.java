/*
 * Stand-in for Google Mobile Ads (see ..MobileAds): one loaded native ad. Its texts name the ad
 * unit and its number in the request; image and icon are solid colours.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Builds the ad's texts from its ad unit and number, and its images from fixed colours, unlike the
 * SDK, whose ads carry content sent by the ad server.
 */
public class UnifiedNativeAd {
    private final String adUnitId;
    private final int number;
    final AdListener listener;
    private final boolean withImage;
    private final VideoController videoController = new VideoController();
    boolean destroyed;

    public UnifiedNativeAd(String adUnitId, int number, AdListener listener, boolean withImage) {
        this.adUnitId = adUnitId;
        this.number = number;
        this.listener = listener;
        this.withImage = withImage;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private static NativeAd.Image image(final int color) {
        return new NativeAd.Image() {
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public List<NativeAd.Image> getImages() {
        return withImage ? Collections.singletonList(image(0xFF3F7FBF)) : Collections.<NativeAd.Image>emptyList();
    }

    public String getHeadline() {
        return "Ad " + number + " of " + adUnitId;
    }

    public String getBody() {
        return "Native ad " + number + " for " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return image(0xFFBF7F3F);
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return "Advertiser of " + adUnitId;
    }

    /**
     * Only sets a flag, whereas the SDK's destroy frees the ad's resources.
     */
    public void destroy() {
        destroyed = true;
    }
}
