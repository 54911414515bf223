package com.galtenor.kxqp.ads;

/**
 * 广告统计数据: 广告类型 (1 原生, 2 插屏) 和提供商 (AdsFactory 的 id, 如 8 facebook, 9 admob).
 */
public class Ads_TongjiData {
    public int adType;
    /**
     * Stored as given, with no check that it is a known provider id.
     */
    public int supplier;

    public Ads_TongjiData(int adType, int supplier) {
        this.adType = adType;
        this.supplier = supplier;
    }

    @Override
    public String toString() {
        return "Ads_TongjiData{adType=" + adType + ", supplier=" + supplier + "}";
    }
}
