/*
 * Checks that SetEmailActivity refuses an invalid recovery email by showing a hint and staying
 * open. A valid one, trimmed of surrounding spaces, is stored as lock_email in the lock_app
 * preferences, and the page then starts the activity named in the targetActivity extra and
 * finishes.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SetEmailActivityTest {

    private static View view(SetEmailActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void keepsAValidRecoveryEmailAndGoesOnToTheTarget() {
        // The target is given as a class name string, which the page resolves inside its own
        // package, as the assertions below check.
        Intent start = new Intent().putExtra("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
        SetEmailActivity activity = Robolectric.buildActivity(SetEmailActivity.class, start).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("lock_app", Context.MODE_PRIVATE);
        EditText edit = (EditText) view(activity, "set_email_edit");

        edit.setText("not an address");
        view(activity, "set_email_ok").performClick();
        // The hint appears, nothing is stored and the page stays open.
        assertEquals(View.VISIBLE, view(activity, "set_email_hint").getVisibility());
        assertNull(prefs.getString("lock_email", null));
        assertFalse(activity.isFinishing());

        // The spaces around the address are trimmed before it is stored.
        edit.setText(" me@example.com ");
        view(activity, "set_email_ok").performClick();
        assertEquals("me@example.com", prefs.getString("lock_email", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galtenor.kxqp.ui.LockActivity", next.getComponent().getClassName());
        assertEquals(activity.getPackageName(), next.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
