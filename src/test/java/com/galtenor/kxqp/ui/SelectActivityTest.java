/*
 * Checks the two ways of choosing between an app and its clone in space 0: SelectActivity, started
 * with the package, and the floating FloatWindowBigView that CloneMode adds to the window manager.
 * Both show the original and the "Clone" name, and tapping clone_app_layout leads to a launch of
 * the package for user 0. setUp clones the chat app through TaskManagerActivityTest.cloneApp.
 * Every test runs with the NoWallpaper shadow.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galtenor.cloneapp.CloneMode;
import com.galtenor.cloneapp.FloatWindowBigView;
import com.galtenor.kxqp.swipe.LoadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(AppTestRunner.class)
@Config(shadows = SelectActivityTest.NoWallpaper.class)
public class SelectActivityTest {

    /** Robolectric's own wallpaper shadow does not load on SDK 35; the window then shows plain grey. */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            return null;
        }
    }
    private static final String CHAT = "com.example.chat";
    private Application app;

    private static String text(View root, Context context, String name) {
        return ((TextView) root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName())))
                .getText().toString();
    }

    /** The chat app is installed on the device and cloned into space 0. */
    @Before
    public void cloneTheChatApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TaskManagerActivityTest.cloneApp(app, CHAT, "Chat", 0);
    }

    @Test
    public void chooserOpensTheCloneOfTheAppInFront() throws Exception {
        SelectActivity chooser = Robolectric.buildActivity(SelectActivity.class,
                new Intent().setClass(app, SelectActivity.class).putExtra("pkg", CHAT)).setup().get();
        View root = chooser.getWindow().getDecorView();
        assertEquals("Chat", text(root, chooser, "origin_app_name"));
        assertEquals("Chat Clone", text(root, chooser, "clone_app_name"));

        // Runs 200 ms of main-looper time so callbacks posted during setup run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        root.findViewById(chooser.getResources().getIdentifier("clone_app_layout", "id", chooser.getPackageName())).performClick();
        assertTrue(chooser.isFinishing());
        Intent launched = null;
        // The launch intent shows up after the click returns, so the test polls for up to 100
        // rounds of 20 ms, about 2 s.
        for (int i = 0; i < 100 && launched == null; i++) {
            Thread.sleep(20);
            launched = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CHAT, launched.getPackage());
        // The user extra 0 names space 0, where setUp cloned the app.
        assertEquals(0, launched.getIntExtra("user", -1));
    }

    @Test
    public void cloneWindowShowsOverTheAppAndOpensTheClone() throws Exception {
        CloneMode.showBigWindow(app, CHAT);
        assertTrue(CloneMode.isShowing());
        FloatWindowBigView window = null;
        // Searches the views the window manager holds for the floating window; if there are
        // several, the last one found is used.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof FloatWindowBigView) {
                window = (FloatWindowBigView) view;
            }
        }
        assertEquals("Chat", text(window, app, "origin_app_name"));
        assertEquals("Chat Clone", text(window, app, "clone_app_name"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        window.findViewById(app.getResources().getIdentifier("clone_app_layout", "id", app.getPackageName())).performClick();
        String loading = null;
        String launched = null;
        for (int i = 0; i < 100 && launched == null; i++) {
            Thread.sleep(20);
            // Drains every intent started so far each round. The LoadActivity intent carries the
            // package in "pkg", while the launch itself is the intent with a package and the
            // launcher category.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && LoadActivity.class.getName().equals(started.getComponent().getClassName())) {
                    loading = started.getStringExtra("pkg");
                } else if (started.getPackage() != null && started.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    launched = started.getPackage();
                }
            }
        }
        assertEquals(CHAT, loading);
        assertEquals(CHAT, launched);

        // removeBigWindow2 takes the window down, and isShowing then reports false.
        CloneMode.removeBigWindow2(app);
        assertTrue(!CloneMode.isShowing());
    }
}
