/*
 * Maps the current device to shortcut-permission behaviour using a key built from brand and model.
 * getModelPermissionType looks the key up in two fixed model lists. getPermissionInfo reads the
 * vendor settings package and activity for a key from an embedded JSON table. isActivityExist
 * checks with PackageManager that such an activity resolves; NoticeUtil calls it before launching.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.holder.ConfigHolder;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理“允许创建桌面快捷方式”权限的工具类
 */

public class ShortcutPermissionUtil {
    /**
     * Device keys for type 0; each entry must exactly match the lower-cased, space-free
     * brand_model key.
     */
    public static final String[] permissionModelsFirst = {
            "vivo_vivox5max+", // vivo X5Max+
            "oppo_a31c",       // oppo A31C
    };

    /**
     * Device keys for type 1.
     */
    public static final String[] permissionModelsSecond = {
            "vivo_vivox3f",     // vivo X3F
            "oppo_oppor7",      // oppo R7
            "oppo_oppor9",      // oppo R9
            "smartisan_od103",  // smartisan OD103
    };

    /**
     * Each device key has two entries, key_permissionPkgName and key_permissionActivity; the text
     * is parsed anew on every getPermissionInfo call.
     */
    private static String permissionConfigJson = "{\n" +
            "    \"oppo_oppor11_permissionActivity\": \"com.oppo.launcher.shortcut.ShortcutSettingsActivity\",\n" +
            "    \"oppo_oppor11_permissionPkgName\": \"com.oppo.launcher\",\n" +
            "    \"vivo_vivox7_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n" +
            "    \"vivo_vivox7_permissionPkgName\": \"com.bbk.launcher2\",\n" +
            "    \"vivo_vivox9s_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n" +
            "    \"vivo_vivox9s_permissionPkgName\": \"com.bbk.launcher2\",\n" +
            "     \"vivo_vivoy51a_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n" +
            "    \"vivo_vivoy51a_permissionPkgName\": \"com.bbk.launcher2\"\n" +
            "}";
    private static String pkgNameSuffix = "permissionPkgName";
    private static String activitySuffix = "permissionActivity";

    /**
     * 获取当前设备和“允许创建桌面快捷方式”权限的弹窗类型
     * 具体对应关系如下：
     * Map
     * |-- 0
     * |   |-- model1
     * |   |-- model2
     * |   |-- model3
     * |
     * |-- 1
     * |   |-- model4
     * |   |-- model5
     * |   |-- model6
     *
     * @return 0或1, 其他设备为-1
     */
    public static int getModelPermissionType() {
        List<String> M1 = Arrays.asList(permissionModelsFirst);
        List<String> M2 = Arrays.asList(permissionModelsSecond);
        int type = -1;
        GameUtil gameUtil = GameUtil.getIntance();
        String brand = gameUtil.getBrand();
        String model = gameUtil.getModel();
        // Same key as in NoticeUtil: brand "vivo" with model "vivo X3F" gives "vivo_vivox3f",
        // which is in the second list, so the result is 1.
        String deviceInfo = (brand + "_" + model).toString().trim().toLowerCase().replace(" ", "");
        if (M1.contains(deviceInfo)) {
            type = 0;
        } else if(M2.contains(deviceInfo)){
            type = 1;
        }
        return type;
    }

    /**
     * 获取厂商特有的权限设置界面的Activity和包名
     *
     * @return activity=com.oppo.launcher.shortcut.ShortcutSettingsActivity/pkg=com.oppo.launcher
     */
    public static ConfigHolder getPermissionInfo(String model) {
        ConfigHolder verifyBean = null;
        // The contains test runs on the raw JSON text, so a key that is only part of a listed one
        // also passes. optString then returns empty strings, and the holder carries only the name.
        if (!TextUtils.isEmpty(model) &&
                permissionConfigJson.contains(model)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(permissionConfigJson);
                String packageName = jsonObject.optString(model + "_" + pkgNameSuffix);
                String activityName = jsonObject.optString(model + "_" + activitySuffix);
                // value receives the package name and extra the activity class, the order
                // NoticeUtil uses to build its ComponentName.
                verifyBean = new ConfigHolder();
                if (!TextUtils.isEmpty(packageName)) {
                    verifyBean.setValue(packageName);
                }
                if (!TextUtils.isEmpty(activityName)) {
                    verifyBean.setExtra(activityName);
                }
                verifyBean.setName(model);
            } catch (JSONException e) {
                e.printStackTrace();
                verifyBean = null;
            }
        }
        return verifyBean;
    }

    /**
     * 检查activity是否存在
     *
     * @param context 上下文参数
     * @param pkgName 包名
     * @param cls     类名
     */
    public static boolean isActivityExist(Context context, String pkgName, String cls) {
        boolean result = false;
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            Intent t = new Intent();
            t.setClassName(pkgName, cls);
            // With an explicit class name, resolveActivityInfo returns null when the package or
            // activity is not installed; any exception also yields false.
            ActivityInfo rInfo = t.resolveActivityInfo(packageManager, t.getFlags());
            if (rInfo != null) {
                Log.v("PhoneUtil", "isExitstActivityInPkg:exist " + cls);
                result = true;
            }
        } catch (Exception e) {
            Log.e("PhoneUtil", "exception = " + e.getMessage());
        }
        return result;
    }
}
