/*
 * Base for interstitial ads. It holds the context, callback and root factory, and copies base data
 * from the root factory when constructed. It tracks a single request by its start time against a
 * 5-second timeout.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

public abstract class InterstitialAd extends BaseAd{
    public static final int TYPE_REQUESTTIME = 1000;
    /** 广告异常 */
    public static final int TYPE_AD_ERROR = 1001;

    public final String TAG = "InterstitialAd";

    /**
     * -1 means idle. Nothing in this class sets a real start time.
     */
    public long requestStartTime = -1;
    public long timeout = 5 * 1000;

    public Context context;
    public AdSplashCallBack callBack;
    public AdsFactory rootFactory;

    public InterstitialAd(AdsFactory rootFactory) {
        this.rootFactory = rootFactory;
        cloneBaseData(rootFactory);
    }

    /**
     * 应用插页式广告
     * @param context
     * @param callBack
     */
    abstract public void applyInterstitialAd(Context context, AdSplashCallBack callBack);

    /**
     * 设置平台id
     * @param placeId
     */
    abstract public void setPlaceId(int placeId);

    public boolean isRequestTimeOut() {
        // True only while a request is active and more than timeout ms have passed. For example,
        // with a start at 1000 and timeout 5000, it turns true after 6000.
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

    public void destroy() {

    }

    /**
     * Unlike the constructor, this does not call cloneBaseData.
     */
    public void setRootFactory(AdsFactory rootFactory) {
        this.rootFactory = rootFactory;
    }
}
