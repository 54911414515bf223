/*
 * Runs SwipeServicer under Robolectric and checks the hot-zone views it adds to the window manager
 * and the overlay that a swipe on one of them opens. The zones are read from the static
 * SwipeServicer.floatViews and from the shadow window manager's view list. A swipe is replayed as
 * down, move and up events on a zone, and the intent the zone starts is handed back to the same
 * service controller, as the system would deliver it.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The hot zones at the bottom corners and the overlay window that a swipe on one opens. */
@RunWith(AppTestRunner.class)
public class SwipeServicerTest extends SwipeFixture {
    private List<View> windows() {
        // The shadow window manager keeps the views added to it, so membership shows that a zone
        // or screen is attached as a window.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A touch event on the view, at the given milliseconds after the gesture began. */
    private static void touch(View view, int action, float x, long after) {
        long down = SystemClock.uptimeMillis();
        // The event time is the down time plus after, so the offsets 0, 50 and 60 in the tests set
        // the gesture's speed; y is fixed at 5 px.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, 5, 0));
    }

    private static Intent nextStartedService(Application app, String action) {
        // Started services are consumed in order until one with the wanted action appears; any
        // read before it are gone for later reads.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void hotZonesSitOnThePreferredSideAndASwipeOpensTheOverlay() {
        // swipe_direction 0 gives two zones here, while the second test, with no stored value,
        // gets four.
        FoldState.getExtractPrefs(app).edit().putInt("swipe_direction", 0).commit();
        app.getSharedPreferences("hello", Context.MODE_MULTI_PROCESS).edit().putBoolean("guide_viewed", true).commit();
        ServiceController<SwipeServicer> service = Robolectric.buildService(SwipeServicer.class,
                new Intent("com.galtenor.kxqp.action.swpsrv")).create().startCommand(0, 1);

        assertEquals(2, SwipeServicer.floatViews.size());
        for (View zone : SwipeServicer.floatViews) {
            assertEquals(83, zone.getTag());
            assertTrue(windows().contains(zone));
            // TYPE_SYSTEM_ALERT places the zones above other apps' windows.
            assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) zone.getLayoutParams()).type);
        }

        View zone = SwipeServicer.floatViews.get(0);
        // Down at x 5, then move and up at x 90 within 60 ms, is a fast sideways swipe of 85 px.
        touch(zone, MotionEvent.ACTION_DOWN, 5, 0);
        touch(zone, MotionEvent.ACTION_MOVE, 90, 50);
        touch(zone, MotionEvent.ACTION_UP, 90, 60);
        Intent open = nextStartedService(app, "com.galtenor.kxqp.action.swpmain");
        // The zone does not open the overlay itself; it starts the service again with the swpmain
        // action and DIRECTION 3.
        assertEquals(3, open.getIntExtra("DIRECTION", -1));

        // Delivering that intent as start id 2 is what creates the one screen view checked below.
        service.withIntent(open).startCommand(0, 2);
        assertEquals(1, SwipeServicer.screenViews.size());
        View screen = SwipeServicer.screenViews.get(0);
        assertTrue(windows().contains(screen));
        assertEquals(View.VISIBLE, screen.getVisibility());
        // Opening the overlay also starts SwipeMainActivity.
        assertEquals(SwipeMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void aTapOnAZoneAwayFromTheScreenHidesTheZonesForThreeSeconds() {
        app.getSharedPreferences("hello", Context.MODE_MULTI_PROCESS).edit().putBoolean("guide_viewed", true).commit();
        ServiceController<SwipeServicer> service = Robolectric.buildService(SwipeServicer.class).create().startCommand(0, 1);
        assertEquals(4, SwipeServicer.floatViews.size());

        View zone = SwipeServicer.floatViews.get(0);
        touch(zone, MotionEvent.ACTION_DOWN, 5, 0);
        // Down and up at the same x with no move is a tap rather than a swipe.
        touch(zone, MotionEvent.ACTION_UP, 5, 60);
        ShadowLooper.idleMainLooper();
        for (View each : SwipeServicer.floatViews) {
            assertEquals(View.GONE, each.getVisibility());
        }
        // After 3000 ms of looper time the delayed restore has run, and every zone is visible
        // again.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (View each : SwipeServicer.floatViews) {
            assertEquals(View.VISIBLE, each.getVisibility());
        }
        service.destroy();
    }
}
