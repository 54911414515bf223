/*
 * Lazily creates one shared factory and hands out Facebook-backed ads by numeric type: 1 builds a
 * native ad and 2 an interstitial, each owned by this factory, and any other type gives null. The
 * version string comes from the constant when the factory is built.
 */
package com.galtenor.kxqp.ads.facebook;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.BaseAd;

public class FbFactory extends AdsFactory {

    private static final String TAG = "FbFactory";
    private static FbFactory facebookFactory;
    public static final int ver = 0;

    private FbFactory(Context context) {
        super(context);
        Log.d(TAG, "FbFactory");
        version = ver + "";
    }

    public static FbFactory getInstance(Context context) {
        if (null == facebookFactory) {
            synchronized (FbFactory.class) {
                if (null == facebookFactory) {
                    facebookFactory = new FbFactory(context);
                }
            }
        }
        return facebookFactory;
    }

    @Override
    public <T> T getAD(int adType) {
        BaseAd baseAd = null;
        switch (adType) {
            case 1:
                baseAd = new FbNativeAd(this);
                break;
            case 2:
                baseAd = new FbInterstitialAd(this);
                break;
        }
        // The unchecked cast hands back whatever was built, so the caller's expected type must fit
        // the ad class chosen for the requested type.
        return (T) baseAd;
    }

}
