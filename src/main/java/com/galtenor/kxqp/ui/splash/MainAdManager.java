/*
 * Drives the main screen's ads: it reads slot settings from the "adSwitcher" preferences and
 * builds AdsFactory instances for carousel banners, splash ads and the "cl" slot. It feeds banner
 * items into a CarouselBanner and keeps the title and button text in step with the selected page.
 * reloadBannerConfig must run before initBannerView, because initShareBanner reads shareBanner,
 * which only reloadBannerConfig creates. After that, loadBannerAds asks each configured factory
 * for a native ad, fetchSplashAd picks one splash factory per call by rotating on a persisted
 * counter, and destroyAds releases factories, native ads and carousel state. Events go through
 * EventReporter, and page-view events are uploaded at most once per banner position.
 */
package com.galtenor.kxqp.ui.splash;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtenor.kxqp.ads.AdSplashCallBack;
import com.galtenor.kxqp.ads.AdsFactory;
import com.galtenor.kxqp.ads.FactoryData;
import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.ads.InterstitialAd;
import com.galtenor.kxqp.ads.NativeAd;
import com.galtenor.kxqp.ads.NativeListAd;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.view.CarouselBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 广告显示逻辑管理器.
 */

public class MainAdManager {

    private Context context;

    private Resources resources;

    /**String: banner pref prefix. BannerAd: store banner data */
    Map<String, BannerAd> banners = new HashMap<String, BannerAd>();

    /**Banners that will be added in CarouselBanner*/
    ArrayList<BannerAd> pendingBanners = new ArrayList<>();

    /**
     * Within this class it is only read by destroyAds, which destroys it when it is non-null.
     */
    public NativeListAd nativeListAd;

    private String packageName;

    /**
     * Banner positions, as strings, whose page-view event has already been uploaded; this class
     * only adds to the set and exposes the live set through getShownBannerIds.
     */
    private HashSet<String> shownBannerIds = new HashSet<>();

    AdsFactory mainFactory;

    /**
     * Reused as the loop variable in reloadBannerConfig, so after a reload it holds the result for
     * the last new splash type, possibly null; destroyAds destroys only that one besides
     * mainFactory.
     */
    AdsFactory backupFactory;

    public CarouselBanner carouselBanner;

    /**
     * This and the next two views are looked up by resource name in findBannerViews and stay unset
     * when the layout lacks them or textLocked is true.
     */
    private ViewGroup bannerInfoLayout;

    private TextView titleView;

    private Button actionButton;

    /**
     * Both preference files get "lasttime" written in fetchSplashAd, but only the value in
     * switcherTimePrefs decides the interval check.
     */
    private SharedPreferences switcherPrefs;

    private SharedPreferences switcherTimePrefs;

    //是否锁定文案，锁定时轮播不替换
    private boolean textLocked = false;
    /**
     * Resource id of "viewholder", used as the tag key under which the share view's holder is
     * stored.
     */
    int viewHolderId;
    /**
     * Non-ad carousel item that opens the share screen; reloadBannerConfig creates it and sets its
     * position, and initShareBanner builds its view once.
     */
    BannerAd shareBanner;

    /**
     * Splash factories in try order, rebuilt by reloadBannerConfig with duplicate ad types
     * dropped; fetchSplashAd uses at most the first three.
     */
    private ArrayList<AdsFactory> splashFactories = new ArrayList<AdsFactory>();

    private AdsFactory closeFactory;

    /**
     * Time in milliseconds of the last share click that isRapidClick accepted.
     */
    private long lastClickTime;

    /**
     * Set as the carousel's listener in initBannerView, so any change in its data re-reads the
     * current item's texts.
     */
    public CarouselBanner.DataChangeListener bannerListener = new CarouselBanner.DataChangeListener() {

        @Override
        public void onDataChanged() {
            refreshBannerText();
        }
    };

    /**
     * True while the user drags the pager and false once it is idle, updated only when the
     * carousel holds more than one item.
     */
    private boolean scrolling;

