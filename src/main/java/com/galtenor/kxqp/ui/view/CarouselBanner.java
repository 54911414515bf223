/*
 * Shows banner ads in a ViewPager with a row of indicator dots and scrolls them on a timer. Once
 * the adapter holds MAX_ITEM_SIZE items it reports two extra padding pages, one at each end, and
 * PageListener jumps from a padding page to the matching real page when scrolling settles, giving
 * an endless loop. New items go straight into the adapter while the pager is idle; otherwise they
 * wait in pendingItems until the idle callback or a delayed check message flushes them. One
 * Handler runs the scroll timer, the feasibility check and a one-time return to the first page,
 * and scheduleNext and pauseAutoPlay coordinate through canSchedule and autoPlay.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.splash.BannerAd;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class CarouselBanner extends RelativeLayout {

    public ViewPager pager;
    /** 轮播间隔(毫秒)*/
    public long scrollInterval = 5000;
    /** 是否可进行轮播*/
    public boolean canSchedule = true;
    /** 是否进行了广告交换*/
    public boolean adSwapped = false;
    /** viewPager 滚动状态*/
    int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /** 记录数据更新的时间 */
    long lastUpdateTime = -1;
    private Context context;
    /**
     * Read only through getCarouselUtil().enabled in the adapter's notifyDataSetChanged, where it
     * decides whether removeHiddenItem runs.
     */
    private FlagHolder carouselUtil;
    private CarouselAdapter adapter;
    /** 缓存的栏目数据*/
    private ArrayList<BannerAd> pendingItems;
    /**
     * Receives pager events forwarded by PageListener, but only while suppressCallback is true.
     */
    private ViewPager.OnPageChangeListener userPageListener;
    private PageListener pageListener;
    /** 轮播控制*/
    private boolean autoPlay = true;
    /**
     * When true, adds build a fresh adapter copy and install it on the pager instead of inserting
     * into the current adapter.
     */
    private boolean recreateAdapter = false;
    /**
     * Set while pending items are flushed so onInterceptTouchEvent swallows touches during the
     * adapter change.
     */
    private boolean touchLocked;
    private SharedPreferences prefs;
    /** 是否是第一次添加数据*/
    private boolean firstAdd = true;
    /**
     * Holds one dot per item, added in addCarouselItem; only the enabled dot marks the current
     * page.
     */
    private LinearLayout indicatorLayout;
    public DataChangeListener listener;


    public CarouselBanner(Context context) {
        this(context, null);
    }

    public CarouselBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        carouselUtil = new FlagHolder();
        pendingItems = new ArrayList<>(1);
        initViews(context);
        // From API 11 MODE_MULTI_PROCESS is used, so values written by other processes are reread.
        prefs = context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        InitFactory.getPref("bl", 0);
    }


    /**
     * Enables only the dot whose index matches. When updateAdapter is false, index is a pager
     * position and is first mapped to an item index; with 3 items, pager position 1 maps to
     * (1+3-1)%3 = 0. Returns the index it used.
     */
    public int updateIndicators(int index, boolean updateAdapter) {
        int sz;
        ImageView imgIndicator;
        sz = adapter.getItemSize();
        // 更新轮播小圆点的状态
        if (adapter != null && !updateAdapter) {
            index = adapter.toLogicalPosition(index);
        }
        for (int i = 0; i < sz; i++) {
            imgIndicator = (ImageView) indicatorLayout.getChildAt(i);
            if (imgIndicator != null) {
                if (index == i) {
                    imgIndicator.setEnabled(true);
                } else {
                    imgIndicator.setEnabled(false);
                }
            }
        }
        return index;
    }

    /**
     * 更新轮播小圆点的状态
     */
    private int selectPage(int index) {
        return updateIndicators(index, false);
    }


    /**
     * 批量添加数据
     *
     * @param item
     * @return 总是返回1
     */
    private synchronized int addItems(List<BannerAd> item) {
        int count = 1;
        if (recreateAdapter) {
            CarouselAdapter tmpAdapter = adapter;
            adapter = adapter.copyAdapter();
            for (int i = 0; i < item.size(); i++) {
                adapter.addCarouselItem(item.get(i));
            }
            pager.setAdapter(adapter);
            // The new adapter was built from a clone of this list, so clearing the old one leaves
            // the new adapter's items intact.
            tmpAdapter.items.clear();
        } else {
            for (int i = 0; i < item.size(); i++) {
                addItem(item.get(i));
            }
            item.clear();
        }
        if (listener != null) {
            listener.onDataChanged();
        }
        lastUpdateTime = System.currentTimeMillis();
        return count;
    }

    /**
     * 添加单条数据
     *
     * @param item
     * @return 1 为重建适配器, 0 为添加成功, -1 为已存在, -2 为没有适配器
     */
    private synchronized int addItem(BannerAd item) {
        int retcode = 0;
        if (recreateAdapter) {
            adapter = adapter.copyAdapter();
            adapter.addCarouselItem(item);
            pager.setAdapter(adapter);
            retcode = 1;
        } else {
            if (adapter == null) {
                retcode = -2;
            } else {
                retcode = adapter.addCarouselItem(item);
            }
        }
        if (listener != null) {
            listener.onDataChanged();
        }
        // This timestamp is what addBannerItem and the idle callback compare against
        // scrollInterval to decide whether queued items may be added.
        lastUpdateTime = System.currentTimeMillis();
        return retcode;
    }

    /**
     * 将缓存的栏目数据加入适配器
     */
    private synchronized void flushPendingItems() {
        if (pendingItems.isEmpty()) return;
        // The method holds this object's monitor, and the inner block also locks pendingItems
        // while it is drained.
        touchLocked = true;

        synchronized (pendingItems) {
            int i = pager.getCurrentItem();
            getItem(i, false);
            addItems(pendingItems);
            pendingItems.clear();
        }

        touchLocked = false;
    }

    /**
     * 添加数据, 添加成功且页面数满3页时会添加轮播任务
     *
     * @param item    item
     * @return 加入缓存时返回2, 缓存中已存在时返回3, 否则为1或直接添加的结果
     */
    public int addBannerItem(BannerAd item) {
        int ret = 1;
        String statisticsName = InitFactory.getPref("bl", item.type);
        // The interval is stored in seconds under the getPref name plus "scti"; the default is the
        // current interval in seconds, so 5000 ms gives a default of 5, and a stored 8 becomes
        // 8000 ms.
        scrollInterval = prefs.getInt(statisticsName + "scti", (int) scrollInterval / 1000) * 1000;
        // True when more than one interval has passed since the last update, or while the carousel
        // has fewer than MAX_ITEM_SIZE items.
        boolean rightNow = System.currentTimeMillis() - lastUpdateTime > scrollInterval || !isCarouselActive();
        boolean contains = adapter != null && adapter.containsItem(item);

        // An item already shown only refreshes the pages and reruns page selection so the dots
        // stay in step.
        if (contains) {
            adapter.notifyDataSetChanged();
            if (pageListener != null) {
                pageListener.onPageSelected(getCurrentItem());
            }
        } else if (scrollState == ViewPager.SCROLL_STATE_IDLE && (!recreateAdapter || rightNow)) {
            ret = addItem(item);
        } else if (!pendingItems.contains(item)) {
            pendingItems.add(item);
            //当数据无变化且轮播已结束时进行下次检查(以便继续默认轮播)
            if (!isCarouselActive()) {
                // While the carousel is inactive no idle callback will flush the queue, so a check
                // runs after half an interval; with 5000 ms that is 2500 ms.
                handler.sendEmptyMessageDelayed(CHECK_CAROUSEL_FEASIBILITY, scrollInterval / 2);
            }
            ret = 2;
        } else {
            ret = 3;
        }
        return ret;
    }

    /**
     * 获取有效的轮播item
     *
     * @param insertIndex
     * @return 如果找不到有效的item  会返回null
     */
    public BannerAd getItem(int insertIndex, boolean isPos) {
        BannerAd item = null;
        if (pager != null && adapter != null && !adapter.items.isEmpty()) {
            if (!isPos) {
                insertIndex = adapter.toLogicalPosition(insertIndex);
            }
            item = (BannerAd) adapter.items.get(insertIndex % adapter.getItemSize());
        }
        return item;
    }

    /**
     * 取消之后的显示操作
     */
    public void cancelPending() {
        // Clears every queued message, including the scroll timer, the feasibility check and the
        // return-to-first-page message.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 在 res 毫秒后轮播到下一页
     */
    public void scheduleNext(long res, Object obj) {
        // A zero delay, or a scroll already pending (canSchedule false), makes this a no-op;
        // canSchedule is reset when the scroll message runs or by pauseAutoPlay.
        if (res == 0 || !canSchedule) return;
        canSchedule = false;
        handler.removeMessages(START_SCROLL_SCHEDULE);
        Message msg = handler.obtainMessage(START_SCROLL_SCHEDULE);
        msg.obj = obj;
        // The handler drops scroll messages while autoPlay is false, so it is raised here.
        autoPlay = true;
        handler.sendMessageDelayed(msg, res);
    }

    /**
     * 初始化栏目视图
     */
    public void initViews(Context context) {
        //初始化viewpager
        pager = new ViewPager(context);
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(pager, pagerParams);
        // The footer aligns to the pager by id, so the pager needs one before the footer's rule is
        // added.
        pager.setId(android.R.id.list);

        //初始化底部指示点
        RelativeLayout footer = new RelativeLayout(context);
        // The 40dp footer sits over the pager's bottom edge and carries the dots, with a 23dp
        // right margin.
        final LayoutParams footerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 40.0F));
        footerLayoutParams.addRule(ALIGN_BOTTOM, pager.getId());
        footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int backgroundResId = ResourceHelper.getDrawableId(context, "banner_bottom_bg");
        footer.setBackgroundResource(backgroundResId);
        addView(footer, footerLayoutParams);
        indicatorLayout = new LinearLayout(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.setMargins(0, 0, DensityUtil.dp2px(context, 23.0F), 0);
        footer.addView(indicatorLayout, indicatorParams);

        adapter = new CarouselAdapter(new ArrayList<>(3));

        pager.setAdapter(adapter);

        pageListener = new PageListener();
        pager.setOnPageChangeListener(pageListener);
    }

    /**
     * When full, item i lives at pager page i+1 because of the leading padding page, and the
     * modulo wraps the last index; with 3 items (count 5), index 2 goes to page 3.
     */
    public int moveTo(int newPageIndex, boolean smoothScroll) {
        if (adapter.isFull())
            newPageIndex = (newPageIndex + 1) % adapter.getCount();
        pager.setCurrentItem(newPageIndex, smoothScroll);
        return newPageIndex;
    }

    /** 存在有效广告时移除分享页*/
    public void removeHiddenItem() {
        try {
            if (adapter == null) {
                return;
            }
            boolean hidden = false;
            for (BannerAd item : adapter.items) {
                if (item != null) {
                    if (item.type == 1 && item.getAd_source() > 0) {
                        hidden = true;
                        break;
                    }
                }
            }
            if (!hidden) {
                return;
            }
            for (BannerAd item : adapter.items) {
                if (item != null) {
                    SparseArray extra = item.extras;
                    if (extra != null) {
                        int resId = context.getResources().getIdentifier("ic_share", "string", context.getPackageName());
                        if (resId > 0) {
                            String s = context.getResources().getString(resId);
                            if (extra.size() > 0) {
                                String currentsort = "";
                                // SparseArray.get(0) looks up key 0, not the first position.
                                Object object = extra.get(0);
                                if (object != null) {
                                    currentsort = object.toString();
                                    if (currentsort.equals(s)) {
                                        adapter.items.remove(item);
                                        View view = indicatorLayout.getChildAt(0);
                                        indicatorLayout.removeView(view);
                                        adapter.notifyDataSetChanged();
                                        // Leaving the loop right after the remove avoids a
                                        // ConcurrentModificationException from the for-each
                                        // iterator.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置控件
     */
    public void reset() {
        // Empties the item list and dots and detaches the pager; the pager field still refers to
        // the detached view afterwards.
        try {
            if (adapter == null || adapter.items == null) {
                return;
            }
            adapter.items.clear();
            if (indicatorLayout != null) {
                indicatorLayout.removeAllViews();
            }
            pager.setAdapter(null);
            removeView(indicatorLayout);
            removeView(pager);
            requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 暂停自动轮播*/
    public void pauseAutoPlay() {
        autoPlay = false;
        // Resets canSchedule so the next scheduleNext call can post a fresh scroll.
        canSchedule = true;
        handler.removeMessages(START_SCROLL_SCHEDULE);
    }

    /**
     * 是否有数据显示且至少可以三页
     *
     * @return
     */
    public boolean isCarouselActive() {
        // Active means MAX_ITEM_SIZE or more items, which is also when padding pages and timed
        // scrolling apply.
        return adapter != null && adapter.isFull();
    }


    /**
     * 获取轮播开关
     *
     * @return
     */
    public FlagHolder getCarouselUtil() {
        return carouselUtil;
    }

    /**
     * 获取页面数
     *
     * @return
     */
    public int getCount() {
        return adapter == null ? 0 : adapter.getItemSize();
    }

    public int getCurrentItem() {
        return pager == null ? -1 : pager.getCurrentItem();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseAutoPlay();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while touchLocked keeps touches from reaching the pager during a flush.
        if (touchLocked) return true;
        return super.onInterceptTouchEvent(ev);
    }

    public void setCurrentItem(BannerAd current) {
        if (adapter == null || adapter.getCount() <= 0) return;
        // The index is an item index; moveTo shifts it past the padding page, and updateIndicators
        // receives it with true so it is not mapped again.
        int index = adapter.items.indexOf(current);
        if (index >= 0) {
            moveTo(index, false);
            updateIndicators(index, true);
        }
    }

    /**
     * 设置页面切换监听
     *
     * @param listener
     */
    public void setPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        userPageListener = listener;
    }

    /**
     * 轮播消息(会检查轮播条件)
     */
    private final int START_SCROLL_SCHEDULE = 0;
    /**
     * 检查自动轮播条件
     */
    private final int CHECK_CAROUSEL_FEASIBILITY = 1;
    /**
     * suppressCallback false marks the next page selection as an internal edge jump that is not
     * forwarded; onPageSelected sets it back to true.
     */
    class PageListener implements ViewPager.OnPageChangeListener {

        boolean suppressCallback = true;
        String shareTitle;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so addBannerItem can tell whether the pager is idle.
            scrollState = state;
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    int curInsertPos = pager.getCurrentItem();
                    //距上次更新超过轮播间隔时, 加入缓存的数据
                    if (System.currentTimeMillis() - lastUpdateTime >= scrollInterval) {
                        flushPendingItems();
                    }
                    if (isCarouselActive()) {
                        int pos = 0;
                        // Padding pages jump without animation to their real twins; with 3 items
                        // (count 5), page 0 goes to page 3 and page 4 goes to page 1.
                        if (curInsertPos == 0) {
                            suppressCallback = false;
                            //从首个占位页跳到对应的真实页
                            pos = adapter.getItemSize();
                            pager.setCurrentItem(adapter.getItemSize(), false);
                        } else if (curInsertPos == adapter.getCount() - 1) {
                            suppressCallback = false;
                            pager.setCurrentItem(1, false);
                            pos = 1;
                        } else {
                            pos = curInsertPos;
                        }
                        long timeSpan = scrollInterval;
                        // A page showing the "ic_share" string at extras key 0 gets a 3000 ms
                        // interval instead of scrollInterval.
                        if (pos < adapter.getItemSize() + 1) {
                            BannerAd item = getItem(pos, false);
                            if (item != null) {
                                if (item.extras != null && item.extras.size() > 0) {
                                    // The title is looked up once and cached, with an empty string
                                    // when the resource is missing.
                                    if (shareTitle == null) {
                                        int resId = context.getResources().getIdentifier("ic_share", "string", context.getPackageName());
                                        if (resId != 0) {
                                            shareTitle = context.getResources().getString(resId);
                                        } else {
                                            shareTitle = "";
                                        }
                                    }
                                    // Expects the value at extras key 0 to be a String; any other
                                    // type throws ClassCastException here.
                                    String currentsort = (String) item.extras.get(0);
                                    if (shareTitle != null && shareTitle.equals(currentsort)) {
                                        timeSpan = 3000;
                                    }
                                }
                            }
                        }
                        scheduleNext(timeSpan, "SCROLL_STATE_IDLE");
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // Dragging stops the timer; the next idle state schedules it again.
                    pauseAutoPlay();
                    break;
            }
            if (suppressCallback && userPageListener != null)
                userPageListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (suppressCallback && userPageListener != null)
                userPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // The position is turned into an item index before it is forwarded, so the outside
            // listener sees item indices, not pager positions.
            int index = selectPage(position);
            if (suppressCallback && userPageListener != null) {
                userPageListener.onPageSelected(index);
            } else {
                if (!suppressCallback) {
                    suppressCallback = true;
                }
            }
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SCROLL_SCHEDULE: {
                    // A scroll message that arrives after pauseAutoPlay is ignored.
                    if (!autoPlay) break;
                    canSchedule = true;
                    removeMessages(START_SCROLL_SCHEDULE);

                    //开始进行轮播滚动
                    if (pager != null && adapter != null && adapter.isFull()) {
                        // Advances one page, wrapping at the end; landing on a padding page
                        // triggers the edge jump once scrolling settles.
                        int index = (pager.getCurrentItem() + 1) % adapter.getCount();
                        pager.setCurrentItem(index, true);
                    }
                    break;
                }
                case CHECK_CAROUSEL_FEASIBILITY: {
                    removeMessages(CHECK_CAROUSEL_FEASIBILITY);
                    //未满足轮播条件时加入缓存的数据
                    if (!isCarouselActive()) {
                        flushPendingItems();
                    }
                    break;
                }
                //尚未交换广告时回到第一页
                case 2:
                    if (!adSwapped) {
                        moveTo(0, false);
                    }
                    break;
            }
        }
    };

    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Below MAX_ITEM_SIZE items pages map one-to-one to items; at or above it getCount adds two
     * padding pages and positions pass through toLogicalPosition.
     */
    public class CarouselAdapter extends PagerAdapter {

        /**
         * carouselItems容量，默认值为3
         */
        private int MAX_ITEM_SIZE = 3;


        private ArrayList<BannerAd> items;

        public CarouselAdapter(ArrayList<BannerAd> items) {
            // The list is cloned so a copied adapter does not share its list with the source.
            this.items = (ArrayList<BannerAd>) items.clone();
        }

        private ImageView createIndicator(Context context) {
            ImageView imgIndicator = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Raw pixels, not dp.
            lp.setMargins(24, 0, 0, 0);

            imgIndicator.setLayoutParams(lp);
            int resId = context.getResources().getIdentifier("img_indicater_select", "drawable", context.getPackageName());
            if (resId > 0) {
                imgIndicator.setBackgroundResource(resId);
            }
            imgIndicator.setEnabled(false);
            return imgIndicator;
        }


        /**
         * Undoes the one-page shift of the leading padding page; with 3 items, positions 0..4 map
         * to 2, 0, 1, 2, 0.
         */
        public int toLogicalPosition(int index) {
            if (isFull()) {
                int size = getItemSize();
                return (index + size - 1) % size;
            } else {
                return index;
            }
        }

        /**
         * 添加一条轮播数据
         *
         * @return 0 为添加成功, -1 为已存在
         */
        public int addCarouselItem(BannerAd item) {
            SharedPreferences statistics = context.getSharedPreferences("statistics",Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            SharedPreferences adSwitcherSharedPreferences = context.getSharedPreferences("adSwitcher",Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            // A missing BannerLastTime defaults to now, so intervalTime becomes about 0.
            long bannerLastTime = statistics.getLong("BannerLastTime", System.currentTimeMillis());
            long intervalTime = System.currentTimeMillis() - bannerLastTime;
            //广告交换间隔(毫秒)
            long intervalT = adSwitcherSharedPreferences.getLong("bdBannerDelayTime", 1000L);
            boolean switching = false;
            boolean swappable = false;
            // On the first add to a non-empty list, schedules the return to page 0 for the rest of
            // the swap delay; with a delay of 1000 ms and a last swap 400 ms ago, it fires after
            // 600 ms unless adSwapped is set by then.
            if (firstAdd && items.size() > 0) {
                firstAdd = false;
                long t = intervalT - intervalTime;
                if (t>0) {
                    handler.sendEmptyMessageDelayed(2,t);
                }
            }
            //判断是否可以按照固定间隔进行广告位的交换（通过判断间隔时间与上一次交换时间）
            if (intervalTime < intervalT) {
                if (item.type == 1) {
                    switching = true;
                }
            } else {
                swappable = true;
            }
            String statisticsName = InitFactory.getPref("bl",item.type);
            scrollInterval = prefs.getInt(statisticsName +"scti", (int) scrollInterval / 1000) * 1000;

            //找到插入点
            int insertIndex = item.getInsertIndex(items);
            int retcode = 0;
            // The page shown before insertion is restored afterwards, because inserting shifts
            // positions; when the swap test passes, lastCur becomes the new item so the pager
            // moves to it instead.
            BannerAd lastCur = getItem(pager.getCurrentItem(), false);

            // Swaps only once, only when the current item has ad source -1, and only for a new
            // item with source 3 and type 1, or a new item with another source while switching or
            // swappable holds.
            if (!adSwapped
                    && lastCur != null
                    && lastCur.getAd_source() == -1
                    && (
                    (item.getAd_source() == 3&&(item.type == 1))
                            || (item.getAd_source() != 3) && switching
                            || (item.getAd_source() != 3) && swappable
                    )
                    ) {
                adSwapped = true;
                lastCur = item;
            }
            if (!containsItem(item)) {
                items.add(insertIndex, item);
                indicatorLayout.addView(createIndicator(item.view.getContext()));
                // A single dot is hidden; two or more are shown.
                if (indicatorLayout.getChildCount() == 1) {
                    indicatorLayout.setVisibility(View.GONE);
                } else {
                    indicatorLayout.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
                setCurrentItem(lastCur);
                // Reaching MAX_ITEM_SIZE items starts the scroll timer.
                if (isFull()) {
                    scheduleNext(scrollInterval, "addCarouselement");
                }
            } else {
                retcode = -1;
                notifyDataSetChanged();
            }
            return retcode;
        }

        public boolean isFull() {
            return items.size() >= MAX_ITEM_SIZE;
        }

        public int getItemSize() {
            return items.size();
        }

        public boolean containsItem(BannerAd item) {
            return items.contains(item);
        }

        public CarouselAdapter copyAdapter() {
            CarouselAdapter adapter = new CarouselAdapter(this.items);
            adapter.MAX_ITEM_SIZE = this.MAX_ITEM_SIZE;
            return adapter;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyAdapter();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // In looping mode one item's view backs both a real page and a padding page;
            // instantiateItem detaches a view from its current parent before adding it, so views
            // are moved rather than removed here.
            if (items.size() < MAX_ITEM_SIZE) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            // With 3 or more items two padding pages are added, so 3 items give a count of 5.
            return items.size() < MAX_ITEM_SIZE ? items.size() : items.size() + 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on each data change, since an
            // insertion shifts every later position.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item;
            if (items.size() < MAX_ITEM_SIZE) {
                item = items.get(position).view;
            } else {
                int pos = toLogicalPosition(position);
                item = items.get(pos).view;
            }

            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            container.addView(item);
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Hidden-item removal runs only when the carouselUtil flag is on and there is more
            // than one page.
            if (getCarouselUtil().enabled && getCount() > 1) {
                removeHiddenItem();
            }
        }
    }
}
