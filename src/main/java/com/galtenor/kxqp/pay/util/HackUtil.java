package com.galtenor.kxqp.pay.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Puts a dex jar into the path list of a class loader that is already running, so that
 * Class.forName finds its classes.
 */
public class HackUtil {

    /**
     * Adds the jar (and its native library folder) to the loader's own list and returns the
     * loader. The callers ask for that in-place form (isolated false, inject true); any other
     * form, a missing jar, or a loader that keeps no dex path list gives null.
     */
    public static ClassLoader addJarToClassLoaderList(String jarPath, String optDir, String nativeLibDir,
                                                      ClassLoader loader, boolean isolated, boolean inject) {
        if (isolated || !inject || jarPath == null || !new File(jarPath).exists() || loader == null) {
            return null;
        }
        try {
            // Looked up by name, so a loader of another class gives null before any reflection on
            // it.
            Class<?> dexLoader = Class.forName("dalvik.system.BaseDexClassLoader");
            if (!dexLoader.isInstance(loader)) {
                return null;
            }
            // addDexPath and addNativePath are hidden methods reached through reflection; a
            // platform without them ends in the catch and gives null.
            Method addDexPath = dexLoader.getDeclaredMethod("addDexPath", String.class);
            addDexPath.setAccessible(true);
            addDexPath.invoke(loader, jarPath);
            if (nativeLibDir != null) {
                Method addNativePath = dexLoader.getDeclaredMethod("addNativePath", java.util.Collection.class);
                addNativePath.setAccessible(true);
                // Wrapped in a one-element list because addNativePath takes a collection.
                addNativePath.invoke(loader, Collections.singletonList(nativeLibDir));
            }
            return loader;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
