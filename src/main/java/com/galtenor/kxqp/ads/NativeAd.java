package com.galtenor.kxqp.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 原生广告: 加载后通过 AdCallBack.onAdLoaded 交出广告视图, ad_title 为广告文案.
 */
public abstract class NativeAd extends BaseAd {
    public AdCallBack callback;
    public Context context;
    public String ad_title;

    public NativeAd(AdsFactory rootFactory) {
        // The factory's source, upload flag and bid are copied once here; later changes to the
        // factory do not reach this ad.
        cloneBaseData(rootFactory);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(AdCallBack callback) {
        this.callback = callback;
    }

    public String getAd_title() {
        return ad_title;
    }

    /** Called when the ad's page comes on screen. */
    public void whenShow() {
    }

    /** Hook for providers that load without arguments; none does by default. */
    public void applyNativeAd() {
    }

    /**
     * 加载原生广告
     */
    public abstract void applyNativeAd(Context context, AdCallBack callBack);

    public abstract void destroy();

    public abstract boolean isValidOfNative();

    public abstract void registerForViewInteraction(View view, List<View> clickables);

    public abstract void unRegisterForViewInteraction(View view, List<View> clickables);

    /**
     * 设置平台id
     */
    public abstract void setPlaceId(int placeId);
}
