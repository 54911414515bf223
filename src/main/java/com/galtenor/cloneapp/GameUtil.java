/*
 * Gathers static and instance helpers that the app's screens and services call. A lazily made
 * singleton holds a Context, set through attachContext or one of its aliases, and instance methods
 * for apk paths, shortcuts, the core pid and device data read it, so attaching must come first.
 * Attaching also reads the server setting; when the setting is host:port, a process-wide
 * ProxySelector is installed that sends matching hosts to that address. Apk copies go through
 * VersionManager, reached by reflection, and space work goes through RemoteServiceProxy.
 * Process-wide state lives in static fields: the loaded and front flags, the set of apk paths
 * being reinstalled, and a cache of rounded icons.
 */
package com.galtenor.cloneapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers around the host device, the installed packages and the virtual space: apk paths and
 * copies, icons, versions and channels, network and storage state, the top task, and the flag
 * that says the platform is loaded.
 */
public class GameUtil {

    /**
     * Setting that decides where the app's server requests go: the system property of this name,
     * else the "gameCenter_setting" preference of this name. Its value is the server domain
     * (callers ask "folder.&lt;domain&gt;"), or host:port of a server on this machine.
     */
    public static final String SERVER_SETTING = "multiaccounts.server";

    /** Packages that clones share for sign-in; they are installed into a space beside them. */
    public static final String[] ALL_SHARE_PACKAGES = {
            "com.google.android.gms",
            "com.google.android.play.games",
            "com.android.vending"
    };

    /** Round icons by package + "_" + space. */
    public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(64);

    /**
     * Created on the first getIntance call and never replaced; that method is synchronized so two
     * threads get the same object.
     */
    private static GameUtil instance;
    private static boolean enabled = false;
    private static boolean debug = false;
    /**
     * Synchronized set, so add, remove and contains can be called from several threads without
     * outside locking.
     */
    private static final Set<String> flaggedPaths = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The last server value that routeServers installed a selector for, used to skip installing
     * again for the same value.
     */
    private static String routedServer;

    /**
     * Null until attachContext gets a non-null context; getGamePid and addShortcut, among others,
     * use it without a null check.
     */
    private Context context;
    /**
     * Set by needsUninstallPrompt and read by showUninstallPrompt, so the prompt targets the
     * package of the last check.
     */
    private String uninstallPackage;

    public static synchronized GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    /**
     * A null context is ignored, so an earlier one stays in place.
     */
    public void attachContext(Context context) {
        if (context != null) {
            this.context = context;
            // Called for its side effect: reading the setting installs the proxy routing when the
            // value is host:port.
            getServerDomain(context);
        }
    }

    public void setContext(Context context) {
        attachContext(context);
    }

    public void init(Context context) {
        attachContext(context);
    }

    public void attachActivity(Activity activity) {
        attachContext(activity);
    }

    public Context getContext() {
        return context;
    }

