/*
 * Feeds ACTION_PACKAGE_REMOVED and ACTION_PACKAGE_ADDED broadcasts to the app's manifest receivers
 * through deliver. It then checks the clone list, the broadcasts the app sent and the
 * cache_list.config file that results. The removal test adds two clones, deletes one package from
 * the shadow package manager before delivering, and reads back the app list, the sent intents and
 * the pkgUpdateInfo counter. The cache test opens MainActivity so the file gets written, then adds
 * a device app and waits in awaitCached until both packages appear.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galtenor.kxqp.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A real package is uninstalled from the device: its clones go, with their shortcuts; one installed joins the cache list. */
@RunWith(AppTestRunner.class)
public class PackageActions2ReceiverTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Hands the broadcast to the receivers the manifest names for it, as the system does
     * (Robolectric's own delivery leaves out manifest filters with a data scheme).
     */
    private static void deliver(Application app, Intent intent) throws Exception {
        // At least one receiver must match, or the test would pass without delivering anything.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    @Test
    public void removedPackageLosesItsClonesAndShortcuts() throws Exception {
        Application app = Clones.freshApp();
        Clones.addClone(app, dir.getRoot(), "com.example.removed", "Gone", 0);
        Clones.addClone(app, dir.getRoot(), "com.example.kept", "Kept", 0);
        // Idling the main looper lets work posted while adding the clones finish before the
        // removal starts.
        ShadowLooper.idleMainLooper();

        // The package leaves the device before the broadcast, as on a real uninstall.
        shadowOf(app.getPackageManager()).deletePackage("com.example.removed");
        deliver(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.removed")));
        ShadowLooper.idleMainLooper();

        String list = Clones.appList(app, 0);
        assertFalse(list, list.contains("com.example.removed"));
        assertTrue(list, list.contains("com.example.kept"));
        List<String> sent = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast is recorded as action|shortcut name, so an intent with no shortcut
            // name gives the text null.
            sent.add(i.getAction() + "|" + i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        }
        // The removed clone's shortcut name is its label plus " Clone", so the label Gone becomes
        // Gone Clone.
        assertTrue(sent.toString(), sent.contains("com.android.launcher.action.UNINSTALL_SHORTCUT|Gone Clone"));
        assertTrue(sent.toString(), sent.contains("com.galtenor.kxqp.action.update.cacheap|null"));
        // pkgUpdated defaults to 0, so 1 means the removal recorded exactly one update.
        assertEquals(1, app.getSharedPreferences("pkgUpdateInfo", Context.MODE_MULTI_PROCESS).getInt("pkgUpdated", 0));
    }

    /** The cache list once it holds pkg (at most 10 s), else as it is. */
    private static String awaitCached(Application app, String pkg) throws Exception {
        File cache = new File(app.getFilesDir().getParent() + "/.dygameres.apps/game_res/3rd/config/cache_list.config");
        String cached = "";
        // Makes up to 100 rounds: each idles the looper by 100 ms of clock time, sleeps 50 ms and
        // rereads the file, which counts as empty while it does not exist.
        for (int i = 0; i < 100 && !cached.contains("glib=\"" + pkg + "\""); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            cached = cache.exists() ? new String(Files.readAllBytes(cache.toPath()), "UTF-8") : "";
        }
        return cached;
    }

    @Test
    public void mainScreenCachesTheDeviceAppsAndAnAddedPackageJoinsThemThoughTheirIconsAreNoBitmaps() throws Exception {
        Application app = Clones.freshApp();
        // Device apps have the platform's default icon, an adaptive icon.
        Clones.deviceApp(app, "com.example.present", Clones.apk(dir.getRoot(), "present.apk", "classes.dex"), 1);
        // setup carries the activity through create, start and resume; after that, the cache must
        // gain the device app.
        Robolectric.buildActivity(MainActivity.class).setup();
        String cached = awaitCached(app, "com.example.present");
        assertTrue(cached, cached.contains("glib=\"com.example.present\""));

        Clones.deviceApp(app, "com.example.added", Clones.apk(dir.getRoot(), "added.apk", "classes.dex"), 1);
        // The new package is on the device before its ADDED broadcast, and the rewritten file must
        // still hold the earlier entry.
        deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        cached = awaitCached(app, "com.example.added");
        assertTrue(cached, cached.contains("glib=\"com.example.added\"") && cached.contains("glib=\"com.example.present\""));
    }
}
