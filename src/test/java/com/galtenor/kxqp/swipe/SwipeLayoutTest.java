/*
 * Tests RecommSwipe's geometry directly, without the service. Seven plain views are laid out in a
 * 720 by 1200 area, and their centres are turned into angles about the bottom corner the ring pops
 * from. Drags are replayed as touch points on the 256 px ring, and firstVisibleIndex is read to
 * check paging.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The arc rules under the rings: items on equal shares of the quarter ring from the corner of
 * the pop direction, the window of visible items, and paging by a drag around the corner.
 */
@RunWith(AppTestRunner.class)
public class SwipeLayoutTest extends SwipeFixture {
    private static final int W = 720;
    private static final int H = 1200;
    private RecommSwipe arc;

    @Before
    public void setUp() throws Exception {
        arc = new RecommSwipe(app);
        arc.setId(app.getResources().getIdentifier("sl_recom", "id", app.getPackageName()));
    }

    /** Seven items in the ring of sl_recom (radius 256 px at this density), five in view. */
    private void fill(int direction) {
        ArrayList<View> items = new ArrayList<View>();
        for (int i = 0; i < 7; i++) {
            View item = new View(app);
            item.setMinimumWidth(20);
            item.setMinimumHeight(20);
            items.add(item);
        }
        arc.setViews(items, direction);
        arc.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        arc.layout(0, 0, W, H);
    }

    /** Degrees of the item's centre about the corner the ring pops from. */
    private long angle(int index, int cornerX) {
        View item = arc.getChildAt(index);
        float x = (item.getLeft() + item.getRight()) / 2f;
        float y = (item.getTop() + item.getBottom()) / 2f;
        // atan2 of the height above the bottom edge over the distance from the corner's x gives 0
        // degrees along the bottom edge to the right and 90 straight up; with cornerX at W, items
        // to the corner's left read near 180.
        return Math.round(Math.toDegrees(Math.atan2(H - y, x - cornerX)));
    }

    private boolean touch(int action, double degrees, double radius) {
        double a = Math.toRadians(degrees);
        long now = SystemClock.uptimeMillis();
        // Points lie on a circle about the bottom-left corner (0, H), so this helper only models
        // rings that pop from that corner, as fill(3) sets up.
        return arc.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                (float) (radius * Math.cos(a)), (float) (H - radius * Math.sin(a)), 0));
    }

    private void drag(double from, double to) {
        touch(MotionEvent.ACTION_DOWN, from, 256);
        touch(MotionEvent.ACTION_MOVE, to, 256);
        touch(MotionEvent.ACTION_UP, to, 256);
        // 200 ms of looper time lets delayed work after the release run before positions are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void itemsTakeEqualSharesOfTheQuarterFromEitherCornerAndTheRestWaitOffScreen() {
        fill(3);
        for (int i = 0; i < 5; i++) {
            // Five visible items split 90 degrees into 18 each, centred at 9, 27, 45, 63 and 81;
            // items 5 and 6 continue past the quarter at 99 and 117.
            assertEquals(9 + 18 * i, angle(i, 0));
        }
        assertEquals(99, angle(5, 0));
        assertEquals(117, angle(6, 0));

        fill(5);
        for (int i = 0; i < 5; i++) {
            // From the right corner the shares mirror: 171, 153, 135, 117 and 99, with item 5
            // waiting at 81.
            assertEquals(171 - 18 * i, angle(i, W));
        }
        assertEquals(81, angle(5, W));
    }

    @Test
    public void aDragPastHalfAnItemPagesByOneAndStopsAtTheEnds() {
        fill(3);
        // A down at radius 100 is inside the 256 px ring, and the arc does not take it.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 45, 100));

        // A 5 degree drag is under half an item (9 of 18), so the arc springs back and stays on
        // index 0.
        drag(45, 40);
        assertEquals(0, arc.firstVisibleIndex);
        assertEquals(9, angle(0, 0));

        // A 15 degree drag passes 9, so it pages by one and item 1 takes the first slot at 9
        // degrees.
        drag(45, 30);
        assertEquals(1, arc.firstVisibleIndex);
        assertEquals(9, angle(1, 0));

        // Two more pages would make the first index 3, but seven items with five in view stop at
        // 2, leaving item 6 in the last slot at 81.
        drag(45, 30);
        drag(45, 30);
        assertEquals(2, arc.firstVisibleIndex);
        assertEquals(81, angle(6, 0));
    }
}
