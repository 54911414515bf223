package com.android.ggapsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galtenor.cloneapp.Clones;
import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The worker service's periodic check asks the app's servers and keeps their answers. */
@RunWith(AppTestRunner.class)
public class LBServiceTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = Clones.startServer();
    }

    @After
    public void stopServer() {
        Clones.stopServer(server);
    }

    @Test
    public void checkFetchesUserAndVirtualPackages() throws Exception {
        Application app = Clones.freshApp();
        // The action is built from the app's package name, checkPeriod is set to true, and one
        // start command is delivered.
        ServiceController<LBService> service = Robolectric.buildService(LBService.class,
                new Intent(app.getPackageName() + ".action.smtmasrv").putExtra("checkPeriod", true))
                .create().startCommand(0, 1);

        Context context = service.get();
        String uid = null;
        String virtual = null;
        // The check completes off the test thread, so the loop polls every 50 ms for at most 200
        // rounds, about 10 s.
        for (int i = 0; i < 200 && (uid == null || virtual == null); i++) {
            Thread.sleep(50);
            uid = context.getSharedPreferences("userInfo", Context.MODE_MULTI_PROCESS).getString("uid", null);
            virtual = context.getSharedPreferences("appsConfig", Context.MODE_MULTI_PROCESS).getString("vt_pkg", null);
        }
        assertNotNull(uid);
        // Compared with the first user the server keeps.
        assertEquals(server.users.values().iterator().next(), uid);
        assertEquals(server.virtualPackages, virtual);
        service.destroy();
    }
}
