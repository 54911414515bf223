/*
 * Because onAdDismissed is abstract, subclasses must handle it alongside AdCallBack's events.
 */
package com.galtenor.kxqp.ads;

/**
 * 开屏和插屏广告的回调: AdCallBack 的事件加上广告关闭.
 */
public abstract class AdSplashCallBack extends AdCallBack {
    public abstract void onAdDismissed();
}
