/*
 * Checks that a crash intent given to CrashReportHandler is uploaded to a local AppServer while
 * that server runs. Once the server has been stopped, the same kind of report must instead be
 * written to a CRASHLOG_ file in the app's external ma_crash_logs directory. The test sends one
 * report, polls server.logs for up to 10 s, stops the server, then polls the directory for the
 * second report. tearDown passes the server field to Clones.stopServer after every test, including
 * one whose assertion failed.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galtenor.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(AppTestRunner.class)
public class CrashReportServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @After
    public void tearDown() {
        Clones.stopServer(server);
    }

    /**
     * Builds the broadcast CrashReportHandler reads: the crash-report action with the package
     * name, package version and report text as string extras.
     */
    private static Intent crash(String pkg, String version, String report) {
        return new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT")
                .putExtra("extra.crashreport.arg.pkgname", pkg)
                .putExtra("extra.crashreport.arg.pkgversion", version)
                .putExtra("extra.crashreport.arg.report", report);
    }

    /**
     * Returns the first file whose name starts with CRASHLOG_ and ends with suffix, or null. A
     * null from listFiles, when the directory cannot be listed, counts as an empty directory.
     */
    private File savedLog(String suffix) {
        File[] files = app.getExternalFilesDir("ma_crash_logs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith("CRASHLOG_") && file.getName().endsWith(suffix)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void crashReportReachesTheLogServerOrWaitsOnDiskWhileItIsDown() throws Exception {
        server = Clones.startServer();
        // Both BusyTracker methods do nothing, so the handler runs with no tracking of its pending
        // work.
        CrashReportHandler handler = new CrashReportHandler(new BusyTracker() {
            public void addBusyObject(Object obj) {
            }

            public void removeBusyObject(Object obj) {
            }
        }, app);

        handler.handleCrashIntent(crash("com.whatsapp", "2.1", "java.lang.RuntimeException: boom"));

        // Polls every 20 ms for at most 10 s so the report can arrive asynchronously. The loop
        // stops on the first log of any name.
        long end = System.currentTimeMillis() + 10000;
        while (server.logs.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The expected upload name is "1_1_", the app package, "_1_", then the crashed package and
        // its version joined by an underscore, ending in .log.
        String name = "1_1_" + app.getPackageName() + "_1_com.whatsapp_2.1.log";
        // The message lists every received name, so a mismatch shows what arrived instead.
        assertTrue(server.logs.keySet().toString(), server.logs.containsKey(name));
        String log = new String(server.logs.get(name), "UTF-8");
        assertTrue(log, log.contains("mainChId:1") && log.contains("RuntimeException: boom"));

        // With the server down, the second report must end up on disk under a name ending in
        // package_version.log.
        server.stop();
        handler.handleCrashIntent(crash("com.viber.voip", "9.0", "boom"));
        end = System.currentTimeMillis() + 10000;
        while (savedLog("com.viber.voip_9.0.log") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(savedLog("com.viber.voip_9.0.log") != null);
    }
}
