/*
 * Sets up a fresh app with a cloned WeChat, starts the proxy's remote service and installs the
 * plugins for com.tencent.mm in space 0. It then sends a connectivity broadcast. The test checks
 * three results: the broadcast starts SmtServService, it is forwarded to the clone's package, and
 * after delayed work it starts LBService with the smtmasrv action and checkPeriod set. The forward
 * arrives asynchronously, so the test polls for it rather than idling once.
 */
package com.galtenor.kxqp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The network comes up: the background services start and a cloned WeChat hears of it. */
@RunWith(AppTestRunner.class)
public class Notification2ReceiverTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * True once any recorded broadcast is a connectivity change addressed to com.tencent.mm. The
     * package check tells the forwarded copy apart from the broadcast the test sends itself, which
     * has no package.
     */
    private static boolean toldWeChat(Application app) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(sent.getAction()) && "com.tencent.mm".equals(sent.getPackage())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void networkUpStartsTheServicesAndForwardsToClones() throws Exception {
        Application app = Clones.freshApp();
        Clones.deviceApp(app, "com.tencent.mm", Clones.apk(dir.getRoot(), "mm.apk", "classes.dex"), 1);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        RemoteServiceProxy.getInstance().callOnCreate(app);
        GameUtil.getIntance().installPluginsFor(app, "com.tencent.mm", 0);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        // Each call consumes one recorded service start, so the first one taken here must be the
        // task service.
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.cloneapp.SmtServService", task.getComponent().getClassName());
        // Polls up to 100 times at 50 ms, about 5 s in all. If the forward never comes, the loop
        // falls through to the assert below.
        for (int i = 0; i < 100 && !toldWeChat(app); i++) {
            Thread.sleep(50);
        }
        assertTrue(toldWeChat(app));
        // Advances the main looper 10 s so that work posted with a delay runs before the remaining
        // service starts are read.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Robolectric hands the broadcast forwarded to WeChat to this app's receiver too, which
        // starts the task service again.
        Intent check;
        // Skips repeated starts of the task service to reach the next, different service start.
        do {
            check = shadowOf(app).getNextStartedService();
        } while (check.getComponent().getClassName().equals(task.getComponent().getClassName()));
        assertEquals("com.android.ggapsvc.LBService", check.getComponent().getClassName());
        assertEquals(app.getPackageName() + ".action.smtmasrv", check.getAction());
        // checkPeriod defaults to false here, so the assert holds only if the extra was actually
        // set to true.
        assertTrue(check.getBooleanExtra("checkPeriod", false));
    }
}
