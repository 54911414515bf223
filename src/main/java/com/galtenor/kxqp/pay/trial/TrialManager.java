/*
 * Asks a remote endpoint for the free-trial status of this install and device, and reports it
 * either synchronously as a list or through a callback on a background thread. requestTrialStatus
 * builds a query string from version, channel, user and device identifiers, sends it through
 * VersionManager, and parses a nested "free" object into status, time and flag. The synchronous
 * path also stores the flag through MembershipManager, while the async path does not.
 * showTrialToast maps a number onto a string resource.
 */
package com.galtenor.kxqp.pay.trial;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrialManager {
    private static TrialManager instance = null;

    private TrialManager() {

    }

    /**
     * Lazily creates the single shared instance, taking the class lock only when none exists yet.
     */
    public static TrialManager getInstance() {
        if (instance == null) {
            synchronized (TrialManager.class) {
                if (instance == null) {
                    instance = new TrialManager();
                }
            }
        }

        return instance;
    }

    /**
     * The value is appended only when its text form is non-empty and not "null". A null Object
     * becomes "null" through String.valueOf and is skipped. The same builder is returned.
     */
    private StringBuilder appendParam(StringBuilder sb, String p, Object v) {
        if (sb != null && !TextUtils.isEmpty(p) && !TextUtils.isEmpty(String.valueOf(v)) && !String.valueOf(v).equalsIgnoreCase("null")) {
            sb.append(p + v);
        }
        return sb;
    }

    /**
     * String form of appendParam. A null, empty or literal "null" value (any case) is dropped, so
     * that parameter is left out of the query.
     */
    private StringBuilder appendStringParam(StringBuilder sb, String p, String v) {
        if (sb != null && !TextUtils.isEmpty(p) && !TextUtils.isEmpty(v) && !v.equalsIgnoreCase("null")) {
            sb.append(p + v);
        }
        return sb;
    }

    /**
     * Synchronous query that also saves the returned flag.
     */
    public List<Integer> queryTrialStatus(Context context) throws Exception {
        return requestTrialStatus(context, true);
    }

    /**
     * Returns an empty list when the response is empty, is an empty JSON object or has no "free"
     * field. Otherwise it returns three entries in the order status, time, flag, with optInt
     * giving 0 for any missing field. Malformed JSON throws to the caller.
     */
    public List<Integer> requestTrialStatus(Context context, boolean bSetFlag) throws Exception {
        List<Integer> value = new ArrayList<Integer>();
        GameUtil gameUtil = GameUtil.getIntance();
        // Both singletons receive the context before their helpers are used below.
        gameUtil.setContext(context);
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(context);

        StringBuilder url = new StringBuilder("https://api.example/apliaytrial.php");

        // An Integer's text is never empty, so this first parameter always supplies the leading
        // "?", and every later parameter starts with "&".
        appendParam(url, "?sdkver=", Integer.valueOf(GameUtil.getOtaVersion(context)));
        // 版本
        appendParam(url, "&vc=", Integer.valueOf(GameUtil.getSelfVersionCode(context)));
        appendStringParam(url, "&vn=", GameUtil.getVersionName(context));
        appendStringParam(url, "&compver=", versionManager.getCompVersion());
        appendStringParam(url, "&mainver=", gameUtil.getCurrentMainVersion());
        // 渠道号
        appendParam(url, "&chid=", Integer.valueOf(GameUtil.getMainChannel(context))); // 主渠道号
        appendParam(url, "&subchid=", Integer.valueOf(GameUtil.getSubChannel(context))); // 子渠道号
        appendStringParam(url, "&uid=", versionManager.getUserId());  // 用户账号
        // Either device id may be null, in which case its parameter is left out.
        appendStringParam(url, "&aid=", PayHelper.getAndroidId(context)); // androidId
        appendStringParam(url, "&im=", PayHelper.getDeviceImei(context)); // 设备号
        appendStringParam(url, "&issl=", "1");
        Log.d("ShareUtil", "url：" + url.toString());

        String result = versionManager.httpRequest(url.toString(), false, 15000, 15000);
        Log.d("ShareUtil", "result:_" + result);
        if (!TextUtils.isEmpty(result)) {
            // For example, {"free":{"status":1,"time":2,"flag":0}} yields [1, 2, 0]. optString
            // returns the text of a nested object too, so "free" may arrive as a string or as an
            // object.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.length() > 0) {
                String free = jsonObject.optString("free");
                if (!TextUtils.isEmpty(free)) {
                    JSONObject jsonObjectFree = new JSONObject(free);
                    int status = jsonObjectFree.optInt("status");
                    int time = jsonObjectFree.optInt("time");
                    int flag = jsonObjectFree.optInt("flag");
                    // Only the synchronous caller persists the flag. checkTrialAsync passes false
                    // here.
                    if (bSetFlag) {
                        MembershipManager.setAlipayFlag(context, flag);
                    }
                    value.add(status);
                    value.add(time);
                    value.add(flag);
                }
            } else {
                Log.d("ShareUtil", "jsonObject is null");
            }
        }
        return value;
    }

    /**
     * The resource name is free_trial_toast_ plus the number, so 2 resolves free_trial_toast_2. A
     * missing resource gives id 0 and nothing is shown.
     */
    public void showTrialToast(Context context, int time) {
        if (time >= 0 || time <= 3) {
            try {
                String resStr = "free_trial_toast_" + time;
                int resId = context.getResources().getIdentifier(resStr, "string", context.getPackageName());
                if (resId > 0) {
                    ToastUtil.show(context, context.getString(resId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default no-op methods let callers override only the outcome they need.
     */
    public static class TrialCallback {
        public void onResult(int time) {
        }

        public void onError() {
        }
    }

    /**
     * Runs requestTrialStatus on a new thread without saving the flag, so both callbacks fire on
     * that thread, not the caller's. Index 2 holds the flag value from the response, and that is
     * what onResult receives. An empty list makes get(2) throw, which is caught and reported
     * through onError.
     */
    public void checkTrialAsync(final Context context, final TrialCallback callback) {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(context);
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Integer> list = TrialManager.this.getInstance().requestTrialStatus(context, false);
                    int time = list.get(2);
                    if (callback != null) {
                        callback.onResult(time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }
        }.start();
    }
}
