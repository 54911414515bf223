/*
 * Opens SwipeActivity the way a home-screen shortcut does, with a DIRECTION extra. It checks the
 * clone arc, the service the activity starts, that a tap on the background finishes it, and that
 * destroying it recycles the icon bitmaps. With one device app cloned, sl_app holds two children,
 * and the clone is at index 1.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The swipe screen as an activity, as a home-screen shortcut opens it. */
@RunWith(AppTestRunner.class)
public class SwipeActivityTest extends SwipeFixture {
    @Test
    public void opensWithTheArcsClosesOnTheGroundAndReleasesTheIcons() throws Exception {
        SwipeFixture.deviceApp(app, "com.example.notes", "Notes");
        SwipeFixture.cloneApp(app, "com.example.notes");
        Intent shortcut = new Intent(app, SwipeActivity.class);
        shortcut.putExtra("DIRECTION", 3);
        ActivityController<SwipeActivity> controller = Robolectric.buildActivity(SwipeActivity.class, shortcut).setup();
        SwipeActivity activity = controller.get();

        ViewGroup clones = activity.findViewById(id("sl_app"));
        assertEquals(2, clones.getChildCount());
        assertEquals(SwipeServicer.class.getName(),
                org.robolectric.Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

        // rl_main is the ground around the arcs; a click on it finishes the activity.
        activity.findViewById(id("rl_main")).performClick();
        assertTrue(activity.isFinishing());

        // The drawable is taken before destroy so its bitmap can be checked afterwards; the cast
        // requires the clone's icon to be a BitmapDrawable.
        BitmapDrawable icon = (BitmapDrawable) ((ItemHolder.IconHolder) clones.getChildAt(1).getTag()).icon.getDrawable();
        controller.pause().stop().destroy();
        assertTrue(icon.getBitmap().isRecycled());
    }
}
