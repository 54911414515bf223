/*
 * Reads this app's version code from PackageManager and asks a remote endpoint over
 * HttpURLConnection whether a newer build exists. The reply is saved through SpManager. A single
 * instance keeps the application context, so it does not hold on to an Activity. checkNewVersion
 * blocks on network I/O with 15 s connect and read timeouts, so it must run off the main thread;
 * Android throws NetworkOnMainThreadException there.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.config.SpManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {
    /**
     * Created by the first getInstance call; later calls ignore their context argument.
     */
    private static VersionChecker instance = null;
    private Context context;
    public static String versionCheckUrl = "https://server.example/chkversion.php";
    public static int checkMode = 1;
    private static String cachedKey = null;

    private VersionChecker(Context context) {
        this.context = context.getApplicationContext();
    }


    public static VersionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new VersionChecker(context);
        }
        return instance;
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        // Stays -1 if the app's own package can't be found.
        int versionCode = -1;
        try {
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Asks the version server whether a newer version of this app is out, and keeps its answer
     * ({"versionCode":n,"update":0|1}) in pl_version_config. 1: newer, 0: this is the newest,
     * -1: no answer.
     */
    public int checkNewVersion() {
        String url = versionCheckUrl;
        // A server on this machine, named by the server setting, answers plain http.
        if (GameUtil.getServerDomain(context).contains(":")) {
            url = url.replaceFirst("(?i)^https:", "http:");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "?vc=" + getVersionCode()
                    + "&pkg=" + context.getPackageName()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A non-200 reply returns before anything is read or stored, so earlier saved values
            // stay.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws here and ends in -1 below, with nothing
            // saved.
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            // Any value other than 1, including a missing field, counts as not newer; a missing
            // versionCode is saved as 0.
            boolean newer = answer.optInt("update", 0) == 1;
            SpManager.putInt2(context, "pl_version_config", "pl_version_code", answer.optInt("versionCode", 0));
            SpManager.putBoolean2(context, "pl_version_config", "pl_has_new_version", newer);
            return newer ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }



}
