/*
 * Keeps a stable ANDROID_ID, and a user id, by caching it in memory, mirroring it in the
 * "dualaid_phone_info" shared preferences, and storing it in a small XML file named .phoneInfo.cfg
 * in a package-named directory. getAndroidId checks the cache, then preferences, then the file,
 * and finally Settings.Secure. readUserInfoMap parses the file and fills missing entries through
 * synchronizedSpAndFile, and saveUserInfoFile rewrites the whole file. Within getAndroidId only
 * the process whose name equals the package name writes the file; other processes only read it.
 * The static cache and the class-level lock are shared by every caller in one process.
 */
package com.galtenor.kxqp.util.androidid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class UserInfoUtil {
    /**
     * These keys must be non-empty before saveUserInfoFile writes anything; since only "aid" is
     * listed, a missing userId does not block a save.
     */
    public static final String[] userInfoKeys = new String[]{"aid"};
    /**
     * This is a per-process cache where the empty string means not yet resolved; because a null or
     * empty result is stored as well, that result makes the next call repeat the whole lookup.
     */
    public static String cachedAndroidId = "";

    public static String getAndroidId(Context context) {
        logDebug("getAndroidId: start");
        String ret;
        // A non-empty cache short-circuits everything, so later changes to preferences or to the
        // file are not seen in this process.
        if (TextUtils.isEmpty(cachedAndroidId)) {
            ret = getSpValue(context, "aid");
            if (TextUtils.isEmpty(ret)) {
                // Preferences had nothing, so the code decides whether this is the main process,
                // meaning its name equals the package name: "com.example" is main and
                // "com.example:remote" is not. A null process name counts as not main.
                String currProcess = getProcessName(context);
                boolean isMainProcess = context.getPackageName().equals(currProcess);
                logDebug("getAndroidId: " + currProcess);
                logDebug("getAndroidId: isMainProcess = " + isMainProcess);

                // A secondary process only reads: it parses the file with save and syncSp both
                // false, so neither the file nor preferences change. The live setting is the last
                // fallback, and the result is cached and returned here.
                if (!isMainProcess) {
                    File configFile = getConfigFile(context);
                    // Checking exists first keeps readUserInfoMap from creating an empty file
                    // through getOrCreateConfigFile.
                    if (configFile != null && configFile.exists()) {
                        Map<String, String> infoMap = readUserInfoMap(context, false, false);
                        if (infoMap != null) {
                            ret = infoMap.get("aid");
                        }
                    }

                    if (TextUtils.isEmpty(ret)) {
                        ret = readSettingsAndroidId(context);
                    }
                    cachedAndroidId = ret;
                    logDebug("getAndroidId: end");
                    return ret;
                }
            }

            // This branch is reached in the main process with empty preferences. getUserInfoMap
            // with save true parses the file, fills a missing aid from settings, copies the values
            // into preferences, and rewrites the file if a value was missing.
            if (TextUtils.isEmpty(ret)) {
                Map<String, String> map = getUserInfoMap(context, true);
                logDebug("getAndroidId: userInfoMap = " + map);
                if (null != map) {
                    ret = map.get("aid");
                }
            } else {
                // Preferences had a value. If the file is absent, the main process recreates it
                // from that value so other processes can read it.
                File configFile = getConfigFile(context);
                if (configFile != null && !configFile.exists()) {
                    String currProcess = getProcessName(context);
                    boolean isMainProcess = context.getPackageName().equals(currProcess);
                    logDebug("getAndroidId: isMainProcess2 = " + isMainProcess);
                    if (isMainProcess) {
                        // save is false here because the map is saved just below, after aid is set
                        // to the preference value, which then takes priority over anything in the
                        // map.
                        Map<String, String> infoMap = getUserInfoMap(context, false);
                        if (infoMap != null) {
                            infoMap.put("aid", ret);
                            saveUserInfoFile(context, infoMap);
                        }
                    }
                }
            }

            cachedAndroidId = ret;
        } else {
            ret = cachedAndroidId;
        }
        logDebug("getAndroidId: end");
        return ret;
    }

    private static String getSpValue(Context context, String key) {
        String ret = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        // MODE_MULTI_PROCESS, used from API 11, makes getSharedPreferences reload the file when
        // another process changed it, which matters because several processes share these values;
        // older levels use MODE_PRIVATE.
        int mode = sdkVersion < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences sp = context.getSharedPreferences("dualaid_phone_info", mode);
        ret = sp.getString(key, "");
        return ret;
    }

    /**
     * Fills one missing key, and only when defValue is empty, which every call here passes as "".
     * It looks first in preferences, then at a per-key source: ANDROID_ID from settings for "aid",
     * the "uid" entry of the "userInfo" preferences for "userId", and null for any other key. A
     * value found outside preferences is copied into them when syncSp is true. The key is put into
     * the map even when the result is null. Class-level synchronization serializes this with
     * saveUserInfoFile inside one process.
     */
    private static synchronized Map<String, String> synchronizedSpAndFile(Context context, Map<String, String> infoMap, String key, String defValue, boolean syncSp) {
        if (TextUtils.isEmpty(defValue)) {
            String value = getSpValue(context, key);
            logDebug("synchronizedSpAndFile: valueFromSp = " + key + ", value = " + defValue);
            if (TextUtils.isEmpty(value)) {
                switch (key) {
                    case "aid":
                        value = readSettingsAndroidId(context);
                        break;

                    case "userId":
                        int sdkVersion = Build.VERSION.SDK_INT;
                        int mode = sdkVersion < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                        SharedPreferences sp = context.getSharedPreferences("userInfo", mode);
                        value = sp.getString("uid", null);
                        break;

                    default:
                        value = null;
                        break;
                }

                logDebug("synchronizedSpAndFile: value = " + value);

                if (!TextUtils.isEmpty(value) && syncSp)
                    putSpValue(context, key, value);
            }

            infoMap.put(key, value);
        }

        return infoMap;
    }

    public static Map<String, String> getUserInfoMap(Context context, boolean save) {
        // This always syncs preferences, while save decides whether a file with a missing value is
        // rewritten.
        return readUserInfoMap(context, save, true);
    }

    /**
     * Creates the file if it is missing; an empty file is treated as holding no values, so the
     * fallbacks fill them in. save controls whether missing values are written back, and syncSp controls
     * whether they are mirrored into preferences.
     */
    public static Map<String, String> readUserInfoMap(Context context, boolean save, boolean syncSp) {
        // This makes sure the file exists so the FileInputStream below can open it; a newly
        // created file has length 0.
        final File userInfoFile = getOrCreateConfigFile(context);

        XmlPullParserFactory xmlFactory;
        XmlPullParser xmlPullParser;

        Map<String, String> infoMap = new HashMap<>();
        try {
            xmlFactory = XmlPullParserFactory.newInstance();
            xmlPullParser = xmlFactory.newPullParser();

            xmlPullParser.setInput(new FileInputStream(userInfoFile), "utf-8");
            // A zero-length file is not valid XML, so parsing starts at END_DOCUMENT and the map
            // stays empty, leaving both keys to the fallbacks.
            int eventType = userInfoFile.length() > 0 ? xmlPullParser.getEventType() : XmlPullParser.END_DOCUMENT;

            boolean needSave = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        if ("aid".equals(tagName)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so next() moves on to the following element; other tags are
                            // passed over.
                            String androidId = xmlPullParser.nextText();
                            logDebug("getUserInfoMapFromFile: androidId = " + androidId);
                            infoMap.put("aid", androidId);
                        } else if ("userId".equals(tagName)) {
                            String userId = xmlPullParser.nextText();
                            logDebug("getUserInfoMapFromFile: userId = " + userId);
                            infoMap.put("userId", userId);
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }

            // Values found in the file are pushed into preferences when syncSp is set. Missing
            // values are filled in and mark the file as needing a rewrite.
            String toSpAndFile = infoMap.get("aid");
            if (TextUtils.isEmpty(toSpAndFile)) {
                infoMap = synchronizedSpAndFile(context, infoMap, "aid", "", syncSp);
                needSave = true;
            } else if (syncSp) {
                putSpValue(context, "aid", toSpAndFile);
            }
            toSpAndFile = infoMap.get("userId");
            if (TextUtils.isEmpty(toSpAndFile)) {
                infoMap = synchronizedSpAndFile(context, infoMap, "userId", "", syncSp);
                needSave = true;
            } else {
                if (syncSp) {
                    putSpValue(context, "userId", toSpAndFile);
                }
            }

            // needSave only says that some value was missing; saveUserInfoFile still refuses to
            // write while aid is empty.
            if (save && needSave)
                saveUserInfoFile(context, infoMap);
            return infoMap;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null signals a parse or I/O failure, as distinct from an empty map, and getAndroidId
        // checks for it.
        return null;
    }

    private static void putSpValue(Context context, String key, String value) {
        int sdkVersion = Build.VERSION.SDK_INT;
        int mode = sdkVersion < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences sp = context.getSharedPreferences("dualaid_phone_info", mode);
        // commit writes synchronously, so the value is on disk before another process reloads
        // these preferences.
        sp.edit().putString(key, value).commit();
    }

    private static synchronized void saveUserInfoFile(Context context, Map<String, String> infoMap) {
        logDebug("saveValueToUserInfoFile: " + infoMap);
        if (infoMap == null)
            return;

        // The save is aborted when a required key is empty, which leaves any existing file
        // unchanged.
        for (int i = 0; i < userInfoKeys.length; i++) {
            String value = infoMap.get(userInfoKeys[i]);
            logDebug("saveValueToUserInfoFile: " + userInfoKeys[i] + ": " + value);
            if (TextUtils.isEmpty(value)) {
                Log.e("UserInfoUtil", "saveValueToUserInfoFile: \u7f02\u54c4\u76af\u93b8\u56e7\u757e\u9428\u52eb\ufffd\ufffd");
                return;
            }
        }

        File file = getOrCreateConfigFile(context);

        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            // Opening the stream truncates the file, so the whole document is rewritten: a
            // userInfo root holding aid and userId elements, with empty values left out.
            FileOutputStream fos = new FileOutputStream(file);

            xmlSerializer.setOutput(fos, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, "userInfo");

            String androidId = infoMap.get("aid");
            if (!TextUtils.isEmpty(androidId)) {
                xmlSerializer.startTag(null, "aid");
                xmlSerializer.text(androidId);
                xmlSerializer.endTag(null, "aid");
            }

            String userId = infoMap.get("userId");
            if (!TextUtils.isEmpty(userId)) {
                xmlSerializer.startTag(null, "userId");
                xmlSerializer.text(userId);
                xmlSerializer.endTag(null, "userId");
            }

            xmlSerializer.endTag(null, "userInfo");
            xmlSerializer.endDocument();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logDebug(String message) {
        if (AndroidIdHelper.debugEnabled)
            Log.d("UserInfoUtil", "MSG: " + message);
    }

    /**
     * 判断是否挂载SD卡媒介
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns a directory path ending in "/". When external storage is mounted it is a hidden
     * folder named after the package, such as "/sdcard/.com.example/" for a storage root of
     * /sdcard; otherwise it is "/data/data/com.example/".
     */
    public static String getAppDataDir(Context context) {
        String sRootDir = null;
        String packageName = context.getPackageName();
        if (isExternalStorageMounted()) {
            sRootDir = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";
        }
        if (sRootDir == null) {
            sRootDir = "/data/data/" + packageName + "/";
        }
        return sRootDir;
    }

    public static String readSettingsAndroidId(Context context) {
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // This first looks in ActivityManager's running-process list for an entry matching this
        // process's pid.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        // This fallback runs when the list is null or lacks the pid. It runs ps for the pid, skips
        // the header line, and takes the last whitespace-separated column of the next line, so
        // "u0_a5 1234 ... com.example:push" gives "com.example:push". A failure, or output with no
        // second line, returns null.
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec("ps " + pid);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                String line = in.readLine();
                if (line != null) {
                    String arr[] = line.split("\\s+", Integer.MAX_VALUE);
                    return arr[arr.length - 1];
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return null;
    }

    private static File getConfigFile(Context context) {
        String dir = getAppDataDir(context);
        // The file is hidden inside the app data dir, as in "/sdcard/.com.example/.phoneInfo.cfg".
        String fileName = dir + ".phoneInfo.cfg";
        File first = new File(fileName);
        return first;
    }

    private static File getOrCreateConfigFile(Context context) {
        File file = getConfigFile(context);
        // This creates missing parent directories and an empty file, but failures are only logged.
        // The returned File may therefore still not exist, and the FileInputStream in
        // readUserInfoMap then fails into its catch, which returns null.
        if (file != null && !file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }
}
