/*
 * Stand-in for Facebook Audience Network (see AudienceNetworkAds): a native ad whose texts name
 * the placement. Registering views shows its image and icon as solid colours, logs an impression
 * and makes a tap on a clickable view a click.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded, destroyed;
    private final List<View> registered = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AudienceNetworkAds.answer(new Runnable() {
            public void run() {
                loaded = true;
                listener.onAdLoaded(NativeAd.this);
                listener.onMediaDownloaded(NativeAd.this);
            }
        }, new Runnable() {
            public void run() {
                listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public String getAdvertiserName() {
        return "Advertiser of " + placementId;
    }

    public String getAdBodyText() {
        return "Native ad for " + placementId;
    }

    public String getAdSocialContext() {
        return "Liked by people near " + placementId;
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public void registerViewForInteraction(View container, MediaView media, MediaView icon, List<View> clickables) {
        if (media != null) media.setBackgroundColor(0xFF3B5998);
        if (icon != null) icon.setBackgroundColor(0xFFF7B928);
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null && !destroyed) listener.onAdClicked(NativeAd.this);
            }
        };
        for (View v : clickables) {
            if (v == null) continue;
            v.setOnClickListener(click);
            registered.add(v);
        }
        if (listener != null) listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        for (View v : registered) v.setOnClickListener(null);
        registered.clear();
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
