/*
 * Gathers device identifiers, reverses a repeated-XOR encoding, keeps VIP price strings in one
 * shared preferences file, and finds an existing purchase by walking sku lists held on
 * PayNavActivity. saveVipPriceData and getVipPriceData use the same file and key, so a saved value
 * is what the getter later returns. The two purchase lookups query the billing querier only when
 * no purchase was passed in.
 */
package com.galtenor.kxqp.pay.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.galtenor.kxqp.ui.PayNavActivity;
import com.galtenor.kxqp.util.billing.BillingQuerier;
import com.galtenor.kxqp.util.billing.Purchase;

public class PayHelper {
    private static String signType = "RSA2";
    private static String signAlgorithm = "SHA256WithRSA";
    private static char[] base62Chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * A null context gives null instead of failing. Otherwise the id is read from the secure
     * settings table.
     */
    public static String getAndroidId(Context context) {
        if (context != null) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            return null;
        }
    }

    /**
     * Before Android O the id comes from getDeviceId. From O on, getImei is tried first, with
     * getMeid as the fallback when it is empty. Any exception, such as a SecurityException or a
     * null context, is printed and leaves the result null, so callers must accept null.
     */
    public static String getDeviceImei(Context context) {
        String deviceIMEI = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                deviceIMEI = tm.getDeviceId();
            } else {
                deviceIMEI = tm.getImei();
                if (TextUtils.isEmpty(deviceIMEI)) {
                    deviceIMEI = tm.getMeid();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceIMEI;
    }

    // XORs the Base64-decoded data with every key byte in turn, then returns it as UTF-8 text or Base64
    public static String xorDecode(String str, String key, String type) {
        try {
            byte[] keys = key.getBytes("utf-8");
            byte[] datas = Base64.decode(str, Base64.DEFAULT);
            // XOR is associative, so applying each key byte in turn equals one pass with the XOR
            // of all key bytes. For key "ab", 0x61 ^ 0x62 = 0x03, so every data byte is flipped by
            // 0x03, and calling again with the same key reverses the encoding.
            for (int i = 0; i < keys.length; i++) {
                byte b = keys[i];
                for (int j = 0; j < datas.length; j++) {
                    datas[j] ^= b;
                }
            }
            // Only "utf-8" and "base64" are recognised, in any letter case. Any other type, a null
            // type or key, or input that is not valid Base64 ends in null.
            if (type.equalsIgnoreCase("utf-8")) {
                return new String(datas, "utf-8");
            } else if (type.equalsIgnoreCase("base64")) {
                return Base64.encodeToString(datas, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVipPriceData(Context context) {
        if (context == null) {
            return "";
        }
        // Before Honeycomb the file opens as private. From Honeycomb on, MODE_MULTI_PROCESS is
        // used so values written by another process of the app are reread. A missing key gives an
        // empty string.
        int mode = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences sp = context.getSharedPreferences("alipay", mode);
        return sp.getString("vip_price_data", "");
    }

    public static String getVipPrice(Context context) {
        if (context == null) {
            return "";
        }
        int mode = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences sp = context.getSharedPreferences("alipay", mode);
        return sp.getString("vip_price", "");
    }

    public static void saveVipPriceData(Context context, String priceData) {
        if (context != null) {
            int mode = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
            SharedPreferences sp = context.getSharedPreferences("alipay", mode);
            // commit writes synchronously and its boolean result is ignored. A null context skips
            // the save without notice.
            sp.edit().putString("vip_price_data", priceData).commit();
        }
    }

    public static Purchase queryPrimaryPurchase(BillingQuerier billingQuerier, Purchase purchase) {
        // A purchase passed in is returned untouched. Only a null one triggers the lookup over the
        // yearly sku history in list order, and null comes back if no sku has a purchase.
        if (purchase == null) {
            // returns the first purchase found for any sku in the list
            for (int i = 0; i < PayNavActivity.yearSkuHistory.size(); i++) {
                purchase = billingQuerier.getPurchase(PayNavActivity.yearSkuHistory.get(i));
                if (purchase != null) {
                    return purchase;
                }
            }
        }
        return purchase;
    }

    public static Purchase querySecondaryPurchase(BillingQuerier billingQuerier, Purchase purchase) {
        // Same lookup as queryPrimaryPurchase, but over the monthly sku history.
        if (purchase == null) {
            // returns the first purchase found for any sku in the list
            for (int i = 0; i < PayNavActivity.monthSkuHistory.size(); i++) {
                purchase = billingQuerier.getPurchase(PayNavActivity.monthSkuHistory.get(i));
                if (purchase != null) {
                    return purchase;
                }
            }
        }
        return purchase;
    }


}
