/*
 * Performs a one-time cleanup of login plugin folders under each space's gameplugins directory.
 * restoreLoginPlugins checks a sundry_config flag that defaults to true and walks every space
 * index from 0 to the current one. For each shared login package folder that is neither in that
 * space's configured app list nor covered by an arm64 APK, it records the package through PlatSdk
 * and deletes the folder. The flag is then set to false, so later calls do nothing.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.common.UninstallManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 还原功能类
 */

public class RestoreUtils {
    /**
     * Created lazily on the first getInstance, without locking.
     */
    private static RestoreUtils instance;

    private RestoreUtils() {
    }

    public static RestoreUtils getInstance() {
        if (instance == null) {
            instance = new RestoreUtils();
        }
        return instance;
    }

    /**
     * 还原登陆插件
     */
    public void restoreLoginPlugins(Context context) {
        boolean needRestoreLg = SpManager.getBoolean(context, "sundry_config", "key_restore_lg", true);
        if (needRestoreLg && GameUtil.isEnabled()) {
            GameUtil.getIntance().attachContext(context);
            final int currentIndex = PlatSdk.getCurrentIndex(context);
            // Index 0 uses the base folder itself and other indexes a numbered subfolder: index 2
            // gives /data/data/<package>/gameplugins/2/. A negative current index skips the loop,
            // but the flag is still cleared.
            for (int index = 0; index <= currentIndex; index++) {
                final String basePrefix = "/data/data/" + context.getPackageName() + "/gameplugins/";
                final String suffix = index > 0 ? index + "/" : "";
                // The app list configured for this space index; a login package found in it is
                // kept.
                ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppListFromConfig(-1, index, true);
                if (new File(basePrefix + suffix).exists()) {
                    for (String pkg : GameUtil.ALL_SHARE_PACKAGES) {
                        File loginPkgDir = new File(basePrefix + suffix + pkg + "/");
                        Log.d("RestoreUtils", "loginPkgDir = " + loginPkgDir.getAbsolutePath());
                        if (loginPkgDir.exists()) {
                            boolean exists = false;
                            for (GaltenorAppInfo info : list) {
                                if (pkg.equals(info.getAppPackageName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            Log.d("RestoreUtils", "exists = " + exists);
                            // Deletion needs both conditions: the package is absent from the list
                            // and has no arm64 APK.
                            if (!exists && !Arm64UpdateHelper.hasArm64Apk(context, pkg)) {
                                Log.d("RestoreUtils", "removeErrorLoginSdk: delete");
                                PlatSdk.getInstance().cacheAppInSpace(context, pkg, 0, index);
                                UninstallManager.deleteRecursively(loginPkgDir);
                            }
                        }
                    }
                }
            }
            // 还原完成, 标记为false, 不再执行该操作
            SpManager.putBoolean2(context, "sundry_config", "key_restore_lg", false);
        }
    }
}