    /** Whether the platform has been loaded into this process. */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean loaded) {
        enabled = loaded;
    }

    /** Whether the main screen is in front. */
    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean front) {
        debug = front;
    }

    public static String getServerDomain(Context context) {
        // The system property wins; the preference is read only when the property is null or
        // empty.
        String server = System.getProperty(SERVER_SETTING);
        if (TextUtils.isEmpty(server) && context != null) {
            // Multi-process mode makes the preferences reload values that another process of the
            // app wrote.
            server = context.getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS)
                    .getString(SERVER_SETTING, "");
        }
        // Never null from here on, so routeServers can call contains on it.
        server = server == null ? "" : server;
        routeServers(server);
        return server;
    }

    /**
     * When the setting holds host:port, requests to the hosts the code names (*.example, and
     * folder.&lt;setting&gt;) go to that address.
     */
    private static synchronized void routeServers(final String server) {
        // A plain domain is left unrouted, and the same host:port a second time returns early; a
        // different host:port later wraps the selector installed before it, since getDefault then
        // returns that one.
        if (!server.contains(":") || server.equals(routedServer)) {
            return;
        }
        routedServer = server;
        final ProxySelector system = ProxySelector.getDefault();
        // lastIndexOf splits off only the part after the last colon, so "myhost:8080" gives host
        // myhost and port 8080; a port that is not a number throws NumberFormatException out of
        // this method.
        int colon = server.lastIndexOf(':');
        // createUnresolved leaves the name to be resolved when the proxy connection is made, so
        // nothing is looked up here.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
        // With "myhost:8080", requests to folder.myhost are routed as well as every host ending in
        // ".example".
        final String folderHost = "folder." + server.substring(0, colon);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Some URIs have no parsed host but do have an authority; the host is then the
                // authority with a trailing :port removed.
                String host = uri.getHost() != null || uri.getAuthority() == null ? uri.getHost()
                        : uri.getAuthority().replaceFirst(":\\d+$", "");
                if (host != null && (host.endsWith(".example") || host.equals(folderHost))) {
                    return Collections.singletonList(proxy);
                }
                // Other hosts go to the selector that was the default before this one, or connect
                // directly when there was none.
                return system != null ? system.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    // ---- packages and apk files

    /** The apk of an installed package, or null. */
    public String getInstalledApkPath(String pkg) {
        try {
            // Any failure, such as a package that is not installed or a context not yet attached,
            // gives null.
            return context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
        } catch (Exception e) {
            return null;
        }
    }

    public String getApkPath(String pkg) {
        return getInstalledApkPath(pkg);
    }

    /** The copy of the package under the resource folder if there is one, else its installed apk. */
    public String findApkPath(Context context, String pkg) {
        // Attaches the given context first because getJarPath and getInstalledApkPath read the
        // stored one.
        attachContext(context);
        String jar = getJarPath(pkg);
        // The jar path wins only when its file exists; otherwise the installed apk is used, which
        // may also be null.
        if (jar != null && new File(jar).exists()) {
            return jar;
        }
        return getInstalledApkPath(pkg);
    }

    /** Copies the installed apk of the package to VersionManager's jar path. */
    public void copyInstalledApk(String pkg) {
        String src = getInstalledApkPath(pkg);
        String dst = getJarPath(pkg);
        if (src == null || dst == null) {
            return;
        }
        // Copying to a .tmp file and then renaming it means findApkPath never sees a half-written
        // file at the jar path.
        File tmp = new File(dst + ".tmp");
        tmp.getParentFile().mkdirs();
        try {
            // copy closes both streams when it finishes or fails.
            copy(new FileInputStream(src), new FileOutputStream(tmp));
            tmp.renameTo(new File(dst));
        } catch (IOException e) {
            // On failure the partial temp file is removed and the jar path is left as it was.
            tmp.delete();
        }
    }

    public void preparePackage(String pkg) {
        copyInstalledApk(pkg);
    }

    public void prepareGame(String pkg) {
        copyInstalledApk(pkg);
    }

    /** VersionManager owns the jar path; it is found by name, as PlatSdk finds it. */
    private String getJarPath(String pkg) {
        try {
            // Any missing class or method, or a failing call, ends in the catch, and callers then
            // see no jar path.
            Class<?> cls = Class.forName("com.galtenor.cloneapp.VersionManager");
            Object vm = cls.getMethod("getInstance").invoke(null);
            // The stored context is passed on, so it must be attached before this runs.
            cls.getMethod("setContext", Context.class).invoke(vm, context);
            return (String) cls.getMethod("getJarPath", String.class).invoke(vm, pkg);
        } catch (Exception e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // A 64 KiB buffer; the loop stops on the first read that returns 0 or fewer bytes, and
            // the end of the stream gives -1.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Moves a folder tree to another path; with copy the source stays. */
    public void moveDir(String from, String to, boolean copy) {
        File src = new File(from);
        File dst = new File(to);
        // When moving into a destination that does not exist yet, a single rename is tried first;
        // if it fails, the tree is copied and each source is removed.
        if (!copy && !dst.exists() && src.renameTo(dst)) {
            return;
        }
        File[] children = src.listFiles();
        // listFiles gives null for a plain file, so that case is copied as one file.
        if (children == null) {
            try {
                dst.getParentFile().mkdirs();
                copy(new FileInputStream(src), new FileOutputStream(dst));
            } catch (IOException e) {
                // When a file copy fails, the source is kept, even in a move.
                return;
            }
        } else {
            dst.mkdirs();
            for (File child : children) {
                // Each child recurses with the same copy flag, so in a move every child removes
                // itself before the folder is deleted.
                moveDir(child.getPath(), new File(dst, child.getName()).getPath(), copy);
            }
        }
        if (!copy) {
            // Deleting a folder succeeds only once it is empty, which the recursion arranges when
            // every child was moved.
            src.delete();
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return isPackageInstalled(context, pkg);
    }

    private static PackageInfo getApkInfo(Context context, String apk) {
        // getPackageArchiveInfo reads an apk file that need not be installed; a null path or a
        // file it cannot parse gives null.
        PackageInfo info = apk == null ? null : context.getPackageManager().getPackageArchiveInfo(apk, 0);
        if (info != null && info.applicationInfo != null) {
            // Setting both source paths is what lets loadLabel and loadIcon find the archive's
            // resources.
            info.applicationInfo.sourceDir = apk;
            info.applicationInfo.publicSourceDir = apk;
        }
        return info;
    }

    public static String getApkLabel(Context context, String apk) {
        PackageInfo info = getApkInfo(context, apk);
        return info == null ? null : info.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    public static Drawable getApkIcon(Context context, String apk) {
        PackageInfo info = getApkInfo(context, apk);
        return info == null ? null : info.applicationInfo.loadIcon(context.getPackageManager());
    }

    public static int getApkVersionCode(Context context, String apk) {
        PackageInfo info = getApkInfo(context, apk);
        // Also 0 when the file cannot be read as an apk.
        return info == null ? 0 : info.versionCode;
    }

    // ---- the virtual space

    /** Whether the package signs in through the shared Google packages. */
    public boolean checkAccess(String pkg, Context context) {
        try {
            // GET_META_DATA is needed, or metaData comes back null and the answer would be false
            // for every package.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            // This meta-data key is present in apps built against the Google Play services client
            // library.
            return info.metaData != null && info.metaData.containsKey("com.google.android.gms.version");
        } catch (Exception e) {
            return false;
        }
    }

    /** Puts the shared packages that this device has into space uid. */
    public void addGames(Context context, int uid) {
        for (String pkg : ALL_SHARE_PACKAGES) {
            if (isPackageInstalled(context, pkg)) {
                // Passes arm64 as false, so each shared package found on the device is checked in
                // space uid.
                installPlugins(context, pkg, uid, false);
            }
        }
    }

    public void installGames(Context context) {
        addGames(context, 0);
    }

    /**
     * Makes sure the package is in space uid and marks it checked, as PlatSdk does after an
     * install. Arm64 packages live in the 64-bit companion instead.
     */
    public void installPlugins(Context context, String pkg, int uid, boolean arm64) {
        // Returns without touching the space for a null package or when arm64 is set.
        if (arm64 || pkg == null) {
            return;
        }
        RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
        // Nothing is marked when the space neither has the package nor reports a positive value
        // for it in this flag query.
        if (proxy.getPackageInfo(uid, pkg, 0) == null && proxy.getPackageFlag(uid, pkg, -2147418110) <= 0) {
            return;
        }
        proxy.checkPackageFlag(uid, pkg, 24, false);
    }

    public void installPluginsFor(Context context, String pkg, int uid) {
        installPlugins(context, pkg, uid, false);
    }

    public void installPluginsDefault(Context context, String pkg) {
        installPlugins(context, pkg, 0, false);
    }

    /** Tells the screens that the list of clones changed. */
    public static void refreshPlugins(Context context) {
        // The action is prefixed with this app's package name, so only receivers registered for
        // that name react.
        Intent intent = new Intent(context.getPackageName() + ".action.dlist");
        intent.putExtra("type", 2);
        context.sendBroadcast(intent);
    }

    public static void onAppInstalled(Context context) {
        refreshPlugins(context);
    }

    public void notifyGameAdded(Context context, String pkg) {
        refreshPlugins(context);
    }

    /** Whether the original of a package just added still stands on the device. */
    public boolean needsUninstallPrompt(String pkg, Context context) {
        // Stores the package only when it is installed on the device, so a later
        // showUninstallPrompt does nothing otherwise.
        uninstallPackage = isPackageInstalled(context, pkg) ? pkg : null;
        return uninstallPackage != null;
    }

    public void showUninstallPrompt(Context context) {
        if (uninstallPackage != null) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + uninstallPackage));
            // NEW_TASK lets this start from a context that is not an Activity, such as a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** The pid of the platform core process, or 0. */
    public int getGamePid() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Matches the suffix "<own package>:lbcore", the name of a private process of this
                // app.
                if (info.processName != null && info.processName.endsWith(context.getPackageName() + ":lbcore")) {
                    return info.pid;
                }
            }
        }
        return 0;
    }

    /**
     * Tells the analytics how many spaces the engine keeps and how many clones their lists in the
     * resource folder hold; with daily set, at most once a day.
     */
    public static void reportAppAndSpaceCount(Context context, boolean daily) {
        SharedPreferences sp = context.getSharedPreferences("statistics", Context.MODE_MULTI_PROCESS);
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours; with abs, a saved time less than a day in the future also
        // counts as recent.
        if (daily && Math.abs(now - sp.getLong("AppSpaceCountTime", 0L)) < 86400000L) {
            return;
        }
        // The time is saved before counting, so a failure further down still holds off the next
        // daily report.
        sp.edit().putLong("AppSpaceCountTime", now).apply();
        List<Integer> uids = RemoteServiceProxy.getInstance().getUidList();
        int apps = 0;
        for (int uid : uids) {
            // Space 0 reads app_list.config and space 3 reads app_list3.config.
            File list = new File(context.getFilesDir().getParent() + "/.dygameres.apps/game_res/3rd/config/app_list"
                    + (uid > 0 ? String.valueOf(uid) : "") + ".config");
            // The file length sizes the buffer; a missing file has length 0 and then fails to
            // open, so that space adds no apps but still counts in space_count.
            byte[] buf = new byte[(int) list.length()];
            try (FileInputStream in = new FileInputStream(list)) {
                int n = 0;
                int r;
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // buffer is full or the stream ends.
                while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                    n += r;
                }
            } catch (IOException e) {
                continue;
            }
            // Counts occurrences of "<glist ": the limit of -1 keeps trailing empty pieces, so a
            // file with three tags splits into four pieces and adds 3.
            apps += new String(buf).split("<glist ", -1).length - 1;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("app_count", apps);
        values.put("space_count", uids.size());
        AppsflyerTracker.trackEventWithParams(context, "app_space_count", values);
    }

    /** An apk path being installed again: starting it waits until the flag is cleared. */
    public static boolean isFlagged(String apkPath) {
        return flaggedPaths.contains(apkPath);
    }

    public static void setFlag(String apkPath, boolean flag) {
        if (flag) {
            flaggedPaths.add(apkPath);
        } else {
            flaggedPaths.remove(apkPath);
        }
    }

    /** Marker file of a running sync; a delayed start waits while it exists. */
    public static String getTempSyncDir(Context context) {
        return new File(context.getFilesDir(), ".tmpsync").getPath();
    }

    public static String getTempFilePath(Context context) {
        return getTempSyncDir(context);
    }

    // ---- launcher shortcuts

    public void addShortcut(GaltenorAppInfo info) {
        String name;
        // In space 0 the name gets the app's "mate" string appended when that resource exists; in
        // space 2 it becomes the name followed by " 3".
        if (info.getUid() == 0) {
            int id = context.getResources().getIdentifier("mate", "string", context.getPackageName());
            name = info.getAppName() + (id != 0 ? context.getString(id) : "");
        } else {
            name = info.getAppName() + " " + (info.getUid() + 1);
        }
        Intent target = new Intent(Intent.ACTION_MAIN);
        // The shortcut opens this app's ShortCutActivity, which receives the clone's game id,
        // path, package, flag and space as extras.
        target.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.cloneapp.ShortCutActivity"));
        target.putExtra("gameid", info.getGameId());
        target.putExtra("savePath", info.getPath());
        target.putExtra("gamelib", info.getAppPackageName());
        target.putExtra("flag", info.getFlag());
        target.putExtra("user", info.getUid());
        target.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        if (info.getAppIcon() != null) {
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON, info.getAppIcon());
        }
        // Asks the launcher not to add a second shortcut of the same name.
        add.putExtra("duplicate", false);
        context.sendBroadcast(add);
        // Records both the full shortcut name and the plain app name, so isShortcutAdded answers
        // true for either.
        shortcuts(context).edit().putBoolean(name, true).putBoolean(info.getAppName(), true).commit();
    }

    private static SharedPreferences shortcuts(Context context) {
        return context.getSharedPreferences("shortcut_names", Context.MODE_MULTI_PROCESS);
    }

    public static boolean isShortcutAdded(Context context, String name) {
        return shortcuts(context).getBoolean(name, false);
    }

    /** 0 when a shortcut of that name was made, else 1. */
    public static int getShortcutStatus(Context context, String name) {
        return isShortcutAdded(context, name) ? 0 : 1;
    }

    // ---- icons

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, not copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; taking the max with 1 keeps createBitmap
        // from failing on a size of zero or below.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The icon with corners rounded to a sixth of its width. */
    public static Bitmap createRoundIcon(Drawable drawable) {
        Bitmap src = drawableToBitmap(drawable);
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        // A 96-pixel-wide icon gets a corner radius of 16 pixels.
        float radius = src.getWidth() / 6f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the icon only where the rounded rectangle was drawn, which makes the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return out;
    }

    public static Bitmap getCachedRoundIcon(BitmapDrawable drawable, String pkg, int uid) {
        // Keyed by package and space, so each clone of a package has its own entry; the cache
        // keeps up to 64 bitmaps and evicts the least recently used one.
        String key = pkg + "_" + uid;
        Bitmap round = bitmapCache.get(key);
        if (round == null) {
            round = createRoundIcon(drawable);
            bitmapCache.put(key, round);
        }
        return round;
    }

    /** The icon with a red count badge in its top right corner. */
    public static Bitmap createBadgeIcon(Bitmap icon, int count, Context context) {
        Bitmap out = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        // The radius is a sixth of the width, so the circle touches the top and right edges.
        float r = out.getWidth() / 6f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(out.getWidth() - r, r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(r * 1.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Counts above 99 show as "99"; the baseline at 1.5 r places text of size 1.4 r inside the
        // circle.
        canvas.drawText(count > 99 ? "99" : String.valueOf(count), out.getWidth() - r, r * 1.5f, paint);
        return out;
    }

    /** The badge drawn over the icon, scaled to it. */
    public Bitmap mergeIconWithBadge(Bitmap icon, Bitmap badge) {
        Bitmap out = icon.copy(Bitmap.Config.ARGB_8888, true);
        // A null source rect draws the whole badge, stretched over the full icon.
        new Canvas(out).drawBitmap(badge, null, new Rect(0, 0, out.getWidth(), out.getHeight()), null);
        return out;
    }

    /** Writes the bitmap as PNG, making the folders it needs. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 makes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- versions and channels

    public static int getVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getSelfVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    public static int getVersionCode(Context context) {
        return getSelfVersionCode(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The system's version, sent as "sdkver". */
    public static int getOtaVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion(Context context) {
        return getOtaVersion(context);
    }

    private static int getMetaInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 when the key is missing or holds something other than an int.
            return info.metaData != null ? info.metaData.getInt(key) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The manifest's MainChId. */
    public static int getMainChannel(Context context) {
        return getMetaInt(context, "MainChId");
    }

    /** The manifest's SubChId; 1 and 2 are the Play Store channels. */
    public static int getSubChannel(Context context) {
        return getMetaInt(context, "SubChId");
    }

    public static int getChannelId(Context context) {
        return getMainChannel(context);
    }

    public static int getSubChannelId(Context context) {
        return getSubChannel(context);
    }

    public int getChannel() {
        return getMainChannel(context);
    }

    public int getSubChannel() {
        return getSubChannel(context);
    }

    public int readSubChannel() {
        return getSubChannel(context);
    }

    public int getMainVersion() {
        return GameUtilBuild.getIntance().getMainVersion();
    }

    public String getCurrentMainVersion() {
        // The context is handed over first because the current version is read from a file under
        // the app's data folder.
        GameUtilBuild.getIntance().setContext(context);
        return GameUtilBuild.getIntance().getCurrentMainVersion();
    }

    /** The platform version in use. */
    public String getCompVersion(Context context) {
        GameUtilBuild.getIntance().setContext(context);
        return GameUtilBuild.getIntance().getCurrentCompVersion();
    }

    /** The platform version that this apk carries. */
    public int getDefaultCompVersion(Context context) {
        return GameUtilBuild.getIntance().getCompVersion();
    }

    /** The version saved for a component such as "plugin", numeric text, "0" when none. */
    public String getCurrentVersion(String id) {
        // Stored as "<id>_version" in the feature_all preferences, for example "plugin_version".
        return components(context).getString(id + "_version", "0");
    }

    public static void saveVersion(Context context, String version, String id) {
        // commit writes synchronously, so another process that reads in multi-process mode sees
        // the value once this returns.
        components(context).edit().putString(id + "_version", version).commit();
    }

    private static SharedPreferences components(Context context) {
        return context.getSharedPreferences("feature_all", Context.MODE_MULTI_PROCESS);
    }

    // ---- device

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getImei(Context context) {
        try {
            // Any exception, such as a SecurityException when the phone permission is missing,
            // gives null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public String getImsi(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** 2 for a tablet, 1 for a phone. */
    public int getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large layouts count as tablets; small and normal ones count as phones.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    /** Android id, brand, model and release, URL-safe Base64, for the user id request. */
    public String getDeviceData() {
        String data = getAndroidId(context) + "," + getBrand() + "," + getModel() + "," + getRelease();
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP leaves out line breaks, so the
        // text can go into a URL unchanged.
        return Base64.encodeToString(data.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    // ---- storage and network

    public boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isSdCardMounted() {
        return isSdcardMounted();
    }

    public static long getAvailableSize(File dir) {
        // Bytes usable by this app on the volume that holds dir.
        return dir.getUsableSpace();
    }

    public static long getFreeSpace2(String path) {
        return getAvailableSize(new File(path));
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- what is in front

    private static String[] getTask(Context context, int index) {
        String[] ret = new String[2];
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for index + 1 tasks so that the one wanted is included; on newer systems the list
        // may hold only this app's own tasks, and then both entries stay null.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(index + 1);
        if (tasks != null && tasks.size() > index && tasks.get(index).topActivity != null) {
            ret[0] = tasks.get(index).topActivity.getPackageName();
            ret[1] = tasks.get(index).topActivity.getClassName();
        }
        return ret;
    }

    /** {package, activity class} of the top task; both null when unknown. */
    public static String[] getTopTaskInfo(Context context) {
        return getTask(context, 0);
    }

    public static String[] getSecondTopTask(Context context) {
        return getTask(context, 1);
    }

    /** The package last moved to the front in the past minute, null without usage access. */
    public static String getForegroundPackage(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Looks back 60 seconds; without usage access the query returns no events, so the result
        // is null.
        UsageEvents events = usm == null ? null : usm.queryEvents(now - 60 * 1000, now);
        String pkg = null;
        UsageEvents.Event event = new UsageEvents.Event();
        // Events come in time order, so the last foreground event found wins.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                pkg = event.getPackageName();
            }
        }
        return pkg;
    }
}
