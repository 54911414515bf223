package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galtenor.kxqp.ui.TextShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class ShareActivityTest {

    @Test
    public void handsTheShareTextOnAndFinishesWithTheResult() {
        TextShare.textshare = "Two accounts, one phone";
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("gpath", "facebook")).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("Two accounts, one phone", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(activity.isFinishing());

        shadow.receiveResult(share.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
