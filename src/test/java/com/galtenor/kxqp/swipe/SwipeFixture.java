package com.galtenor.kxqp.swipe;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.cloneapp.Clones;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Device apps, clones of them, and the swipe screen's process-wide caches emptied between tests;
 * the base of the swipe tests, which get the emptied state and the application.
 */
abstract class SwipeFixture {
    Application app;

    @Before
    public void emptySwipeState() throws Exception {
        // Static caches outlive one test's application, so they are emptied before the new
        // application is taken.
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Empties the static view caches and state that outlive one test's application. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{SwipeNavManager.class, SwipeFooterManager.class, SwipeServicer.class,
                SwipeView.class, InitialData.class}) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Instance fields, final fields and primitives are skipped; a static final
                // collection therefore keeps its content between tests.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                // A collection is cleared in place, so code holding the same instance sees it
                // empty.
                if (field.get(null) instanceof Collection) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        }
        // The field is private, so it is reached by reflection.
        Field prefs = FoldState.class.getDeclaredField("extractPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // These booleans are primitives, skipped by the loop above, so they are reset here.
        for (String name : new String[]{"shown", "swipeStarted"}) {
            Field field = SwipeServicer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        // Public state is set back to its starting values directly; defaultMode starts at 2.
        FoldState.broadcastEnabled = false;
        FoldState.currentState = FoldState.stateNormal;
        FoldState.defaultMode = 2;
        FoldState.launchCount = 0;
        FuncSwipe.currentPage = 0;
        SwipeView.direction = 0;
    }

    /** Installs a device app with a launcher activity and an apk file. */
    static void deviceApp(Application app, String pkg, String label) throws Exception {
        // The apk holds a classes.dex entry; versionName is set after building the info.
        PackageInfo info = Clones.packageInfo(pkg, Clones.apk(app.getCacheDir(), pkg + ".apk", "classes.dex"), 0, label);
        info.versionName = "1.0";
        Clones.install(app, info, true);
    }

    /** Starts the engine and clones the device app into space 0, as adding an app does. */
    static void cloneApp(Application app, String pkg) {
        RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
        // The engine is attached and created before the game utilities and the version manager get
        // the context.
        proxy.attachProxyContext(app, app);
        proxy.callOnCreate(app);
        GameUtil.setEnabled(true);
        GameUtil.getIntance().attachContext(app);
        VersionManager.getInstance().setContext(app);
        // The icon directory is made first, so it exists when the app is registered.
        new File(app.getFilesDir().getParent(), "game_res/3rd/icon").mkdirs();
        VersionManager.getInstance().registerLocalApp(pkg, 0, false);
        // Runs the work the registration posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }
}
