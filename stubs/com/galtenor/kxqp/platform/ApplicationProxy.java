package com.galtenor.kxqp.platform;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the virtualisation engine that the app loads from assets/lbvmrt.jar (a host
 * program, not rebuilt). It keeps in memory which packages are installed in which space and which
 * run, answers RemoteServiceProxy's call(int, Object[]) commands from that record, and launches a
 * package by starting the package's own launch intent through the host context. Like the engine,
 * it keeps the mark of each installed clone, <data dir>/gameplugins/[uid/]<pkg>/PluginInfo (no uid
 * folder for space 0), which the app checks before a shortcut launch; the remove command drops it.
 */
public class ApplicationProxy extends Application {

    private static final int VERSION = 3;
    private static final int FLAG_APK_PATH = 65538;
    private static final int FLAG_INSTALLED_PACKAGE = -2147418110;

    private static ApplicationProxy instance;

    private Context host;
    private boolean ready;
    private int nextPid = 20000;
    /** space → package → its info */
    private final TreeMap<Integer, Map<String, PackageInfo>> spaces = new TreeMap<Integer, Map<String, PackageInfo>>();
    /** space → package → pid */
    private final Map<Integer, Map<String, Integer>> running = new HashMap<Integer, Map<String, Integer>>();
    /** "space/package" → flag bits */
    private final Map<String, Long> flags = new HashMap<String, Long>();

    public static synchronized ApplicationProxy getInstance() {
        if (instance == null) {
            instance = new ApplicationProxy();
        }
        return instance;
    }

    protected ApplicationProxy() {
        spaces.put(0, new HashMap<String, PackageInfo>());
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (host == null) {
            super.attachBaseContext(base);
        }
        host = base;
    }

    @Override
    public void onCreate() {
        ready = true;
    }

