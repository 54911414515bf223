package com.galtenor.kxqp.ads;

/**
 * 原生列表广告 (AdsFactory.ADTYPE_NATIVELIST); its download progress reaches AdCallBack.onProgress.
 */
public abstract class NativeListAd extends NativeAd {
    public NativeListAd(AdsFactory rootFactory) {
        // Takes the factory's base data as any NativeAd does.
        super(rootFactory);
    }
}
