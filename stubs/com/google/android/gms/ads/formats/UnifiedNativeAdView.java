/*
 * Stand-in for Google Mobile Ads (see ..MobileAds): the frame a native ad is bound to. Binding
 * logs an impression; a tap on any asset view given to it is a click.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a native ad's asset views; setNativeAd makes each view set before it clickable, reporting
 * clicks while the ad is not destroyed.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, priceView, starRatingView,
            storeView, advertiserView, imageView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headlineView = v; }
    public View getHeadlineView() { return headlineView; }
    public void setBodyView(View v) { bodyView = v; }
    public View getBodyView() { return bodyView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setIconView(View v) { iconView = v; }
    public View getIconView() { return iconView; }
    public void setPriceView(View v) { priceView = v; }
    public View getPriceView() { return priceView; }
    public void setStarRatingView(View v) { starRatingView = v; }
    public View getStarRatingView() { return starRatingView; }
    public void setStoreView(View v) { storeView = v; }
    public View getStoreView() { return storeView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setImageView(View v) { imageView = v; }
    public void setMediaView(MediaView v) { mediaView = v; }

    public void setNativeAd(final UnifiedNativeAd ad) {
        nativeAd = ad;
        OnClickListener click = new OnClickListener() {
            public void onClick(View v) {
                if (ad.listener != null && !ad.destroyed) {
                    ad.listener.onAdClicked();
                    ad.listener.onAdLeftApplication();
                }
            }
        };
        for (View v : new View[]{headlineView, bodyView, callToActionView, iconView, priceView,
                starRatingView, storeView, advertiserView, imageView, mediaView}) {
            if (v != null) v.setOnClickListener(click);
        }
        // The SDK logs an impression once the ad is on screen, while this stub logs it as soon as
        // the ad is bound.
        if (ad.listener != null) ad.listener.onAdImpression();
    }

    public void destroy() {
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
    }
}
