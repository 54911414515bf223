/*
 * Opens the swipe ring through SwipeServicer's start command and checks both arcs. sl_app holds
 * the add cell followed by the clones in the order they were cloned; sl_recom holds recommended
 * device apps. A tap on a clone launches it, while a tap on a recommended app clones it. The
 * screen is read from the static SwipeServicer.screenViews, which SwipeFixture empties before each
 * test, and each test destroys its service at the end.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.cloneapp.Clones;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The overlay's two arcs: the clones with the add cell, and the recommended apps. */
@RunWith(AppTestRunner.class)
public class SwipeArcsTest extends SwipeFixture {
    private static String label(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Opens the ring as the swipe from the screen's edge does: the service's creation, then its start. */
    private static ServiceController<SwipeServicer> openRing() {
        // The swpmain action and DIRECTION extra imitate what a swipe from the edge sends;
        // create() runs before startCommand, as the system orders them.
        Intent open = new Intent("com.galtenor.kxqp.action.swpmain");
        open.putExtra("DIRECTION", 5);
        return Robolectric.buildService(SwipeServicer.class, open).create().startCommand(0, 1);
    }

    @Test
    public void theArcsHoldTheClonesAndTheRecommendedAppsAndATapLaunchesAClone() throws Exception {
        SwipeFixture.deviceApp(app, "com.example.notes", "Notes");
        SwipeFixture.deviceApp(app, "com.example.maps", "Maps");
        SwipeFixture.deviceApp(app, "org.telegram.messenger", "Telegram");
        SwipeFixture.deviceApp(app, "com.whatsapp", "WhatsApp");
        SwipeFixture.cloneApp(app, "com.example.notes");
        SwipeFixture.cloneApp(app, "com.example.maps");
        ServiceController<SwipeServicer> service = openRing();
        View screen = SwipeServicer.screenViews.get(0);

        ViewGroup clones = screen.findViewById(id("sl_app"));
        // Three children: index 0 is the add cell, then Notes and Maps in the order they were
        // cloned.
        assertEquals(3, clones.getChildCount());
        assertEquals("Notes", label(clones.getChildAt(1), id("tx_app")));
        assertEquals("Maps", label(clones.getChildAt(2), id("tx_app")));
        ViewGroup recommended = screen.findViewById(id("sl_recom"));
        // The recommended arc has its own order rather than install order: the package installed
        // fourth comes first and the one installed third comes last.
        assertEquals("WhatsApp", label(recommended.getChildAt(0), id("tx_app")));
        assertEquals("Telegram", label(recommended.getChildAt(recommended.getChildCount() - 1), id("tx_app")));

        // Drains every activity started while opening, so the next one read is the launch caused
        // by the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Child 2 is the Maps clone.
        clones.getChildAt(2).performClick();
        Intent load = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("com.example.maps", load.getStringExtra("pkg"));
        boolean running = false;
        // The launch is also checked in the engine's process list, which must now contain a
        // process named after the package.
        for (ActivityManager.RunningAppProcessInfo process : RemoteServiceProxy.getInstance().getRunningProcesses(0)) {
            running |= "com.example.maps".equals(process.processName);
        }
        assertTrue(running);
        service.destroy();
    }

    @Test
    public void aTapOnARecommendedAppClonesItThoughItsIconIsNoBitmap() throws Exception {
        // Device apps have the platform's default icon, an adaptive icon.
        SwipeFixture.deviceApp(app, "com.whatsapp", "WhatsApp");
        SwipeFixture.deviceApp(app, "com.example.notes", "Notes");
        SwipeFixture.cloneApp(app, "com.example.notes");
        ServiceController<SwipeServicer> service = openRing();
        ViewGroup recommended = SwipeServicer.screenViews.get(0).findViewById(id("sl_recom"));
        assertEquals("WhatsApp", label(recommended.getChildAt(0), id("tx_app")));

        recommended.getChildAt(0).performClick();
        // Cloning finishes asynchronously, so the loop polls up to 100 times; each pass advances
        // the main looper by 100 ms and sleeps 50 ms of real time, about 5 s of wall time at most.
        for (int i = 0; i < 100 && !Clones.appList(app, 0).contains("com.whatsapp"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Repeating the check after the loop gives a plain failure if the package never appeared
        // within the polling limit.
        assertTrue(Clones.appList(app, 0).contains("com.whatsapp"));
        service.destroy();
    }

    @Test
    public void inDeleteModeATapOnTheReboundRingRecordsTheAppAsDeleted() throws Exception {
        SwipeFixture.deviceApp(app, "com.whatsapp", "WhatsApp");
        // The start command rebinds the ring that the service's creation bound.
        ServiceController<SwipeServicer> service = openRing();
        ViewGroup recommended = SwipeServicer.screenViews.get(0).findViewById(id("sl_recom"));
        // A long click puts the ring into delete mode, and idling runs whatever that posts.
        recommended.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();

        // In delete mode the same tap removes the item instead of cloning it.
        recommended.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // The first slot now shows the next recommendation, and FoldState records the removed
        // package as deleted.
        assertEquals("Facebook", label(recommended.getChildAt(0), id("tx_app")));
        assertEquals(Arrays.asList("com.whatsapp"), Arrays.asList(FoldState.getDeletedPackages(app)));
        service.destroy();
    }
}
