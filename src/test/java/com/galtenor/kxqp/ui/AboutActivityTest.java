/*
 * Drives the about screen's upgrade row against a local AppServer, checking that a click opens the
 * store's market page only when the server reports a newer version, and shows the upgrade_latest
 * toast otherwise. Each test starts its own server and stops it afterwards. clickUpgradeAndWait
 * lays out the list, clicks the first row, waits for the server to see a new request, then drains
 * the main looper so the reply's effects land.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AboutActivityTest {
    private AppServer server;

    @Before
    public void serverAndStore() throws Exception {
        server = Clones.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Registered with a MAIN/LAUNCHER filter so an intent aimed at the store package has an
        // activity to resolve to.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
    }

    @After
    public void stopServer() {
        Clones.stopServer(server);
    }

    private void clickUpgradeAndWait(AboutActivity about, ListView rows) throws InterruptedException {
        // A ListView has no children until it is measured and laid out, so getChildAt(0) needs
        // these two calls first; 480 by 800 is an exact frame.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Snapshot of the request count, so the wait below ends as soon as the click's request
        // reaches the server.
        int requests = server.requests.size();
        rows.getChildAt(0).performClick();
        // Polls up to 200 times 10 ms, about 2 s; if no request arrives it falls through and the
        // assertions catch it.
        for (int i = 0; i < 200 && server.requests.size() == requests; i++) {
            Thread.sleep(10);
        }
        // The request goes out while this thread sleeps, so its outcome is posted back; twenty
        // idle passes over about 200 ms let it run on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upgradeOpensTheStoreOnlyWhenTheServerHasANewerVersion() throws Exception {
        Intent open = new Intent("show_about").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        ListView rows = about.findViewById(about.getResources().getIdentifier("lv_about", "id", about.getPackageName()));
        TextView version = about.findViewById(about.getResources().getIdentifier("tv_version", "id", about.getPackageName()));
        assertEquals("1.0", version.getText().toString());

        // A code of 1000 here and 1 below: the first must count as newer than the installed
        // version, the second must not.
        server.latestVersionCode = 1000;
        clickUpgradeAndWait(about, rows);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=" + about.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        server.latestVersionCode = 1;
        clickUpgradeAndWait(about, rows);
        // The first store intent was consumed above, so null means the second click started
        // nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(about.getString(about.getResources().getIdentifier("upgrade_latest", "string", about.getPackageName())),
                ShadowToast.getTextOfLatestToast());
    }
}
