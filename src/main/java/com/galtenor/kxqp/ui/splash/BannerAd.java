package com.galtenor.kxqp.ui.splash;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.BaseAd;
import com.galtenor.kxqp.ads.NativeAd;

import java.util.List;

/**
 * 主界面轮播的一页: 广告位 (position) 的广告或分享页. view 为轮播显示的视图;
 * texts 0 为标题, 1 为按钮文字; extras 0 为分享页的标题.
 */
public class BannerAd extends BaseAd {
    public int position;
    /** 1 为广告, 0 为分享页 */
    public int type;
    public View view;
    public ViewGroup adView;
    public boolean isAd = true;
    public boolean loading;
    public int retryCount;
    public String prefKey;
    public String statExtra;
    public AdsFactory factory;
    public NativeAd nativeAd;
    public SparseArray<String> texts = new SparseArray<String>();
    public SparseArray<Object> extras = new SparseArray<Object>();

    public BannerAd(int position) {
        this.position = position;
    }

    /**
     * Index at which this banner goes into items sorted by position: after every item whose
     * position is not greater.
     */
    public int getInsertIndex(List<BannerAd> items) {
        int index = 0;
        // <= puts the banner after others of equal position, keeping their insertion order; e.g.
        // positions 1,3,3,5 and position 3 give index 3.
        while (index < items.size() && items.get(index).position <= position) {
            index++;
        }
        return index;
    }
}
