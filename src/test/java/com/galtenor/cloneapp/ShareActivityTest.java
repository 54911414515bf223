/*
 * Opens each share entry point with Robolectric, taps it and starts the ShareActivity the tap
 * asked for. It then checks the ACTION_SEND intent that activity starts, and that the activity
 * finishes once the result comes back. tap first drains earlier started activities, so
 * sharesTheTitleAndFinishes can take the next started activity as the share intent. The second
 * test installs NoSharePlugin, so no class under the share.exec package loads. It expects the tile
 * to be missing and the page's ShareActivity to finish without starting anything.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.SwipeActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.view.CarouselBanner;
import com.galtenor.kxqp.util.ReflectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;

/** Share from the app's two share buttons: the swipe ring's share tile and the main screen carousel's share page. */
@RunWith(AppTestRunner.class)
public class ShareActivityTest {

    /** A device whose class loader holds no share plug-in. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class NoSharePlugin extends ShadowContextImpl {
        /**
         * Wraps the usual loader: names under com.galtenor.kxqp.share.exec. fail with
         * ClassNotFoundException, and every other name goes through super.loadClass.
         */
        @Implementation
        protected ClassLoader getClassLoader() {
            return new ClassLoader(super.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (name.startsWith("com.galtenor.kxqp.share.exec.")) {
                        throw new ClassNotFoundException(name);
                    }
                    return super.loadClass(name, resolve);
                }
            };
        }
    }

    private Application app;

    /** Each test starts as a new app process, whose share classes no screen has loaded yet. */
    @Before
    public void newProcess() throws Exception {
        app = Clones.freshApp();
        // Clearing the static loader keeps share classes looked up in one test from carrying into
        // the next.
        ReflectUtil.classLoader = null;
    }

    private String shareTitle() {
        // Looks up the ic_share string by name at run time; both the tile label and the shared
        // text must equal it.
        return app.getString(app.getResources().getIdentifier("ic_share", "string", app.getPackageName()));
    }

    /** The share tile of the swipe ring a home-screen shortcut opens, or null when it does not show. */
    private View swipeShareTile() {
        SwipeActivity swipe = Robolectric.buildActivity(SwipeActivity.class,
                new Intent(app, SwipeActivity.class).putExtra("DIRECTION", 3)).setup().get();
        // Half a second of looper time is idled after setup, so tiles posted during startup are in
        // the ring before it is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup ring = swipe.findViewById(app.getResources().getIdentifier("sl_set2", "id", app.getPackageName()));
        int label = app.getResources().getIdentifier("tx_app", "id", app.getPackageName());
        // Each child of sl_set2 is matched by the text of its tx_app label, not by position.
        for (int i = 0; i < ring.getChildCount(); i++) {
            if (shareTitle().equals(((TextView) ring.getChildAt(i).findViewById(label)).getText().toString())) {
                return ring.getChildAt(i);
            }
        }
        return null;
    }

    private View carouselSharePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CarouselBanner carousel = main.findViewById(app.getResources().getIdentifier("cb", "id", app.getPackageName()));
        // getItem(0, true) gives the carousel's first page, which is used as the share page.
        return carousel.getItem(0, true).view;
    }

    /** Taps the button and starts the ShareActivity that the tap asks for, as the system does. */
    private ShareActivity tap(View button) {
        // Empties the queue of started activities, so the intent read after the click is the one
        // the click started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        button.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // The ShareActivity is built from the exact intent the button sent.
        return Robolectric.buildActivity(ShareActivity.class, started).setup().get();
    }

    private void sharesTheTitleAndFinishes(ShareActivity activity) {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shareTitle(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Handing RESULT_OK back for the share intent must make the ShareActivity finish.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachShareButtonHandsTheShareTitleOnAndLeavesNoActivityBehind() {
        // Both buttons go through the same checks, and each tap starts its own ShareActivity.
        sharesTheTitleAndFinishes(tap(swipeShareTile()));
        sharesTheTitleAndFinishes(tap(carouselSharePage()));
    }

    @Test
    @Config(shadows = NoSharePlugin.class)
    public void withNoShareClassTheTileDoesNotShowAndTheSharePageClosesAtOnce() {
        // With the share classes unloadable, the ring has no tile labelled with the share title.
        assertNull(swipeShareTile());

        ShareActivity activity = tap(carouselSharePage());
        // The page still starts a ShareActivity, but that activity starts no share intent and
        // finishes at once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
