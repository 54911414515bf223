/*
 * Receives ad events. Subclasses must handle load, click and error, while the status, progress,
 * install and download hooks do nothing unless overridden.
 */
package com.galtenor.kxqp.ads;

import android.view.ViewGroup;

/**
 * 广告加载、点击、错误等事件的回调
 */
public abstract class AdCallBack {
    public ViewGroup native_contain;
    /**
     * Starts false and nothing in this class changes it, so code outside this class owns this
     * flag.
     */
    public boolean isAttached = false;
    public abstract void onAdLoaded(ViewGroup container, Ads_TongjiData ads_tongjiData);

    public abstract void onAdclick(Ads_TongjiData ads_tongjiData);

    public abstract void onError(Ads_TongjiData ads_tongjiData, String message, int type);

    public void onGetStatusCode(int cmd, int errorCode, String message){}

    public void onProgress(int startIndex , int endIndex , NativeListAd nativeListAd) {}

    public void onRequestInstall() {}

    public void onInstallComplete() {}

    public void onDownloadSuccess(String url) {

    }
}
