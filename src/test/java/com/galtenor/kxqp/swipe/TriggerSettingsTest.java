/*
 * Walks through the trigger settings screen and the folder switches screen. FasterActivity's rows
 * open a chooser panel whose buttons write swipe_direction or Coverage into the extract prefs and
 * start SwipeServicer again. Each test hands that intent to a running service controller and
 * checks the zones it rebuilds. FoldActivity's switch writes one boolean per package into the
 * folder prefs, but only once usage access is available, and turning a switch off first shows a
 * mask that must be confirmed.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Trigger settings (FasterActivity) and the per-app folder switches (FoldActivity). */
@RunWith(AppTestRunner.class)
public class TriggerSettingsTest extends SwipeFixture {
    @Test
    public void choosingTheRightCornerMovesTheHotZones() {
        FoldState.getExtractPrefs(app).edit().putInt("swipe_direction", 0).commit();
        ServiceController<SwipeServicer> service = Robolectric.buildService(SwipeServicer.class).create().startCommand(0, 1);
        // The starting tag, 83, belongs to the stored direction 0.
        assertEquals(83, SwipeServicer.floatViews.get(0).getTag());
        // Empties the started-service queue so the next service read is the restart sent by the
        // settings screen.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        FasterActivity activity = Robolectric.setupActivity(FasterActivity.class);
        ListView list = activity.findViewById(id("lv_faster"));
        // The row is built straight from the adapter rather than the laid-out list, so it can be
        // clicked and read without layout or scrolling.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(id("ll_folder_dialog")).getVisibility());
        // bottom_right stores direction 1, closes the panel, updates the row's summary and asks
        // the service to restart.
        activity.findViewById(id("bottom_right")).performClick();

        assertEquals(1, FoldState.getExtractPrefs(app).getInt("swipe_direction", -1));
        assertEquals(View.GONE, activity.findViewById(id("ll_folder_dialog")).getVisibility());
        assertEquals("Bottom right", ((TextView) row.findViewById(id("tx2"))).getText().toString());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SwipeServicer.class.getName(), restart.getComponent().getClassName());
        // Delivering the restart rebuilds the zones: two of them, both now tagged 85.
        service.withIntent(restart).startCommand(0, 2);
        assertEquals(2, SwipeServicer.floatViews.size());
        for (View zone : SwipeServicer.floatViews) {
            assertEquals(85, zone.getTag());
        }
        service.destroy();
    }

    @Test
    public void turningTheTriggerOffAndOnAgainBringsTheHotZonesBack() {
        ServiceController<SwipeServicer> service = Robolectric.buildService(SwipeServicer.class).create().startCommand(0, 1);
        while (shadowOf(app).getNextStartedService() != null) {
        }
        FasterActivity activity = Robolectric.setupActivity(FasterActivity.class);
        ListView list = activity.findViewById(id("lv_faster"));
        // Row 1 writes Coverage, and its panel offers the disable and desktop_apps choices used
        // below.
        View row = list.getAdapter().getView(1, null, list);

        row.performClick();
        activity.findViewById(id("disable")).performClick();
        // Delivering the intent sent by disable to the service removes every zone.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, SwipeServicer.floatViews.size());
        row.performClick();
        activity.findViewById(id("desktop_apps")).performClick();

        // desktop_apps stores Coverage 1 and sends another restart.
        assertEquals(1, FoldState.getExtractPrefs(app).getInt("Coverage", -1));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SwipeServicer.class.getName(), restart.getComponent().getClassName());
        service.withIntent(restart).startCommand(0, 3);
        // Two in each bottom corner, the stored direction's default.
        assertEquals(4, SwipeServicer.floatViews.size());
        service.destroy();
    }

    @Test
    public void aFolderIsTurnedOnOnlyWithUsageAccessAndOffAfterTheMaskAsks() throws Exception {
        SwipeFixture.deviceApp(app, "com.example.notes", "Notes");
        SwipeFixture.cloneApp(app, "com.example.notes");
        // The show_fold action, limited to the app's own package, must resolve to FoldActivity.
        Intent show = new Intent("show_fold").setPackage(app.getPackageName());
        assertEquals(FoldActivity.class.getName(),
                app.getPackageManager().resolveActivity(show, 0).activityInfo.name);
        FoldActivity activity = Robolectric.buildActivity(FoldActivity.class, show).setup().get();
        ListView list = activity.findViewById(id("lv_fold"));
        View row = list.getAdapter().getView(0, null, list);
        View folderSwitch = row.findViewById(id("ib_switch"));
        // The folder prefs hold one boolean per package name and are opened in multi-process mode.
        SharedPreferences folders = app.getSharedPreferences("folder", Context.MODE_MULTI_PROCESS);

        // With no usage events recorded, the first click is refused: a dialog asks for usage
        // access and nothing is written.
        folderSwitch.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(app.getResources().getIdentifier("usage_pemission_grant", "string", app.getPackageName())),
                ((TextView) dialog.findViewById(id("std_tx_message"))).getText().toString());
        assertFalse(folders.contains("com.example.notes"));
        dialog.findViewById(id("std_bt_sure")).performClick();
        // Confirming opens the usage access settings for a result with request code 314.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        assertEquals(314, settings.requestCode);

        ((ShadowUsageStatsManager) Shadow.extract(app.getSystemService(Context.USAGE_STATS_SERVICE)))
                .addEvent("com.example.launcher", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A foreground event from one second ago makes usage access look granted, so the same
        // click now stores true and selects the switch.
        folderSwitch.performClick();
        assertTrue(folders.getBoolean("com.example.notes", false));
        assertTrue(folderSwitch.isSelected());

        // Turning a folder off is not immediate: the mask shows and lockView is disabled until
        // bt_sure is pressed.
        folderSwitch.performClick();
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        assertFalse(activity.lockView.isEnabled());
        activity.findViewById(id("bt_sure")).performClick();
        // Only after the confirm is false stored, the switch cleared and the mask hidden.
        assertFalse(folders.getBoolean("com.example.notes", true));
        assertFalse(folderSwitch.isSelected());
        assertEquals(View.GONE, activity.maskView.getVisibility());
    }
}
