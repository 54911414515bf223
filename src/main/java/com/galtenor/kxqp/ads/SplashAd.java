/*
 * Base for splash ads, with the same request timing as the interstitial base plus a requestOrder
 * that starts at 1. Construction goes through setRootFactory, so each root change also copies base
 * data.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.view.ViewGroup;

abstract public class SplashAd extends BaseAd{
    public final String TAG = "SplashAd";

    /**
     * -1 marks no active request, and isRequestTimeOut compares the elapsed time against timeout,
     * 5000 ms by default.
     */
    public long requestStartTime = -1;
    public long timeout = 5 * 1000;
    //用于开屏广告的请求次序
    public int requestOrder = 1;

    public Context context;
    public AdSplashCallBack callBack;
    public AdsFactory rootFactory;

    public SplashAd(AdsFactory rootFactory) {
        setRootFactory(rootFactory);
    }

    /**
     * 应用开屏广告
     * @param context
     * @param callBack
     * @param container  广告容器
     */
    abstract public void applySplashAd(Context context, AdSplashCallBack callBack, ViewGroup container);

    /**
     * 设置平台id
     * @param placeId
     */
    abstract public void setPlaceId(int placeId);

    public boolean isRequestTimeOut() {
        // Returns false while requestStartTime is -1, and otherwise true once the elapsed time
        // exceeds timeout.
        return isRequesting() && System.currentTimeMillis() - requestStartTime > timeout;
    }

    public boolean isRequesting() {
        return requestStartTime != -1;
    }

    public void resetRequestStartTime() {
        requestStartTime = -1;
    }

    public void setCallBack(AdSplashCallBack callBack) {
        this.callBack = callBack;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void destory() {

    }

    public void setRootFactory(AdsFactory rootFactory) {
        this.rootFactory = rootFactory;
        // Runs on every call, including the one from the constructor.
        cloneBaseData(rootFactory);
    }
}
