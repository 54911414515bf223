/*
 * Each lookup passes the resource type and the context's own package name to
 * Resources.getIdentifier, so callers need only the entry name.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;

/**
 * 按名称查找资源 id, 不存在时为 0.
 */
public class ObtainData {
    public static int idOfLayout(String name, Context context) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int idOfId(String name, Context context) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
