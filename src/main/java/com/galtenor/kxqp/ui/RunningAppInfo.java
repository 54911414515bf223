/*
 * Plain mutable holder for one row of the running-app list. Each setter stores its value as given
 * and each getter returns it unchanged, with no checks, so a null name or icon and a zero memory
 * pass straight through to whatever displays the row.
 */
package com.galtenor.kxqp.ui;

import android.graphics.drawable.Drawable;

/**
 * One running clone in the task manager: package, space, memory in MB, icon and label.
 */
public class RunningAppInfo {
    private String packageName;
    private int userId;
    /**
     * Memory use in megabytes, kept as a float and never rounded here; the display decides how
     * many decimals to show.
     */
    private float memory;
    private Drawable icon;
    private String appName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public float getMemory() {
        return memory;
    }

    public void setMemory(float memory) {
        this.memory = memory;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
