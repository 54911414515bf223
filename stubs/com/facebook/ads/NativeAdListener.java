/* Stand-in for Facebook Audience Network (see AudienceNetworkAds): a native ad's events. */
package com.facebook.ads;

public interface NativeAdListener {
    void onError(Ad ad, AdError error);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
    void onMediaDownloaded(Ad ad);
}
