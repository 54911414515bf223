/*
 * Holds the statistics module's logging, config and network helpers as static methods over
 * process-wide state. log writes to logcat only while debug is set, and appends to logFile
 * whenever one is set, whatever debug says. getNetworkType classifies the active connection with
 * ConnectivityManager and, for non-wifi links, with the system default proxy through canUseProxy.
 */
package com.galtenor.staticslio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.utils.CommonUtils;

import java.io.File;
import java.io.FileWriter;

/**
 * 统计模块的日志与网络工具。网络类型：-1 无网络，0 移动网络，1 wifi，2 wap（移动网络且有代理）。
 */
public class NetworkHelper {

    private static boolean debug = false;
    /** 日志另写入此文件，为 null 时不写 */
    private static File logFile;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void setLogFile(File file) {
        logFile = file;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
        // Read once into a local, so a concurrent setLogFile(null) cannot change it between the
        // check and the write.
        File file = logFile;
        if (file != null) {
            try {
                // Each call opens the file in append mode and adds one line of millis, tag and
                // message; any failure is only reported to logcat.
                FileWriter writer = new FileWriter(file, true);
                writer.write(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
                writer.close();
            } catch (Exception e) {
                Log.e(tag, "log file: " + e);
            }
        }
    }

    public static void logD(String tag, String msg) {
        log(tag, msg);
    }

    public static void logException(Exception e) {
        log("staticslio", Log.getStackTraceString(e));
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static String getValue(Context context, String key) {
        return CommonUtils.getConfigValue(context, key);
    }

    /** id 的模式位，1073741824 表示实时数据 */
    public static int getIdType(int id) {
        return id & BaseBean.MODE_MASK;
    }

    /** 广告控制规则最近一次取回的时间，没有取回过时为 0 */
    public static long getBackTime(Context context) {
        // Missing preferences or a missing key give the 0 default.
        return context.getSharedPreferences("adv_sp_" + context.getPackageName(), Context.MODE_PRIVATE)
                .getLong("ctrl_last_adv_time", 0L);
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = null;
        // A missing service or a thrown exception leaves info null, which is reported as -1, the
        // same as a disconnected network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            logException(e);
        }
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Every connected non-wifi type lands here: 2 when a default proxy host and a positive
        // port exist, otherwise 0.
        return canUseProxy(context) ? 2 : 0;
    }

    public static boolean canUseProxy(Context context) {
        // Both parts are required; android.net.Proxy reports -1 as the port when no proxy is set,
        // so that case is false.
        return !isEmpty(getProxyHost(context)) && getProxyPort(context) > 0;
    }

    @SuppressWarnings("deprecation")
    public static String getProxyHost(Context context) {
        return android.net.Proxy.getDefaultHost();
    }

    @SuppressWarnings("deprecation")
    public static int getProxyPort(Context context) {
        return android.net.Proxy.getDefaultPort();
    }
}
