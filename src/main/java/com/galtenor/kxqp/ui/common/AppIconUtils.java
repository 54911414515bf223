/*
 * Resolves a Bitmap icon for an app by trying sources in a fixed order. It first uses the bitmap
 * already held by the GaltenorAppInfo. Next it tries iconPath, which is a file on disk or, if no
 * such file exists, a name handed to ResourceHelper. Then it asks PackageManager for the installed
 * package's icon or the icon in the archive at path, and last it uses the default_icon drawable of
 * the context's own package. Each failed step logs and falls through to the next.
 */
package com.galtenor.kxqp.ui.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.io.File;

public class AppIconUtils {

    /**
     * Returns null when context or appInfo is null. Otherwise a bitmap cached on appInfo wins, and
     * loadAppIcon runs only when none is set.
     */
    public static Bitmap getAppIcon(GaltenorAppInfo appInfo, Context context) {
        Bitmap appIcon = null;
        if (context == null || appInfo == null) {
            return appIcon;
        }
        appIcon = appInfo.getAppIcon();
        if (appIcon != null){
            return appIcon;
        }

        appIcon = loadAppIcon(appInfo.getIconPath(), appInfo.getAppPackageName(), appInfo.getPath(), context);
        return appIcon;
    }

    public static Bitmap loadAppIcon(String iconPath, String packageName, String path, Context context) {
        Bitmap icon = null;

        try {
            if (!TextUtils.isEmpty(iconPath)) {
                // A path with no file behind it is treated as a resource name rather than as an
                // error.
                if (!(new File(iconPath)).exists()) {
                    icon = ResourceHelper.loadBitmap(context, iconPath);
                    if(icon == null){
                        // Throwing on a null bitmap sends control to the catch below, so the
                        // PackageManager step is tried next instead of returning null.
                        throw new NullPointerException();
                    }
                    return icon;
                }
                Log.d("StoreUtil", "ZMKJTEST getAppIcon iconPath exits");
                icon = BitmapFactory.decodeFile(iconPath);
                if(icon == null){
                    throw new NullPointerException();
                }
                return icon;
            }
        } catch (Exception e) {
            Log.e("StoreUtil", "getAppIcon exception: " + e.getMessage());
        }

        try {
            Object object;
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for an uninstalled package; that case
            // falls back to the archive at path.
            try {
                object = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                object = null;
            }
            if(object == null){
                object = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            }
            // If the package is not installed and the archive gives no info, object is null and
            // dereferencing it throws into the catch, which leads to the default icon.
            ApplicationInfo appInfo = ((PackageInfo)object).applicationInfo;
            Drawable d = appInfo.loadIcon(pm);
            Bitmap bitmap = GameUtil.drawableToBitmap(d);
            if(bitmap == null){
                throw new NullPointerException();
            }
            return bitmap;
        } catch (Exception e) {
            Log.e("StoreUtil", "getAppIcon: " + e);
        }

        // 回退到默认图标
        int defaultIconId = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), defaultIconId);
    }
}
