/*
 * Looks up a view ID by resource name in the app's package, logging an error and returning 0 when
 * it does not exist.
 */
package com.galtenor.kxqp.ads.admob;

import android.content.Context;
import android.util.Log;

public class ResourceUtil {
    public static int getResourceId(Context context, String viewName) {
        int resourcesId = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
        if (0 == resourcesId) {
            Log.e("ResUtil", "view id  not exist:" + viewName);
        }
        return resourcesId;
    }
}
