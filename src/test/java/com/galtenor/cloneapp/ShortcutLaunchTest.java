/*
 * Robolectric tests that start cloned apps from ShortCutActivity and LoadActivity, then use
 * Clones.awaitStarted to check that a start intent for the clone's package went out with the
 * expected "user" space. The clone helper registers and installs a device app for one space, then
 * builds the shortcut intent that the test hands to the activity. The space-one tests first record
 * a yearly subscription with InAppBillingService and set up PayNavActivity. The @After method
 * wipes the AppsFlyer events and the purchases so no test sees another's state.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.swipe.LoadActivity;
import com.galtenor.kxqp.ui.PayNavActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class ShortcutLaunchTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** The AppsFlyer stand-in keeps its events for the whole run; the shortcut's event goes with its test. */
    @After
    public void forgetTheLaunchEventsAndThePurchase() {
        AppsFlyerLib.getInstance().events.clear();
        // clearPurchases is static, so purchases outlive a test; without clearing them, a later
        // test would run as a member even if it never bought anything.
        InAppBillingService.clearPurchases();
    }

    /**
     * A device app cloned into space uid: listed, then installed in the engine as the main screen
     * installs a pick. Returns the intent of its shortcut, as GameUtil.addShortcut makes it.
     */
    private Intent clone(Application app, String pkg, int uid) throws Exception {
        // The id returned by addClone becomes the "gameid" extra below. The clone's files go under
        // the rule's temporary folder, which JUnit deletes after each test.
        String id = Clones.addClone(app, files.getRoot(), pkg, "Home", uid);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        GameUtil.getIntance().installPluginsFor(app, pkg, uid);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(app, ShortCutActivity.class);
        intent.putExtra("gameid", id);
        intent.putExtra("gamelib", pkg);
        // This uid is the value each test later reads back from the started intent's "user" extra,
        // so a mix-up between spaces shows up as a wrong number there.
        intent.putExtra("user", uid);
        return intent;
    }

    @Test
    public void shortcutStartsTheCloneOfSpaceZeroThroughTheEngine() throws Exception {
        Application app = Clones.freshApp();
        Intent shortcut = clone(app, "com.example.home", 0);
        // Here the permissions are granted before the screen is built. The space-one test grants
        // them only after the screen has asked for them.
        Clones.grantLaunchPermissions(app);

        Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup();

        Intent started = Clones.awaitStarted(app, "com.example.home");
        assertNotNull("the clone was not started", started);
        // -1 is the default when the extra is missing, so an intent with no "user" fails this
        // check instead of passing as space 0.
        assertEquals(0, started.getIntExtra("user", -1));
    }

    @Test
    public void shortcutOfAMembersCloneInSpaceOneAsksForThePermissionsFirstThenStartsIt() throws Exception {
        Application app = Clones.freshApp();
        // a member: the billing query of the VIP page finds the subscription
        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        Robolectric.buildActivity(PayNavActivity.class).setup();
        Intent shortcut = clone(app, "com.example.work", 1);

        ActivityController<ShortCutActivity> screen = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup();
        // The latest dialog is the one the shortcut screen opened. Clicking its bt_sure button
        // must lead to a permission request with code 1001, checked next, before any clone starts.
        ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier("bt_sure", "id", app.getPackageName())).performClick();
        assertEquals(1001, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        Clones.grantLaunchPermissions(app);
        // Pausing and resuming with the permissions now granted is what lets the screen go on and
        // start the clone.
        screen.pause().resume();

        Intent started = Clones.awaitStarted(app, "com.example.work");
        assertNotNull("the clone was not started", started);
        assertEquals(1, started.getIntExtra("user", -1));
    }

    /** The open shortcut screen gets another space's shortcut: it starts that clone, then closes when it comes back. */
    @Test
    public void aShortcutDeliveredToTheOpenScreenStartsItsOwnCloneAndClosesOnReturn() throws Exception {
        Application app = Clones.freshApp();
        InAppBillingService.setPurchase(app.getPackageName(), PayNavActivity.yearSku, "subs", "product0", true);
        Robolectric.buildActivity(PayNavActivity.class).setup();
        Intent home = clone(app, "com.example.house", 0);
        Intent work = clone(app, "com.example.office", 1);
        Clones.grantLaunchPermissions(app);
        ActivityController<ShortCutActivity> screen = Robolectric.buildActivity(ShortCutActivity.class, home).setup();
        assertNotNull("the first clone was not started", Clones.awaitStarted(app, "com.example.house"));

        // This lifecycle sequence delivers the second shortcut to the same activity instance
        // through newIntent, instead of building a new screen.
        screen.pause().stop().newIntent(work).start().resume();
        Intent started = Clones.awaitStarted(app, "com.example.office");
        assertNotNull("the second clone was not started", started);
        assertEquals(1, started.getIntExtra("user", -1));
        // The second pause and resume stand for coming back from the started clone. The three
        // seconds of idle main looper let any delayed close run before isFinishing is checked.
        screen.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void loadScreenStartsTheCloneItIsGivenAndClosesWhenCovered() throws Exception {
        Application app = Clones.freshApp();
        File apk = Clones.apk(files.getRoot(), "gamma.apk", "classes.dex");
        Clones.deviceApp(app, "com.example.gamma", apk, 1);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        // Unlike clone(), this test also calls callOnCreate on the proxy and enables GameUtil.
        // LoadActivity then gets the package, apk path and start time directly, not a shortcut.
        RemoteServiceProxy.getInstance().callOnCreate(app);
        GameUtil.setEnabled(true);
        Intent intent = new Intent(app, LoadActivity.class);
        intent.putExtra("pkg", "com.example.gamma");
        intent.putExtra("path", apk.getPath());
        intent.putExtra("start_time", System.currentTimeMillis());

        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class, intent).setup();

        assertNotNull("the clone was not started", Clones.awaitStarted(app, "com.example.gamma"));
        // Pausing and stopping stand for the started clone covering the load screen, after which
        // the screen must be finishing.
        Activity screen = load.pause().stop().get();
        assertTrue(screen.isFinishing());
    }
}
