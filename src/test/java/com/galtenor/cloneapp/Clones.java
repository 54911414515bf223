package com.galtenor.cloneapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.server.AppServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Device apps and their clones, left as adding a clone leaves them; for the launch tests. */
public final class Clones {

    private Clones() {
    }

    /**
     * The test's application with the process-wide state of earlier tests cleared: the clones
     * they started are stopped, the platform is loaded again (against this application), the UI
     * flags are idle, lists are read afresh.
     */
    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteServiceProxy engine = RemoteServiceProxy.getInstance();
        // Stops every running clone process in every space, so no clone from an earlier test is
        // still running.
        for (int uid : engine.getUidList()) {
            for (ActivityManager.RunningAppProcessInfo running : engine.getRunningProcesses(uid)) {
                engine.setPackageState(uid, running.processName);
            }
        }
        // Disabled first, then attached to this application, so the platform loads again here.
        // awaitPlatform waits for isEnabled.
        GameUtil.setEnabled(false);
        GameUtil.getIntance().attachContext(app);
        // The flags are reset to idle, so no launch or install from an earlier test counts as in
        // progress.
        GlobalFlags.enabled = false;
        GlobalFlags.ready = false;
        GlobalFlags.phase = -1;
        GlobalFlags.launching = false;
        GlobalFlags.installing = false;
        // Clearing the static instance makes the lists be read afresh on next use.
        Field instance = InitialData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The singleton keeps its context across tests, so it is pointed at this test's
        // application.
        VersionManager.getInstance().setContext(app);
        return app;
    }

    /** Starts the server stand-in on a free loopback port and points the server setting at it. */
    public static AppServer startServer() throws IOException {
        AppServer server = AppServer.start(0);
        // A system property is process-wide and outlives the server, so AppTestRunner restores it
        // for the next test.
        System.setProperty(GameUtil.SERVER_SETTING, "127.0.0.1:" + server.port());
        return server;
    }

    /** Stops the server; the next test starts with the run's server setting again (AppTestRunner). */
    public static void stopServer(AppServer server) {
        server.stop();
    }

    /** What a clone's launch asks of the user: storage, location and phone. */
    public static void grantLaunchPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** An apk file holding the given entries. */
    public static File apk(File dir, String name, String... entries) throws Exception {
        File apk = new File(dir, name);
        // The zip is closed before returning, so the file is complete. Each entry holds one byte.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(1);
                zip.closeEntry();
            }
        }
        return apk;
    }

    /** Installs a device app with a launcher activity whose apk is the given file. */
    public static void deviceApp(Application app, String pkg, File apk, int versionCode) {
        deviceApp(app, pkg, apk, versionCode, null);
    }

    public static void deviceApp(Application app, String pkg, File apk, int versionCode, String label) {
        install(app, packageInfo(pkg, apk, versionCode, label), true);
    }

    /** A device app's package info; apk is null for an app without an apk file. */
    public static PackageInfo packageInfo(String pkg, File apk, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk == null ? null : apk.getPath();
        return info;
    }

    /** Installs the package, with a launcher activity (pkg.Main) when launcher is set. */
    public static void install(Application app, PackageInfo info, boolean launcher) {
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            // The launcher activity is pkg + ".Main", e.g. "com.a.Main".
            ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * A device app and its clone in space uid's app list, with its icon saved, as adding it
     * leaves them. Returns the entry's id.
     */
    public static String addClone(Application app, File dir, String pkg, String name, int uid) throws Exception {
        return addClone(app, dir, pkg, name, uid, 5);
    }

    public static String addClone(Application app, File dir, String pkg, String name, int uid, int gameType)
            throws Exception {
        File apk = apk(dir, pkg + ".apk", "classes.dex");
        deviceApp(app, pkg, apk, 1, name);
        return listClone(app, dir, apk, pkg, name, uid, gameType);
    }

    /** The clone's entry in space uid's app list, with its icon saved in dir; returns its id. */
    public static String listClone(Application app, File dir, File apk, String pkg, String name, int uid, int gameType)
            throws Exception {
        File icon = new File(dir, pkg + ".png");
        // An 8x8 bitmap is enough to produce an icon file.
        GameUtil.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), icon.getPath());
        // Always in 0..99999. A negative hash leaves a negative remainder, hence abs: -1234567
        // gives 34567. Different packages can share an id.
        String id = String.valueOf(Math.abs(pkg.hashCode() % 100000));
        AppInfo clone = new AppInfo(id, "1.0", "1", name, pkg, gameType, 1, 0, 1);
        clone.versionCode = "1";
        clone.status = 1;
        clone.savePath = apk.getPath();
        clone.iconPath = icon.getPath();
        clone.uid = uid;
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(app);
        vm.writeAppToList(clone, false);
        return id;
    }

    /** The text of space uid's app list. */
    public static String appList(Application app, int uid) throws Exception {
        // uid 0 or below uses app_list.config; uid 3 uses app_list3.config.
        File list = new File(app.getFilesDir().getParent() + "/.dygameres.apps/game_res/3rd/config/app_list"
                + (uid > 0 ? String.valueOf(uid) : "") + ".config");
        // A missing list reads as an empty string.
        return list.exists() ? new String(java.nio.file.Files.readAllBytes(list.toPath()), "UTF-8") : "";
    }

    /**
     * Waits, running the main looper, until an activity of pkg is started (the engine starts a
     * clone on a thread of its own); null after 10 s.
     */
    public static Intent awaitStarted(Application app, String pkg) throws InterruptedException {
        // 200 rounds with a 50 ms sleep each give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent started;
            // Drains every started activity in each round. Activities of other packages are
            // discarded, not kept for later calls.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && pkg.equals(started.getComponent().getPackageName())) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper until the platform is loaded, at most 10 s. */
    public static void awaitPlatform() throws InterruptedException {
        for (int i = 0; i < 200 && !GameUtil.isEnabled(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Runs whatever is still queued, even when the limit passed before the platform loaded.
        ShadowLooper.idleMainLooper();
    }
}
