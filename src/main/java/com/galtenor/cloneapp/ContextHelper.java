/*
 * Wraps a Context and forwards system-service, package-name and package-manager lookups to it, so
 * subclasses can call these as their own methods.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextHelper {

    private Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    public Object getSystemService(String service) {
        return context.getSystemService(service);
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
