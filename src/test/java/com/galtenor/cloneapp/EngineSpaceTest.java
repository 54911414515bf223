/*
 * Drives RemoteServiceProxy once loadPlatform has attached it to the Robolectric application and
 * called its onCreate, and drives GameUtil once it is enabled and given the same context. Each
 * test makes a device app with Clones.deviceApp and installs it into a numbered space, either by
 * apk path through getPackageFlag or by package through installPluginsFor. It then checks package
 * info, the space list, launches and running processes per space. The space number is the first
 * argument of each proxy call, and runs reads the proxy's process list for one space.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Installing, launching and stopping a clone through the app's bridge to the engine, as PlatSdk
 * and GameUtil call it.
 */
@RunWith(AppTestRunner.class)
public class EngineSpaceTest {
    private Application app;
    private RemoteServiceProxy proxy;

    /**
     * Runs before each test, so every test gets the proxy attached to the current application and
     * GameUtil switched on with that context.
     */
    @Before
    public void loadPlatform() {
        app = RuntimeEnvironment.getApplication();
        proxy = RemoteServiceProxy.getInstance();
        proxy.attachProxyContext(app, app);
        proxy.callOnCreate(app);
        GameUtil.setEnabled(true);
        GameUtil.getIntance().attachContext(app);
    }

    /** A device app with a launcher activity; returns its apk path. */
    private String deviceApp(String pkg) throws Exception {
        // The temp file's name begins with the package. The 3 passed on becomes the app's
        // versionCode, as the install test reads back.
        File apk = File.createTempFile(pkg, ".apk");
        Clones.deviceApp(app, pkg, apk, 3);
        return apk.getPath();
    }

    /**
     * An explicit-package MAIN/LAUNCHER intent, the form setIntentResult is given to launch an app
     * in a space.
     */
    private static Intent launcher(String pkg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);
        return intent;
    }

    /**
     * True when any process the proxy reports for space uid has a process name equal to pkg. The
     * package name is compared as the process name.
     */
    private boolean runs(int uid, String pkg) {
        for (ActivityManager.RunningAppProcessInfo info : proxy.getRunningProcesses(uid)) {
            if (pkg.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void installsIntoSpaceZeroByApkAndSpaceOneByPackage() throws Exception {
        String apk = deviceApp("com.example.install");

        // Installing into space 0 by apk path must return a positive value. The flag argument is
        // passed unchanged.
        assertTrue(proxy.getPackageFlag(0, apk, 65538) > 0);
        GameUtil.getIntance().installPluginsFor(app, "com.example.install", 1);

        assertEquals(3, proxy.getPackageInfo(0, "com.example.install", 0).versionCode);
        assertNotNull(proxy.getPackageInfo(1, "com.example.install", 0));
        // After installPluginsFor, 1 is in the proxy's space list, while a package never installed
        // there has no info in that space.
        assertTrue(proxy.getUidList().contains(1));
        assertNull(proxy.getPackageInfo(1, "com.example.other", 0));
    }

    @Test
    public void aMissingApkIsNotInstalled() {
        int spaces = proxy.getUidList().size();

        // A path with no file gives a negative result, and the space count is unchanged, so a
        // failed install adds no space.
        assertTrue(proxy.getPackageFlag(3, "/no/such/app.apk", 65538) < 0);
        assertEquals(spaces, proxy.getUidList().size());
    }

    @Test
    public void launchStartsTheAppsOwnLaunchIntentInItsSpace() throws Exception {
        deviceApp("com.example.launch");
        GameUtil.getIntance().installPluginsFor(app, "com.example.launch", 1);

        // A positive result means the launch went through. The started activity is then read from
        // the shadow application.
        assertTrue(proxy.setIntentResult(1, launcher("com.example.launch")) > 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.launch.Main", started.getComponent().getClassName());
        // The space number reaches the started activity as the int extra user; the default of -1
        // would mean it was missing.
        assertEquals(1, started.getIntExtra("user", -1));
        assertTrue(runs(1, "com.example.launch"));
        assertFalse(runs(0, "com.example.launch"));
    }

    @Test
    public void launchOutsideTheAppsSpaceAsksForAReinstall() throws Exception {
        deviceApp("com.example.elsewhere");
        GameUtil.getIntance().installPluginsFor(app, "com.example.elsewhere", 0);

        // The app is installed only in space 0, so a launch in space 2 must return exactly -100
        // and start nothing.
        assertEquals(-100, proxy.setIntentResult(2, launcher("com.example.elsewhere")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopEndsTheAppInOneSpaceOnly() throws Exception {
        deviceApp("com.example.stop");
        GameUtil.getIntance().installPluginsFor(app, "com.example.stop", 0);
        GameUtil.getIntance().installPluginsFor(app, "com.example.stop", 1);
        // The app is launched in both spaces before one of them is stopped.
        proxy.setIntentResult(0, launcher("com.example.stop"));
        proxy.setIntentResult(1, launcher("com.example.stop"));

        // setPackageState on space 1 stops the app only there: space 0 keeps running it, and space
        // 1's package map ends up empty.
        proxy.setPackageState(1, "com.example.stop");

        assertFalse(runs(1, "com.example.stop"));
        assertTrue(runs(0, "com.example.stop"));
        assertEquals(0, proxy.getPackageMap(1).size());
    }
}
