package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galtenor.kxqp.swipe.NavActivity2;
import com.galtenor.multiaccounts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start path: launcher, first-run guide, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunShowsGuideThenMainScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent guide = shadowOf(start).getNextStartedActivity();
        assertEquals(NavActivity2.class.getName(), guide.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityController<NavActivity2> nav = Robolectric.buildActivity(NavActivity2.class, guide).setup();
        assertEquals("com.galtenor.cloneapp.SmtServService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        nav.get().findViewById(R.id.bt_explore).performClick();
        Intent back = shadowOf(nav.get()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("nav", back.getStringExtra("from"));
        assertTrue(app.getSharedPreferences("hello", Context.MODE_MULTI_PROCESS).getBoolean("nav", false));

        back.putExtra("pkgs", "com.a,com.b;");
        StartActivity again = Robolectric.buildActivity(StartActivity.class, back).setup().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals("com.galtenor.kxqp.ui.MainActivity", main.getComponent().getClassName());
        assertEquals("com.a,com.b;", main.getStringExtra("pkgs"));
    }
}
