/*
 * Builds a fake running clone: a temporary apk registered as package com.clone at version 2.1 and
 * recorded in gameInfo as the current game. It then feeds an exception to the default
 * uncaught-exception handler and checks the effects. The current game is cleared, crash counters
 * are stored, two broadcasts are sent, LBService is started with a report and the process is
 * killed.
 */
package com.app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.List;

/** A clone's run throws: the crash is recorded, told and reported, and the process ends. */
@RunWith(AppTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordsTheCrashedCloneAndKillsTheProcess() throws Exception {
        // The handler is called directly below, so the test thread keeps running after the crash.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        File apk = File.createTempFile("clone", ".apk");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.clone";
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.clone";
        // Lets the handler turn the stored apk path back into a package name and version.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        app.getSharedPreferences("gameInfo", Context.MODE_MULTI_PROCESS).edit()
                .putString("currentGamePath", apk.getPath()).putString("currentGameId", "7").commit();

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("in the clone"));

        assertFalse(app.getSharedPreferences("gameInfo", Context.MODE_MULTI_PROCESS).contains("currentGamePath"));
        // Both counters use the key package/versionName, so one crash gives 1 in each.
        assertEquals(1, app.getSharedPreferences("platform_apps", Context.MODE_MULTI_PROCESS).getInt("com.clone/2.1", 0));
        assertEquals(1, app.getSharedPreferences("platform_apps_count", Context.MODE_MULTI_PROCESS).getInt("com.clone/2.1", 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName() + ".action.appstate", sent.get(0).getAction());
        assertEquals(2, sent.get(0).getIntExtra("state", 0));
        assertEquals("com.clone/2.1", sent.get(1).getStringExtra("appInfo"));
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals("com.android.ggapsvc.LBService", report.getComponent().getClassName());
        // The report extra joins the same two parts with an underscore instead.
        assertEquals("com.clone_2.1", report.getStringExtra("pkg"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
