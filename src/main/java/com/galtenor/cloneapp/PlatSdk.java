/*
 * Runs a singleton that installs, launches, stops and backs up apps in numbered virtual spaces,
 * passing most work to the RemoteServiceProxy singleton. sdkInit, reached directly or through
 * sdkAction code 0 or init, stores the static appContext, and most later calls read it. Each
 * launch first may stop other recorded apps when memory is low, then records the app as
 * "package_index" in launchedApps and sends a launcher intent to the remote side. The highest
 * space index is cached in the static currentIndex and persisted under "user_max" in the
 * "platform" preferences. Backup (code 26) and restore (code 28) copy folders under the own data
 * directory's "gameplugins" and keep per-app state in the "platform_bapps" and "platform_papps"
 * preferences.
 */
package com.galtenor.cloneapp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.notification.NotificationPermissionHelper;
import com.galtenor.kxqp.util.RestoreUtils;
import com.galtenor.kxqp.util.UpdateChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * PlatSdk - installs, launches and backs up apps inside the virtual space.
 */
public class PlatSdk implements ServiceConnection, IPlatSdk {

    /**
     * Filled on first use by getAppCache with the RemoteServiceProxy singleton; every remote
     * install, launch and process query in this class goes through it.
     */
    private RemoteServiceProxy appCache;
    /**
     * Set by reflection in sdkInit from VersionManager.getInstance(); it stays null if that lookup
     * throws, and removeApp then does nothing.
     */
    private SwipeConfig remover;
    /**
     * Holds one "package_index" entry per app launched here, such as "com.x_0", and loses the
     * entry when stopCompetingProcesses stops that app. Readers take only the single character
     * after the last underscore as the index, so "com.x_12" is read as index 1.
     */
    private ArrayList<String> launchedApps = new ArrayList<String>();
    private static String TAG = "PlatSdk";
    /**
     * Cached highest space index, where -1 means not loaded yet. It is static and is written by
     * scanMaxIndex, getCurrentIndex, saveMaxIndex and installAppInSpace.
     */
    public static int currentIndex = -1;
    /**
     * Static, so after the first sdkInit every instance and static helper reads the same context;
     * methods that use it throw or return early before that call.
     */
    private static Context appContext;
    private static PlatSdk instance;

    private final String[] gmsPackages = {
            "com.google.android.gms",
            "com.google.android.play.games",
            "com.android.vending"
    };

    private PlatSdk() {
    }

    /**
     * Finds the highest space index by listing the children of the resource folder and reading the
     * one character after "app_list" in each path. For ".../app_list3" the text "app_list" starts
     * at pos, and substring(pos + 8, pos + 9) is "3". It also writes the result to currentIndex,
     * including the value 0 on a missing folder.
     */
    private static int scanMaxIndex(Context context, boolean external) {
        int maxVal = 0;
        String basePath = VersionManager.getInstance()
                .getResDirForContext(context, external);
        File baseFolder = basePath != null ? new File(basePath) : null;
        // A missing or null folder counts as index 0, not -1, so callers never see the "not
        // loaded" marker from a scan.
        if (baseFolder == null || !baseFolder.exists()) {
            currentIndex = maxVal;
            return maxVal;
        }
        File[] children = baseFolder.listFiles();
        // listFiles returns null on an I/O error or when the path is not a folder; this is treated
        // like an empty folder.
        if (children == null) {
            currentIndex = maxVal;
            return maxVal;
        }
        for (int i = 0; i < children.length; i++) {
            String path = children[i].getAbsolutePath();
            if (path == null) {
                continue;
            }
            int pos = path.lastIndexOf("app_list");
            // Skips paths with no character after "app_list": for a path that ends in "app_list",
            // pos equals length - 8, which is greater than length - 9.
            if (pos <= 0 || pos > path.length() - 9) {
                continue;
            }
            String indexStr = path.substring(pos + 8, pos + 9);
            try {
                // A non-digit after "app_list" throws NumberFormatException, which the empty catch
                // below ignores, so that entry adds nothing.
                int parsed = Integer.parseInt(indexStr);
                if (parsed > maxVal) {
                    maxVal = parsed;
                }
            } catch (Exception e) {
            }
        }
        currentIndex = maxVal;
        return maxVal;
    }

