/*
 * One Robolectric test of Try_luckyActivity with no ad. After 15 seconds of looper time the
 * failure view must show, the flown balloons must be cleared, and a click on the failure balloon
 * must close the page.
 */
package com.galtenor.kxqp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class Try_luckyActivityTest {

    @Test
    public void withNoAdTheFailureBalloonShowsAfterFifteenSecondsAndClosesThePage() throws Exception {
        Activity page = Robolectric.buildActivity(Try_luckyActivity.class).setup().get();
        int failId = page.getResources().getIdentifier("lucky_ad_fail", "id", page.getPackageName());
        // balloons go up while the ad loads, one each 100 ms
        Thread.sleep(500);
        // The half second above is wall-clock time; the looper's own clock moves only through
        // these idle calls.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, page.findViewById(failId).getVisibility());
        // the flown balloons are gone once the shuffle stops; the failure page stays
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Exactly one child left under the content root means only the failure page remains.
        assertEquals(1, ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        page.findViewById(page.getResources().getIdentifier("lucky_ad_fail_Balloon", "id", page.getPackageName())).performClick();
        assertTrue(page.isFinishing());
    }
}
