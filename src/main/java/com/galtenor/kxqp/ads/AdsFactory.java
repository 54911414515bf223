/*
 * Base for ad-network factories. Fixed integer ids name each network and each ad format, and getAD
 * returns an ad object for a format id. Each factory can also point to a next factory, forming a
 * chain that a caller walks until getNextFactory returns null.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

public abstract class AdsFactory extends BaseAd {
    public final String TAG = "AdsFactory";

    public final static int WDJ = 2; //豌豆荚
    public final static int BD = 1; //百度
    public final static int JC = 5; //激程
    public final static int ZH = 4; //掌弘
    public final static int AL = 6; //阿里
    public final static int JD = 7;
    public final static int FB = 8; //facebook
    public final static int ADMOB = 9; //谷歌
    public final static int GDT = 10; //广点通
    public final static int CC = 11; //商业现金
    public final static int MT = 12; //美图
    public final static int AYD = 13; //阿亿达
    public final static int YZX = 14; //易知行
    public final static int JRTT = 15; //今日头条
    public final static int TOUTIAO_STREAM = 16; //头条信息流
    public final static int GDTNEW = 17; //广点通的新接口
    public final static int XF = 18; //讯飞
    public final static int PP = 19;
    public final static int YC = 20; //引诚
    public final static int KX = 21; //酷显
    public final static int IT = 22; //ImageterFactory
    public final static int YZ = 23; //YouziFactory
    public final static int LS = 24; //LianshangFactory
    public final static int HT = 25; //HongtuFactory

    /**
     * One above the highest network id, HT = 25, so ids 0 to 25 fit an array of this length.
     */
    public final static int AD_TYPE_MAX = 26; //最大广告id + 1
    public final static int BANNER_MAX = 9; //banner

    public final static int DEFAULT_AD_TYPE = -1; //默认id。表示没有找到指定广告
    public final static int REQUEST_ORDER_MAX = 4; //广告请求顺序

    public final static int OWNBANNERTYPE = 3;

    /*参数*/
    public final static int ADTYPE_BANNER = 0; //banner
    /**
     * The ADTYPE_ values 0 to 6 are the actionMode codes a caller passes to getAD.
     */
    public final static int ADTYPE_NATIVE = 1; //原生类型
    public final static int ADTYPE_INTERSTITIAL = 2; //插页类型
    public final static int ADTYPE_NATIVELIST = 3; //原生列表类型
    public final static int ADTYPE_SPLASH = 4; //开屏类型
    public final static int ADTYPE_CPU = 5; //列表类型
    public final static int ADTYPE_ICON = 6; //icon类型
    /**
     * Reported by getJarVersion, and InitFactory logs it after loading a factory. It stays "0"
     * unless a subclass assigns it.
     */
    protected String version = "0";

	/*构造*/
    public AdsFactory() {
    }

    /**
     * Both constructors do nothing, and the Context argument is ignored here.
     */
    public AdsFactory(Context context) {
    }

    public void resumAd() {

    }

    /**
     * 按广告类型获取广告对象
     *
     * @param <T>        自己的广告封装类
     * @param actionMode 广告类型
     */
    public abstract <T> T getAD(int actionMode);

    /**
     * 获取jar包的版本
     */
    public String getJarVersion() {
        return version;
    }

    /**
     * 设置下级factory
     */
    public void setNextFactory(AdsFactory factory) {
        // Stores the successor as given, and null ends the chain.
        this.nextFactory = factory;
    }

    /**
     * 获取下级factory。
     */
    public AdsFactory getNextFactory() {
        return nextFactory;
    }

    public void destory() {
    }

    /**
     * Null until setNextFactory is called.
     */
    private AdsFactory nextFactory;
}