    /**
     * Looks in three places in order: the static cache, then "user_max" in the "platform"
     * preferences, then a scan of both resource folders. A scanned value is cached but not written
     * back to preferences, so a new process scans again. MODE_MULTI_PROCESS on API 11 and above
     * makes the preferences reload values that other processes wrote.
     */
    public static int getCurrentIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // The cache is consulted first, so once set, later changes to "user_max" by another
        // process are not seen here.
        if (currentIndex < 0) {
            currentIndex = prefs.getInt("user_max", -1);
            if (currentIndex < 0) {
                currentIndex = getMaxIndexAll(context);
            }
        }
        Log.d(TAG, "current = " + currentIndex);
        return currentIndex;
    }

    /**
     * Overwrites the stored maximum with no comparison, so passing a lower index lowers it. commit
     * writes to disk before returning.
     */
    public static void saveMaxIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        prefs.edit().putInt("user_max", index).commit();
        currentIndex = index;
    }

    /**
     * Deletes depth-first: a folder's children go before the folder, because File.delete only
     * removes empty folders. Failed deletes are ignored, so a folder whose child could not be
     * deleted is left in place.
     */
    private void deleteRecursive(File file) {
        if (file.isFile()) {
            file.delete();
        } else {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteRecursive(children[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Copies through a 64 KB direct buffer and then forces and syncs dst to disk. A failure inside
     * the try is thrown once the streams are closed, and streams or channels that were never
     * opened are skipped when closing.
     */
    private void copyFile(File src, File dst) throws IOException {
        // Declared outside the try so the finally block can tell which of the four resources were
        // opened before any failure.
        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel chIn = null;
        FileChannel chOut = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            chIn = in.getChannel();
            chOut = out.getChannel();
            // One 64 KB buffer is reused for the whole copy. flip limits each write to the bytes
            // just read, and clear readies the buffer for the next read.
            ByteBuffer buf = ByteBuffer.allocateDirect(64 * 1024);
            while (chIn.read(buf) > 0) {
                ((Buffer) buf).flip();
                chOut.write(buf);
                ((Buffer) buf).clear();
            }
        } catch (Exception e) {
            // An exception thrown by the finally block replaces this one.
            throw e;
        } finally {
            if (chIn != null) {
                chIn.close();
            }
            if (chOut != null) {
                // force(true) writes both file content and metadata to the device before the
                // channel is closed.
                chOut.force(true);
                chOut.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                // After the channel steps, the output stream is flushed and its descriptor synced
                // as a second flush to disk.
                out.flush();
                FileDescriptor fd = out.getFD();
                if (fd != null) {
                    fd.sync();
                }
                out.close();
            }
        }
    }

    /**
     * Deletes the contents of dir except entries whose absolute path contains keepAbsPath; the
     * test is a substring match, not an equality check. With dir ".../a" and keep ".../a/a.dex",
     * every other child is removed and a.dex stays. The final delete of dir then returns false
     * because the folder is not empty, so the folder survives.
     */
    private void deleteExcept(File dir, String keepAbsPath) {
        if (dir.isFile()) {
            if (!dir.getAbsolutePath().contains(keepAbsPath)) {
                dir.delete();
            }
        } else {
            File[] children = dir.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // A child folder whose path contains keepAbsPath is kept whole, because
                    // deleteRecursive is never called for it.
                    if (!children[i].getAbsolutePath().contains(keepAbsPath)) {
                        deleteRecursive(children[i]);
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * Mirrors src under dstBase by removing the srcBase prefix from each path, so srcBase must be
     * a string prefix of every path inside src. The excludeLib check compares against srcBase +
     * excludeLib with no separator, so srcBase must end with one for it to match. The first copy
     * failure stops the copy and is thrown.
     */
    private void copyTree(File src, String dstBase, String srcBase, String excludeLib) throws IOException {
        if (src.isFile()) {
            try {
                // For srcBase ".../gameplugins/a" and file ".../gameplugins/a/x/y.so", rel is
                // "/x/y.so". With dstBase "/sd/bk/a/" the target is "/sd/bk/a//x/y.so", and File
                // collapses the doubled separator.
                String rel = src.getAbsolutePath().substring(srcBase.length());
                String targetPath = dstBase + rel;
                File targetFile = new File(targetPath);
                // Parent folders are created before the copy, because FileOutputStream does not
                // create missing folders.
                targetFile.getParentFile().mkdirs();
                File dstFile = new File(targetPath);
                // An existing target file is removed first, so the copy always starts from an
                // empty file.
                if (dstFile.exists() && dstFile.isFile()) {
                    dstFile.delete();
                }
                copyFile(src, new File(targetPath));
            } catch (IOException e) {
                throw e;
            }
        } else {
            // the excluded sub folder is skipped only when copying into the data directory
            if (excludeLib != null && dstBase.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                // In restore, srcBase is the backup folder with a trailing "/", so srcBase + "lib"
                // is that folder's "lib" subfolder. The whole subtree is then skipped.
                if (src.getAbsolutePath().equals(srcBase + excludeLib)) {
                    return;
                }
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    copyTree(children[i], dstBase, srcBase, excludeLib);
                }
            }
        }
    }

    /**
     * Copies like copyTree but drops paths that contain excludeSuffix. The filter applies to src
     * itself and to its direct children. Deeper levels are copied by copyTree without the filter,
     * so a matching file two folders down is still copied.
     */
    private void copyTreeExcept(File src, String dstBase, String srcBase, String excludeSuffix, String excludeLib) throws IOException {
        if (src.isFile()) {
            try {
                // Uses the same substring match as deleteExcept, so passing the full path of the
                // dex file excludes just that file and anything whose path contains it.
                if (src.getAbsolutePath().contains(excludeSuffix)) {
                    return;
                }
                String rel = src.getAbsolutePath().substring(srcBase.length());
                String targetPath = dstBase + rel;
                File targetFile = new File(targetPath);
                targetFile.getParentFile().mkdirs();
                File dstFile = new File(targetPath);
                if (dstFile.exists() && dstFile.isFile()) {
                    dstFile.delete();
                }
                copyFile(src, new File(targetPath));
            } catch (IOException e) {
                throw e;
            }
        } else {
            if (excludeLib != null && dstBase.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                if (src.getAbsolutePath().equals(srcBase + excludeLib)) {
                    return;
                }
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (!children[i].getAbsolutePath().contains(excludeSuffix)) {
                        // Direct children are handed to copyTree, not to this method, which is why
                        // the suffix test stops at this level.
                        copyTree(children[i], dstBase, srcBase, excludeLib);
                    }
                }
            }
        }
    }

    /**
     * type: 0 = add, 1 = remove
     */
    private void updateRecord(String pkg, int type, int c) {
        // Both cases first drop the first record matching pkg and index c. Case 0 then appends
        // "pkg_c", so a relaunch moves the record to the end and no duplicate is kept. For ["a_0",
        // "b_1"], adding "a" with c 0 gives ["b_1", "a_0"]. Removing "b" with c 0 changes nothing,
        // because the index differs.
        switch (type) {
            case 0:
                for (int i = 0; i < launchedApps.size(); i++) {
                    String record = launchedApps.get(i);
                    int sep = record != null ? record.lastIndexOf("_") : -1;
                    int num = -1;
                    // A record with no underscore, or with nothing after it, keeps num at -1 and
                    // the whole record as its name, so it never matches a non-negative c.
                    if (sep > 0 && sep < record.length() - 1) {
                        // Reads a single character, so an index of 10 or more is stored with all
                        // its digits but compared by its first digit only.
                        String numStr = record.substring(sep + 1, sep + 2);
                        try {
                            num = Integer.parseInt(numStr);
                            record = record.substring(0, sep);
                        } catch (Exception e) {
                        }
                    }
                    if (pkg.equals(record) && num == c) {
                        launchedApps.remove(i);
                        break;
                    }
                }
                // Appended after the removal loop, so the record list stays in launch order, with
                // the most recent at the end.
                launchedApps.add(pkg + "_" + c);
                break;
            case 1:
                for (int i = 0; i < launchedApps.size(); i++) {
                    String record = launchedApps.get(i);
                    int sep = record != null ? record.lastIndexOf("_") : -1;
                    int num = -1;
                    if (sep > 0 && sep < record.length() - 1) {
                        String numStr = record.substring(sep + 1, sep + 2);
                        try {
                            num = Integer.parseInt(numStr);
                            record = record.substring(0, sep);
                        } catch (Exception e) {
                        }
                    }
                    if (pkg.equals(record) && num == c) {
                        launchedApps.remove(i);
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when running is not the app being launched and a record exists for running in
     * space c. It also returns true when no records exist at all. For records ["x_0"], running
     * "x", target "y" and c 0, it returns true. With records present but none matching, it returns
     * false, so an app that was not launched through this class is left running.
     */
    private boolean hasOtherRecord(String running, String target, int c) {
        if (running == null || target == null) {
            return false;
        }
        int size = launchedApps.size();
        for (int i = 0; i < size; i++) {
            String record = launchedApps.get(i);
            int sep = record != null ? record.lastIndexOf("_") : -1;
            int num = -1;
            String basePkg = record;
            if (sep > 0 && sep < record.length() - 1) {
                String numStr = record.substring(sep + 1, sep + 2);
                try {
                    num = Integer.parseInt(numStr);
                    basePkg = record.substring(0, sep);
                } catch (Exception e) {
                }
            }
            if (!running.equals(target) && running.equals(basePkg) && c == num) {
                return true;
            }
        }
        // Checked after the loop, so an empty record list makes every running process count as
        // stoppable.
        if (size == 0) {
            return true;
        }
        return false;
    }

    /**
     * The context argument is not used; the proxy comes from RemoteServiceProxy.getInstance() and
     * is cached after the first call.
     */
    private RemoteServiceProxy getAppCache(Context context) {
        if (appCache == null) {
            appCache = RemoteServiceProxy.getInstance();
        }
        return appCache;
    }

    /**
     * Each scan also writes currentIndex, so after both calls the cache holds the external scan
     * result until the caller stores the maximum.
     */
    private static int getMaxIndexAll(Context context) {
        int sdcardMax = scanMaxIndex(context, false);
        int externalMax = scanMaxIndex(context, true);
        return Math.max(sdcardMax, externalMax);
    }

    /**
     * True only when both names begin with the same literal prefix. stopCompetingProcesses uses it
     * to keep processes with that prefix running while another app with that prefix starts.
     */
    private boolean isFacebookPair(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.startsWith("com.facebook") && b.startsWith("com.facebook")) {
            return true;
        }
        return false;
    }

    /**
     * Runs only under memory pressure. From API 16 the limit is 15% of total memory; before that
     * totalMem does not exist, so a fixed 200 MB is used. On a 4 GB device the limit is about 614
     * MB, so with 500 MB free it goes on to stop apps. Every space from 0 to getCurrentIndex is
     * then checked, and recorded apps other than the target are stopped and unrecorded. Any
     * exception ends the pass silently, so the launch that called it still goes on.
     */
    private void stopCompetingProcesses(Context context, String targetPkg, int c) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            float threshold;
            if (Build.VERSION.SDK_INT >= 16) {
                float ratio = (float) memInfo.availMem / (float) memInfo.totalMem;
                threshold = memInfo.totalMem * 0.15F;
            } else {
                threshold = 200 * 1024 * 1024;
            }
            // Returns as soon as free memory is above the limit, so nothing is stopped on a device
            // with enough room.
            if (memInfo.availMem > threshold) {
                return;
            }
            int maxC = getCurrentIndex(context);
            // Runs through maxC + 1 spaces, because index maxC itself is a valid space.
            for (int i = 0; i < maxC + 1; i++) {
                List<ActivityManager.RunningAppProcessInfo> procs = getAppCache(context).getRunningProcesses(i);
                if (procs != null) {
                    for (ActivityManager.RunningAppProcessInfo pi : procs) {
                        String procName = pi != null ? pi.processName : null;
                        // Removes the ":suffix" of a secondary process, so "com.x:remote" is
                        // compared as "com.x" against the records and the target.
                        int idx = procName != null ? procName.lastIndexOf(":") : -1;
                        if (idx > 0) {
                            procName = procName.substring(0, idx);
                        }
                        // A process is skipped when it is the target in the target's own space,
                        // when it has no matching record, or when it shares the tested prefix with
                        // the target.
                        if (procName == null
                                || (procName.equals(targetPkg) && c == i)
                                || !hasOtherRecord(procName, targetPkg, i)
                                || isFacebookPair(procName, targetPkg)) {
                            continue;
                        }
                        Log.d(TAG, " stop ppkg = " + procName);
                        // Sends the same setPackageState call that the log calls a stop. The
                        // record is then removed, so hasOtherRecord no longer matches it.
                        getAppCache(context).setPackageState(i, procName);
                        updateRecord(procName, 1, i);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the package name parsed from the archive at apkPath. It returns null when the path
     * is empty or missing, when the context is null, or when the archive cannot be parsed; parse
     * exceptions are printed and swallowed.
     */
    private String getPackageNameFromApk(Context context, String apkPath) {
        String result = null;
        if (apkPath == null || apkPath.length() == 0 || !new File(apkPath).exists() || context == null) {
            return result;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // sourceDir and publicSourceDir are set to the archive path on the returned info; only
            // packageName is read afterward.
            if (Build.VERSION.SDK_INT >= 8 && appInfo != null) {
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
            }
            if (appInfo != null) {
                result = appInfo.packageName;
            }
        }
        return result;
    }

    /**
     * Stores 1 under the package name in the "platform_wlist" preferences. It does nothing before
     * sdkInit has set appContext, or for an empty name.
     */
    private void markWhitelist(String packageName) {
        if (appContext == null || packageName == null || packageName.length() == 0) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("platform_wlist",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(packageName, 1);
        editor.commit();
    }

    /**
     * Treats its argument as an archive path, so a plain package name that is not an existing file
     * yields null.
     */
    private String resolvePackageName(String appName) {
        return getPackageNameFromApk(appContext, appName);
    }

    /**
     * Creates the instance on first call with no locking; the private constructor keeps this the
     * only way to get one.
     */
    public static PlatSdk getInstance() {
        if (instance == null) {
            instance = new PlatSdk();
        }
        return instance;
    }

    /**
     * Reacts only to the connectivity-change broadcast. When a network is both available and
     * connected, it starts the own service with the "checkPeriod" extra set. setPackage makes the
     * intent explicit to this package, which startService requires on API 21 and above.
     */
    public static void handleSdkReceiver(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = false;
        // getActiveNetworkInfo returns null when no network is active; that case is treated as
        // disconnected.
        if (info != null && info.isAvailable() && info.isConnected()) {
            connected = true;
        }
        if (connected) {
            Intent service = new Intent(context.getPackageName() + ".action.smtmasrv");
            service.setPackage(context.getPackageName());
            service.putExtra("checkPeriod", true);
            context.startService(service);
        }
    }

    @Override
    public void sdkExit() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String val = prefs.getString("update_info", "0");
        int updateFlag = Integer.parseInt(val);
        if ((updateFlag & 0x03) != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("update_info", String.valueOf(updateFlag & ~2));
            // commit writes synchronously, so the new flag is on disk before killProcess ends the
            // process.
            editor.commit();
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void removeApp(String packageName) {
        if (remover != null) {
            remover.onResult(packageName);
        }
    }

    @Override
    public void sdkInit(Context context) {
        if (context == null) {
            return;
        }
        appContext = context;
        GameUtil.getIntance().attachContext(appContext);
        try {
            Class<?> clazz = Class.forName("com.galtenor.cloneapp.VersionManager");
            Method m1 = clazz.getDeclaredMethod("queryVirtualPkgConfig");
            m1 = clazz.getDeclaredMethod("getInstance");
            // setAccessible lets the reflected call reach the method even when it is not public.
            m1.setAccessible(true);
            remover = (SwipeConfig) m1.invoke(null);
            m1 = clazz.getDeclaredMethod("setContext", Context.class);
            m1.setAccessible(true);
            m1.invoke(remover, appContext);
        } catch (Exception e) {
            Log.d(TAG, "No VM version");
        }
        Intent serviceIntent = new Intent(appContext.getPackageName() + ".action.smtmasrv");
        serviceIntent.setPackage(appContext.getPackageName());
        appContext.startService(serviceIntent);
    }

    /**
     * Only writes a log line; nothing is initialized here.
     */
    public void logPlatformInit(String version) {
        Log.d(TAG, "sdkPlatformInit, v = " + version + ", LIB_EXISTS = false");
    }

    /**
     * Dispatches on an integer action code and casts each params entry to the type its case
     * expects. A wrong type throws ClassCastException to the caller, except inside cases 26 and
     * 28, which catch all exceptions. Codes 2, 3 and 8 return a Boolean, 27 returns a list or
     * null, and every other code, including unknown ones, returns null.
     */
    public Object sdkAction(int action, Object... params) {
        Object ret = null;
        switch (action) {
            case 0:
                if (params != null && params.length > 0) {
                    Context ctx = (Context) params[0];
                    // The version string is passed on, but init ignores everything except the
                    // context.
                    String ver = params.length > 1 ? (String) params[1] : null;
                    init(ctx, ver);
                }
                break;
            case 1:
                sdkExit();
                break;
            case 2:
                if (params != null && params.length > 0) {
                    boolean started = startApp((String) params[0]);
                    // Wraps the primitive result so it fits the Object return type; callers must
                    // cast it back to Boolean.
                    ret = new Boolean(started);
                }
                break;
            case 3:
                if (params != null && params.length > 0) {
                    boolean cached = makeAppCache((String) params[0]);
                    ret = new Boolean(cached);
                }
                break;
            case 4:
                if (params != null && params.length > 0) {
                    deletePlugin((String) params[0]);
                }
                break;
            case 5:
                if (params != null && params.length > 1) {
                    exportPlugin((String) params[0], (String) params[1]);
                }
                break;
            case 6:
                if (params != null && params.length > 1) {
                    importPlugin((String) params[0], (String) params[1]);
                }
                break;
            case 7:
                if (params != null && params.length > 0) {
                    deleteGamePlugin((String) params[0]);
                }
                break;
            case 8:
                if (params != null && params.length > 0) {
                    String pkgName = (String) params[0];
                    boolean vmRunnable = isVmRunnable(pkgName);
                    ret = new Boolean(vmRunnable);
                }
                break;
            case 16:
                if (params != null && params.length > 0) {
                    removeApp((String) params[0]);
                }
                break;
            case 20:
                if (params != null && params.length > 1) {
                    handleSdkReceiver((Context) params[0], (Intent) params[1]);
                }
                break;
            case 24:
                if (params != null && params.length > 0) {
                    markWhitelist((String) params[0]);
                }
                break;
            case 25:
                if (params != null && params.length > 0) {
                    String backupPath = (String) params[0];
                    if (backupPath != null) {
                        // Uses appContext directly, so this code throws NullPointerException if
                        // sdkInit has not run. The stored path is later read by code 26 as the
                        // backup destination.
                        SharedPreferences prefs = appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("backup_path", backupPath);
                        editor.commit();
                    }
                }
                break;
            case 26:
                // back up a plugin folder: type 0 = whole folder, 1 = dex only, 2 = all but the dex
                if (params != null && params.length > 2) {
                    String appName = (String) params[0];
                    Integer typeObj = (Integer) params[1];
                    Boolean removeSource = (Boolean) params[2];
                    int type = typeObj != null ? typeObj : 0;
                    boolean delSrc = removeSource != null ? removeSource : false;
                    try {
                        SharedPreferences prefs = appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        String backupPath = prefs.getString("backup_path", "");

                        // Both the app name and a stored backup path are required; without a path
                        // set through code 25 this case does nothing.
                        if (appName != null && appName.length() > 0 && (backupPath != null && backupPath.length() > 0)) {
                            File backupDir = new File(backupPath);
                            if (!backupDir.exists() || !backupDir.isDirectory()) {
                                backupDir.mkdirs();
                            }
                            String dataPath = "/data/data/" + appContext.getPackageName() + "/gameplugins/" + appName;
                            File src = new File(dataPath);
                            String backupBase = backupPath;
                            // Adds a trailing separator so backupBase + appName forms a child path
                            // instead of joining onto the folder's name.
                            if (!backupPath.endsWith(File.separator)) {
                                backupBase = backupPath + File.separator;
                            }
                            if (src.exists()) {
                                // Before API 14 the optimized dex file ends in ".odex"; from API
                                // 14 on it ends in ".dex".
                                String ext = Build.VERSION.SDK_INT < 14 ? ".odex" : ".dex";
                                SharedPreferences bappsPrefs = appContext.getSharedPreferences("platform_bapps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                SharedPreferences papps = appContext.getSharedPreferences("platform_papps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                int origType = bappsPrefs.getInt(appName, 0);
                                switch (type) {
                                    case 0: {
                                        // srcBase is dataPath with no trailing "/", so each
                                        // relative path starts with "/". ".../gameplugins/a/x.so"
                                        // becomes "<backup>/a//x.so", which File collapses to
                                        // "<backup>/a/x.so". excludeLib is null, so the lib folder
                                        // is copied too.
                                        copyTree(src, backupBase + appName + "/", dataPath, null);
                                        if (delSrc) {
                                            deleteRecursive(src);
                                            // Type 0 stores 3 outright instead of ORing it into
                                            // the old value, since the whole folder was removed.
                                            bappsPrefs.edit().putInt(appName, 3).commit();
                                            papps.edit().putString(appName, backupPath).commit();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // The expected name is "<appName>/<appName><ext>". If that
                                        // file is missing, the first file in the folder ending in
                                        // ext is copied instead. If none is found, odexFile stays
                                        // the missing default path and the delete below has
                                        // nothing to remove.
                                        String srcOdex = dataPath + "/" + appName;
                                        File odexFile = new File(srcOdex + ext);
                                        File destDir2 = new File(backupBase + appName + "/" + appName + ext);
                                        if (odexFile.exists()) {
                                            destDir2.getParentFile().mkdirs();
                                            copyFile(odexFile, destDir2);
                                        } else {
                                            File[] children = src.listFiles();
                                            if (children != null) {
                                                for (int i = 0; i < children.length; i++) {
                                                    File child = children[i];
                                                    if (child.isFile() && child.getName().endsWith(ext)) {
                                                        odexFile = child;
                                                        destDir2 = new File(backupBase + appName + "/" + child.getName());
                                                        destDir2.getParentFile().mkdirs();
                                                        copyFile(child, destDir2);
                                                        // Stops at the first match; File.listFiles gives no
                                                        // ordering guarantee, so with several dex files
                                                        // which one is copied is not fixed.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (delSrc) {
                                            odexFile.delete();
                                            // ORs bit 1 into the earlier flags, so an app whose
                                            // rest was already backed up with flag 2 ends with 3.
                                            bappsPrefs.edit().putInt(appName, 1 | origType).commit();
                                            papps.edit().putString(appName, backupPath).commit();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // fullName is the dex path without its extension, used
                                        // below to exclude the dex. For a found file
                                        // ".../a/base.dex", lastIndexOf(".") cuts at the
                                        // extension, so fullName becomes ".../a/base" and the
                                        // excluded path is ".../a/base.dex".
                                        String fullName = dataPath + "/" + appName;
                                        File odexFile = new File(fullName + ext);
                                        if (!odexFile.exists()) {
                                            File[] fdList = src.listFiles();
                                            if (fdList != null) {
                                                for (int j = 0; j < fdList.length; j++) {
                                                    File fd2 = fdList[j];
                                                    if (fd2.isFile() && fd2.getName().endsWith(ext)) {
                                                        String odexPath = fd2.getAbsolutePath();
                                                        int dotIndex = odexPath.lastIndexOf(".");
                                                        if (dotIndex >= 0) {
                                                            fullName = fd2.getAbsolutePath().substring(0, dotIndex);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Copies everything but the dex to the backup folder, with
                                        // the suffix filter limits described at copyTreeExcept.
                                        copyTreeExcept(src, backupBase + appName + "/", dataPath, fullName + ext, null);
                                        if (delSrc) {
                                            // Removes the source contents except the dex; the
                                            // folder itself stays because the dex keeps it
                                            // non-empty.
                                            deleteExcept(src, fullName + ext);
                                            // ORs bit 2 into the earlier flags, so a prior
                                            // dex-only backup with flag 1 becomes 3.
                                            bappsPrefs.edit().putInt(appName, 2 | origType).commit();
                                            papps.edit().putString(appName, backupPath).commit();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            // Lists the names of folders under gameplugins that hold "<name><ext>" or any file
            // ending in ext. It returns an empty list when none do, and null when gameplugins
            // itself is missing. params is not read.
            case 27: {
                String root = "/data/data/" + appContext.getPackageName();
                File gameDir = new File(root + "/gameplugins");
                if (gameDir.exists()) {
                    String ext = Build.VERSION.SDK_INT < 14 ? ".odex" : ".dex";
                    File[] files = gameDir.listFiles();
                    int count = files != null ? files.length : 0;
                    ArrayList<String> plugins = new ArrayList<String>();
                    for (int k = 0; k < count; k++) {
                        File fd3 = files[k];
                        if (fd3.isDirectory()) {
                            String name = fd3.getName();
                            String subPath = fd3.getAbsolutePath();
                            String odex = subPath + "/" + name + ext;
                            File odexF = new File(odex);
                            if (odexF.exists()) {
                                plugins.add(name);
                            } else {
                                // Falls back to scanning the folder when the file named after the
                                // folder is missing, so plugins whose dex has another name are
                                // still listed.
                                File[] sub = fd3.listFiles();
                                if (sub != null) {
                                    for (int m = 0; m < sub.length; m++) {
                                        if (sub[m].isFile() && sub[m].getName().endsWith(ext)) {
                                            plugins.add(name);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ret = plugins;
                    break;
                }
                ret = null;
                break;
            }
            case 28:
                // restore a backed up plugin folder: type 0 = whole folder, 1 = dex only, 2 = all but the dex
                if (params != null && params.length > 1) {
                    String appName = (String) params[0];
                    Integer typeObj = (Integer) params[1];
                    int type = typeObj != null ? typeObj : 0;
                    try {
                        // The returned preferences object is discarded; only papps and bappsPrefs
                        // below are used.
                        appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SharedPreferences papps = appContext.getSharedPreferences("platform_papps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        String backupPath = null;
                        if (appName != null && appName.length() > 0) {
                            backupPath = papps.getString(appName, "");
                        }
                        if (appName != null && appName.length() > 0 && (backupPath != null && backupPath.length() > 0)) {
                            File backupDir = new File(backupPath);
                            // Creating a missing backup folder here leaves it empty, so the
                            // dst.exists check below is false and nothing is restored.
                            if (!backupDir.exists() || !backupDir.isDirectory()) {
                                backupDir.mkdirs();
                            }
                            String dataPath = "/data/data/" + appContext.getPackageName() + "/gameplugins/" + appName;
                            File src = new File(dataPath);
                            if (!backupPath.endsWith(File.separator)) {
                                backupPath = backupPath + File.separator;
                            }
                            String dstPath = backupPath + appName + "/";
                            File dst = new File(dstPath);
                            if (dst.exists()) {
                                String ext = Build.VERSION.SDK_INT < 14 ? ".odex" : ".dex";
                                SharedPreferences bappsPrefs = appContext.getSharedPreferences("platform_bapps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                int origType = bappsPrefs.getInt(appName, 0);
                                switch (type) {
                                    case 0: {
                                        // srcBase is dstPath with a trailing "/", so excludeLib
                                        // "lib" matches the backup's "lib" subfolder. The
                                        // destination starts with the data directory, so that
                                        // subfolder is skipped. Both preference entries are then
                                        // removed whatever bits were set.
                                        copyTree(dst, dataPath + "/", dstPath, "lib");
                                        bappsPrefs.edit().remove(appName).commit();
                                        papps.edit().remove(appName).commit();
                                        break;
                                    }
                                    case 1: {
                                        String srcFullName = dstPath + appName;
                                        File srcOdex = new File(srcFullName + ext);
                                        String destOdexPath = dataPath + "/" + appName + ext;
                                        File destOdex = new File(destOdexPath);
                                        if (srcOdex.exists()) {
                                            destOdex.getParentFile().mkdirs();
                                            copyFile(srcOdex, destOdex);
                                            // Sets owner read-write and group and others read-only
                                            // on the restored dex. exec starts the command without
                                            // waiting for it to finish, and its exit code is not
                                            // checked.
                                            String[] chmodCmd = {"chmod", "644", dataPath + "/" + appName + ext};
                                            Runtime.getRuntime().exec(chmodCmd);
                                        } else {
                                            File[] files = dst.listFiles();
                                            if (files != null) {
                                                for (int j = 0; j < files.length; j++) {
                                                    File ff = files[j];
                                                    if (ff.isFile() && ff.getName().endsWith(ext)) {
                                                        File destFile = new File(dataPath + "/" + ff.getName());
                                                        destFile.getParentFile().mkdirs();
                                                        copyFile(ff, destFile);
                                                        String[] chmodCmd = {"chmod", "644", dataPath + "/" + ff.getName()};
                                                        Runtime.getRuntime().exec(chmodCmd);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Clears bit 1 only if it was set. Stored 3 becomes 2 and
                                        // is saved; stored 1 becomes 0, and both entries are
                                        // removed. When bit 1 was never set, the preferences are
                                        // left unchanged.
                                        if ((origType & 1) == 1) {
                                            origType = origType & ~1;
                                            if (origType == 0) {
                                                bappsPrefs.edit().remove(appName).commit();
                                                papps.edit().remove(appName).commit();
                                            } else {
                                                bappsPrefs.edit().putInt(appName, origType).commit();
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        String srcFullName = dstPath + appName;
                                        File odexFile = new File(srcFullName + ext);
                                        if (!odexFile.exists()) {
                                            File[] fdList = dst.listFiles();
                                            if (fdList != null) {
                                                for (int j = 0; j < fdList.length; j++) {
                                                    File fd2 = fdList[j];
                                                    if (fd2.isFile() && fd2.getName().endsWith(ext)) {
                                                        String odexPath = fd2.getAbsolutePath();
                                                        int dotIndex = odexPath.lastIndexOf(".");
                                                        if (dotIndex >= 0) {
                                                            // Same extension trim as in backup type 2, but taken
                                                            // from the backup folder, so the excluded path is
                                                            // the dex inside the backup.
                                                            srcFullName = fd2.getAbsolutePath().substring(0, dotIndex);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Restores everything but the dex and skips the backup's
                                        // lib folder, as in type 0.
                                        copyTreeExcept(dst, dataPath + "/", dstPath, srcFullName + ext, "lib");
                                        // Clears bit 2 in the same way bit 1 is cleared for type
                                        // 1, dropping both entries once no bits remain.
                                        if ((origType & 2) == 2) {
                                            origType = origType & ~2;
                                            if (origType == 0) {
                                                bappsPrefs.edit().remove(appName).commit();
                                                papps.edit().remove(appName).commit();
                                            } else {
                                                bappsPrefs.edit().putInt(appName, origType).commit();
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The package name is ignored; this is just sdkInit.
     */
    public void init(Context context, String packageName) {
        sdkInit(context);
    }

    /**
     * Always returns true, so action 8 and isVmRunnable always report true for any package.
     */
    public boolean checkVmRunnable(Context context, String packageName) {
        return true;
    }

    @Override
    public boolean isVmRunnable(String packageName) {
        return checkVmRunnable(appContext, packageName);
    }

    /**
     * appName is resolved as an archive path, so it must be an existing file for a package name to
     * be found. The folder gameplugins/<pkg> is copied to destDir/<pkg>/ with lib included. Copy
     * failures are printed, not thrown, so callers get no signal of a partial export.
     */
    public void exportPlugin(String appName, String destDir) {
        if (!destDir.endsWith(File.separator)) {
            destDir = destDir + File.separator;
        }
        appContext.getPackageManager();
        String pkgName = resolvePackageName(appName);
        String dataPath = "/data/data/" + appContext.getPackageName();
        File pluginDir = new File(dataPath + "/gameplugins/" + pkgName);
        if (pluginDir.exists()) {
            try {
                copyTree(pluginDir, destDir + pkgName + "/", dataPath + "/gameplugins/" + pkgName, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns false.
     */
    public boolean isReady() {
        return false;
    }

    /**
     * The intent is ignored; appName is passed on as the archive path, with no package name, to
     * launchApp in space 0.
     */
    public boolean startAppWithIntent(Context context, String appName, Intent intent) {
        return startAppAsync(context, appName, null);
    }

    @Override
    public boolean startApp(String packageName) {
        // Uses the static appContext, so it needs sdkInit first. Its result is what launchApp
        // returns: true once the background thread is started.
        return startAppWithIntent(appContext, packageName, (Intent) null);
    }

    public boolean startAppNew(Context context, String apkPath, String packageName) {
        return startAppInSpace(context, apkPath, packageName, 0);
    }

    /**
     * Launches on the calling thread. It binds the remote service if needed and resolves the
     * package from the archive when none is given. A resolved package must be known to the proxy,
     * checked without a space index. It then may stop competing apps, records the launch and sends
     * a launcher intent through sendBroadcastIntent. It returns true once the intent is sent, and
     * false for a bad path, an app not installed, or any exception.
     */
    public boolean startAppInSpace(Context context, String apkPath, String packageName, int spaceIndex) {
        boolean success = false;
        // The archive must exist even when a package name is given, because the same check guards
        // both paths.
        if (!(apkPath == null || apkPath.length() == 0 || !new File(apkPath).exists() || context == null)) {
            try {
                RemoteServiceProxy proxy = getAppCache(context);
                if (!proxy.isRemoteReady()) {
                    Log.d(TAG, "start service not ready");
                    proxy.bindRemoteService(getInstance());
                }
                String pkg = packageName;
                // without a package name, resolve it from the apk and make sure it is installed
                if (packageName == null || packageName.length() == 0) {
                    pkg = getPackageNameFromApk(context, apkPath);
                    if (proxy.getPackageInfo(pkg, 0) == null) {
                        Log.d(TAG, "startAppNew pkg not installed " + pkg);
                        return success;
                    }
                }
                stopCompetingProcesses(context, pkg, spaceIndex);
                updateRecord(pkg, 0, spaceIndex);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                proxy.sendBroadcastIntent(0, pkg, 0, intent);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean installApp(Context context, String apkPath, boolean autoDelete) {
        return installAppInSpace(context, apkPath, autoDelete, 0);
    }

    /**
     * Installs an archive into space spaceIndex through the proxy and returns true only when the
     * proxy returns a code above 0. Archives outside external storage and the own data folder are
     * resolved to a package name. When autoDelete is false and a name was found, the install goes
     * by package name; otherwise it goes by archive path, each with its own flag value. Before
     * returning it raises the stored highest space index and sends flag calls for the package.
     */
    public boolean installAppInSpace(Context context, String apkPath, boolean autoDelete, int spaceIndex) {
        boolean success = false;
        if (!(apkPath == null || apkPath.length() == 0 || !new File(apkPath).exists() || context == null)) {
            String pkg = null;
            String externalDir = Environment.getExternalStorageDirectory().toString();
            // only apks outside external storage and the own data dir are installed by package name
            if (!apkPath.startsWith(externalDir) && !apkPath.startsWith("/data/data/" + context.getPackageName())) {
                pkg = getPackageNameFromApk(context, apkPath);
            }
            RemoteServiceProxy proxy = getAppCache(context);
            try {
                // Shuts the remote side down before the install; any failure there is ignored so
                // the bind below can still run.
                proxy.shutdown();
            } catch (Exception e) {
                // ignore
            }
            if (!proxy.isRemoteReady()) {
                Log.d(TAG, "make service not ready");
                proxy.bindRemoteService(this);
            }
            try {
                String apkToInstall;
                int flags;
                if (!autoDelete && pkg != null && pkg.length() > 0) {
                    boolean is64Bit = false;
                    try {
                        PackageManager pm = context.getPackageManager();
                        // getApplicationInfo throws NameNotFoundException when the package is not
                        // installed on the device; the outer catch prints it, and the install
                        // still goes by package name.
                        ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                        if (appInfo != null) {
                            boolean hasArm = false;
                            try {
                                ZipFile zipFile = new ZipFile(apkPath);
                                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                                while (zipEntries.hasMoreElements()) {
                                    ZipEntry ze = zipEntries.nextElement();
                                    // Looks for any ".so" entry under lib/armeabi/ or
                                    // lib/armeabi-v7a/ and stops at the first hit.
                                    int armIdx = ze.getName().indexOf("lib/armeabi/", 0);
                                    int arm7Idx = ze.getName().indexOf("lib/armeabi-v7a/", 0);
                                    boolean isNative = ze.getName().endsWith(".so");
                                    if (armIdx != -1 || arm7Idx != -1) {
                                        if (isNative) {
                                            hasArm = true;
                                            break;
                                        }
                                    }
                                }
                                zipFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // without 32-bit arm libs in the apk, read the ELF class byte of the installed libs
                            if (!hasArm && appInfo.nativeLibraryDir != null) {
                                File libDir = new File(appInfo.nativeLibraryDir);
                                File[] libFiles = libDir.listFiles();
                                if (libFiles != null) {
                                    for (int k = 0; k < libFiles.length; k++) {
                                        if (libFiles[k].isFile()) {
                                            InputStream is = new BufferedInputStream(
                                                    new FileInputStream(libFiles[k]));
                                            byte[] magic = new byte[8];
                                            int got = 0;
                                            int read;
                                            // Reads until more than 4 bytes are in, since byte 4
                                            // is the one needed. A file of 4 bytes or fewer
                                            // reaches EOF with got at 4 or less and is skipped.
                                            while ((read = is.read(magic, got, magic.length - got)) != -1) {
                                                got += read;
                                                if (got > 4) break;
                                            }
                                            is.close();
                                            if (got > 4) {
                                                is64Bit = magic[4] == 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    apkToInstall = pkg;
                    flags = -2147418110;
                } else {
                    apkToInstall = apkPath;
                    flags = 65538;
                }
                // wait until the requested space exists
                if (spaceIndex > 0) {
                    List<Integer> uids = RemoteServiceProxy.getInstance().getUidList();
                    boolean found = false;
                    for (Integer u : uids) {
                        if (spaceIndex == u) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int state = proxy.getRemoteState();
                        while (state != spaceIndex) {
                            state = proxy.getRemoteState();
                        }
                        Log.d(TAG, "installApp nu = " + state + ", c = " + spaceIndex);
                    }
                }
                // A negative code is only logged. Any code of 0 or more raises the stored maximum
                // index, but only a code above 0 counts as success, so 0 updates the index and
                // still returns false.
                int code = proxy.getPackageFlag(spaceIndex, apkToInstall, flags);
                Log.d(TAG, "installApp re = " + code + ", apk = " + apkToInstall + ", apkPath = " + apkPath + ", c = " + spaceIndex);
                if (code < 0) {
                    Log.d(TAG, "makeAppCacheNew = " + code);
                } else {
                    // raise the stored highest space index if needed
                    SharedPreferences prefs = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    // Loads the maximum the same way getCurrentIndex does. With currentIndex 2 and
                    // spaceIndex 3, "user_max" becomes 3; with spaceIndex 1, nothing is written.
                    int maxIdx = currentIndex;
                    if (currentIndex < 0) {
                        maxIdx = prefs.getInt("user_max", -1);
                        currentIndex = maxIdx;
                        if (maxIdx < 0) {
                            maxIdx = getMaxIndexAll(context);
                            currentIndex = maxIdx;
                        }
                    }
                    if (spaceIndex > maxIdx) {
                        prefs.edit().putInt("user_max", spaceIndex).commit();
                        currentIndex = spaceIndex;
                    }
                }
                if (code > 0) {
                    success = true;
                } else {
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            if (success) {
                // Runs only after a successful install. Virtual packages get an extra flag query
                // in space 0, and every installed package gets the same checkPackageFlag call that
                // launchApp sends for each listed app.
                if (VersionManager.getInstance().isVirtualPackage(pkg)) {
                    proxy.queryFlag(0, pkg, 0x100000L, false);
                }
                proxy.checkPackageFlag(spaceIndex, pkg, (long) 24, false);
            }
        }
        return success;
    }

    public boolean isProcessRunning(String packageName) {
        return isProcessRunningInSpace(packageName, 0);
    }

    /**
     * Matches processName exactly, so a secondary process such as "com.x:remote" does not count as
     * "com.x" running. A null list or any exception gives false.
     */
    public boolean isProcessRunningInSpace(String packageName, int spaceIndex) {
        boolean found = false;
        if (packageName != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> procs = RemoteServiceProxy.getInstance().getRunningProcesses(spaceIndex);
                if (procs != null) {
                    Iterator<ActivityManager.RunningAppProcessInfo> iter = procs.iterator();
                    while (iter.hasNext()) {
                        ActivityManager.RunningAppProcessInfo pi = iter.next();
                        if (pi != null && packageName.equals(pi.processName)) {
                            found = true;
                            return found;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return found;
    }

    public void startAppAtIndex(Context context, String apkPath, int index) {
        // Forwards apkPath as the package name and index as the state value, always in space 0.
        cacheAppInSpace(context, apkPath, index, 0);
    }

    /**
     * Sends the same setPackageState call that stopCompetingProcesses uses to stop an app, with
     * index as the space. Exceptions are printed and swallowed.
     */
    public void cacheApp(Context context, String packageName, int index) {
        if (!(context == null || packageName == null)) {
            try {
                RemoteServiceProxy proxy = getAppCache(context);
                proxy.setPackageState(index, packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void cacheAppInSpace(Context context, String packageName, int state, int spaceIndex) {
        if (packageName != null) {
            try {
                RemoteServiceProxy proxy = getAppCache(context);
                // The value goes to the proxy with the space first and the state last, the reverse
                // of this method's parameter order.
                proxy.setPackageValue(spaceIndex, packageName, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean installAppAtIndex(Context context, String packageName, int index) {
        // packageName is used as the archive path, so it must name an existing file. autoDelete is
        // false, so the install goes by package name when one can be resolved.
        return installAppInSpace(context, packageName, false, index);
    }

    /**
     * Validates the archive, logs a tracking event and starts a background thread, then returns
     * true as soon as the thread starts. The result therefore does not reflect whether the app
     * actually launched. The thread rebinds the service, checks updates, restores login plugins
     * and sends flag checks for every listed app in every space. It then resolves the package, may
     * stop competing apps, records the launch and sends the launcher intent. An early return for
     * an app that is not installed ends the thread before the event upload at its end.
     */
    public boolean launchApp(Context context, String apkPath, String packageName, int spaceIndex) {
        boolean success = false;
        if (!(apkPath == null || apkPath.length() == 0 || !new File(apkPath).exists() || context == null)) {
            Map<String, Object> loadStatus = new HashMap<String, Object>();
            loadStatus.put("appname", packageName);
            loadStatus.put("space_index", spaceIndex);
            AppsflyerTracker.trackEventWithParams(context, "launch_app", loadStatus);
            Log.d(TAG, "startApp " + apkPath + ", c = " + spaceIndex);
            try {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            RemoteServiceProxy proxy = getAppCache(context);
                            // Like installAppInSpace, it shuts the remote side down first and
                            // rebinds only if the proxy reports it is not ready.
                            proxy.shutdown();
                            if (!proxy.isRemoteReady()) {
                                Log.d(TAG, "start service not ready");
                                proxy.bindRemoteService(PlatSdk.getInstance());
                            }
                            UpdateChecker.getInstance().checkPkgUpdate(context, spaceIndex);
                            RestoreUtils.getInstance().restoreLoginPlugins(context);
                            try {
                                SharedPreferences prefs = context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                boolean checked = prefs.getBoolean("appsChecked", false);
                                List<Integer> uids = proxy.getUidList();
                                Iterator<Integer> iter = uids.iterator();
                                // Sends flag 24 for each listed app in every space the proxy
                                // reports, then sets "appsChecked" to true.
                                while (iter.hasNext()) {
                                    int u = iter.next();
                                    ArrayList<GaltenorAppInfo> allApps = InitialData.getInstance(context).getMergedAppList(-1, u);
                                    // space 0 also holds the apps of list 1
                                    if (u == 0) {
                                        ArrayList<GaltenorAppInfo> common = InitialData.getInstance(context).getAppList(1);
                                        if (allApps != null) {
                                            allApps.addAll(common);
                                        } else {
                                            allApps = common;
                                        }
                                    }
                                    if (allApps != null && allApps.size() > 0) {
                                        Iterator<GaltenorAppInfo> appIter = allApps.iterator();
                                        while (appIter.hasNext()) {
                                            GaltenorAppInfo info = appIter.next();
                                            if (info != null) {
                                                proxy.checkPackageFlag(u, info.getAppPackageName(), (long) 24, false);
                                            }
                                        }
                                    }
                                }
                                prefs.edit().putBoolean("appsChecked", true).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String pkg = packageName;
                            // without a package name, resolve it from the apk and make sure it is installed
                            if (packageName == null || packageName.length() == 0) {
                                pkg = getPackageNameFromApk(context, apkPath);
                                // Unlike startAppInSpace, this check passes the space index, so
                                // the package must be installed in that space.
                                if (proxy.getPackageInfo(spaceIndex, pkg, 0) == null) {
                                    Log.d(TAG, "startAppNew pkg not installed " + pkg);
                                    return;
                                }
                            }
                            final String targetPkg = pkg;
                            SharedPreferences gameInfo = context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            // Stores the archive path being launched in the "gameInfo"
                            // preferences, where other processes can read it in multi-process
                            // mode.
                            gameInfo.edit().putString("currentGamePath", apkPath).commit();
                            stopCompetingProcesses(context, targetPkg, spaceIndex);
                            updateRecord(targetPkg, 0, spaceIndex);
                            final Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setPackage(targetPkg);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            int result = proxy.setIntentResult(spaceIndex, intent);
                            // -100: reinstall and retry
                            if (result == -100) {
                                installAppInSpace(context, apkPath, false, spaceIndex);
                                proxy.setIntentResult(spaceIndex, intent);
                            }
                            String key = null;
                            try {
                                PackageManager pm = context.getPackageManager();
                                PackageInfo pi = pm.getPackageInfo(targetPkg, 0);
                                // The key is "package/versionName", such as "com.x/1.2", read from
                                // the device package manager. If that lookup throws, key stays
                                // null and no flag is read.
                                key = targetPkg + (pi != null ? "/" + pi.versionName : "");
                            } catch (Exception e) {
                            }
                            int flag = 0;
                            SharedPreferences prefs = context.getSharedPreferences("platform_apps", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            if (key != null) {
                                // A stored 1 is reset to 0 and suppresses the status notice for
                                // this launch only. For "com.x/1.2" stored as 1, it is rewritten
                                // as 0 and no notice is sent; the next launch sends one. A missing
                                // key reads as -1 and also sends the notice.
                                flag = prefs.getInt(key, -1);
                                if (flag == 1) {
                                    prefs.edit().putInt(key, 0).commit();
                                }
                            }
                            if (flag != 1) {
                                VersionManager.getInstance().notifyAppStatus(targetPkg, VersionManager.MODE_SINGLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after the try, so the event is uploaded even when a step above
                        // threw; only the early return skips it.
                        EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(2).setStringKey1(packageName).upload(context);
                    }
                }.start();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            // Once a launch thread has started, the app is marked as already prompted for
            // notification permission, and the flag is written only if it was not set.
            if ((success && !NotificationPermissionHelper.wasAppAlreadyPrompted(context, context.getPackageName()))) {
                NotificationPermissionHelper.saveAlreadyPromptedFlag(context, context.getPackageName(), true);
            }
        }
        return success;
    }

    public void deletePlugin(String packageName) {
        // The argument is resolved as an archive path; use deleteGamePlugin to delete by a folder
        // name directly.
        if (packageName != null && packageName.length() != 0 && appContext != null) {
            appContext.getPackageManager();
            String pkg = resolvePackageName(packageName);
            String root = "/data/data/" + appContext.getPackageName();
            File toDelete = new File(root + "/gameplugins/" + pkg);
            if (toDelete.exists()) {
                deleteRecursive(toDelete);
            }
        }
    }

    public void deleteGamePlugin(String name) {
        // Deletes gameplugins/<name> recursively; the name is not checked for separators, so "a/b"
        // targets a nested folder.
        if (name != null && name.length() != 0 && appContext != null) {
            String root = "/data/data/" + appContext.getPackageName();
            File target = new File(root + "/gameplugins/" + name);
            if (target.exists()) {
                deleteRecursive(target);
            }
        }
    }

    /**
     * Copies srcDir/<pkg> into gameplugins/<pkg>/, where pkg is resolved from appName as an
     * archive path. srcDir gets a trailing separator so srcDir + pkgName is a child path.
     * excludeLib is null, and lib is copied as well.
     */
    public void importPlugin(String appName, String srcDir) {
        if (!srcDir.endsWith(File.separator)) {
            srcDir = srcDir + File.separator;
        }
        appContext.getPackageManager();
        String pkgName = resolvePackageName(appName);
        String dataPath = "/data/data/" + appContext.getPackageName();
        File src = new File(srcDir + pkgName);
        if (src.exists()) {
            try {
                copyTree(src, dataPath + "/gameplugins/" + pkgName + "/", srcDir + pkgName, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean installAppDefault(Context context, String packageName) {
        // packageName is passed as the archive path with autoDelete false.
        return installApp(context, packageName, false);
    }

    public boolean startAppAsync(Context context, String apkPath, String packageName) {
        return launchApp(context, apkPath, packageName, 0);
    }

    /**
     * Despite the name, this installs the archive into space 0 and starts nothing, so sdkAction
     * code 3 and makeAppCache install only.
     */
    public boolean launchAppDefault(Context context, String apkPath) {
        return installAppDefault(context, apkPath);
    }

    @Override
    public boolean makeAppCache(String appName) {
        return launchAppDefault(appContext, appName);
    }

    /**
     * Declared native: each call needs a loaded library that provides it, and Java throws
     * UnsatisfiedLinkError when none does.
     */
    public native void nativeInit(String cmd);

    public native boolean rA(String packageName);

    public native int iAx(String packageName);

    public native void sh(int mode);
}
