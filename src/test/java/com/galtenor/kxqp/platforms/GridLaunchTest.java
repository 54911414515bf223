package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(AppTestRunner.class)
public class GridLaunchTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** The grid cell of a package's clone on the main screen. */
    static View cellOf(MainActivity activity, String pkg) {
        View decor = activity.getWindow().getDecorView();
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
    public static MainActivity tapClone(Application app, File dir, String pkg) throws Exception {
        Clones.addClone(app, dir, pkg, "Alpha", 0);
        Clones.grantLaunchPermissions(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Clones.awaitPlatform();
        cellOf(activity, pkg).performClick();
        return activity;
    }

    @Test
    public void tappingACloneStartsItsLaunchIntentThroughTheEngine() throws Exception {
        Application app = Clones.freshApp();
        MainActivity activity = tapClone(app, files.getRoot(), "com.example.alpha");

        Intent started = Clones.awaitStarted(app, "com.example.alpha");
        assertNotNull("the clone was not started", started);
        assertEquals("com.example.alpha.Main", started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("user", -1));
        // the launch animation from the tapped cell
        Dialog animation = ShadowDialog.getLatestDialog();
        assertTrue(animation.isShowing());
        assertNotNull(animation.findViewById(activity.getResources().getIdentifier("rippleView", "id", activity.getPackageName())));
    }
}
