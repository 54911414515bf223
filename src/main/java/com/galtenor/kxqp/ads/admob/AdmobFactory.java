/*
 * Process-wide singleton factory for AdMob ads. getInstance builds one instance lazily, its
 * version reads "0", and each getAD call creates a new native or interstitial ad bound to this
 * factory.
 */
package com.galtenor.kxqp.ads.admob;

import android.content.Context;

import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.BaseAd;

public class AdmobFactory extends AdsFactory {
    public static final int ver = 0;
    public static final boolean DEBUG = false;
    private static AdmobFactory admobFactory = null;

    private AdmobFactory(Context context) {
        super(context);
        this.version = String.valueOf(ver);
    }

    public static AdmobFactory getInstance(Context context) {
        // Only the first call's context is kept. The second check inside the lock stops two racing
        // threads from each creating an instance.
        if (admobFactory == null) {
            synchronized (AdmobFactory.class) {
                if (admobFactory == null) {
                    admobFactory = new AdmobFactory(context);
                }
            }
        }

        return admobFactory;
    }


    /**
     * 代理获取广告
     *
     * @param type 广告类型：1 为原生广告，2 为插屏广告
     * @param <T>  返回的广告类型
     * @return 对应的广告对象，其他类型返回 null
     */
    @Override
    public <T> T getAD(int type) {
        BaseAd ad = null;
        switch (type) {
            case 1:
                ad = new AdmobNativeAd(this);
                break;
            case 2:
                ad = new AdmobInterstitialAd(this);
                break;
            default:
                break;
        }

        // The cast is unchecked, so a caller asking for the wrong type gets a ClassCastException
        // where it assigns the result.
        return (T) ad;
    }
}
