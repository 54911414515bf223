/*
 * Runs VersionManager and TrialManager against a local AppServer and checks what they send and
 * what they store in shared preferences. setUp clears VersionManager's private static instance
 * field by reflection, so each test's getInstance builds a fresh one. The second test starts a
 * server only to learn its port, then stops it so the first user id request fails. It then starts
 * a new server on that same port and expects getUserId to ask again and succeed.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.pay.trial.TrialManager;
import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class VersionManagerServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @After
    public void tearDown() {
        Clones.stopServer(server);
    }

    @Before
    public void setUp() throws Exception {
        // The field is found by its name, so renaming it makes setUp throw NoSuchFieldException.
        Field instance = VersionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets a static field; the null value drops any instance left by an earlier
        // test.
        instance.set(null, null);
    }

    @Test
    public void trialStatusAsksTheServerOverPlainHttpAndIsRefused() throws Exception {
        server = Clones.startServer();
        VersionManager.getInstance().setContext(app);

        // The trial call returns three zeros, and the server saw exactly one apliaytrial.php
        // request whose uid parameter is 10001, the id the server gives out.
        assertEquals(Arrays.asList(0, 0, 0), TrialManager.getInstance().requestTrialStatus(app, true));
        assertEquals(1, server.reports("apliaytrial.php").size());
        assertEquals("10001", server.reports("apliaytrial.php").get(0).get("uid"));
    }

    @Test
    public void uidAdSwitchesAndPricesComeFromTheServerAndTheUidIsAskedAgainAfterAFailure() throws Exception {
        server = Clones.startServer();
        int port = server.port();
        server.stop();
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(app);
        SharedPreferences user = app.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS);

        // With nothing listening on the port, no id is returned and none is stored in userInfo.
        assertNull(versionManager.getUserId());
        assertNull(user.getString("uid", null));

        server = AppServer.start(port);
        // The same call asks again now that the server is up, and stores the answer under uid.
        assertEquals("10001", versionManager.getUserId());
        assertEquals("10001", user.getString("uid", null));

        // The switch values below are the server's answers as queryAdSwitcherConfig stored them; a
        // 0 or null default would mean a key is missing.
        versionManager.queryAdSwitcherConfig();
        SharedPreferences ads = app.getSharedPreferences("adSwitcher", Context.MODE_MULTI_PROCESS);
        assertEquals(1, ads.getInt("b_total", 0));
        assertEquals(9, ads.getInt("bl_1con", 0));
        assertEquals(9, ads.getInt("bl_1con2", 0));
        assertEquals(5, ads.getInt("sl_1time", 0));
        assertEquals(5000, ads.getInt("splashOutTime", 0));
        assertEquals("1", ads.getString("adOptimization", null));

        // The VIP prices come XOR-encoded and are kept decoded.
        assertEquals(server.priceData, versionManager.queryVipPrice(0, app));
        // PayHelper reads back the same decoded prices, so they were kept after the query.
        assertEquals(server.priceData, PayHelper.getVipPriceData(app));
    }
}
