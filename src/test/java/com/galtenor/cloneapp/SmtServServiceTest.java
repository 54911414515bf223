/*
 * Sends SmtServService one start command built by request. The intent's action is the app's
 * package name plus .action.plta64, and its extras carry the request type, package, apk path and
 * space number. The launch test grants launch permissions, installs the clone into space 1 and
 * waits for an activity started for that package with user 1. The repair test sends type 6 with
 * from 3 for a clone not installed in space 2. It then checks the foreground notification, waits
 * for a toast, and expects the package in space 2 and the repair_success text.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.multiaccounts.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The background service works on clones for its callers (the 64-bit companion, the swipe screen). */
@RunWith(AppTestRunner.class)
public class SmtServServiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Intent request(Application app, int type, String pkg, File apk, int uid) {
        // Every request carries the same four extras; only type differs between the two jobs shown
        // here, 2 and 6.
        return new Intent(app.getPackageName() + ".action.plta64").putExtra("type", type)
                .putExtra("pkg", pkg).putExtra("path", apk.getPath()).putExtra("uid", uid);
    }

    @Test
    public void startRequestLaunchesTheCloneInItsSpace() throws Exception {
        Application app = Clones.freshApp();
        Clones.grantLaunchPermissions(app);
        File apk = Clones.apk(dir.getRoot(), "served.apk", "classes.dex");
        Clones.deviceApp(app, "com.example.served", apk, 1);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        GameUtil.getIntance().installPluginsFor(app, "com.example.served", 1);

        // create followed by startCommand with flags 0 and start id 1 runs the service's start
        // handling once on this intent.
        ServiceController<SmtServService> service = Robolectric.buildService(SmtServService.class,
                request(app, 2, "com.example.served", apk, 1)).create().startCommand(0, 1);

        Intent launched = Clones.awaitStarted(app, "com.example.served");
        assertNotNull(launched);
        // The space named in the request arrives as the user extra of the launched intent.
        assertEquals(1, launched.getIntExtra("user", -1));
        service.destroy();
    }

    @Test
    public void repairRunsInTheForegroundAndReinstallsTheClone() throws Exception {
        Application app = Clones.freshApp();
        File apk = Clones.apk(dir.getRoot(), "repaired.apk", "classes.dex");
        Clones.deviceApp(app, "com.example.repaired", apk, 1);

        ServiceController<SmtServService> service = Robolectric.buildService(SmtServService.class,
                request(app, 6, "com.example.repaired", apk, 2).putExtra("from", 3)).create().startCommand(0, 1);

        // The foreground notification is read right after startCommand, before the test waits for
        // the repair work.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.default_notification_icon, shown.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MIN, shown.priority);
        // Polls up to 100 times, 50 ms apart and idling the main looper each time, until any toast
        // appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The clone must now be in space 2 as seen through the proxy, though this test never
        // installed it there.
        assertNotNull(RemoteServiceProxy.getInstance().getPackageInfo(2, "com.example.repaired", 0));
        assertEquals(app.getString(R.string.repair_success), ShadowToast.getTextOfLatestToast());
        service.destroy();
    }
}
