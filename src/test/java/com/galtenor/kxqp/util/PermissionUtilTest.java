/*
 * Checks the three outcomes of PermissionUtil.showPermissionDialog for the STORAGE group, which it
 * tells apart by return code. The steps share one activity and the PermissionUtil singleton, so
 * they must run in this order, each starting from the state the previous one left. Answers counts
 * the callbacks, which shows whether and when the caller was answered.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PermissionUtilTest {

    /** Counts the answers the caller gets. */
    private static class Answers extends PermissionUtil.PermissionCallBack {
        int granted;
        int denied;

        @Override
        public void onGranted() {
            granted++;
        }

        @Override
        public void onDenied() {
            denied++;
        }
    }

    @Test
    public void grantedAnswersAtOnceNeverAskedGuidesAndAskedBeforeSendsToSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtil permissions = PermissionUtil.getInstance();

        // 100: nothing denied, the caller is answered at once
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Answers answers = new Answers();
        assertEquals(100, permissions.showPermissionDialog(activity, "STORAGE", answers));
        // The granted case calls onGranted before showPermissionDialog returns, so the count is
        // already 1.
        assertEquals(1, answers.granted);

        // 101: denied and never asked for, the guide leads to the system request
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answers = new Answers();
        assertEquals(101, permissions.showPermissionDialog(activity, "STORAGE", answers));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The guide dialog is shown but neither callback has run yet.
        assertEquals(0, answers.granted + answers.denied);

        // 102: asked for before and no longer offered by the system, only Settings can grant it
        permissions.markPermissionsRequested(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        answers = new Answers();
        assertEquals(102, permissions.showPermissionDialog(activity, "STORAGE", answers));
        Dialog jump = ShadowDialog.getLatestDialog();
        // Looks up the id named bt_sure in the app's resources and taps that button in the dialog.
        jump.findViewById(app.getResources().getIdentifier("bt_sure", "id", app.getPackageName())).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Settings is started for a result with request code 1001, and the tap also closes the
        // dialog.
        assertEquals(1001, settings.requestCode);
        assertFalse(jump.isShowing());
        // No result has come back from Settings, so the caller is still unanswered.
        assertEquals(0, answers.granted + answers.denied);
    }
}