    public MainAdManager(Context context) {
        this.context = context;
        int sdk_int = Build.VERSION.SDK_INT;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
        // Below API 11 private mode is used; from 11 up multi-process mode is requested, which
        // makes the system recheck the file for changes by other processes when it is opened.
        switcherPrefs = context.getSharedPreferences("adSwitcher", sdk_int < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        switcherTimePrefs = context.getSharedPreferences("adSwitcherTime", sdk_int < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    /**
     * Static so it can be called per banner; it does nothing when the banner has no factory and
     * only logs an error when the factory returns no native ad.
     */
    public static void showNativeBanner(Context context, BannerAd bannerAd, MainFragment.BannerCallBack
            callback) {
        if (bannerAd.factory == null) {
            return;
        }
        // getAD(1) is cast to NativeAd and kept on the banner, so onPageSelected can call whenShow
        // and destroyAds can destroy it.
        bannerAd.nativeAd = (NativeAd) bannerAd.factory.getAD(1);
        if (bannerAd.nativeAd != null) {
            //上传
            EventReporter.getInstance().newBean().setId(101).setPriKey1(2).setPriKey2(bannerAd.getAd_source())
                    .setPriKey3(bannerAd.position).setStringKey2(bannerAd.statExtra).enableIntKey2().upload(context);
            // Loading is handed to the native ad with the callback bound to this banner; the
            // request event is uploaded just before.
            bannerAd.nativeAd.applyNativeAd(context, callback);
            // Records the request time under "BannerLastTime" in the "statistics" file; commit
            // writes synchronously.
            SharedPreferences sharedPreferences = context.getSharedPreferences("statistics",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            sharedPreferences.edit().putLong("BannerLastTime", System.currentTimeMillis()).commit();
        } else {
            Log.e("AdManagerOfMain", "adsFactory have not native ad!!");
        }
    }

    /**
     * getIdentifier returns 0 for a missing name, so the title and button lookups are skipped then
     * and any earlier views are kept; the info layout is made visible only when found.
     */
    private void findBannerViews(ViewGroup parent) {
        bannerInfoLayout = (ViewGroup) parent.findViewById(resources.getIdentifier("banner_info_Rl", "id", packageName));
        if (bannerInfoLayout != null) {
            bannerInfoLayout.setVisibility(View.VISIBLE);
        }
        int id = resources.getIdentifier("adv_title", "id", packageName);
        if (id != 0) {
            titleView = (TextView) parent.findViewById(id);
        }
        int butId = resources.getIdentifier("adv_but", "id", packageName);
        if (butId != 0) {
            actionButton = (Button) parent.findViewById(butId);
        }
    }

    /**
     * Rejects a click within 500 ms of the last accepted one; lastClickTime only moves on
     * acceptance, so taps at 1000, 1400 and 1600 ms give accept, ignore, accept (1600 − 1000 =
     * 600).
     */
    private boolean isRapidClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
    public HashSet<String> getShownBannerIds() {
        return shownBannerIds;
    }

    public void initBannerView(final ViewGroup rela) {
        // Must be set before initShareBanner, which tags the share view with this id.
        viewHolderId = resources.getIdentifier("viewholder", "id", context.getPackageName());
        // Requires reloadBannerConfig to have run, since it reads shareBanner.
        initShareBanner();
        Log.d("AdManagerOfMain", "initAdvNew");
        View viewPageRela = rela.findViewById(resources.getIdentifier("viewpage_rela", "id", packageName));
        if (viewPageRela != null) {
            viewPageRela.setVisibility(View.GONE);
        }
        if (!textLocked) {
            findBannerViews(rela);
        }
        carouselBanner = (CarouselBanner) rela.findViewById(resources.getIdentifier("cb", "id",
                packageName));
        FrameLayout adv_title_fl = (FrameLayout) rela.findViewById(resources.getIdentifier
                ("adv_title_fl", "id", packageName));
        if (carouselBanner != null) {
            try {
                // Members see no banners: the carousel, its parent and the title frame are hidden,
                // and others get all three shown; any exception here is printed and the listeners
                // below are still installed.
                if (MembershipManager.getInstance().isMembership(context)) {
                    carouselBanner.setVisibility(View.GONE);
                    if (carouselBanner.getParent() != null) {
                        ((View) carouselBanner.getParent()).setVisibility(View.GONE);
                    }
                    adv_title_fl.setVisibility(View.GONE);
                } else {
                    carouselBanner.setVisibility(View.VISIBLE);
                    if (carouselBanner.getParent() != null) {
                        ((View) carouselBanner.getParent()).setVisibility(View.VISIBLE);
                    }
                    adv_title_fl.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Lets carousel data changes refresh the title and button text through
            // refreshBannerText.
            carouselBanner.listener = bannerListener;
            carouselBanner.setPagerChangeListener(new ViewPager.OnPageChangeListener() {

                // Remembers the previous selection so whenShow fires only when a different banner
                // is selected, not when the same one is selected again.
                BannerAd lastBanner = null;

                @Override
                public void onPageScrollStateChanged(int status) {
                    switch (status) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            if (carouselBanner.getCount() > 1)
                                scrolling = false;
                            break;

                        case ViewPager.SCROLL_STATE_DRAGGING:
                            if (carouselBanner.getCount() > 1)
                                scrolling = true;
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Text index 0 is the title and 1 the button label; both are skipped when
                    // textLocked is true.
                    BannerAd bannerAd = carouselBanner.getItem(position, true);
                    if (bannerAd != null) {
                        if (!textLocked) {
                            actionButton.setText(bannerAd.texts.get(1));
                            titleView.setText(bannerAd.texts.get(0));
                        }

                        if (lastBanner != bannerAd) {
                            lastBanner = bannerAd;
                            if (bannerAd.nativeAd != null) {
                                bannerAd.nativeAd.whenShow();
                            }
                        }

                        // Only banners with ad source 1 or more upload page views, and positions
                        // already in shownBannerIds are skipped: position 3 selected twice uploads
                        // once, after which "3" is in the set.
                        if (bannerAd.getAd_source() >= 1) {
                            boolean contains = shownBannerIds.contains(String.valueOf(bannerAd.position));
                            Log.d("AdManagerOfMain", "bannerTest onPageSelected: " + contains);
                            if (bannerAd != null && !contains) {
                                Log.v("AdManagerOfMain", " bd to show " + bannerAd.position + ", fg = "
                                        + bannerAd.getAd_flag_upload());
                                shownBannerIds.add(String.valueOf(bannerAd.position));

                                EventReporter.getInstance().newBean().setId(101).setPriKey1(2)
                                        .setPriKey2(bannerAd.getAd_source()).setPriKey3(bannerAd.position)
                                        .setStringKey2(bannerAd.statExtra).enableIntKey0().upload(context);
                            }
                        }
                        // Holds the pager index, not the banner's configured position.
                        currentPosition = position;
                        Log.v("AdManagerOfMain", "realPosition:" + position + "  pos:" + bannerAd.position + "  con(ad source):" + bannerAd.getAd_source() + "  bid:" + bannerAd.getAd_bid() + " flag:" + bannerAd.getAd_flag_upload());
                    }
                }
            });

            if (carouselBanner != null) {
                // The share item goes in first, and only once initShareBanner has given it a view;
                // queued banners follow in list order.
                if (shareBanner != null && shareBanner.view != null)
                    carouselBanner.addBannerItem(shareBanner);
                Log.v("AdManagerOfMain", "htcbanners.size():" + pendingBanners.size());
                if (pendingBanners.size() > 0) {
                    for (BannerAd bd : pendingBanners) {
                        carouselBanner.addBannerItem(bd);
                    }
                }
            }
        }
    }

    //加载banner广告接口
    public void loadBannerAds(MainFragment fragment) {
        // Iterates a HashMap, so request order follows hashing, not banner position; each callback
        // is an inner instance of the fragment bound to its own banner.
        Log.v("AdManagerOfMain", "fetchAd of banner");
        for (Map.Entry<String, BannerAd> entry : banners.entrySet()) {
            BannerAd bannerAd = entry.getValue();
            MainFragment.BannerCallBack bannerAdCallback = fragment.new BannerCallBack(bannerAd);
            showNativeBanner(context, bannerAd, bannerAdCallback);
        }
    }

    //load splash
    public boolean fetchSplashAd(AdSplashCallBack adCallBack){
        // Returns true only when a splash factory produced an InterstitialAd and loading was
        // started; members always get false.
        boolean result = false;
        Log.d("AdManagerOfMain", "fetchSplashNew: ");
        if (MembershipManager.getInstance().isMembership(context)) {
            return false;
        }
        // Persisted splash request counter for the "sl" slot, keyed with that slot's prefix.
        int sl_fc = switcherPrefs.getInt(InitFactory.getPref("sl", 1) + "failedcount", 0);
        int failedcount = sl_fc;
        int adtimes=switcherPrefs.getInt("splashRequestCount",0);
        // A positive "splashRequestCount" overwrites the static InitFactory.failedMaxCount, which
        // affects every later reader of that field.
        if(adtimes>0)
            InitFactory.failedMaxCount=adtimes;
        Log.d("AdManagerOfMain", "fetchSplashNew: failedMaxCount:" + InitFactory.failedMaxCount);
        // At or above the limit with a stored timestamp, elapsed time is checked against the
        // slot's "time" in hours: time 2 and 3 h elapsed gives 10,800,000 > 7,200,000 ms, so
        // counters reset and the request goes on with the old count; with time -1 or under 2 h the
        // same reset happens but false is returned.
        if (failedcount >= InitFactory.failedMaxCount) {//连续失败进行时间切换判断
            long lasttimeSP= switcherPrefs.getLong("lasttime", 0);
            long lasttime2 = switcherTimePrefs.getLong("lasttime", 0);
            if (lasttime2 != 0) {
                long delT = System.currentTimeMillis() - lasttime2;
                int time = switcherPrefs.getInt(InitFactory.getPref("sl", 1) + "time", -1);
                Log.d("AdManagerOfMain", "fetchSplashNew: lasttime2:" + lasttime2 + " intervalTime:" + delT);
                if (!(time > 0 && delT > time * 60 * 60 * 1000L)) {
                    switcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                    switcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                    switcherPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
                    Log.v("AdManagerOfMain", "failed to:" + sl_fc);
                    return false;
                }
                switcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                switcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).commit();
                switcherPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", 0).commit();
            }
        } else {
            // Below the limit the count is incremented and saved before the request, so it grows
            // on every call whatever the ad result.
            switcherPrefs.edit().putInt(InitFactory.getPref("sl", 1) + "failedcount", ++failedcount).commit();
        }
        Log.v("AdManagerOfMain", "failed_count:" + failedcount);
        if (splashFactories != null) {
            AdsFactory factory = null;
            // Remainder 1 picks the first factory, 2 the second and 0 the third, falling back to
            // the first when the list is shorter: a stored 1 becomes 2 and picks index 1, or index
            // 0 if only one factory exists.
            if (failedcount % 3 == 1) {
                if (splashFactories.size() > 0) {
                    factory = splashFactories.get(0);
                }
            } else if (failedcount % 3 == 2) {
                if (splashFactories.size() > 1) {
                    factory = splashFactories.get(1);
                } else if (splashFactories.size() > 0) {
                    factory = splashFactories.get(0);
                }
            } else if (failedcount % 3 == 0) {
                if (splashFactories.size() > 2) {
                    factory = splashFactories.get(2);
                } else if (splashFactories.size() > 0) {
                    factory = splashFactories.get(0);
                }
            }
            if (factory != null) {
                // getAD(2) is cast to InterstitialAd; with no ad the result stays false.
                InterstitialAd ia = (InterstitialAd) factory.getAD(2);
                if (ia != null) {
                    EventReporter.getInstance().newBean().setId(138).setPriKey1(ia.getAd_source())
                            .setPriKey2(1).enableIntKey2().upload(context);

                    ia.applyInterstitialAd(context,adCallBack);
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
            Log.v("AdManagerOfMain", "fetSplashAd: no splashFatcory!");
        }

        return result;
    }

    /**
     * 从 adSwitcher 配置载入 banner、开屏和 cl 广告工厂
     */
    public void reloadBannerConfig() {
        // Clearing first makes banners dropped from the config disappear; b_total is kept in a
        // static InitFactory field.
        banners.clear();
        pendingBanners.clear();
        InitFactory.b_total = switcherPrefs.getInt("b_total", 0);
        Log.v("AdManagerOfMain", "InitFactory.b_total:" + InitFactory.b_total);
        boolean isPlaceShareInEnd = false;
        // Each slot prefix keys con (ad type), flag, bid and pos, with the position defaulting to
        // the slot index.
        for (int bannerIx = 1; bannerIx <= InitFactory.b_total; bannerIx++) {
            String prefKeyPrefix = InitFactory.getPref("bl", bannerIx);
            int datatype = switcherPrefs.getInt(prefKeyPrefix + "con", -1);
            int adFlag = switcherPrefs.getInt(prefKeyPrefix + "flag", 0);
            String bid = switcherPrefs.getString(prefKeyPrefix + "bid", null);
            Log.v("AdManagerOfMain", "type:" + datatype + "  flag:" + adFlag + "  bid:" +
                    bid + " pref:" + prefKeyPrefix);
            BannerAd bannerdata = new BannerAd(switcherPrefs.getInt(prefKeyPrefix + "pos", bannerIx));
            bannerdata.factory = InitFactory.getFactoryByType(context, datatype);
            bannerdata.prefKey = prefKeyPrefix;
            bannerdata.type = 1;
            // An unknown type falls back to type 8; a slot with no factory either way is left out
            // of banners.
            if (bannerdata.factory == null) {
                bannerdata.factory = InitFactory.getFactoryByType(context, 8);
                if (bannerdata.factory != null)
                    bannerdata.factory.setAd_source(8);
            } else {
                bannerdata.factory.setAd_source(datatype);
            }

            if (bannerdata.factory != null) {
                bannerdata.factory.setAd_flag_upload(adFlag);
                bannerdata.factory.setAd_bid(bid);
                bannerdata.cloneBaseData(bannerdata.factory);
                banners.put(prefKeyPrefix, bannerdata);
                // If any banner sits at position 1 the share banner goes after all slots, so
                // b_total 3 gives position 4; otherwise it gets position 0.
                if (bannerdata.position == 1) {
                    isPlaceShareInEnd = true;
                }
            }
        }

        int index = 0;
        if (isPlaceShareInEnd) {
            index = InitFactory.b_total + 1;
        }
        // Kept across reloads so a view built by initShareBanner survives; only its position
        // changes.
        if (shareBanner == null) {
            shareBanner = new BannerAd(index);
        } else {
            shareBanner.position = index;
        }
        Log.v("AdManagerOfMain", "isPlaceShareInEnd>>>" + isPlaceShareInEnd);

        splashFactories.clear();
        int con_sp = switcherPrefs.getInt(InitFactory.getPref("sl", 1) + "con", -1);
        int con2_sp = switcherPrefs.getInt(InitFactory.getPref("sl", 1) + "con2", -1);
        int con3_sp = switcherPrefs.getInt(InitFactory.getPref("sl", 1) + "con3", -1);
        List<Integer> integers_sp = new ArrayList<Integer>();
        List<Integer> integers = new ArrayList<Integer>();
        // With con2 and con3 both set the list becomes [con, con2, con3], the inserts at 0 being
        // in reverse; otherwise it is con followed by FactoryData's order.
        if (con2_sp != -1 &&
                con3_sp != -1) {
            integers.add(0, con3_sp);
            integers.add(0, con2_sp);
            integers.add(0, con_sp);
        } else {
            integers = FactoryData.getOrderAdsFactory(false, context, 4);
            if (integers == null) {
                integers = new ArrayList<Integer>();
            }
            integers.add(0, con_sp);

        }
        // Nothing is built when con is -1; duplicates keep their first place, so con 5, con2 5,
        // con3 7 gives [5, 7], and types with no factory are skipped.
        if (con_sp != -1 && integers != null) {
            for (Integer data : integers) {
                if (!integers_sp.contains(data)) {
                    integers_sp.add(data);
                    backupFactory = InitFactory.getFactoryByType(context, data);
                    if (backupFactory != null) {
                        backupFactory.setAd_source(data);
                        splashFactories.add(backupFactory);
                    }
                }
            }
        }
        Log.v("AdManagerOfMain", "integers_sp:" + integers_sp.toString());
        int con_cl = switcherPrefs.getInt(InitFactory.getPref("cl", 1) + "con", -1);
        // The "cl" slot uses the same prefix scheme; the ad source is set only when a factory
        // exists.
        closeFactory = InitFactory.getFactoryByType(context, con_cl);
        if (closeFactory != null) {
            closeFactory.setAd_source(con_cl);
        }

    }

    /**
     * Last selected pager index, written by onPageSelected.
     */
    private int currentPosition = 0;

    /**
     * Calls resumAd on every banner factory, skipping banners without one.
     */
    public void resumeAds() {
        Log.v("AdManagerOfMain", "fetchAd of banner");
        for (Map.Entry<String, BannerAd> entry : banners.entrySet()) {
            BannerAd bd = entry.getValue();
            if(bd != null && bd.factory != null ){
                bd.factory.resumAd();
            }
        }
    }

    //刷新banner的文字
    public void refreshBannerText() {
        // Uses getItem with false, unlike onPageSelected; index 0 fills the title and 1 the
        // button.
        if (!textLocked) {
            actionButton.setText(carouselBanner.getItem(carouselBanner
                    .getCurrentItem(), false).texts.get(1));
            titleView.setText(carouselBanner.getItem(carouselBanner.getCurrentItem(), false).texts.get(0));
        }
    }

    public void initShareBanner() {
        Log.v("AdManagerOfMain", "clSharebanner.i:" + shareBanner.position);
        // Built only once: later calls keep the existing view and texts.
        if(shareBanner.view == null) {
            ShareBannerView shareBannerView = new ShareBannerView(context);
            shareBannerView.container.setVisibility(View.GONE);
            shareBanner.isAd = false;
            int titleId = resources.getIdentifier("ic_share","string", context.getPackageName());
            shareBanner.view = shareBannerView.shareButton;
            // The holder is stored on the share button under viewHolderId.
            shareBanner.view.setTag(viewHolderId, shareBannerView);
            String s = Locale.getDefault().getLanguage();
            if (s != null && !s.equals("zh")) {
            }
            // The icon is set only when a "share" drawable exists, and the texts only when an
            // "ic_share" string exists.
            int markId = resources.getIdentifier("share", "drawable", packageName);
            if (markId != 0) {
                shareBannerView.shareIcon
                        .setImageDrawable(context.getResources().getDrawable(markId));
            }

            if (titleId != 0) {
                String title = resources.getString(titleId);
                // The same string fills the title, the button label and extra 0, so selecting the
                // share item shows it in both views.
                shareBanner.texts.append(0, title);
                shareBanner.texts.append(1, title);
                shareBanner.extras.append(0, title);
            }
            shareBanner.view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openShareActivity();
                }
            });
        }
    }

    /**
     * Each release is skipped for null values; the banners map itself is left as is and is cleared
     * by reloadBannerConfig.
     */
    public void destroyAds() {
        for (Map.Entry<String, BannerAd> ad : banners.entrySet()) {
            BannerAd bannerAd = ad.getValue();
            if (bannerAd.nativeAd != null) {
                bannerAd.nativeAd.destroy();
            }
            //销毁 AdsFactory 实例
            if (bannerAd.factory != null) {
                bannerAd.factory.destory();
            }
        }

        ArrayList<NativeAd> nativeAds = new ArrayList<>();
        nativeAds.add(nativeListAd);
        for (int i = 0; i < nativeAds.size(); i++) {
            if (nativeAds.get(i) != null) {
                nativeAds.get(i).destroy();
            }
        }
        nativeAds.clear();

        ArrayList<AdsFactory> ads = new ArrayList<>();
        ads.add(mainFactory);
        ads.add(backupFactory);
        for (int j = 0; j < ads.size(); j++) {
            if (ads.get(j) != null) {
                ads.get(j).destory();
            }
        }
        // Empties the carousel and cancels its pending work after the ads behind its items are
        // destroyed.
        if (carouselBanner != null) {
            carouselBanner.reset();
            carouselBanner.cancelPending();
        }
    }
    public  void openShareActivity(){
        // Guarded so a double tap starts the activity only once.
        if(isRapidClick()) {
            return;
        }
        Intent intent = new Intent();
        // NEW_TASK is required to start an activity from a non-activity context; the target is
        // named by class within this app's package.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(new ComponentName(context.getPackageName(),
                "com.galtenor.cloneapp.ShareActivity"));
        // Failures to start are caught and ignored, so the click then has no effect.
        try {
            context.startActivity(intent);
        }catch(Exception e) {

        }
    }
}
