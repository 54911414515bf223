/*
 * Stores billing type 2, runs Appsflyer.setup, and sends a launch-by-shortcut event through
 * AppsflyerTracker. It then checks that AppsFlyerLib has tracking on and a conversion listener,
 * and that the event reached it with the app name, the billing type under KEY_VIP, and an IP
 * string.
 */
package com.galtenor.kxqp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class AppsflyerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AppsFlyerLib.Event find(String name) {
        // Locks the events list while scanning, because the test polls it while the event may
        // still be arriving. Returns the first event with a matching name, or null.
        synchronized (AppsFlyerLib.getInstance().events) {
            for (AppsFlyerLib.Event event : AppsFlyerLib.getInstance().events) {
                if (event.name.equals(name)) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void eventsReachTheSdkWithTheIpAndTheBillingType() throws Exception {
        app.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS).edit()
                .putInt("gameCenterBillingType", 2).commit();
        Appsflyer.setup(app);
        assertTrue(AppsFlyerLib.getInstance().tracking);
        assertNotNull(AppsFlyerLib.getInstance().conversionListener);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(Appsflyer.KEY_APP_NAME, "WhatsApp");
        AppsflyerTracker.trackEventWithParams(app, Appsflyer.EVENT_LAUNCH_BY_SHORTCUT, params);

        // Polls every 20 ms for up to 10 s. On timeout, find returns null and the assertNotNull
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (find(Appsflyer.EVENT_LAUNCH_BY_SHORTCUT) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        AppsFlyerLib.Event event = find(Appsflyer.EVENT_LAUNCH_BY_SHORTCUT);
        assertNotNull(event);
        assertEquals("WhatsApp", event.values.get(Appsflyer.KEY_APP_NAME));
        // KEY_VIP carries the gameCenterBillingType written above, as the Integer 2.
        assertEquals(2, event.values.get(Appsflyer.KEY_VIP));
        assertTrue(event.values.get(Appsflyer.KEY_IP) instanceof String);
    }
}
