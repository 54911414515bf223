/*
 * Gives empty bodies for the three abstract callbacks, so a subclass overrides only the events it
 * needs.
 */
package com.galtenor.kxqp.ads;

import android.view.ViewGroup;

/**
 * 如果不需要某个方法的回调可继承此类实现，外部类引用只需要用AdCallBack就可以了
 */
public class AdCallBackImp extends AdCallBack {

    @Override
    public void onAdLoaded(ViewGroup container, Ads_TongjiData ads_tongjiData ) {

    }

    @Override
    public void onAdclick(Ads_TongjiData ads_tongjiData ) {

    }

    @Override
    public void onError(Ads_TongjiData ads_tongjiData , String message, int type) {

    }
}
