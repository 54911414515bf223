package com.galtenor.cloneapp;

import android.content.Context;

/**
 * What the platform calls on the app's side of the virtual space.
 */
public interface IPlatSdk {
    /**
     * Called with a context; the other methods take no context.
     */
    void sdkInit(Context context);

    void sdkExit();

    void removeApp(String packageName);

    boolean isVmRunnable(String packageName);

    boolean startApp(String packageName);

    /**
     * Takes an app name, while the other methods take a package name.
     */
    boolean makeAppCache(String appName);
}
