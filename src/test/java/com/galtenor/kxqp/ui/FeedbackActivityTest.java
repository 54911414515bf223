/*
 * Opens the feedback screen through its show_feedback action and checks both submit paths. With an
 * empty content field the click only toasts feedback_empty and leaves the screen open. With
 * content and contact filled, it finishes the screen and records a click_submit_feedback event
 * carrying both fields. The event is read from the AppsFlyerLib instance's events list, at the
 * index equal to the list's size just before the click.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void keepsAnEmptyFeedbackAndSendsAWrittenOne() throws Exception {
        Intent open = new Intent("show_feedback").setPackage("com.galtenor.multiaccounts");
        // Confirms the manifest maps the action to FeedbackActivity before building it, so a
        // broken intent filter fails here.
        assertEquals(FeedbackActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        int content = activity.getResources().getIdentifier("et_feedback_content", "id", activity.getPackageName());
        int submit = activity.getResources().getIdentifier("bt_feedback_submit", "id", activity.getPackageName());

        activity.findViewById(submit).performClick();
        assertEquals(activity.getString(activity.getResources().getIdentifier("feedback_empty", "string", activity.getPackageName())),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(content)).setText("The clone of my chat app logs out");
        ((EditText) activity.findViewById(activity.getResources().getIdentifier("et_feedback_contact", "id", activity.getPackageName())))
                .setText("me@mail.example");
        int before = AppsFlyerLib.getInstance().events.size();
        activity.findViewById(submit).performClick();
        assertTrue(activity.isFinishing());
        // The event may be recorded after performClick returns, so this polls up to 2 s (200 × 10
        // ms) for the list to grow; get(before) then reads exactly the new entry.
        for (int i = 0; i < 200 && AppsFlyerLib.getInstance().events.size() == before; i++) {
            Thread.sleep(10);
        }
        AppsFlyerLib.Event sent = AppsFlyerLib.getInstance().events.get(before);
        assertEquals("click_submit_feedback", sent.name);
        assertEquals("The clone of my chat app logs out", sent.values.get("feedback_content"));
        assertEquals("me@mail.example", sent.values.get("feedback_contact"));
    }
}
