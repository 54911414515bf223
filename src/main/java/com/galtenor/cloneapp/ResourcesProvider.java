/*
 * Loads a second Resources object from a plugin archive once per process and routes resource ids
 * between it and the application's resources. initResources caches the application's resources,
 * locates the archive, reads its package name and builds a ResourcesProvider over an AssetManager
 * created by reflection. The static getters return the application's resources. The instance
 * methods serve ids in their own range and forward the rest with bit 0x40000000 set.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Resources backed by the asset path of a jar ending in "skall.jar", found through the class
 * loader of com.galtenor.cloneapp.PlatSdk. Lookups it cannot serve go to the application's own
 * resources.
 */
public class ResourcesProvider extends Resources {
    private static Resources pluginResources = null;
    private static Resources appResources = null;
    private static boolean initialized = false;
    private static String pkgName;
    private static Context appContext = null; 

    private ResourcesProvider(String pkgName, AssetManager assetManager, DisplayMetrics metrics, Configuration config) {
        super(assetManager, metrics, config);
        this.pkgName = pkgName;
    }

    private static synchronized void initResources(Context context) {
        appContext = context;
        // Returns early once either field is set. appResources is set before the archive search,
        // so a failed plugin load is not retried, though appContext is still updated.
        if (appResources != null || pluginResources != null) {
            return;
        }

        appResources = context.getApplicationContext().getResources();
        try {
            Class GameBroadCastRInvoker = Class.forName("com.galtenor.cloneapp.PlatSdk");
            ClassLoader classLoader = GameBroadCastRInvoker.getClassLoader();
            Enumeration<URL> enumeration = classLoader.getResources("AndroidManifest.xml");
            if(enumeration != null && enumeration.hasMoreElements()) {
                
            } else {
                // When getResources finds nothing, the single URL from getResource is wrapped into
                // an enumeration instead.
                URL url = classLoader.getResource("AndroidManifest.xml");
                if(url != null) {
                    ArrayList<URL> list = new ArrayList<URL>();
                    list.add(url);
                    enumeration = Collections.enumeration(list);
                }
            }
            String fileName = null;
            // Takes the first jar whose file name ends with "skall.jar". URLs that are not jar
            // URLs fail the cast and are skipped.
            while (enumeration.hasMoreElements()) {
                URL url = enumeration.nextElement();
                if(url == null) continue;
                try {
                    URLConnection connection = url.openConnection();
                    JarURLConnection jarConnection = (JarURLConnection)connection;
                    jarConnection.getJarEntry();
                    String name = jarConnection.getJarFile().getName();
                    if(name.endsWith("skall.jar")) {
                        fileName= name;
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Any exception from here on is printed and leaves pluginResources null.
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(fileName,
                    PackageManager.GET_ACTIVITIES);
            String packageName = info.applicationInfo.packageName;

            // AssetManager's constructor and addAssetPath are hidden from the public SDK, hence
            // the reflection.
            AssetManager assetManager = (AssetManager) AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, fileName);
            // Shares the application's display metrics and configuration, so qualifier selection
            // matches the app.
            pluginResources = new ResourcesProvider(packageName, assetManager, appResources.getDisplayMetrics(), appResources.getConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getPlatformResources apart from the message: it returns the application's resources,
     * not the plugin's, and throws when they are still null after init.
     */
    public static Resources requirePlatformResources(Context context) {
        ResourcesProvider.initResources(context);
        if (appResources == null) {
            throw new RuntimeException("PlatformResources not inited2");
        }
        return appResources;
    }

    /** Ids served by this instance; all others are forwarded to the platform resources. */
    private boolean isPluginResId(int id) {
        // Worked example: 0x01040000 has none of the bits in 0x70000000, and 0x7f020005 has bit
        // 0x40000000, so both are served here. 0x3f020005 matches neither test, so it is forwarded
        // as 0x7f020005.
        return isHostResId(id) || (id & 0x40000000) > 0;
    }

    private boolean isHostResId(int id) {
        return (id & 0x70000000) == 0;
    }

    private int toPluginResId(int id) {
        return id | 0x40000000;
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        if (isPluginResId(id)) {
            return super.getColor(id);
        }
        return requirePlatformResources(appContext).getColor(toPluginResId(id));
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // Searches the archive's package first and ignores defPackage. On a miss, the
        // application's id is masked with 0x3fffffff, so 0x7f020005 becomes 0x3f020005, which the
        // getters above forward back as 0x7f020005.
        int identifier = super.getIdentifier(name, defType, pkgName);
        if (identifier <= 0) {
            return requirePlatformResources(appContext).getIdentifier(name, defType, defPackage) & 0x3fffffff;
        }
        return identifier;
    }

    @Override
    public Drawable getDrawable(int id) {
        if (isPluginResId(id)) {
            return super.getDrawable(id);
        }
        return requirePlatformResources(appContext).getDrawable(toPluginResId(id));
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // No id routing here, unlike getColor and getDrawable.
        return super.getText(id);
    }

    public static Resources getPlatformResources(Context context) {
        ResourcesProvider.initResources(context);
        if (appResources == null) {
            throw new RuntimeException("PlatformResources not inited1");
        }
        return appResources;
    }
}
