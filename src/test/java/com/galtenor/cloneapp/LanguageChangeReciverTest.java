package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.galtenor.kxqp.platforms.AddGameActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The device's language changes: clone names follow their apps' new labels. */
@RunWith(AppTestRunner.class)
public class LanguageChangeReciverTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void localeChangeRelabelsClonesAndRebuildsTheCacheList() throws Exception {
        Application app = Clones.freshApp();
        Clones.addClone(app, dir.getRoot(), "com.example.relabelled", "Alpha", 0);
        // Idling lets the clone's add finish before the device labels change.
        ShadowLooper.idleMainLooper();
        // In the new language the app is called Alfa; its icon is the platform's default, an adaptive icon.
        Clones.deviceApp(app, "com.example.relabelled", new File(dir.getRoot(), "com.example.relabelled.apk"), 1, "Alfa");
        // a device app whose label holds quotes and angle brackets
        Clones.deviceApp(app, "com.example.quoted", Clones.apk(dir.getRoot(), "quoted.apk", "classes.dex"), 1, "Say \"Hi\" <3>");

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The locale broadcast is delivered when the main looper idles.
        ShadowLooper.idleMainLooper();

        // The process kill comes at the end of the relabelling, so this waits up to 100 × 100 ms =
        // 10 s for it before reading the files.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(100);
        }
        String list = Clones.appList(app, 0);
        // The clone now carries the app's new label.
        assertTrue(list, list.contains("gname=\"Alfa\""));
        File cache = new File(app.getFilesDir().getParent() + "/.dygameres.apps/game_res/3rd/config/cache_list.config");
        String cached = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
        // The cache list is rewritten with the relabelled package.
        assertTrue(cached, cached.contains("glib=\"com.example.relabelled\""));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // the add screen's first opening lists the app from the rewritten list
        assertEquals(Arrays.asList("All apps(2)|A|Alfa", "S|Say \"Hi\" <3>"),
                AddGameActivityTest.rows(AddGameActivityTest.openAddScreen(new Intent())));
    }
}
