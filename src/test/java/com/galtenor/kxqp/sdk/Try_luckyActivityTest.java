package com.galtenor.kxqp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class Try_luckyActivityTest {

    @Test
    public void withNoAdTheFailureBalloonShowsAfterFifteenSecondsAndClosesThePage() {
        Activity page = Robolectric.buildActivity(Try_luckyActivity.class).setup().get();
        int failId = page.getResources().getIdentifier("lucky_ad_fail", "id", page.getPackageName());
        // The clock moves 15 s on; with no ad loaded, the failure view must show once that time
        // has passed.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, page.findViewById(failId).getVisibility());
        // A tap on the balloon closes the page.
        page.findViewById(page.getResources().getIdentifier("lucky_ad_fail_Balloon", "id", page.getPackageName())).performClick();
        assertTrue(page.isFinishing());
    }
}