    public synchronized Object call(int cmd, Object[] args) {
        switch (cmd) {
            case 0:
                return VERSION;
            case 1:
                return ready;
            case 2:
                ready = true;
                ((ServiceConnection) args[0]).onServiceConnected(new ComponentName(host, getClass()), null);
                return null;
            case 4:
                return packages(0).get((String) args[0]);
            case 23:
                return packages((Integer) args[0]).get((String) args[1]);
            case 5:
                return install(0, (String) args[0], (Integer) args[1]);
            case 24:
                return install((Integer) args[0], (String) args[1], (Integer) args[2]);
            case 6:
                remove(0, (String) args[0]);
                return null;
            case 25:
                remove((Integer) args[0], (String) args[1]);
                return null;
            case 8:
                // idle shutdown of the engine's own service: nothing is kept for it here
                return null;
            case 9:
                forward(0, (Intent) args[0], (List<String>) args[1]);
                return null;
            case 27:
                forward((Integer) args[0], (Intent) args[1], (List<String>) args[2]);
                return null;
            case 10:
                return launch(0, (Intent) args[0]);
            case 28:
                return launch((Integer) args[0], (Intent) args[1]);
            case 20:
                return new ArrayList<Integer>(spaces.keySet());
            case 21:
                return newSpace();
            case 22:
                running.remove((Integer) args[0]);
                return null;
            case 30:
                return args[1];
            case 31:
                return query((Intent) args[1]);
            case 32:
                return ((ResolveInfo) args[1]).loadLabel(host.getPackageManager());
            case 33:
                return ((ResolveInfo) args[1]).loadIcon(host.getPackageManager());
            case 40:
                return processes((Integer) args[0]);
            case 41:
                return packageMap((Integer) args[0]);
            case 44:
                runningIn((Integer) args[0]).remove((String) args[1]);
                return null;
            case 53:
                return flag((Integer) args[0], (String) args[1], (Long) args[2], (Boolean) args[3]);
            case 54:
                if (packages((Integer) args[0]).containsKey((String) args[1])) {
                    start((Integer) args[0], (String) args[1]);
                }
                return null;
            case 84:
                return new HashMap<String, ArrayList<?>>();
            case 89:
                flag((Integer) args[0], (String) args[1], (Long) args[2], true);
                return packages((Integer) args[0]).containsKey((String) args[1]);
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static String key(int uid, String pkg) {
        return uid + "/" + pkg;
    }

    private Map<String, PackageInfo> packages(int uid) {
        Map<String, PackageInfo> map = spaces.get(uid);
        return map != null ? map : new HashMap<String, PackageInfo>();
    }

    private Map<String, Integer> runningIn(int uid) {
        Map<String, Integer> map = running.get(uid);
        if (map == null) {
            map = new HashMap<String, Integer>();
            running.put(uid, map);
        }
        return map;
    }

    /** The lowest space index not yet made, made now. */
    private int newSpace() {
        int uid = 0;
        while (spaces.containsKey(uid)) {
            uid++;
        }
        spaces.put(uid, new HashMap<String, PackageInfo>());
        return uid;
    }

    /**
     * 1 when installed. -1: no such apk file, -2: no package of the host has that apk,
     * -3: no such package on the host, -4: unknown install flags.
     */
    private int install(int uid, String target, int how) {
        PackageManager pm = host.getPackageManager();
        PackageInfo info = null;
        if (how == FLAG_APK_PATH) {
            if (target == null || !new File(target).isFile()) {
                return -1;
            }
            try {
                info = pm.getPackageArchiveInfo(target, 0);
            } catch (RuntimeException notAnApk) {
                info = null;
            }
            if (info == null) {
                for (PackageInfo installed : pm.getInstalledPackages(0)) {
                    if (installed.applicationInfo != null && target.equals(installed.applicationInfo.sourceDir)) {
                        info = installed;
                    }
                }
            }
            if (info == null) {
                return -2;
            }
        } else if (how == FLAG_INSTALLED_PACKAGE) {
            try {
                info = pm.getPackageInfo(target, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return -3;
            }
        } else {
            return -4;
        }
        if (!spaces.containsKey(uid)) {
            spaces.put(uid, new HashMap<String, PackageInfo>());
        }
        spaces.get(uid).put(info.packageName, info);
        File mark = mark(uid, info.packageName);
        mark.getParentFile().mkdirs();
        try {
            mark.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 1;
    }

    /** Command 6/25, which the app sends when a clone leaves a space (PlatSdk.cacheAppInSpace). */
    private void remove(int uid, String pkg) {
        packages(uid).remove(pkg);
        mark(uid, pkg).delete();
        mark(uid, pkg).getParentFile().delete();
    }

    /** The engine's mark of a package installed in a space, under the host's data dir. */
    private File mark(int uid, String pkg) {
        return new File(host.getFilesDir().getParent() + "/gameplugins/" + (uid > 0 ? uid + "/" : "") + pkg + "/PluginInfo");
    }

    /** Starts the package's own launch intent; -100 when the package is not in that space. */
    private int launch(int uid, Intent intent) {
        String pkg = intent.getPackage() != null ? intent.getPackage()
                : intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
        if (pkg == null || !packages(uid).containsKey(pkg)) {
            return -100;
        }
        Intent launch = host.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return -1;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("user", uid);
        host.startActivity(launch);
        start(uid, pkg);
        return 1;
    }

    private void start(int uid, String pkg) {
        if (!runningIn(uid).containsKey(pkg)) {
            runningIn(uid).put(pkg, nextPid++);
        }
    }

    private void forward(int uid, Intent intent, List<String> pkgs) {
        for (String pkg : pkgs) {
            if (packages(uid).containsKey(pkg)) {
                host.sendBroadcast(new Intent(intent).setPackage(pkg));
            }
        }
    }

    private List<ResolveInfo> query(Intent intent) {
        List<ResolveInfo> list = new ArrayList<ResolveInfo>(host.getPackageManager().queryIntentActivities(intent, 0));
        for (Iterator<ResolveInfo> it = list.iterator(); it.hasNext(); ) {
            String pkg = it.next().activityInfo.packageName;
            boolean inSpace = false;
            for (Map<String, PackageInfo> space : spaces.values()) {
                inSpace |= space.containsKey(pkg);
            }
            if (!inSpace) {
                it.remove();
            }
        }
        return list;
    }

    private List<ActivityManager.RunningAppProcessInfo> processes(int uid) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (Map.Entry<String, Integer> e : runningIn(uid).entrySet()) {
            list.add(new ActivityManager.RunningAppProcessInfo(e.getKey(), e.getValue(), new String[]{e.getKey()}));
        }
        return list;
    }

    private SparseArray<HashMap> packageMap(int uid) {
        SparseArray<HashMap> array = new SparseArray<HashMap>();
        for (Map.Entry<String, Integer> e : runningIn(uid).entrySet()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("pkg", e.getKey());
            map.put("pid", e.getValue());
            map.put("uid", uid);
            map.put("pss", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
            array.put(e.getValue(), map);
        }
        return array;
    }

    /** Whether the bits were set before; set sets them. */
    private boolean flag(int uid, String pkg, long bits, boolean set) {
        Long old = flags.get(key(uid, pkg));
        long value = old != null ? old : 0;
        if (set) {
            flags.put(key(uid, pkg), value | bits);
        }
        return (value & bits) == bits;
    }
}
