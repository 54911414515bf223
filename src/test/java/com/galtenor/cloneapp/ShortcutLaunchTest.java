package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.swipe.LoadActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppTestRunner.class)
public class ShortcutLaunchTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** The AppsFlyer stand-in keeps its events for the whole run; the shortcut's event goes with its test. */
    @After
    public void forgetTheLaunchEvents() {
        AppsFlyerLib.getInstance().events.clear();
    }

    /** The intent of the home-screen shortcut that GameUtil.addShortcut makes. */
    private static Intent shortcut(Application app, String gameId, String pkg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(app, ShortCutActivity.class);
        intent.putExtra("gameid", gameId);
        intent.putExtra("gamelib", pkg);
        intent.putExtra("user", 0);
        return intent;
    }

    @Test
    public void shortcutStartsTheCloneThroughTheEngine() throws Exception {
        Application app = Clones.freshApp();
        String id = Clones.addClone(app, files.getRoot(), "com.example.beta", "Beta", 0);
        // the engine's mark of a clone installed in space 0
        File plugin = new File(app.getFilesDir().getParent() + "/gameplugins/com.example.beta/PluginInfo");
        plugin.getParentFile().mkdirs();
        plugin.createNewFile();
        Clones.grantLaunchPermissions(app);

        Robolectric.buildActivity(ShortCutActivity.class, shortcut(app, id, "com.example.beta")).setup();

        Intent started = Clones.awaitStarted(app, "com.example.beta");
        assertNotNull("the clone was not started", started);
        assertEquals(0, started.getIntExtra("user", -1));
    }

    @Test
    public void shortcutOfARemovedCloneSaysSoAndCloses() throws Exception {
        Application app = Clones.freshApp();
        Clones.grantLaunchPermissions(app);

        ActivityController<ShortCutActivity> shortcut = Robolectric.buildActivity(ShortCutActivity.class,
                shortcut(app, "4711", "com.example.gone")).setup();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(app.getResources().getIdentifier("already_removed", "string", app.getPackageName())),
                ShadowToast.getTextOfLatestToast());
        assertTrue(shortcut.get().isFinishing());
    }

    @Test
    public void loadScreenStartsTheCloneItIsGivenAndClosesWhenCovered() throws Exception {
        Application app = Clones.freshApp();
        File apk = Clones.apk(files.getRoot(), "gamma.apk", "classes.dex");
        Clones.deviceApp(app, "com.example.gamma", apk, 1);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        RemoteServiceProxy.getInstance().callOnCreate(app);
        GameUtil.setEnabled(true);
        Intent intent = new Intent(app, LoadActivity.class);
        intent.putExtra("pkg", "com.example.gamma");
        intent.putExtra("path", apk.getPath());
        intent.putExtra("start_time", System.currentTimeMillis());

        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class, intent).setup();

        assertNotNull("the clone was not started", Clones.awaitStarted(app, "com.example.gamma"));
        Activity screen = load.pause().stop().get();
        assertTrue(screen.isFinishing());
    }
}
