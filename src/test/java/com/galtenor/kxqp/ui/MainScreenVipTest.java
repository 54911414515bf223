package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.vending.billing.InAppBillingService;
import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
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
import java.util.concurrent.TimeUnit;

/** VIP from the main screen: a subscription the billing query finds, the free trial. */
@RunWith(AppTestRunner.class)
public class MainScreenVipTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private final String setting = System.getProperty(GameUtil.SERVER_SETTING);
    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = Clones.freshApp();
        InAppBillingService.clearPurchases();
    }

    @After
    public void tearDown() {
        InAppBillingService.clearPurchases();
        if (server != null) {
            server.stop();
        }
        System.setProperty(GameUtil.SERVER_SETTING, setting);
    }

    private static int id(View view, String name) {
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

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

    @Test
    public void aSubscriptionFoundByTheBillingQueryRefreshesTheMainScreen() throws Exception {
        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // Added to space 0's list after the grid was read: only a refresh of the grid shows it.
        Clones.addClone(app, apks.getRoot(), "com.example.alpha", "Alpha", 0);
        assertEquals(new ArrayList<String>(), gridPackages(decor));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(2, app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0));
        assertEquals(Arrays.asList("com.example.alpha"), gridPackages(decor));
    }

    @Test
    public void theFreeTrialOfferAsksTheServerWhichRefusesIt() throws Exception {
        server = AppServer.start(0);
        System.setProperty(GameUtil.SERVER_SETTING, "127.0.0.1:" + server.port());
        // A user who first opened the app two days ago.
        app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).edit().putBoolean("gameCenterFirstStart", false).commit();
        SpManager.putLong2(app, "free_vip_sp", "user_first_time", System.currentTimeMillis() - 2 * 86400000L);

        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(id(offer.getWindow().getDecorView(), "tv_right")).performClick();

        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, server.reports("apliaytrial.php").size());
        assertEquals(app.getString(app.getResources().getIdentifier("free_trial_toast_0", "string", app.getPackageName())),
                ShadowToast.getTextOfLatestToast());
        assertEquals(-1, SpManager.getInt(app, "free_vip_sp", "user_no_use", -1));
        assertEquals(0, app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).getInt("gameCenterBillingType", 0));
    }
}
