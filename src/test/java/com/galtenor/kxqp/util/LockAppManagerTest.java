/*
 * Checks that LockAppManager treats each clone, meaning a package and uid pair, as locked or
 * unlocked on its own, and that removeLockByPackage drops a package's locks. The manager is a
 * singleton shared by both tests, so each test uses its own package names.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LockAppManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LockAppManager manager = LockAppManager.getInstance();

    private GaltenorAppInfo clone(String pkg, int uid) {
        // Clones built here differ only by package and uid.
        GaltenorAppInfo info = new GaltenorAppInfo(context, pkg, pkg, null, null, null, null, "1", "1", 0);
        info.setUid(uid);
        return info;
    }

    @Test
    public void locksAndUnlocksOneCloneOfAPackage() {
        manager.lockApp(context, clone("com.a", 1));
        manager.lockApp(context, clone("com.a", 10));

        assertTrue(manager.isLocked(context, clone("com.a", 1)));
        // Same package but uid 0, which was never locked, so it reads as unlocked.
        assertFalse(manager.isLocked(context, clone("com.a", 0)));

        manager.unlockApp(context, clone("com.a", 1));
        assertFalse(manager.isLocked(context, clone("com.a", 1)));
        // Unlocking uid 1 leaves the uid 10 lock of the same package in place.
        assertTrue(manager.isLocked(context, clone("com.a", 10)));
    }

    @Test
    public void removingAPackageUnlocksEveryClone() {
        manager.lockApp(context, clone("com.b", 0));
        manager.lockApp(context, clone("com.c", 2));

        manager.removeLockByPackage(context, "com.b");

        assertFalse(manager.isLocked(context, clone("com.b", 0)));
        // A lock on another package survives the removal of com.b.
        assertTrue(manager.isLocked(context, clone("com.c", 2)));
    }
}
