/* Stand-in for Google Mobile Ads (see MobileAds): loads native ads, one answer per ad asked for. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private int pending;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public boolean isLoading() {
        return pending > 0;
    }

    /** Each ad arrives on its own; isLoading() turns false as the last one is handed on. */
    public void loadAds(AdRequest request, final int count) {
        pending = count;
        final boolean withImage = MobileAds.loadOutcome != MobileAds.NO_MEDIA;
        MobileAds.answer(new Runnable() {
            public void run() {
                for (int i = 1; i <= count; i++) {
                    pending--;
                    nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(adUnitId, i, adListener, withImage));
                }
            }
        }, new Runnable() {
            public void run() {
                pending = 0;
                // Every failure reports ERROR_CODE_NO_FILL in this stub, while the SDK passes the
                // code of the actual error.
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub, while the SDK's builder applies them to the native
         * ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
