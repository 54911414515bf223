/*
 * Adds a clone, builds the main screen and taps the clone's grid cell, then checks the launch. The
 * clone's main activity starts with user 0 behind a ripple dialog. On coming back, the main screen
 * asks to open notification settings, and it asks again on the next return. tapClone and bringBack
 * are also used by GridLaunchSplashTest.
 */
package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class GridLaunchTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** The grid cell of a package's clone on the main screen. */
    public static View cellOf(MainActivity activity, String pkg) {
        View decor = activity.getWindow().getDecorView();
        // Idles the looper so the grid has laid out its cells. Child i then maps to adapter
        // position first visible + i, so only cells on screen can be found. If none matches, an
        // AssertionError is thrown.
        GridView grid = (GridView) decor.findViewById(decor.getResources().getIdentifier("gv_useapp", "id", activity.getPackageName()));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object item = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            if (item instanceof GaltenorAppInfo && pkg.equals(((GaltenorAppInfo) item).getAppPackageName())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell of " + pkg);
    }

    /** Taps the clone "Alpha" of pkg in space 0 on the main screen, with the launch's permissions given. */
    public static ActivityController<MainActivity> tapClone(Application app, File dir, String pkg) throws Exception {
        // The clone and the launch permissions are in place before MainActivity is built.
        // awaitPlatform then runs before the cell is tapped.
        Clones.addClone(app, dir, pkg, "Alpha", 0);
        Clones.grantLaunchPermissions(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Clones.awaitPlatform();
        cellOf(main.get(), pkg).performClick();
        // Returns the controller rather than the activity, so callers can drive the lifecycle, as
        // bringBack does.
        return main;
    }

    @Test
    public void tappingACloneStartsItsLaunchIntentThroughTheEngine() throws Exception {
        Application app = Clones.freshApp();
        MainActivity activity = tapClone(app, files.getRoot(), "com.example.alpha").get();

        Intent started = Clones.awaitStarted(app, "com.example.alpha");
        assertNotNull("the clone was not started", started);
        assertEquals("com.example.alpha.Main", started.getComponent().getClassName());
        // The "user" extra carries the space, which is 0 here as tapClone asked. -1 is only the
        // default used if the extra is missing.
        assertEquals(0, started.getIntExtra("user", -1));
        // the launch animation from the tapped cell
        Dialog animation = ShadowDialog.getLatestDialog();
        assertTrue(animation.isShowing());
        // The ripple view is looked up by id through the activity's resources.
        assertNotNull(animation.findViewById(activity.getResources().getIdentifier("rippleView", "id", activity.getPackageName())));
    }

    /** Brings the main screen back to the front; returns the dialog shown last. */
    static Dialog bringBack(ActivityController<MainActivity> main) {
        // A full pause, stop, restart, start, resume cycle, as when returning from the launched
        // clone. A second of main-looper time then lets posted dialogs show.
        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void comingBackFromALaunchedCloneAsksForNotifications() throws Exception {
        Application app = Clones.freshApp();
        ActivityController<MainActivity> main = tapClone(app, files.getRoot(), "com.example.alpha");
        assertNotNull(Clones.awaitStarted(app, "com.example.alpha"));

        Dialog prompt = bringBack(main);
        assertTrue(prompt.isShowing());
        // tv_right closes the prompt and opens the app notification settings for this package.
        prompt.findViewById(app.getResources().getIdentifier("tv_right", "id", app.getPackageName())).performClick();
        assertFalse(prompt.isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // a notification is still off, so the prompt comes again; its other button only closes it
        Dialog again = bringBack(main);
        // A new dialog object each time. Here tv_left only closes it, and no activity is started.
        assertTrue(again != prompt && again.isShowing());
        again.findViewById(app.getResources().getIdentifier("tv_left", "id", app.getPackageName())).performClick();
        assertFalse(again.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
