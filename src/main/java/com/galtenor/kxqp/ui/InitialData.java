/*
 * Builds the launcher's list of cloned apps from XML list files under the resource directories,
 * and copies helper jars from assets and adds them to the class loader. One shared instance holds
 * the context, a cache of entries read from cache_list.config when it is built, and flags for a
 * background reinstall. getMergedAppList and its wrappers call getAppListFromConfig, which picks
 * app_list.config or app_list<uid>.config and passes it to parseAppListConfig; that method filters
 * entries, resolves icons, drops duplicates, orders the result by a saved priority and may start a
 * reinstall thread. sortByAppOrder and reorderApps keep the arm64 order in preferences, while
 * ensureJarLoaded and installShareJar keep a jar in .platformcache in step with version numbers
 * before registering it through HackUtil.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.cloneapp.GameDetail;
import com.galtenor.cloneapp.GameJNI;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.callback.JarCopyCallback;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.ReflectUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InitialData {

    /**
     * The single shared instance. Whichever of getActivityInstance or getInstance runs first
     * creates it, and the argument of every later call is ignored.
     */
    private static InitialData instance;
    private Context context;
    private Activity activity;
    /**
     * Static value read from the "extractInfo" preferences when the instance is built from an
     * Activity; it stays true when no value was saved.
     */
    private static boolean gameCenterFirstStart = true;
    private boolean ready = false;
    /**
     * Set to true at the start of each parseAppListConfig call and back to false only when that
     * call returns a non-empty list, so it reflects only the most recent parse.
     */
    private boolean shortcutEmpty = true;
    private long startTime = 0;
    /**
     * reinstalling and reinstallUids track a running reinstall thread. reinstallUids keeps one bit
     * per uid, so uid 0 is bit value 1 and uid 2 is bit value 4.
     */
    private boolean reinstalling = false;
    private int reinstallUids = 0;
    /**
     * One entry of cache_list.config. loadCacheListConfig creates it, and parseAppListConfig uses
     * its iconPath as a fallback icon source.
     */
    class GameEntry {
        public String lib;
        public String name;
        public int version;
        public String versionName;
        public String iconPath;
        public int flag;

        public GameEntry(String lib, String name, int version, String versionName, String iconPath, int flag) {
            this.lib = lib;
            this.name = name;
            this.version = version;
            this.versionName = versionName;
            this.iconPath = iconPath;
            this.flag = flag;
        }
    }

    /**
     * Keeps loadCacheListConfig from starting again while it is still filling configs.
     */
    private boolean loadingConfig = false;
    /**
     * Entries from cache_list.config keyed by their glib attribute; a later entry with the same
     * glib replaces an earlier one. parseAppListConfig removes a key when that app's icon
     * attribute is the number 0.
     */
    private Map<String, GameEntry> configs = new HashMap<String, GameEntry>();

    /**
     * The Activity serves as both activity and context, so the instanceof Activity checks in
     * parseAppListConfig pass and missing plugin packages can be queued for reinstall.
     */
    private InitialData(Activity activity) {
        this.activity = activity;
        this.context = activity;
        GameUtil.getIntance().attachContext(this.activity);
        if(this.activity != null) {
            // Multi-process mode on Honeycomb and later makes the preference file re-read values
            // written by other processes.
            gameCenterFirstStart = this.activity.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getBoolean("gameCenterFirstStart", true);
        }
        startTime = System.currentTimeMillis();
        // Fills configs at construction, so the icon fallback in parseAppListConfig has cache
        // entries before any list is parsed.
        loadCacheListConfig();
    }

    private InitialData(Context context) {
        // Here activity stays null and only context is set; the Activity-only branches of
        // parseAppListConfig run only when the given Context is itself an Activity.
        this.context = context;
        GameUtil.getIntance().attachContext(this.context);
        if(this.activity != null) {
            gameCenterFirstStart = this.context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getBoolean("gameCenterFirstStart", true);
        }
        startTime = System.currentTimeMillis();
        loadCacheListConfig();
    }

    /**
     * Synchronized on the class, so two threads cannot build two instances; the first caller's
     * argument decides whether activity is set.
     */
    synchronized public static InitialData getActivityInstance(Activity activity) {
        if (instance == null) {
            instance = new InitialData(activity);
        }
        return instance;
    }

    synchronized public static InitialData getInstance(Context context) {
        if (instance == null) {
            instance = new InitialData(context);
        }
        return instance;
    }
    /**
     * When external storage is mounted this returns a hidden folder, "<external>/.<dirName>/",
     * where dirName comes from VersionManager. Otherwise it returns "/data/data/<package>/".
     * Either way the path ends with '/'.
     */
    public static String getAppDirPath(Context context) {
        String str_deviceID = context.getPackageName();
        String str_appDirpath = "";
        String str_external = Environment.getExternalStorageState();
        if (str_external.equals(Environment.MEDIA_MOUNTED)) {
            str_appDirpath = Environment.getExternalStorageDirectory()
                    .toString()
                    + "/."
                    + VersionManager.getInstance().getPackageDirName() + "/";
        } else {
            str_appDirpath = "/data/data/" + str_deviceID + "/";
        }

        return str_appDirpath;
    }

    public int getComponentVersion(String component) {
        // The key is built from the capitalized name, e.g. "plugin" gives "PluginVersion". A
        // missing key reads as 0 from Bundle.getInt. Any exception, such as the app having no
        // meta-data, is logged and also gives 0.
        String capitalizedComponent = capitalize(component);
        int version = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String key = capitalizedComponent+"Version";
            version = appInfo.metaData.getInt(key);
        } catch (Exception e) {
            Log.d("InitialData", "getCompVersion e:"+e);
        }
        return version;
    }

    /**
     * Returns the first parsed entry whose package matches findPackageName, or null. A null or
     * empty name returns null without reading the file. Otherwise the full parse runs, with all
     * its side effects on list files and preferences.
     */
    public GaltenorAppInfo findAppInfo(int gameType, int uid,
                                          String findPackageName, boolean b64) {
        VersionManager vmanager = VersionManager.getInstance();
        vmanager.setContext(context);
        String configName = "app_list";
        // The uid is added to the file name only when it is above 0, so uid 0 and negative uids
        // both read app_list.config.
        if (uid > 0) {
            configName += uid;
        }
        configName += ".config";
        String configPath = vmanager.getResDir(b64) + "game_res/3rd/config/" + configName;
        ArrayList<GaltenorAppInfo> apps = null;
        if (!TextUtils.isEmpty(findPackageName)) {
            apps = parseAppListConfig(configPath, gameType, uid, b64);
        }
        if (apps != null) {
            for (GaltenorAppInfo app : apps) {
                if (findPackageName.equals(app.getAppPackageName())) {
                    return app;
                }
            }
        }

        return null;
    }

    /**
     * gameType -1 turns off the type filter in parseAppListConfig, and uid 0 selects
     * app_list.config.
     */
    public ArrayList<GaltenorAppInfo> getAllAppList() {
        return getMergedAppList(-1, 0);
    }

    public ArrayList<GaltenorAppInfo> getAppList(int gameType) {
        return getMergedAppList(gameType, 0);
    }

    /**
     * Non-arm64 entries always come first. Arm64 entries are read only when Arm64UpdateHelper
     * reports the arm64 part installed, and only then is the combined list sorted by the saved
     * order, which also writes that order back.
     */
    public ArrayList<GaltenorAppInfo> getMergedAppList(int gameType, int uid) {
        ArrayList<GaltenorAppInfo> apps = new ArrayList<>();
        ArrayList<GaltenorAppInfo> appsNoB64 = getAppListFromConfig(
                gameType, uid, false);
        apps.addAll(appsNoB64);
        if(Arm64UpdateHelper.isArm64Installed(context)) {
            ArrayList<GaltenorAppInfo> appsB64 = getAppListFromConfig(
                    gameType, uid, true);
            apps.addAll(appsB64);
            sortByAppOrder(context, apps, uid);
        }
        return apps;
    }

    public ArrayList<GaltenorAppInfo> getAppListFromConfig(
            int gameType, int uid, boolean b64) {
        VersionManager vmanager = VersionManager.getInstance();
        vmanager.setContext(context);
        String configName = "app_list";
        if (uid > 0) {
            configName += uid;
        }
        configName += ".config";
        // Example: with uid 3 and b64 false the file is getResDir(false) +
        // "game_res/3rd/config/app_list3.config".
        String configPath = vmanager.getResDir(b64) + "game_res/3rd/config/" + configName;
        ArrayList<GaltenorAppInfo> appList =
                parseAppListConfig(configPath, gameType, uid, b64);

        return appList;
    }
    /**
     * Sorts the given list in place and returns that same list. A null context or a null or empty
     * list returns at once and saves nothing.
     */
    public static ArrayList<GaltenorAppInfo> sortByAppOrder(Context context,
            ArrayList<GaltenorAppInfo> appList, int uid) {
        if(context == null || appList == null || appList.size() == 0) {
            return appList;
        }
        String appOrder = SpManager.getString(context, "app_position", "app_position_string_64_"+uid, "");
        if(!TextUtils.isEmpty(appOrder)) {
            final String order = appOrder;
            // The comparator ranks packages by their index in the saved string. With order
            // "a.x;b.y;", a.x is at index 0 and b.y at 4, so the comparison gives 0 - 4 = -4 and
            // a.x sorts first. A null or unlisted package on the right side returns -1; on the
            // left side it returns 1.
            Collections.sort(appList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareApps((GaltenorAppInfo)o1, (GaltenorAppInfo)o2);
                }

                private int compareApps(GaltenorAppInfo o1, GaltenorAppInfo o2) {
                    int ret = -1;
                    String package2 = o2.getAppPackageName();
                    if(package2 == null) {
                        return ret;
                    }
                    String package1 = o1.getAppPackageName();
                    if(package1 == null) {
                        return 1;
                    }
                    int app2Pos = order.indexOf(package2);
                    if(app2Pos == -1) {
                        return ret;
                    }
                    int app1Pos = order.indexOf(package1);
                    if(app1Pos == -1) {
                        return 1;
                    }
                    ret = app1Pos - app2Pos;
                    return ret;
                }
            });
        }
        // The order is saved even when none was stored, so the first call seeds the preference
        // with the list's current order.
        saveAppOrderForUid(context, appList, uid);
        return appList;
    }
    /**
     * Takes the uid from the first element. A null or empty list saves nothing.
     */
    public static void saveAppOrder(Context context, List<GaltenorAppInfo> appList) {
        if(appList != null && appList.size() > 0) {
            GaltenorAppInfo app = appList.get(0);
            int uid = app.getUid();
            saveAppOrderForUid(context, appList, uid);
        }
    }
    /**
     * Writes only when the arm64 part is installed and uid >= 0. The string is each package
     * followed by ';', e.g. "a.x;b.y;", which sortByAppOrder later searches with indexOf. appList
     * must be non-null here.
     */
    public static void saveAppOrderForUid(Context context, List<GaltenorAppInfo> appList, int uid) {
        if(context != null) {
            boolean b = Arm64UpdateHelper.isArm64Installed(context);
            if(b && uid >= 0) {
                String orderString = "";
                for(GaltenorAppInfo app : appList) {
                    orderString += app.getAppPackageName()+";";
                }
                SpManager.putString2(context, "app_position", "app_position_string_64_"+uid, orderString);
            }
        }
    }
    /**
     * Reads one app list file and returns its kept entries, ordered by the shortcut priority
     * preference. Each glist start tag goes through filters for jar presence, requested type and,
     * for types 2 and 4, a launch intent. Its dstatus is then normalized, an icon is resolved, and
     * the entry is either dropped or replaces an earlier type 1 entry for the same package. The
     * call can edit list files through VersionManager, delete this config, clear the priority
     * preference, set newInstalled and start a background reinstall.
     */
    ArrayList<GaltenorAppInfo> parseAppListConfig(String configPath,
                                                     int gameType, int uid, boolean b64) {
        SharedPreferences sp = context.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
        ArrayList<GaltenorAppInfo> mApps = new ArrayList<GaltenorAppInfo>();
        ArrayList<GaltenorAppInfo> mListInfo = new ArrayList<GaltenorAppInfo>();
        ArrayList<String> aarPaths = new ArrayList<String>();
        File file = new File(configPath);
        // Without the arm64 part installed, an arm64 list file is deleted and an empty list is
        // returned before shortcutEmpty is touched.
        if (b64) {
            if (!Arm64UpdateHelper.isArm64Installed(context)) {
                Log.d("InitialData", "delete b64 true");
                file.delete();
                return mApps;
            }
        }
        shortcutEmpty = true;
        // Turns false after the first failed asset icon lookup, so later entries in the same call
        // skip that lookup.
        boolean mustCreateIcon = true;

        PackageManager pm = null;
        GameUtil gameUtil = GameUtil.getIntance();
        VersionManager vm = VersionManager.getInstance();
        gameUtil.attachContext(context);
        vm.setContext(context);

        // A missing file still runs the priority and newInstalled steps below, with an empty list.
        if (file.exists()) {
            InputStream inputStream = null;
            String m_LocalContent = "";
            try {
                InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = "";
                // Lines are joined without separators, so the parser sees the whole file as one
                // line.
                while ((line = bufReader.readLine()) != null)
                    m_LocalContent = m_LocalContent + line;
                inputReader.close();
            } catch (Exception e0) {
                Log.d("InitialData", "e=" + e0);
            }
            pm = context.getPackageManager();

            try {
                // An empty file returns the still empty result without parsing.
                if (m_LocalContent == null || m_LocalContent.trim().equals("")) {
                    return mListInfo;
                }

                String xmlText = m_LocalContent;
                // A bare '&' breaks the XML pull parser, so every '&' is escaped. This is skipped
                // when the text already holds "&amp;", so that escaped text is not escaped twice
                // into "&amp;amp;".
                if (!xmlText.contains("&amp;")) {
                    xmlText = xmlText.replaceAll("&", "&amp;");
                }
                inputStream = new ByteArrayInputStream(xmlText.getBytes());
            } catch (Exception e) {
                Log.d("InitialData", "parseLocalAppListConfig e" + e);
                e.printStackTrace();
                return mApps;
            }
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(inputStream, "UTF-8");
                int eventType;
                // Event 2 is XmlPullParser.START_TAG and 1 is END_DOCUMENT. Only start tags named
                // glist, in any case, are read; every other event passes through.
                for (eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                    switch (eventType) {
                        case 2:
                            if (parser.getName().equalsIgnoreCase("glist")) {
                                String appGameId = parser.getAttributeValue(null, "gid");
                                String appGameVersion = parser.getAttributeValue(null, "gver");
                                String appGameName = parser.getAttributeValue(null, "gname");
                                String appPackageName = parser.getAttributeValue(null, "glib");
                                String appRPath = parser.getAttributeValue(null, "savepath");
                                // gpath is required: a glist without it throws here, and the
                                // generic catch below ends the loop, so later entries are not
                                // read.
                                String appDownloadPath = parser.getAttributeValue(null, "gpath").replaceAll("&amp;", "&");
                                String appGameType = parser.getAttributeValue(null, "gtype");
                                String isPatch = parser.getAttributeValue(null,"patch");
                                String appSize = parser.getAttributeValue(null, "gsize");
                                String omd5 = parser.getAttributeValue(null, "omd5");
                                String dmd5 = parser.getAttributeValue(null, "dmd5");
                                String appStatus = parser.getAttributeValue(null, "dstatus");
                                String appActive = parser.getAttributeValue(null, "flag");
                                String appPlayTime = parser.getAttributeValue(null, "gtime");
                                String gsid = parser.getAttributeValue(null, "gsid");
                                String gfup = parser.getAttributeValue(null, "gfup");
                                // A missing, empty or literal "null" gfup counts as 0, meaning no
                                // forced update.
                                if (gfup == null || gfup.length() == 0 || "null".equals(gfup)) {
                                    gfup = "0";
                                }
                                // Without gsid the game id is used instead, and the value must
                                // parse as a long when the app info is built.
                                if (gsid == null) {
                                    gsid = appGameId;
                                }
                                if (appGameName != null) {
                                    appGameName.replaceAll("&amp;", "&");
                                }
                                // Example: configPath ".../game_res/3rd/config/app_list.config"
                                // gives configDir ".../game_res/3rd/config".
                                String configDir = configPath.substring(
                                        0, configPath.lastIndexOf("/"));
                                String configFilePath = configDir + "/" +
                                        appPackageName + ".cfg";

                                String iconPath = parser.getAttributeValue(null, "ppath");
                                String gameConfig = parser.getAttributeValue(null, "gcid");
                                String netType = parser.getAttributeValue(null, "gnet");
                                // With no savepath, the jar is expected beside the config folder;
                                // the example configDir gives
                                // ".../game_res/3rd/jar/<package>.jar".
                                if(appRPath == null || appRPath.length() == 0) {
                                    appRPath = configDir.substring(0, configDir.lastIndexOf("/"));
                                    appRPath += "/jar/" + appPackageName + ".jar";
                                }
                                // skip marks an entry that is left out of the list
                                boolean skip = false;
                                // When the jar is missing, a path containing "/ready/" is retried
                                // without it, a type 5 entry switches to the installed APK path,
                                // and any other type is retried under "/ready/jar/". Entries still
                                // missing are skipped.
                                if (appRPath == null || new File(appRPath).exists() != true) {
                                    if (appRPath != null && appRPath.contains("/ready/")) {
                                        appRPath = appRPath.replace("/ready/", "/");
                                        if (new File(appRPath).exists() != true) {
                                            skip = true;
                                        }
                                    } else {
                                        if (appGameType != null && Integer.parseInt(appGameType) == 5) {
                                            appRPath = GameUtil.getIntance().getInstalledApkPath(appPackageName);
                                            boolean existTag = appRPath != null && new File(appRPath).exists();

                                            // An installed type 5 entry is kept if this is an
                                            // arm64 list or a PluginInfo marker exists under
                                            // gameplugins/, in a uid subfolder for uid > 0, e.g.
                                            // ".../gameplugins/2/<package>/PluginInfo".
                                            if (existTag && (b64 || new File("/data/data/" + context.getPackageName()
                                                    + "/gameplugins/"+(uid>0?uid+"/":"")+appPackageName + "/PluginInfo").exists())) {

                                                boolean pexist = true;
                                                boolean conException = false;
                                                // A null package from the remote service, or any
                                                // exception while asking it, counts as not
                                                // installed.
                                                try {
                                                    if (RemoteServiceProxy.getInstance()
                                                            .getPackageInfo(appPackageName, 0) == null) {
                                                        pexist = false;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    conException = true;
                                                    pexist = false;
                                                }

                                                // Only with an Activity context is the APK queued
                                                // for reinstall and its savepath written to the
                                                // default config. The queue starts
                                                // reinstallInBackground once parsing ends.
                                                if (context instanceof Activity && !pexist) {
                                                    aarPaths.add(appRPath);
                                                    Map<String, String> configMap = new HashMap<>();
                                                    configMap.put("savepath", appRPath);
                                                    vm.editAppEntryInFile("", appPackageName,
                                                            configMap, vm.getDefaultConfigPath());
                                                }
                                            } else if (appStatus != null
                                                    && !appStatus.equals(String.valueOf(8))) {
                                                skip = true;
                                            }
                                        } else {
                                            appRPath = appRPath.replace("/jar/", "/ready/jar/");
                                            if (new File(appRPath).exists() != true) {
                                                skip = true;
                                            }
                                        }
                                    }
                                } else {
                                    // A jar that exists under game_res/3rd/ is dropped when its
                                    // own type is non-negative and differs from the requested
                                    // gameType, and this includes a gameType of -1.
                                    if (appGameType != null
                                            && Integer.parseInt(appGameType) >= 0
                                            && Integer.parseInt(appGameType) != gameType
                                            && appRPath != null
                                            && appRPath.contains("game_res/3rd/")) {
                                        skip = true;
                                    }
                                }

                                // A non-negative gameType keeps only entries of exactly that type;
                                // -1 lets every type through this check.
                                if (appGameType != null && gameType >= 0
                                        && Integer.parseInt(appGameType) !=
                                        gameType) {
                                    skip = true;
                                }
                                // Types 2 and 4 override every decision above. They stay only
                                // while the system has a launch intent for the package, and
                                // otherwise they are removed from the list file. An exception here
                                // leaves skip false, so the entry is kept.
                                if (appGameType != null
                                        && (Integer.parseInt(appGameType) == 2
                                        || Integer.parseInt(appGameType) == 4)) {
                                    skip = false;
                                    try {
                                        boolean b = pm.getLaunchIntentForPackage(appPackageName) != null;
                                        if (b == false) {
                                            vm.removeAppFromFile(appPackageName);
                                            skip = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (skip) {
                                    continue;
                                }
                                // dstatus 5, 1 and 8 are kept as they are. Any other value,
                                // including a missing one, becomes 1 in memory and in the list
                                // file. A non-numeric dstatus throws, and the generic catch ends
                                // the loop.
                                if (appStatus != null
                                        && ((Integer.parseInt(appStatus) == 5)
                                        || (Integer.parseInt(appStatus) == 1)
                                        || (Integer.parseInt(appStatus) == 8))) {

                                } else {
                                    appStatus = String.valueOf(1);
                                    vm.updateAppListFile(
                                            appGameId,
                                            1,
                                            appRPath);
                                }
                                int type = 1;
                                if (appGameType != null) {
                                    type = Integer.parseInt(appGameType);
                                }
                                // gcid and gnet must be integers when present; a non-numeric value
                                // throws and stops parsing of the remaining entries.
                                int cloudId = -1;
                                if (gameConfig != null) {
                                    cloudId = Integer.parseInt(gameConfig);
                                }
                                int netId = -1;
                                if (netType != null) {
                                    netId = Integer.parseInt(netType);
                                }

                                if (isPatch != null) {
                                    if (isPatch.equals("1")) {
                                    }
                                }

                                // A remote icon URL is replaced by the local file expected at
                                // "<parent of configDir>/icon/<package>.png", e.g.
                                // ".../game_res/3rd/icon/<package>.png".
                                if(iconPath!=null && iconPath.toLowerCase().startsWith("http")){
                                	iconPath = configDir.substring(0,configDir.lastIndexOf("/")+1)+"icon/"+appPackageName+".png";
								}
                                // Icon sources are tried in order: the icon file; iconPath read as
                                // an Android resource id; the cache entry's icon file; the icon of
                                // the jar or APK at appRPath; and finally an asset from the
                                // platform resources.
                                Bitmap novaicon = null;
                                if (iconPath != null && new File(iconPath).exists()) {
                                    novaicon = BitmapFactory.decodeFile(iconPath);
                                } else {
                                    try {
                                        // A null or non-numeric iconPath throws here and is
                                        // ignored. The value 0 removes this package from the
                                        // cache, so the cache icon step below finds nothing.
                                        int icIndex = Integer.valueOf(iconPath);
                                        if (icIndex == 0) {
                                            if (configs.containsKey(appPackageName)) {
                                                configs.remove(appPackageName);
                                            }
                                        } else if (icIndex > 0){
                                            Drawable icDrawable = context.getResources().getDrawable(icIndex);
                                            if (icDrawable != null) {
                                                novaicon = ((BitmapDrawable) icDrawable).getBitmap();
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                if (novaicon == null && configs.containsKey(appPackageName)) {
                                    GameEntry entry = configs.get(appPackageName);
                                    if (entry.iconPath != null && new File(entry.iconPath).exists()) {
                                        novaicon = BitmapFactory.decodeFile(entry.iconPath);
                                    }
                                }

                                if (novaicon == null) {
                                    // The drawable's intrinsic width and height set the size of an
                                    // ARGB_8888 bitmap, and a Canvas draws the drawable into it.
                                    if (appRPath != null && new File(appRPath).exists()) {
                                        Drawable d = GameUtil.getApkIcon(context, appRPath);
                                        int imageWidth = d.getIntrinsicWidth();
                                        int imageHeight = d.getIntrinsicHeight();
                                        novaicon = Bitmap.createBitmap(imageWidth, imageHeight,
                                                Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(novaicon);
                                        d.setBounds(0, 0, imageWidth, imageHeight);
                                        d.draw(canvas);
                                    } else {
                                        if(mustCreateIcon) {
                                            String name = appPackageName + ".png";
                                            // The asset name keeps iconPath's extension, e.g.
                                            // iconPath "x/y.webp" gives "icon/<package>.webp";
                                            // otherwise it is "icon/<package>.png".
                                            if (iconPath != null && iconPath.lastIndexOf(".") >= 0) {
                                                name = appPackageName + iconPath.substring(iconPath.lastIndexOf("."));
                                            }
                                            try {
                                                InputStream is = ResourcesProvider.getPlatformResources(context).getAssets()
                                                        .open("icon/" + name);
                                                novaicon = BitmapFactory.decodeStream(is);
                                                is.close();
                                            } catch (IOException e) {
                                                mustCreateIcon = false;
                                            }
                                        }
                                    }
                                }
                                // Type 2 entries always take the installed app's launcher icon,
                                // replacing any icon found above. An entry without gtype throws
                                // here, and the generic catch below then stops reading later
                                // entries.
                                if (Integer.parseInt(appGameType) == 2) {
                                    ApplicationInfo appInfo = pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
                                    novaicon = GameUtil.drawableToBitmap(appInfo.loadIcon(pm));
                                }

                                GaltenorAppInfo galtenorAppInfo = new GaltenorAppInfo(
                                        context, appPackageName, appGameName,
                                        novaicon,
                                        iconPath, appRPath, appActive,
                                        appGameType, appGameId,
                                        Long.parseLong(gsid));
                                // gtime must be numeric; otherwise parsing stops in the same way.
                                galtenorAppInfo.setPlayTime(Integer
                                        .parseInt(appPlayTime));
                                galtenorAppInfo.setAppStatus(Integer
                                        .parseInt(appStatus));
                                galtenorAppInfo.setForceUpdate(Integer.parseInt(gfup) == 1);
                                // Duplicate rule for two type 1 entries with the same package. If
                                // the new gid is below 100000 and the existing one is above 10000,
                                // the existing entry is removed and the new one added. If the new
                                // gid is at least 100000 and the existing one is below 10000, the
                                // new one is dropped.
                                boolean isInstalledApp = false;
                                Iterator<GaltenorAppInfo> it = mApps.iterator();

                                try {
                                    while (it.hasNext()) {
                                        GaltenorAppInfo curAppInfo = it.next();
                                        if (appPackageName.equals(curAppInfo.getAppPackageName())
                                                && curAppInfo.getGameType() != null
                                                && appGameType != null
                                                && ((Integer.parseInt(appGameType) == 1
                                                && Integer.parseInt(curAppInfo.getGameType()) == 1))) {
                                            // Examples: existing gid 200000 with new gid 1234
                                            // removes the existing entry; existing gid 50 with new
                                            // gid 150000 drops the new one. Existing 50 with new
                                            // 60 keeps both.
                                            if (Integer.parseInt(appGameId) < 100000 && Integer.parseInt(curAppInfo.getGameId()) > 10000) {
                                                it.remove();
                                                isInstalledApp = false;
                                            } else if (Integer.parseInt(appGameId) >= 100000 && Integer.parseInt(curAppInfo.getGameId()) < 10000) {
                                                isInstalledApp = true;
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A non-numeric game id or type ends the duplicate check, and
                                    // the new entry is added.
                                    isInstalledApp = false;
                                }

                                boolean newInstalled = context.getSharedPreferences("platform", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getBoolean("newInstalled", false);
                                if (!isInstalledApp) {
                                    // Each kept entry is tagged with this call's uid and arm64
                                    // flag.
                                    galtenorAppInfo.setUid(uid);
                                    galtenorAppInfo.setArm64(b64);
                                    mApps.add(galtenorAppInfo);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                inputStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                file.delete();
                Log.d("InitialData", "invalid xml deleted");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // The priority preference holds ';'-separated items of exactly three ':'-separated fields.
        // The first field is compared with startsWith against each app's game id, and a third
        // field of "1" marks the app as new. Items of any other shape are ignored.
        String appPriority = sp.getString("pref_key_shortcut_game_list_priority", null);
        if(mApps.size() > 0) {
            String[] apps = null;
            if(appPriority != null && appPriority.length() > 0) {
                apps = appPriority.split(";");
            }
            boolean[] ignoreIndexs = new boolean[mApps.size()];
            if(apps != null) {
                // Example: game ids [7, 12, 30] with priority "12:a:1;7:b:0" add 12 (marked new)
                // and then 7; the loop below appends 30, giving [12, 7, 30].
                for(int i =0 ; i < apps.length; i++) {
                    String[] lines = apps[i].split(":");
                    if(lines != null && lines.length == 3) {
                        String packName = lines[0];
                        boolean isNew = lines[2].equals("1") ? true : false;
                        for(int j =0; j< mApps.size() && packName != null; j++) {
                            GaltenorAppInfo appInfo = mApps.get(j);
                            if(appInfo.getGameId() != null) {
                                if(packName.startsWith(appInfo.getGameId())) {
                                    appInfo.setNew(isNew);
                                    mListInfo.add(appInfo);
                                    ignoreIndexs[j] = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Apps that no priority item matched are appended in parse order; the size check skips
            // this loop when every app matched.
            if(mApps.size() != mListInfo.size()) {
                for(int i = 0; i < mApps.size(); i++) {
                    GaltenorAppInfo appInfo = mApps.get(i);
                    if(!ignoreIndexs[i]) {
                        mListInfo.add(appInfo);
                    }
                }
            }
        }
        // A priority string that matched nothing while the list file exists is cleared.
        if(mListInfo.size() == 0 && appPriority != null
                && appPriority.length() > 0 && file.exists()) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pref_key_shortcut_game_list_priority", "");
            editor.commit();
        }


        // newInstalled is set to true at once unless a reinstall thread starts; in that case the
        // thread sets it when it finishes.
        if (aarPaths.size() > 0 && context instanceof Activity) {
            reinstallInBackground(aarPaths);
        } else {
            SharedPreferences sp2 = context.getSharedPreferences("platform", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            sp2.edit().putBoolean("newInstalled", true).commit();
        }

        if(mListInfo.size() > 0) shortcutEmpty = false;

        return mListInfo;
    }

    /**
     * The reinstall always runs for uid 0.
     */
    private void reinstallInBackground(final ArrayList<String> aarPaths) {
        reinstallForUid(aarPaths, 0);
    }

    private void reinstallForUid(final ArrayList<String> aarPaths, int uid) {
        Log.d("InitialData", "reinstallForNew loaded = " + GameUtil.isEnabled() + ", uids = " + uid);
        // A second call for a uid whose bit is still set while a reinstall runs returns without
        // starting another thread. The thread clears the bit and the flag itself when it ends.
        if (reinstalling && (reinstallUids >> uid & 1) == 1) {
            return;
        }
        reinstallUids |= (1 << uid);
        reinstalling = true;
        new Thread() {
            @Override
            public void run() {
                if (aarPaths != null) {
                    for (String path : aarPaths) {
                        // Each path is flagged true before installing and false after. The loop
                        // after the retries clears the flags again even when every round failed.
                        GameUtil.setFlag(path, true);
                    }
                    // Each APK is installed into spaces 0 through count, so a count of 2 means
                    // three calls per path. A path counts as done when any one of those calls
                    // succeeds.
                    int count = PlatSdk.getCurrentIndex(context);
                    boolean leak = true;
                    int retry =5;
                    int i = 0;
                    // Up to 5 rounds run, with a 1.5 s pause after each failed round, so at most
                    // about 7.5 s are spent waiting. A round fails when GameUtil is not enabled or
                    // any path had no success. Every round retries all paths, including those that
                    // already succeeded.
                    while (i < retry && leak) {
                        if (GameUtil.isEnabled()) {
                            leak = false;
                            for (String path : aarPaths) {
                                boolean success = false;
                                for (int j = 0; j < count + 1; j++) {
                                    success |= PlatSdk.getInstance().installAppInSpace(context,
                                            path, false, j);
                                }
                                GameUtil.setFlag(path, false);
                                if (!success) {
                                    leak = true;
                                }
                            }
                        } else {
                            leak = true;
                        }
                        if (leak) {
                            Log.d("InitialData", "reinstallForNew " + leak);
                            try {
                                Thread.sleep(1500);
                            } catch (Exception e) {

                            }
                        }
                        i++;
                    }
                    for (String path : aarPaths) {
                        GameUtil.setFlag(path, false);
                    }

                    if (context != null) {
                        // The broadcast action is the package name plus
                        // VersionManager.actionSuffix, with type STATUS_DOWNLOADING. It is sent
                        // after the rounds end, whether or not they succeeded.
                        Intent intent = new Intent(context.getPackageName() + VersionManager
                                .actionSuffix);
                        intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                        context.sendBroadcast(intent);
                    }
                }

                // newInstalled is marked true even when aarPaths is null and nothing was
                // installed.
                context.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).edit().putBoolean("newInstalled", true).commit();
                reinstalling = false;
                reinstallUids &= ~(1 << uid);
            }
        }.start();
    }
    /**
     * 首字母大写
     * @param str 要进行首字母大写操作的字符串
     */
    public static String capitalize(String str){
        char[] carr = str.toCharArray();
        // Subtracting 32 from the first char turns an ASCII lowercase letter into uppercase, e.g.
        // "share" gives "Share". The input must be non-empty and start with a lowercase ASCII
        // letter; an empty string throws on the array access.
        carr[0]-=32;
        Log.v("InitialData","capitalize:" + String.valueOf(carr));
        return String.valueOf(carr);
    }
    /**
     * Map后缀不同名字的后缀名称
     */
    private String mapAssetName(String fileName){

        Log.d("lyl", "file:" + fileName + "   pay.jar");
        String nextFileName = fileName;
        // Only "pay.jar", in any case, is renamed, to "yap.cfg"; every other name passes through
        // unchanged.
        if("pay.jar".equalsIgnoreCase(fileName)){
            nextFileName = "yap.cfg";
        }
        return nextFileName;
    }

    /**
     * Does nothing when the jar is missing. Otherwise it creates a dex folder beside the jar and
     * registers the jar with the app's class loader through HackUtil.
     */
    private void addJarToClassLoader(String component, String jarPath, File jarFile){
        Log.v("InitialData","addJarToClassLoaderList file.exists()>>>" + jarFile.exists() + "," +
                "identifing>>>" + component + ",jarPath>>>" + jarPath);
        if (jarFile.exists()) {
            String absolute_path = jarFile.getParent();
            // Example: jar ".../.platformcache/share.jar" with component "share" gives the dex
            // folder ".../.platformcache/lib_share".
            String dex_path = absolute_path + "/lib_" + component;
            File file2 = new File(dex_path);
            if (!file2.exists() || !file2.isDirectory()) {
                file2.mkdirs();
            }
            ClassLoader loader1 = context.getClassLoader();
            // HackUtil is loaded by name, and its static addJarToClassLoaderList is called with
            // the jar path, the jar's folder, the dex folder, the app class loader and the flags
            // false and true. isnull only records, for the log, whether the call returned null.
            Class class2 = ReflectUtil.loadClass("com.galtenor.kxqp.pay.util.HackUtil");
            Class param[] = new Class[]{String.class, String.class, String.class,
                    ClassLoader.class, boolean.class, boolean.class};
            Object value[] = new Object[]{jarPath, absolute_path, dex_path, loader1, false, true};

            boolean isnull = null == ReflectUtil.invokeStaticMethodWithArgs(param,
                    value,
                    "addJarToClassLoaderList", class2);
            Log.v("InitialData","isnull>>>" + isnull);
        }
    }
    /**
     * Moves one app from index from to index to, saves the new arm64 order and rewrites both list
     * files. It returns true only when records were written. Both indexes must lie within the
     * merged list, or the list operations throw.
     */
    public boolean reorderApps(int from, int to, int uid) {
        ArrayList<GaltenorAppInfo> mApps = null;
        ArrayList<GaltenorAppInfo> appsNoB64 = null;
        if(uid == 0) {
            mApps = getAllAppList();
            appsNoB64 = getAppList(1);
        } else {
            mApps = getMergedAppList(-1, uid);
        }
        if(mApps != null && mApps.size() > 0) {
            GaltenorAppInfo moveApp = mApps.get(from);
            // Example with [A,B,C,D,E]. From 1 to 3: inserting at 4 gives [A,B,C,D,B,E], and
            // removing index 1 leaves [A,C,D,B,E], with B at index 3. From 3 to 1: inserting at 1
            // gives [A,D,B,C,D,E], and removing index 4 leaves [A,D,B,C,E].
            if(from < to) {
                //by added,then remove
                mApps.add(to+1, moveApp);
                mApps.remove(from);
            } else {
                mApps.add(to, moveApp);
                mApps.remove(from+1);
            }
            // saveAppOrder takes the uid from the first app and writes only when the arm64 part is
            // installed.
            if(uid == 0) {
                //only save b64 app order
                saveAppOrder(context, mApps);
            }
            // For uid 0 the type 1 list is appended after the reordered list before the records
            // are built.
            if(appsNoB64 !=null && appsNoB64.size() > 0) {
                mApps.addAll(appsNoB64);
            }
            //change appitems to actually mGameList
            List<GameDetail> mGameList = AppInfoConverter.toRecordList(mApps);
            if (mGameList != null && mGameList.size() > 0) {
                // The same records are written to both the plain and the arm64 list files.
                VersionManager.getInstance().writeAppList(mGameList, uid, false);
                VersionManager.getInstance().writeAppList(mGameList, uid, true);
                return true;
            }
        }
        return false;
    }

    /**
     * 查询分享组件版本
     */
    public int getShareVersion() {
        // Reads the same manifest meta-data as getComponentVersion("share"), under the fixed key
        // "ShareVersion"; it returns 0 when the key is missing or the lookup fails.
        int version = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String key = "ShareVersion";
            version = appInfo.metaData.getInt(key);
        } catch (Exception e) {
            Log.d("InitialData", "getCompVersion e:"+e);
        }
        return version;
    }

    /**
     * 在后台线程中安装分享组件
     */
    public void copyShareJarAsync(){
        // The work runs on a new unnamed thread, and callers get no signal when it ends.
        new Thread(){
            @Override
            public void run() {
                super.run();
                installShareJar();
            }
        }.start();
    }

    /**
     * 加载动态jar包中类
     */
    public void loadDynamicJar(String component, String jarPath){
        // jarPath is passed on as the class name that ensureJarLoaded tries to load, with no copy
        // callback.
        ensureJarLoaded(component, jarPath, null);
    }

    /**
     * 安装分享原件
     */
    private void installShareJar(){
        // Keeps .platformcache/share.jar in step with the manifest ShareVersion, copying it from
        // assets when needed, and then registers it with the class loader.
        SharedPreferences sp = context.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
        String component = "share";
        String cacheDir = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache";
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String jarPath = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache" + File.separatorChar + component + ".jar";
        File jarFile = new File(jarPath);
        // A missing share_version reads as -1, so any positive ShareVersion replaces an existing
        // jar.
        String currentshareVersion = sp.getString("share_version", "-1");
        Log.e("currentshareVersion", ""+currentshareVersion);
        if (jarFile.exists()) {
            currentshareVersion = sp.getString("share_version", "-1");
            Log.e("currentshareVersion", "" + currentshareVersion);
            int version = Integer.parseInt(currentshareVersion);
            int shareVersion = getShareVersion();
            // Example: a recorded version of 2 and a manifest version of 3 delete the jar so that
            // it is copied again from assets.
            if (version < shareVersion) {
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            }
        }
        if(!jarFile.exists()){
            OutputStream out = null;
            InputStream in = null;
            try {
                out = new FileOutputStream(jarFile);
                in = context.getAssets().open(component + ".jar");
                // The copy runs 1024 bytes at a time until read returns 0 or -1.
                byte[] arrayOfByte = new byte[1024];
                int i = in.read(arrayOfByte);
                while (i > 0) {
                    out.write(arrayOfByte, 0, i);
                    i = in.read(arrayOfByte);
                }
                out.flush();
                in.close();
                out.close();
                // chmod 755 and the version record happen only after a complete copy. An
                // IOException skips both and keeps the old recorded version.
                String cmd = "chmod 755 " + jarFile;
                Runtime.getRuntime().exec(cmd);
                SharedPreferences.Editor localEditor = sp.edit();

                localEditor.putString("share_version", String.valueOf(getShareVersion()));
                localEditor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Registers the jar the same way as addJarToClassLoader, with the component fixed to
        // "share".
        if (jarFile.exists()) {
            String absolute_path = jarFile.getParent();
            String dex_path = absolute_path + "/lib_" + component;
            File file2 = new File(dex_path);
            if (!file2.exists() || !file2.isDirectory()) {
                file2.mkdirs();
            }
            ClassLoader loader1 = context.getClassLoader();
            Class class2 = ReflectUtil.loadClass("com.galtenor.kxqp.pay.util.HackUtil");
            Class param[] = new Class[]{String.class, String.class, String.class,
                    ClassLoader.class, boolean.class, boolean.class};
            Object value[] = new Object[]{jarPath, absolute_path, dex_path, loader1, false, true};

            ReflectUtil.invokeStaticMethodWithArgs(param,
                    value,
                    "addJarToClassLoaderList", class2);
        }
    }

    /**
     * 确保jar包已加载
     * component 补丁类型
     */
    public void ensureJarLoaded(String component, String uri, JarCopyCallback consumer){
        //已经加载则不作处理
        if(ReflectUtil.loadClass(uri) != null){
            // uri is tried as a class name, and a class that can already be loaded ends the call
            // with no file work.
            Log.v("InitialData", component + " jar is loaded");
            return;
        }
        // The apk folder from getApkDir is created first. Three versions then drive the rest:
        // localVersion stored under "<component>_version" (-1 when absent), initInAssetsVersion
        // from the manifest, and curVersion from GameUtil, which must be a numeric string.
        File dir = new File(getApkDir());
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        SharedPreferences sp = context.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
        String cacheDir = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache";
        String tmpDir = "/data/data/" + context.getPackageName() + File.separatorChar + ".platformcache" + File.separatorChar + "tmp" + File.separatorChar + component;
        File cache = new File(cacheDir);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        GameUtil gameUtil = GameUtil.getIntance();
        gameUtil.attachContext(context);
        String currVersion = gameUtil.getCurrentVersion(component);
        int curVersion = Integer.parseInt(currVersion);
        String jarName = component + ".jar";
        String jarPath = cacheDir + File.separatorChar + jarName;
        //优先使用 /data/data/包名/.platformcache/ 目录下的文件，
        //如果不存在 则从assets 目录下读取文件
       File jarFile = new File(jarPath);
        //判定本地保存的 版本
       String currentVersion = sp.getString(component + "_version", "-1");
        int localVersion = Integer.parseInt(currentVersion);
        int initInAssetsVersion = getComponentVersion(component);
        //判定assets目录下是否存在文件
        boolean jarInAssetExist = true;
        try {
            // Assets are probed under the mapped name, so "pay.jar" is looked for as "yap.cfg".
            InputStream s = context.getAssets().open(mapAssetName(jarName));
            s.close();
        } catch (IOException e1) {
            jarInAssetExist = false;
            Log.e("InitialData", component + ".jar not exist");
        }
        Log.v("InitialData","jarInAssetExist>>>" + jarInAssetExist);

        //文件存在
        if(jarFile.exists()){
            // A cached jar is deleted when its recorded version is below the asset one, when
            // assets lack the jar, or when the versions are equal. It survives only when assets
            // have the jar and the recorded version is newer. Example: local 4 and asset 3 keep
            // it; local 3 and asset 3 delete it, and it is copied again.
            if (localVersion < initInAssetsVersion) {
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            } else if (!jarInAssetExist || localVersion == initInAssetsVersion) {
                jarFile.delete();
                Log.e("delete", "版本号改变，删除已存在文件");
            }

            // Without an asset jar, the recorded version is raised to the manifest version
            // whenever it is not already above it.
            if(!jarInAssetExist && localVersion <= initInAssetsVersion){
                sp.edit().putString(component + "_version", String.valueOf(initInAssetsVersion)).commit();
                localVersion = initInAssetsVersion;
            }
        }

        // A copy needs a positive manifest version and a jar in assets. The callback receives the
        // copied path as both arguments, before chmod and before the version is stored.
        if ((!jarFile.exists()) && initInAssetsVersion > 0 && jarInAssetExist) {
            try {
                InputStream s = context.getAssets().open(mapAssetName(jarName));
                OutputStream out = new FileOutputStream(jarFile);
                byte[] arrayOfByte = new byte[1024];
                int i = s.read(arrayOfByte);
                while (i > 0) {
                    out.write(arrayOfByte, 0, i);
                    i = s.read(arrayOfByte);
                }
                out.flush();
                s.close();
                out.close();
                if(consumer != null){
                    consumer.onJarCopied(jarFile.getPath(),jarFile.getPath());
                }
                String cmd = "chmod 755 " + jarFile;
                Runtime.getRuntime().exec(cmd);
                sp.edit().putString(component + "_version", String.valueOf(initInAssetsVersion)).commit();

                // For "plugin", current_plugin_path points at the copied jar when it was empty or
                // the asset version is newer than curVersion. The plugin version is saved only
                // when curVersion is 0 or below.
                if(component != null && component.equals("plugin")) {
                    SharedPreferences sphelper = context.getSharedPreferences("feature_all", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
                    if (sphelper.getString("current_plugin_path", "").length() == 0 || initInAssetsVersion > curVersion) {
                        sphelper.edit().putString("current_plugin_path", jarPath).commit();
                        if (curVersion <= 0) {
                            GameUtil.saveVersion(context, String.valueOf(initInAssetsVersion), "plugin");
                        }
                    }
                }
                localVersion = initInAssetsVersion;
            } catch (IOException e) {
                // A failed copy leaves localVersion and the stored version unchanged.
                Log.v("InitialData", "IOException: " + component + " don't exit in assets");
            }
        }

        // localVersion is raised to at least the manifest version before it is compared with
        // curVersion.
        if (localVersion < initInAssetsVersion) {
            localVersion = initInAssetsVersion;
        }

        Log.v("InitialData", component + "Version:" + initInAssetsVersion + "    " +
                component + "_version:" + localVersion + "    current_" + component + "_version:" + curVersion);
        // When GameUtil reports a newer version, the jar in tmp/<component>/ is used and update
        // flag 8 is cleared. Example: local 5 and current 7 select
        // ".../.platformcache/tmp/<component>/<component>.jar".
        if (localVersion < curVersion) {
            jarPath = tmpDir + File.separatorChar + jarName;
            jarFile = new File(jarPath);
            clearUpdateFlag();
        }
        // "plugin" is never added to the class loader here. Other components are, and
        // addJarToClassLoader checks whether the chosen file exists.
        if(component == null || !component.equals("plugin")) {
            addJarToClassLoader(component, jarPath, jarFile);
        }
    }

    /**
     * "update_info" stores flags as a decimal string. Only the value 8 is cleared, e.g. "12"
     * becomes "4", and nothing is written when that bit is already 0. A non-numeric value throws.
     */
    private void clearUpdateFlag() {
        SharedPreferences sp = context.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
        String s = sp.getString("update_info", "0");
        int updateflag = Integer.parseInt(s);
        int flag = 8;
        if ((updateflag & flag )!= 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("update_info", String.valueOf((updateflag & ~flag)));
            editor.commit();
        }
    }

    /**
     * The string from GameJNI.a() serves as the base folder when GameUtil.getFreeSpace2 reports
     * enough room. The result is shifted right by 20 bits, so 30,000,000 becomes 28. Above 20 the
     * path is "<base>/.<package>/apk"; otherwise it is "/data/data/<package>/apk".
     */
    private String getApkDir() {
        String extradir = GameJNI.a();
        long extraSize = GameUtil.getFreeSpace2(extradir) >> 20;
        String apkDir = null;
        if (extraSize > 20) { // 20M
            StringBuffer sBuffer = new StringBuffer(extradir);
            sBuffer.append(File.separator);
            sBuffer.append(".").append(context.getPackageName()).append(File.separator);
            sBuffer.append("apk");
            apkDir = sBuffer.toString();
        } else {
            StringBuffer sBuffer = new StringBuffer("/data/data/");
            sBuffer.append(context.getPackageName()).append(File.separator);
            sBuffer.append("apk");
            apkDir = sBuffer.toString();
        }

        return apkDir;
    }

    /**
     * Fills configs from cache_list.config under getResBaseDir and is called by both constructors.
     */
    private void loadCacheListConfig() {
        if (loadingConfig) {
            return;
        }
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        String configBasePath = vm.getResBaseDir() + "game_res/3rd/config/";
        String cacheListPath = configBasePath + "cache_list.config";
        File cacheListConfig = new File(cacheListPath);
        int size = configs.size();
        // The file is read only while configs is empty, so once filled it is not read again. An
        // empty or unreadable file leaves configs empty, and a later call tries again.
        if (size <= 0) {
            loadingConfig = true;
            if (cacheListConfig.exists()) {
                InputStream inputStream = null;
                String m_LocalContent = "";
                try {
                    InputStreamReader inputReader = new InputStreamReader(new FileInputStream(cacheListConfig), "UTF-8");
                    BufferedReader bufReader = new BufferedReader(inputReader);
                    String line = "";
                    while ((line = bufReader.readLine()) != null)
                        m_LocalContent = m_LocalContent + line;
                    inputReader.close();
                } catch (Exception e0) {
                    Log.d("InitialData", "e=" + e0);
                }
                PackageManager pm = context.getPackageManager();

                try {
                    if (m_LocalContent == null || m_LocalContent.trim().equals("")) {
                        loadingConfig = false;
                        return;
                    }
                    // This text is parsed as read, without the '&' escaping done for the app list.
                    // A bare '&' raises XmlPullParserException, which is only printed, and entries
                    // read before it stay in configs.
                    inputStream = new ByteArrayInputStream(m_LocalContent.getBytes());
                } catch (Exception e) {
                    Log.d("InitialData", "parseAppDetails e" + e);
                    e.printStackTrace();
                    loadingConfig = false;
                    return;
                }
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(inputStream, "UTF-8");
                    int eventType;
                    eventType = parser.getEventType();
                    while (eventType != 1) {
                        switch (eventType) {
                            case 2:
                                if (parser.getName().equalsIgnoreCase("glist")) {
                                    String appGameVersion = parser.getAttributeValue(null, "gver");
                                    String appGameTopicName = parser.getAttributeValue(null, "gvname");
                                    String appGameName = parser.getAttributeValue(null, "gname");
                                    String lib = parser.getAttributeValue(null, "glib");
                                    String savePath = parser.getAttributeValue(null, "savepath");
                                    String iconPath = parser.getAttributeValue(null, "ppath");
                                    String flagString = parser.getAttributeValue(null, "flag");
                                    int version;
                                    int flag;
                                    // A gver that is not an integer makes both version and flag 0;
                                    // a bad flag alone sets only flag to 0.
                                    try {
                                        version = Integer.parseInt(appGameVersion);
                                        try {
                                            flag = Integer.parseInt(flagString);
                                        } catch (Exception e) {
                                            flag = 0;
                                        }
                                    } catch (Exception e) {
                                        version = 0;
                                        flag = 0;
                                    }

                                    GameEntry entry = new GameEntry(lib, appGameName, version, appGameTopicName, iconPath, flag);
                                    // glib may be absent, which puts the entry under a null key.
                                    configs.put(lib, entry);

                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    inputStream.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadingConfig = false;
        }
    }

}
