/*
 * Checks that VIP status reaches the main screen. It covers a subscription found by the billing
 * query, the server refusing a free trial, a rewarded video that grants no days, a pay splash at
 * launch, and the award page giving up when no server answers. Each test drives MainActivity,
 * PayNavActivity or AdMobAwardActivity under Robolectric, with purchases held in
 * InAppBillingService's static store and, where needed, a local AppServer. setUp builds a fresh
 * app and clears stored purchases and StyleConfig.displayStyle, because these are statics that
 * would otherwise carry over between tests in the same JVM. Helpers resolve views and strings by
 * resource name, and await pumps the main looper while server calls finish.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** VIP from the main screen: a subscription the billing query finds, the free trial, rewarded videos. */
@RunWith(AppTestRunner.class)
public class MainScreenVipTest {

    /**
     * Gives Clones.addClone a directory of its own for each test, which JUnit deletes once the
     * test ends.
     */
    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private Application app;
    /**
     * Stays null unless a test starts a server, so tearDown stops only a server that was actually
     * started.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = Clones.freshApp();
        InAppBillingService.clearPurchases();
        // -1 undoes any display style a previous test left in this static; the award-tile test
        // picks style 3 through the global_config preferences instead.
        StyleConfig.displayStyle = -1;
    }

    @After
    public void tearDown() {
        // Clearing again after the test keeps a subscription set here from making the next test's
        // user VIP, since the purchase store is static.
        InAppBillingService.clearPurchases();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Resolves the id through the view's context; per Resources.getIdentifier, an unknown name
     * yields 0, and findViewById then finds nothing.
     */
    private static int id(View view, String name) {
        return id(view.getContext(), name);
    }

