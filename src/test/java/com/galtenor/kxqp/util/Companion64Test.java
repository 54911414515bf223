/*
 * Covers arm64-only clones and the "<package>.b64" companion. Arm64UpdateHelper decides from apk
 * entries whether an apk, or an installed app together with split apks in its folder, is 64-bit
 * only. AppShortcutGridAdapter.startApp hands an arm64 clone to the companion's
 * PermissionRequestActivity, or shows a notice when that activity cannot start. Connect64Helper
 * binds the companion's service, and the stub here reports which packages run in which space.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.util.SparseArray;

import com.galtenor.cloneapp.Clones;
import com.galtenor.cloneapp.CntServiceInterface2;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Apps that run only as 64-bit code, and the companion package that runs them. */
@RunWith(AppTestRunner.class)
public class Companion64Test {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void anApkIs64BitWithArm64LibrariesAndNo32BitOnesBesideItsSplits() throws Exception {
        Application app = Clones.freshApp();
        File root = files.getRoot();

        // Only arm64 libraries gives true; arm64 alongside armeabi-v7a gives false, no native
        // libraries gives false, and a file that was never written gives false.
        assertTrue(Arm64UpdateHelper.isArm64Apk(Clones.apk(root, "a.apk", "lib/arm64-v8a/libgame.so")));
        assertFalse(Arm64UpdateHelper.isArm64Apk(Clones.apk(root, "b.apk", "lib/arm64-v8a/libgame.so", "lib/armeabi-v7a/libgame.so")));
        assertFalse(Arm64UpdateHelper.isArm64Apk(Clones.apk(root, "c.apk", "classes.dex")));
        assertFalse(Arm64UpdateHelper.isArm64Apk(new File(root, "none.apk")));

        // an installed app whose 64-bit libraries come in a split beside its base apk
        File dir = files.newFolder("split");
        Clones.deviceApp(app, "com.example.split", Clones.apk(dir, "base.apk", "classes.dex"), 1);
        // The split is written into the base apk's folder after deviceApp registers the base, and
        // hasArm64Apk still finds its arm64 libraries there.
        Clones.apk(dir, "split_config.arm64_v8a.apk", "lib/arm64-v8a/libgame.so");
        assertTrue(Arm64UpdateHelper.hasArm64Apk(app, "com.example.split"));
        // An unknown package gives false.
        assertFalse(Arm64UpdateHelper.hasArm64Apk(app, "com.example.missing"));
    }

    @Test
    public void a64BitCloneIsStartedByTheCompanion() throws Exception {
        Application app = Clones.freshApp();
        File apk = Clones.apk(files.getRoot(), "arm.apk", "classes.dex", "lib/arm64-v8a/libgame.so");
        Clones.deviceApp(app, "com.example.arm", apk, 1);
        Clones.deviceApp(app, app.getPackageName() + ".b64", Clones.apk(files.getRoot(), "b64.apk", "classes.dex"), 330);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GaltenorAppInfo clone = new GaltenorAppInfo(activity, "com.example.arm", "Arm", null, null, apk.getPath(), "1", "5", "12", 0);
        clone.setUid(1);
        // The arm64 flag is what sends startApp to the companion and not the normal launch.
        clone.setArm64(true);

        new AppShortcutGridAdapter(activity).startApp(clone);

        // The next started activity is read from the activity that called startApp.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the companion was not asked", started);
        assertEquals(new ComponentName(app.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"), started.getComponent());
        assertEquals(2, started.getIntExtra("type", 0));
        assertEquals(2, started.getIntExtra("from", 0));
        assertEquals("com.example.arm", started.getStringExtra("pkg"));
        assertEquals(1, started.getIntExtra("uid", -1));
        // The companion receives the clone's package, space uid and apk path as extras.
        assertEquals(apk.getPath(), started.getStringExtra("path"));
    }

    @Test
    public void aCompanionThatCannotBeStartedBringsANotice() throws Exception {
        Application app = Clones.freshApp();
        File apk = Clones.apk(files.getRoot(), "arm.apk", "classes.dex", "lib/arm64-v8a/libgame.so");
        Clones.deviceApp(app, "com.example.arm", apk, 1, "Arm");
        Clones.deviceApp(app, app.getPackageName() + ".b64", Clones.apk(files.getRoot(), "b64.apk", "classes.dex"), 330);
        // the companion is installed but has no screen that can be started, so starting one throws as on a phone
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GaltenorAppInfo clone = new GaltenorAppInfo(activity, "com.example.arm", "Arm", null, null, apk.getPath(), "1", "5", "12", 0);
        clone.setArm64(true);

        new AppShortcutGridAdapter(activity).startApp(clone);
        ShadowLooper.idleMainLooper();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The tv_right button closes the notice.
        notice.findViewById(app.getResources().getIdentifier("tv_right", "id", app.getPackageName())).performClick();
        assertFalse(notice.isShowing());
    }

    /** The companion's service: com.example.arm runs in space 1, which holds two apps. */
    private static class CompanionService extends CntServiceInterface2.CntServiceStub {
        @Override
        public void check() {
        }

        @Override
        public int getCount() {
            // The stub always reports two apps, matching the two packages that queryList returns
            // for space 1.
            return 2;
        }

        @Override
        public boolean isPackageEnabled(String packageName, int forkType) {
            return true;
        }

        @Override
        public Map getMap() {
            return new HashMap();
        }

        @Override
        public boolean checkPackage(String packageName, int forkUid) {
            // Only com.example.arm in space 1 counts as present, so the holder check in the test
            // is true for uid 1 and false for uid 0.
            return "com.example.arm".equals(packageName) && forkUid == 1;
        }

        @Override
        public List queryList(int uid) {
            List<HashMap> apps = new ArrayList<HashMap>();
            for (String pkg : new String[]{"com.example.arm", "com.example.other"}) {
                HashMap<String, Object> app = new HashMap<String, Object>();
                app.put("pkg", pkg);
                apps.add(app);
            }
            // Space 1 gets both packages in a fixed order, and every other uid gets an empty list.
            return uid == 1 ? apps : new ArrayList<HashMap>();
        }
    }

    @Test
    public void theCompanionsServiceTellsWhichClonesRun() throws Exception {
        Application app = Clones.freshApp();
        String b64 = app.getPackageName() + ".b64";
        // Robolectric answers bindService for this action and package by connecting to the stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(b64 + ".action.process.64").setPackage(b64), new ComponentName(b64, "Process64"), new CompanionService());
        Connect64Helper companion = new Connect64Helper(app);

        companion.bindRemoteService();
        // The service connection is delivered on the main looper, so the looper is idled before
        // checking isConnected.
        ShadowLooper.idleMainLooper();

        assertTrue(companion.isConnected());
        assertTrue(Arm64UpdateHelper.checkPluginInHolder(companion, "com.example.arm", 1));
        assertFalse(Arm64UpdateHelper.checkPluginInHolder(companion, "com.example.arm", 0));
        SparseArray<HashMap> running = new SparseArray<HashMap>();
        running.append(0, new HashMap());
        // Entry 0 already exists, so appending space 1's two apps adds keys 1 and 2, giving size
        // 3. Key 2 holds com.example.other, the second package in queryList's order.
        companion.appendRemoteMaps(running, 1);
        assertEquals(3, running.size());
        assertEquals("com.example.other", running.get(2).get("pkg"));
    }
}
