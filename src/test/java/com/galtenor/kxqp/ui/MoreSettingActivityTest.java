/*
 * Opens MoreSettingActivity through the "show_moresetting" action and checks its private-space
 * toggle. A click stores is_on in the private_toggle preferences at once, while the
 * ".action.switch.button" broadcast goes out only when the activity stops, and only if the value
 * ends up changed. switchBroadcasts filters Robolectric's record of every broadcast the
 * application has sent.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.galtenor.kxqp.ui.common.MembershipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MoreSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> switchBroadcasts() {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast the application sent, so only the switch action is
        // counted.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".action.switch.button").equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private ActivityController<MoreSettingActivity> open() {
        // The main screen's menu opens the settings by this action.
        Intent intent = new Intent("show_moresetting").setPackage(app.getPackageName());
        // Resolving the intent first checks that the manifest maps the action to this activity
        // before building it.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MoreSettingActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(MoreSettingActivity.class, intent).setup();
    }

    private static View toggle(MoreSettingActivity activity) {
        return activity.findViewById(activity.getResources().getIdentifier("private_toggle", "id", activity.getPackageName()));
    }

    @Test
    public void switchingThePrivateSpaceOffIsSavedAndAnnouncedOnLeaving() {
        ActivityController<MoreSettingActivity> controller = open();
        // The toggle starts on (1).
        assertEquals(1, MembershipManager.getInstance().isToggleOn(app));

        toggle(controller.get()).performClick();
        // The default of 1 in getInt means a value that was never written reads as still on and
        // fails the check.
        assertEquals(0, app.getSharedPreferences("private_toggle", Context.MODE_PRIVATE).getInt("is_on", 1));
        assertTrue(switchBroadcasts().isEmpty());

        controller.pause().stop();
        List<Intent> sent = switchBroadcasts();
        assertEquals(1, sent.size());
        // Switching off is announced with behavior 3.
        assertEquals(3, sent.get(0).getIntExtra("behavior", 0));
    }

    @Test
    public void switchingBackBeforeLeavingAnnouncesNothing() throws Exception {
        ActivityController<MoreSettingActivity> controller = open();
        View toggle = toggle(controller.get());
        toggle.performClick();
        // Clicks closer than 300 ms apart are dropped.
        Thread.sleep(320);
        toggle.performClick();
        // Two clicks more than 300 ms apart return the stored value to 1. With the value
        // unchanged, stopping the activity sends no broadcast.
        assertEquals(1, MembershipManager.getInstance().isToggleOn(app));

        controller.pause().stop();
        assertTrue(switchBroadcasts().isEmpty());
    }
}
