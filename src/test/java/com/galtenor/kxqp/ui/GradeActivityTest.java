/*
 * Covers the two ways the app asks for a rating: GradeActivity, opened by the show_grade action,
 * and the dialogs from GradeDialogs. In both, the affirmative button starts a market details
 * intent for this package. The negative button moves to a second step, whose affirmative button
 * starts show_feedback. storeOnTheDevice registers an ACTION_VIEW activity for the market scheme
 * under the store package so those intents resolve. find looks ids up by name through the
 * activity's resources but searches the given root, so the same helper reaches into dialog
 * windows.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.galtenor.kxqp.swipe.GradeDialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class GradeActivityTest {
    private Application app;

    private static View find(Activity activity, View root, String name) {
        return root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Before
    public void storeOnTheDevice() {
        app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        // DEFAULT category plus the market scheme is what an implicit VIEW intent with a market
        // URI needs to match this activity.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    @Test
    public void loveOpensTheStorePageAndNotLoveLeadsToFeedback() {
        Intent open = new Intent("show_grade").setPackage(app.getPackageName());
        assertEquals(GradeActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        GradeActivity activity = Robolectric.buildActivity(GradeActivity.class, open).setup().get();
        View root = activity.getWindow().getDecorView();

        find(activity, root, "bt_sure1").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // The negative button does not leave the screen: it swaps ly_grade1_ll for ly_grade2_ll,
        // and the second step's bt_sure2 sends the feedback intent and finishes the activity.
        find(activity, root, "bt_cance1").performClick();
        assertEquals(View.GONE, find(activity, root, "ly_grade1_ll").getVisibility());
        assertEquals(View.VISIBLE, find(activity, root, "ly_grade2_ll").getVisibility());
        find(activity, root, "bt_sure2").performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals("show_feedback", feedback.getAction());
        assertEquals(FeedbackActivity.class.getName(), app.getPackageManager().resolveActivity(feedback, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogOffersTheStoreAndItsCancelOffersFeedback() {
        // A plain Activity serves as host because the dialogs come from the static GradeDialogs
        // helper rather than a screen of the app.
        Activity activity = Robolectric.setupActivity(Activity.class);
        GradeDialogs.showGrade1Dialog(activity, false);
        Dialog grade1 = ShadowDialog.getLatestDialog();
        assertTrue(grade1.isShowing());

        find(activity, grade1.getWindow().getDecorView(), "bt_sure").performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        find(activity, grade1.getWindow().getDecorView(), "bt_cance").performClick();
        // Cancelling the first dialog shows a new one, so the latest dialog must differ from
        // grade1; both use the bt_sure and bt_cance ids, which is why each lookup names its own
        // dialog's decor view.
        Dialog grade3 = ShadowDialog.getLatestDialog();
        assertNotSame(grade1, grade3);
        find(activity, grade3.getWindow().getDecorView(), "bt_sure").performClick();
        assertEquals("show_feedback", shadowOf(activity).getNextStartedActivity().getAction());

        find(activity, grade3.getWindow().getDecorView(), "bt_cance").performClick();
        // The second dialog's cancel leaves neither dialog showing.
        assertTrue(!grade3.isShowing() && !grade1.isShowing());
    }
}
