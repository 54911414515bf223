/*
 * Checks the paging of CarouselBanner. Banners added in any order are shown by position, the pager
 * auto-advances every bl_1scti seconds and wraps around, and the main screen's cb carousel gets
 * one banner per adSwitcher slot. A non-ad share page gives way to the first ad. show() stores the
 * interval, attaches the carousel and records each selected position, and runFor steps the looper
 * and the pager's scroll in 16 ms frames.
 */
package com.galtenor.kxqp.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.splash.BannerAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class CarouselBannerTest {
    /**
     * JUnit builds a new instance for each test, so every test has its own activity, carousel and
     * shown list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CarouselBanner carousel = new CarouselBanner(activity);
    private final List<Integer> shown = new ArrayList<>();

    private BannerAd adBanner(int position) {
        BannerAd banner = new BannerAd(position);
        banner.type = 1;
        banner.setAd_source(8);
        // Each banner view is a TextView labelled with its position.
        TextView view = new TextView(activity);
        view.setText("banner " + position);
        banner.view = view;
        return banner;
    }

    private void show() {
        // The interval is written before the carousel is attached to the activity.
        activity.getSharedPreferences("adSwitcher", 0).edit().putInt("bl_1scti", 2).commit();
        activity.setContentView(carousel, new ViewGroup.LayoutParams(480, 200));
        carousel.setPagerChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position of the banner on each newly selected page is recorded.
                shown.add(carousel.getItem(position, true).position);
            }
        });
    }

    /** Lets time pass frame by frame; nothing draws under Robolectric, so the pager's scroll is stepped here. */
    private static void runFor(CarouselBanner carousel, Duration time) {
        // Each step is one 16 ms frame; 10 s is 625 steps and 2500 ms is 157 steps, or 2512 ms.
        for (long ms = 0; ms < time.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Without drawing, computeScroll has to be called to move the pager's scroller
            // forward.
            carousel.pager.computeScroll();
        }
    }

    @Test
    public void rotatesItsBannersInPositionOrderAndWrapsAround() {
        show();
        carousel.addBannerItem(adBanner(3));
        carousel.addBannerItem(adBanner(1));
        carousel.addBannerItem(adBanner(2));
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter reports 5 pages for 3 banners, two more than the banners added.
        assertEquals(5, carousel.pager.getAdapter().getCount());
        // The first banner added stays on show.
        assertEquals(3, carousel.getItem(carousel.getCurrentItem(), false).position);
        shown.clear();

        // Every 2 s (bl_1scti) the next page, past the last back to the first.
        runFor(carousel, Duration.ofSeconds(10));
        // Ten seconds at 2 s per page gives at least four changes; the order is 1, 2, 3 and back
        // to 1 even though they were added 3, 1, 2.
        assertEquals(List.of(1, 2, 3, 1), shown.subList(0, 4));
    }

    /** The main screen's carousel (cb): banner slots bl_1..3 of AdMob and Facebook load into it and take turns. */
    @Test
    public void mainScreenBannersOfBothProvidersTakeTurns() throws Exception {
        Clones.freshApp();
        // Three slots are configured; their con values 9, 8 and 9 come back as the ad sources of
        // the loaded banners, in slot order.
        activity.getSharedPreferences("adSwitcher", 0).edit().putInt("b_total", 3)
                .putInt("bl_1con", 9).putInt("bl_2con", 8).putInt("bl_3con", 9).putInt("bl_1scti", 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CarouselBanner banners = main.findViewById(main.getResources().getIdentifier("cb", "id", main.getPackageName()));
        // One second of looper time lets the main screen load its banners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Integer> sources = new ArrayList<>();
        for (int i = 0; i < banners.getCount(); i++) {
            sources.add(banners.getItem(i, true).getAd_source());
        }
        assertEquals(List.of(9, 8, 9), sources);

        Set<Integer> onShow = new HashSet<>();
        // Each turn waits 2.5 s, longer than the 2 s interval, and the three turns together must
        // see positions 1, 2 and 3.
        for (int turn = 0; turn < 3; turn++) {
            onShow.add(banners.getItem(banners.getCurrentItem(), false).position);
            runFor(banners, Duration.ofMillis(2500));
        }
        assertEquals(Set.of(1, 2, 3), onShow);
    }

    /** The share page, built as MainAdManager.initShareBanner builds it, gives way to the first ad. */
    @Test
    public void sharePageLeavesOnceAnAdIsShown() {
        show();
        String shareTitle = activity.getString(activity.getResources().getIdentifier("ic_share", "string", activity.getPackageName()));
        BannerAd share = new BannerAd(0);
        share.isAd = false;
        share.view = new TextView(activity);
        share.texts.append(0, shareTitle);
        share.extras.append(0, shareTitle);
        carousel.addBannerItem(share);
        // The share page counts as one item on its own.
        assertEquals(1, carousel.getCount());

        carousel.addBannerItem(adBanner(1));
        // Adding an ad keeps the count at 1 because the ad takes the share page's place.
        assertEquals(1, carousel.getCount());
        assertEquals(1, carousel.getItem(0, true).position);
    }
}