    /**
     * Keeps only GaltenorAppInfo items, so grid cells of other kinds (such as the award tile) are
     * left out. With no clones shown the result is an empty list, which the first test compares
     * against.
     */
    private static List<String> gridPackages(View decor) {
        ListAdapter grid = ((GridView) decor.findViewById(id(decor, "gv_useapp"))).getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItem(i) instanceof GaltenorAppInfo) {
                shown.add(((GaltenorAppInfo) grid.getItem(i)).getAppPackageName());
            }
        }
        return shown;
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Casts to TextView, so the name must belong to a TextView in the page's current layout.
     */
    private static String text(Activity page, String name) {
        return ((TextView) page.findViewById(id(page, name))).getText().toString();
    }

    private static String string(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Runs the main looper while the server answers, until done says so (at most 10 s). */
    private static void await(Callable<Boolean> done) throws Exception {
        // 500 rounds of a 20 ms sleep come to at least 10 s. The sleep lets the server's threads
        // answer, and idleMainLooper then runs what they posted. Running out of rounds does not
        // fail by itself; the caller's assertions do.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aSubscriptionFoundByTheBillingQueryRefreshesTheMainScreen() throws Exception {
        // The purchase is stored before the activity is built, so the query made during startup
        // finds it.
        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // Added to space 0's list after the grid was read: only a refresh of the grid shows it.
        Clones.addClone(app, apks.getRoot(), "com.example.alpha", "Alpha", 0);
        // Right after addClone the grid is still empty, which proves the later list can only come
        // from a reload.
        assertEquals(new ArrayList<String>(), gridPackages(decor));

        // Running 3 s of looper time lets delayed callbacks fire, including the one that applies
        // the billing result and reloads the grid.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // 2 is the billing type a year-SKU subscription records; PayNavSkuTest shows 1 for a month
        // SKU.
        assertEquals(2, app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0));
        assertEquals(Arrays.asList("com.example.alpha"), gridPackages(decor));
    }

    @Test
    public void aSubscriptionFoundByTheVipPageRefreshesTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen settles before any purchase exists, so its own query finds nothing and
        // any later refresh must come from PayNavActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        Clones.addClone(app, apks.getRoot(), "com.example.alpha", "Alpha", 0);

        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        // Only the VIP page queries billing after the purchase is stored; the main screen's grid
        // still changes, so the page's result reaches it.
        Robolectric.buildActivity(PayNavActivity.class).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(MembershipManager.getInstance().isMembership(app));
        assertEquals(Arrays.asList("com.example.alpha"), gridPackages(decor));
    }

    @Test
    public void theFreeTrialOfferAsksTheServerWhichRefusesIt() throws Exception {
        server = Clones.startServer();
        // A user who first opened the app two days ago.
        app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).edit().putBoolean("gameCenterFirstStart", false).commit();
        // 2 * 86400000 ms puts the first use 48 hours before now.
        SpManager.putLong2(app, "free_vip_sp", "user_first_time", System.currentTimeMillis() - 2 * 86400000L);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The trial offer dialog opens during setup. tv_right is the button that sends the
        // request, as the single report asserted below shows.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(id(offer.getWindow().getDecorView(), "tv_right")).performClick();

        // The toast appears only after the server has replied, so it marks the end of the request.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(1, server.reports("apliaytrial.php").size());
        assertEquals(string(app, "free_trial_toast_0"), ShadowToast.getTextOfLatestToast());
        // user_no_use stays at its -1 default and the billing type at 0, so a refusal grants
        // nothing.
        assertEquals(-1, SpManager.getInt(app, "free_vip_sp", "user_no_use", -1));
        assertEquals(0, app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0));
    }

    @Test
    public void aVideoWatchedFromTheMainScreensTileCountsButGivesNoVipDays() throws Exception {
        // The award tile belongs to display style 3 and shows once the ad config has splash ads.
        app.getSharedPreferences("global_config", Context.MODE_MULTI_PROCESS).edit().putInt("defDisplayStyle", 3).commit();
        app.getSharedPreferences("adSwitcher", Context.MODE_MULTI_PROCESS).edit().putInt("sp_total", 1).commit();
        server = Clones.startServer();
        // One video a day means the counter starts at 0/1 and the first video reaches the limit.
        server.maxVideos = 1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(id(main, "gv_useapp"));
        // The grid is filled from background work, so the test waits until it has cells before
        // reading the last one.
        await(() -> grid.getAdapter().getCount() > 0);
        ListAdapter cells = grid.getAdapter();
        // The award tile is the grid's last cell. Passing a null convertView makes the adapter
        // inflate it fresh.
        View tile = cells.getView(cells.getCount() - 1, null, grid);
        tile.findViewById(id(main, "root")).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AdMobAwardActivity.class.getName(), opened.getComponent().getClassName());
        // A non-null resolveActivity shows the manifest declares the page the tile opens.
        assertNotNull(app.getPackageManager().resolveActivity(opened, 0));

        final Activity page = Robolectric.buildActivity(AdMobAwardActivity.class, opened).setup().get();
        await(() -> text(page, "tv_button_get_vip").length() > 0);
        assertEquals("0/1", text(page, "tv_button_get_vip"));
        assertEquals("0" + string(page, "days_unit"), text(page, "tv_pending_vip"));

        page.findViewById(id(page, "rl_watch_videos")).performClick();
        // Dismissing the dialog that the watch tap opened is what lets the count move to 1/1.
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> text(page, "tv_button_get_vip").equals("1/1"));
        assertEquals("1/1", text(page, "tv_button_get_vip"));
        // Even after the video counts, the pending days stay at 0.
        assertEquals("0" + string(page, "days_unit"), text(page, "tv_pending_vip"));

        // No pending days to claim after the last video of the day (the page ignores a tap
        // within 500 ms of the one before).
        Thread.sleep(600);
        page.findViewById(id(page, "tv_get_vip")).performClick();
        assertEquals(string(page, "please_tomorrow"), ShadowToast.getTextOfLatestToast());
        assertFalse(MembershipManager.getInstance().isMembership(app));
    }

    @Test
    public void aPaySplashConfigOpensTheVipPageFromTheLaunchWithItsSaleDialog() throws Exception {
        server = Clones.startServer();
        // Changing the served splash type from 1 to 2 makes the launch open PayNavActivity, as
        // asserted below.
        server.splashConfig = server.splashConfig.replace("\"type\":1", "\"type\":2");
        // The ad-switcher and splash configs are fetched before any activity starts, so the launch
        // check already sees the pay splash.
        VersionManager.getInstance().queryAdSwitcherConfig();
        VersionManager.getInstance().fetchSplashConfig(app);
        // The user's first opening (with the permissions given), then a day later the next one.
        Clones.grantLaunchPermissions(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // 25 * 3600 * 1000 ms moves the last recorded time 25 hours back, so the next start counts
        // as a day later.
        app.getSharedPreferences("adSwitcherTime", Context.MODE_MULTI_PROCESS).edit()
                .putLong("lasttime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PayNavActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("launch", opened.getStringExtra("from"));
        PayNavActivity page = Robolectric.buildActivity(PayNavActivity.class, opened).setup().get();
        Dialog sale = ShadowDialog.getLatestDialog();
        assertTrue(sale.isShowing());
        // iv_bg is present only in the sale dialog's layout, so finding it tells this dialog apart
        // from others.
        assertNotNull(sale.findViewById(id(page, "iv_bg")));

        // the pay splash waits its interval: the app opened again right after shows the main screen
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The third start comes within the pay splash's interval, so no page is opened over the
        // main screen.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void withoutAnAnswerOfTheServerThePageSaysSoAndCloses() throws Exception {
        // Port 0 takes any free port. Stopping the server at once and pointing the app at that
        // port makes every request fail to connect.
        server = AppServer.start(0);
        server.stop();
        System.setProperty(GameUtil.SERVER_SETTING, "127.0.0.1:" + server.port());
        final Activity page = Robolectric.buildActivity(AdMobAwardActivity.class).setup().get();
        // The method reference serves as the Callable<Boolean> that await polls.
        await(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals(string(page, "network_error_later"), ShadowToast.getTextOfLatestToast());
    }
}
