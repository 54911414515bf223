package com.galtenor.kxqp.ads;

/**
 * 广告的公共数据: 广告来源 (AdsFactory 的提供商 id), 上报标记和竞价 id. 工厂设置后由广告对象复制.
 */
public abstract class BaseAd {
    /** Provider id (AdsFactory.FB, ADMOB, ...); -1 while no provider is set. */
    public int ad_source = -1;
    public int ad_flag_upload;
    public String ad_bid;

    public int getAd_source() {
        return ad_source;
    }

    public void setAd_source(int ad_source) {
        this.ad_source = ad_source;
    }

    public int getAd_flag_upload() {
        return ad_flag_upload;
    }

    public void setAd_flag_upload(int ad_flag_upload) {
        this.ad_flag_upload = ad_flag_upload;
    }

    public String getAd_bid() {
        return ad_bid;
    }

    public void setAd_bid(String ad_bid) {
        this.ad_bid = ad_bid;
    }

    /** Copies the base data of src (usually the factory that made this ad). */
    public void cloneBaseData(BaseAd src) {
        // A null source changes nothing, so ad_source keeps -1 and the other fields keep their
        // values.
        if (src == null) {
            return;
        }
        // All three fields are overwritten, including a flag or bid set before.
        ad_source = src.ad_source;
        ad_flag_upload = src.ad_flag_upload;
        ad_bid = src.ad_bid;
    }
}
