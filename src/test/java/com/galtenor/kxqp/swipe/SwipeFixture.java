package com.galtenor.kxqp.swipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.ui.InitialData;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Device apps, clones of them, and the swipe screen's process-wide caches emptied between tests. */
class SwipeFixture {

    /** Empties the static view caches and state that outlive one test's application. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{SwipeNavManager.class, SwipeFooterManager.class, SwipeServicer.class,
                SwipeView.class, InitialData.class}) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                if (field.get(null) instanceof Collection) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        }
        Field prefs = FoldState.class.getDeclaredField("extractPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        for (String name : new String[]{"shown", "swipeStarted"}) {
            Field field = SwipeServicer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        FoldState.broadcastEnabled = false;
        FoldState.currentState = FoldState.stateNormal;
        FoldState.defaultMode = 2;
        FoldState.launchCount = 0;
        FuncSwipe.currentPage = 0;
        SwipeView.direction = 0;
    }

    /** Installs a device app with a launcher activity and an apk file. */
    static void deviceApp(Application app, String pkg, String label) throws Exception {
        File apk = File.createTempFile(pkg, ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Starts the engine and clones the device app into space 0, as adding an app does. */
    static void cloneApp(Application app, String pkg) {
        RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
        proxy.attachProxyContext(app, app);
        proxy.callOnCreate(app);
        GameUtil.setEnabled(true);
        GameUtil.getIntance().attachContext(app);
        VersionManager.getInstance().setContext(app);
        new File(app.getFilesDir().getParent(), "game_res/3rd/icon").mkdirs();
        VersionManager.getInstance().registerLocalApp(pkg, 0, false);
        ShadowLooper.idleMainLooper();
    }
}
