/*
 * Reads the ad configuration stored as JSON strings in the adSwitcher preferences and turns it
 * into plain Java lists. getFactoryData parses the "ad" array into one map per entry.
 * getOrderAdsFactory picks one provider-order string from the "order" object by ad type and splits
 * it into integers. Both return an empty list when the key is missing or empty, and keep whatever
 * was parsed before a JSON error.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告配置 (VersionManager 从服务器配置写入 adSwitcher): "ad" 为广告工厂列表 {con, jn, jf},
 * "order" 为各广告位的提供商请求顺序 {blcon, iccon, slcon}, 如 "8,9".
 */
public class FactoryData {
    private static final String TAG = "FactoryData";
    private static final String KEY_AD = "ad";
    private static final String KEY_ORDER = "order";

    private static SharedPreferences prefs(Context context) {
        // From API 11, MODE_MULTI_PROCESS lets reads see writes made by another process.
        return context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    /**
     * 配置的广告工厂: 每项的 "con" 为提供商 id, "jn" 为 jar 名, "jf" 为工厂类名.
     */
    public static ArrayList<HashMap<String, String>> getFactoryData(boolean debug, Context context) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String data = prefs(context).getString(KEY_AD, null);
        if (TextUtils.isEmpty(data)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Absent keys are stored as null values, so each caller must check every value.
                map.put("con", object.optString("con", null));
                map.put("jn", object.optString("jn", null));
                map.put("jf", object.optString("jf", null));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (debug) {
            Log.d(TAG, "factory data: " + list);
        }
        return list;
    }

    /** 横幅广告的提供商顺序 */
    public static ArrayList<Integer> getOrderAdsFactory(boolean debug, Context context) {
        return getOrderAdsFactory(debug, context, AdsFactory.ADTYPE_BANNER);
    }

    /**
     * 按广告类型的提供商顺序: 开屏 (ADTYPE_SPLASH) 读 slcon, 图标 (ADTYPE_ICON) 读 iccon, 其余读 blcon.
     */
    public static ArrayList<Integer> getOrderAdsFactory(boolean debug, Context context, int adType) {
        ArrayList<Integer> order = new ArrayList<Integer>();
        // For example, ADTYPE_SPLASH reads "slcon" and ADTYPE_ICON reads "iccon". Every other
        // type, native and list ads included, falls back to "blcon".
        String key = adType == AdsFactory.ADTYPE_SPLASH ? "slcon" : adType == AdsFactory.ADTYPE_ICON ? "iccon" : "blcon";
        String data = prefs(context).getString(KEY_ORDER, null);
        if (TextUtils.isEmpty(data)) {
            return order;
        }
        try {
            // Splitting on runs of non-digits accepts any separator. "8,9" gives 8 and 9, and " 8,
            // 9" gives an empty first piece, which the check below skips. A missing key yields "",
            // which gives no ids.
            for (String id : new JSONObject(data).optString(key).split("\\D+")) {
                if (!id.isEmpty()) {
                    order.add(Integer.valueOf(id));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (debug) {
            Log.d(TAG, key + " order: " + order);
        }
        return order;
    }
}
