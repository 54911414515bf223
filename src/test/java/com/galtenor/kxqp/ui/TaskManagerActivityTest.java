/*
 * Checks that the task-manager screen, opened by the "show_taskmanager" action, lists the running
 * clones of each engine space and ends one when its row's button is tapped. cloneApp installs a
 * package with a launcher activity, resets the clone list and registers the package in the given
 * space uid. runClone then stores a launch intent for that uid on the engine proxy. rowsOnceShown
 * polls the main looper until the list rows match what is expected. The ProcessMemory shadow gives
 * every process an empty memory record so the activity can ask for memory under Robolectric.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(shadows = TaskManagerActivityTest.ProcessMemory.class)
public class TaskManagerActivityTest {

    /** Robolectric has no process memory; each process reports an empty record here. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One record per pid, in the same order as the pids; an empty pids array gives an
            // empty array.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    /** An installed app with a launcher, put in the clone list and the engine's space uid. */
    static void cloneApp(Application app, String pkg, String label, int uid) throws Exception {
        // the clone list keeps the context it was first made with; each test has its own
        Field clones = InitialData.class.getDeclaredField("instance");
        // setAccessible lets the reflective write go through whatever the field's access level is.
        clones.setAccessible(true);
        // The null target works because the field is static; clearing it drops any instance an
        // earlier test built with its own context.
        clones.set(null, null);
        RemoteServiceProxy.getInstance().attachProxyContext(app, app);
        GameUtil.setEnabled(true);
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        // An empty file is enough to give sourceDir a path that exists on disk.
        new FileOutputStream(apk).close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        // The package, its Main activity and a MAIN/LAUNCHER filter are registered together, so a
        // launcher query for the package finds an entry point.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        VersionManager versions = VersionManager.getInstance();
        versions.setContext(app);
        // The uid passed in is the engine space the clone belongs to; Chat uses 0 and Mail uses 1
        // in the test below.
        versions.createInstalledApp(pkg, uid, false);
        RemoteServiceProxy engine = RemoteServiceProxy.getInstance();
        engine.getPackageFlag(uid, apk.getPath(), 65538);
    }

    private static void runClone(Application app, String pkg, String label, int uid) throws Exception {
        cloneApp(app, pkg, label, uid);
        // The stored intent is scoped to the clone's package and carries the launcher category,
        // matching the filter registered in cloneApp.
        RemoteServiceProxy.getInstance().setIntentResult(uid,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
    }

    /** The names in the rows under this app's own row, once they are the expected ones or after 5 s. */
    private static List<String> rowsOnceShown(TaskManagerActivity activity, List<String> expected) throws InterruptedException {
        // The list and row-label ids are looked up by resource name in the activity's package at
        // runtime.
        ListView list = activity.findViewById(activity.getResources().getIdentifier("task_content_list", "id", activity.getPackageName()));
        int name = activity.getResources().getIdentifier("task_game_tv", "id", activity.getPackageName());
        List<String> rows = new ArrayList<String>();
        // There are at most 100 rounds, each advancing the looper by 50 ms, so looper time reaches
        // 5 s while wall time is only about 2 s of sleeps.
        for (int i = 0; i < 100 && !rows.equals(expected); i++) {
            // The real sleep lets work on other threads move on between looper idles.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            rows.clear();
            // Row 0 is skipped because it is this app's own row. The bound checks both the
            // laid-out children and the adapter count, since there may be fewer children than
            // items, and a null adapter leaves the list empty.
            for (int row = 1; list.getAdapter() != null && row < list.getChildCount() && row < list.getAdapter().getCount(); row++) {
                rows.add(((TextView) list.getChildAt(row).findViewById(name)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void listsTheRunningClonesOfEachSpaceAndEndsOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        runClone(app, "com.example.chat", "Chat", 0);
        runClone(app, "com.example.mail", "Mail", 1);
        PlatSdk.saveMaxIndex(app, 1);

        Intent open = new Intent("show_taskmanager").setPackage(app.getPackageName());
        // This confirms that the manifest routes the action to TaskManagerActivity before the
        // activity is built from the same intent.
        assertEquals(TaskManagerActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        TaskManagerActivity activity = Robolectric.buildActivity(TaskManagerActivity.class, open).setup().get();
        // Chat in space 0 shows only its label, while Mail in space 1 shows "Mail 2", one more
        // than its space index.
        assertEquals(Arrays.asList("Chat", "Mail 2"), rowsOnceShown(activity, Arrays.asList("Chat", "Mail 2")));

        ListView list = activity.findViewById(activity.getResources().getIdentifier("task_content_list", "id", activity.getPackageName()));
        // Child 1 is Chat's row, so its button ends Chat.
        list.getChildAt(1).findViewById(activity.getResources().getIdentifier("task_game_btn", "id", activity.getPackageName())).performClick();
        assertEquals(Arrays.asList("Mail 2"), rowsOnceShown(activity, Arrays.asList("Mail 2")));
        // Two items remain: this app's own row and Mail's.
        assertEquals(2, list.getAdapter().getCount());
        // No entry in space 0's package map may still name Chat's package.
        SparseArray<HashMap> space0 = RemoteServiceProxy.getInstance().getPackageMap(0);
        for (int i = 0; i < space0.size(); i++) {
            assertNotEquals("com.example.chat", space0.valueAt(i).get("pkg"));
        }
    }
}
