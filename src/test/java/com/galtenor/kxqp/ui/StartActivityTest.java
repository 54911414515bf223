/*
 * Follows the start of the app. The application extracts a platform jar, records its version and
 * type, and installs the crash handler. StartActivity sends a first run to the NavActivity2 guide,
 * whose explore button returns to StartActivity with from "nav" and a stored flag. That second
 * start opens MainActivity and passes along the pkgs extra.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.app.crash.CrashHandler;
import com.galtenor.cloneapp.GameUtilBuild;
import com.galtenor.cloneapp.KXQPApplication;

import com.galtenor.kxqp.swipe.NavActivity2;
import com.galtenor.multiaccounts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The start path: application, launcher, first-run guide, main screen. */
@RunWith(AppTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationExtractsThePlatformAndCatchesCrashes() {
        assertTrue(app instanceof KXQPApplication);
        // The jar is extracted next to the files directory, into .platformcache under the app's
        // data directory.
        File jar = new File(app.getFilesDir().getParent(), ".platformcache/lbvmrt.jar");
        assertTrue(jar.isFile());
        SharedPreferences platform = app.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS);
        // The version is stored as a string and the platform type as an int; the -1 default makes
        // a missing entry fail.
        assertEquals(String.valueOf(GameUtilBuild.getIntance().getCompVersion()), platform.getString("version", null));
        assertEquals(GameUtilBuild.getPlatformType(), platform.getInt("ptype", -1));
        // assertSame requires the handler to be the very singleton instance, not just a handler of
        // the same class.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void firstRunShowsGuideThenMainScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent guide = shadowOf(start).getNextStartedActivity();
        assertEquals(NavActivity2.class.getName(), guide.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityController<NavActivity2> nav = Robolectric.buildActivity(NavActivity2.class, guide).setup();
        // Building the guide starts this service, which is checked by its class name.
        assertEquals("com.galtenor.cloneapp.SmtServService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        nav.get().findViewById(R.id.bt_explore).performClick();
        Intent back = shadowOf(nav.get()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("nav", back.getStringExtra("from"));
        // The hello preferences' nav flag records that the guide has been passed.
        assertTrue(app.getSharedPreferences("hello", Context.MODE_MULTI_PROCESS).getBoolean("nav", false));

        // The pkgs value is copied unchanged into the MainActivity intent, including its ',' and
        // ';' separators.
        back.putExtra("pkgs", "com.a,com.b;");
        StartActivity again = Robolectric.buildActivity(StartActivity.class, back).setup().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.a,com.b;", main.getStringExtra("pkgs"));
    }
}
