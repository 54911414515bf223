/*
 * Handles the system locale-change broadcast for the apps this package manages. First, for each
 * app from VersionManager.listAllApps, it re-reads the app's label in the new language and edits
 * its entry in app_list.config; if any label was set, it writes the list and sends a notice
 * broadcast. Then updateGameCache rebuilds cache_list.config on a worker thread as XML with one
 * entry per launchable app, saving each icon as a PNG. After the write it waits a second: if this
 * package is in the foreground it sets a bit in the "platform" preferences, otherwise it ends its
 * own process. The static updating flag keeps a second rebuild from starting while one runs, and
 * the context field must be set by onReceive before updateGameCache runs.
 */
package com.galtenor.cloneapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageChangeReciver extends BroadcastReceiver {

    /**
     * Set by each onReceive before updateGameCache, then read by the worker thread and by
     * getGameResDir.
     */
    private Context context;
    /**
     * Becomes true once any label has been passed to editAppEntry; when true, the list file is
     * written and the notice broadcast is sent.
     */
    private boolean hasUpdates = false;
    String appLabel;

    /**
     * Checks and sets updating in one step, so it returns at once while a rebuild is running. The
     * worker thread clears the flag after its file write, not when this method returns.
     */
    private synchronized void updateGameCache() {
        if (updating == false) {
            updating = true;

            VersionManager vm = VersionManager.getInstance();
            vm.setContext(context);
            final String cacheListPath = vm.getResBaseDir() + "game_res/3rd/config/cache_list.config";
            final File cacheFile = new File(cacheListPath);

            // 删除旧文件
            if (cacheFile.exists())
                cacheFile.delete();

            // 启动线程遍历应用
            new Thread() {
                @Override
                public void run() {
                    String pkgName = null;
                    String pkgVer = "0";
                    String verName = "0.0";
                    String appName = null;

                    // 从配置中读取配置列表
                    String listStr = context.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("app_list", null);
                    // A whitelist built from the ';'-separated "app_list" preference, with empty
                    // pieces skipped, so "a.b;;c.d" gives the keys a.b and c.d. When it is empty,
                    // every non-system app is a candidate.
                    Map<String, Boolean> appConfig = new HashMap<String, Boolean>();
                    if (listStr != null) {
                        String[] pkgs = listStr.split(";");
                        if (pkgs != null) {
                            for (int i = 0; i < pkgs.length; i++) {
                                if (pkgs[i].length() > 0)
                                    appConfig.put(pkgs[i], true);
                            }
                        }
                    }

                    // The parent directories are made here so that both the final file and the
                    // .tmp file can be created under them.
                    cacheFile.getParentFile().mkdirs();

                    // Each qualifying app adds one self-closing glist element with glib, gver,
                    // gvname, gname, ppath and flag attributes between this header and the footer.
                    String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<listpack ver=\"1.0\">";
                    String xmlFooter = "</listpack>";
                    String glistOpen = "<glist glib=";
                    StringBuilder sb = new StringBuilder(xmlHeader);
                    String ver = "gver=";
                    String content = null;
                    String vname = "gvname=";
                    String ppath = "ppath=";
                    String gname = "gname=";
                    PackageManager manager = context.getPackageManager();
                    List<ApplicationInfo> infos = null;
                    try {
                        // If this call throws, infos stays null and size is 0, so no entries are
                        // built and no file is written.
                        infos = manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                    } catch (Exception e) {

                    }
                    int size = infos != null ? infos.size() : 0;
                    int realSize = 0;

                    // Stays false when no app qualifies; the old cache file was already deleted
                    // above, so in that case no cache file is left.
                    boolean needWrite = false;

                    // A failure for one app, such as getPackageInfo throwing for a package removed
                    // during the scan, is caught inside the loop and skips only that app.
                    for (int i = 0; i < size; i++) {
                        try {
                            ApplicationInfo info = null;
                            if (infos != null && infos.size() > 0) {
                                info = infos.get(i);
                            }

                            // With a whitelist, only listed packages pass. Without one, apps
                            // carrying FLAG_SYSTEM are skipped.
                            if (appConfig.size() > 0 && !appConfig.containsKey(info.packageName)) {
                                continue;
                            } else if (appConfig.size() == 0) {
                                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    continue;
                                }
                            }

                            Intent intent = manager.getLaunchIntentForPackage(info.packageName);
                            if (null != intent) {// 只记录有启动入口的应用
                                PackageInfo pInfo = manager.getPackageInfo(info.packageName, 0);
                                pkgName = pInfo.packageName;
                                verName = pInfo.versionName;
                                pkgVer = String.valueOf(pInfo.versionCode);
                                appName = info.loadLabel(manager).toString();
                                Drawable icon = pInfo.applicationInfo.loadIcon(manager);
                                // The icon path comes from getGameResDir, not from the
                                // VersionManager base directory, and is written into the ppath
                                // attribute.
                                content = getGameResDir() + "game_res/3rd/icon/" + pkgName + ".png";
                                Bitmap dr = GameUtil.drawableToBitmap(icon);
                                // 图标或名称为空时不予记录
                                if (dr != null && appName != null) {
                                    // The PNG is saved before its entry is appended, so ppath
                                    // names a file this pass has written.
                                    GameUtil.saveBitmap(dr, content);
                                    // Ampersands are escaped only when the label has no "&amp;"
                                    // yet. For example "A&B" becomes "A&amp;B", while "A&amp;B" is
                                    // kept as is. Quotes and angle brackets in the label and the
                                    // version name are escaped as well.
                                    sb.append(glistOpen + "\"" + pkgName + "\" ").append(ver + "\"" + pkgVer + "\" ").append(vname + "\"" + escapeXmlAttr(verName, true) + "\" ").append(gname + "\"" + escapeXmlAttr(appName.contains("&amp;") ? appName : appName.replaceAll("&", "&amp;"), false) + "\" ").append(ppath + "\"" + content + "\" ").append("flag=\"" + info.flags + "\" ").append("/>");
                                    needWrite = true;
                                    realSize++;
                                }

                            }

                        } catch (Exception e) {
                        }
                    }

                    sb.append(xmlFooter);
                    if (needWrite) {
                        // The whole document goes to a .tmp sibling first and is then renamed to
                        // cache_list.config, so the final name appears only with complete content.
                        final File cacheFileTmp = new File(cacheListPath + ".tmp");
                        try {
                            // A .tmp file left from an earlier run is deleted; otherwise its
                            // directories are created.
                            if (!cacheFileTmp.exists()) {
                                cacheFileTmp.getParentFile().mkdirs();
                            } else {
                                cacheFileTmp.delete();
                            }
                            cacheFileTmp.createNewFile();
                            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(cacheFileTmp), "UTF-8");
                            BufferedWriter bw = new BufferedWriter(osw);

                            bw.write(sb.toString());
                            bw.close();// 需要close, 不然文件被其他占用
                            // 替换原文件
                            File f = new File(cacheListPath + ".tmp");
                            f.renameTo(new File(cacheListPath));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared before the one-second wait, so a locale broadcast that arrives
                    // during the wait can start another rebuild.
                    updating = false;


                    // 稍等后检查前台应用，非本应用在前台时结束本进程
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ee) {
                    }

                    String packageName = GameUtil.getForegroundPackage(context);
                    Log.d("LOCALE_CHANGED", "LOCALE_CHANGED " + packageName + ", isMainFg = " + GameUtil.isDebug());
                    // && binds tighter than ||, so the check passes when this package is in the
                    // foreground, or when no foreground package is known and debug mode is on.
                    if (packageName != null && packageName.equals(context.getPackageName()) || (packageName == null && GameUtil.isDebug())) {



                        SharedPreferences sPreferences = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        String updateInfo = sPreferences.getString("update_info", "0");
                        // update_info is kept as a decimal string, and OR-ing it with 2 sets bit
                        // 1: the default "0" gives "2", "1" gives "3", and "2" stays "2".
                        sPreferences.edit().putString("update_info", String.valueOf(Integer.parseInt(updateInfo) | 2)).commit();



                    } else {
                        // This ends this app's own process only, when some other package is in the
                        // foreground.
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                }
            }.start();


        }
    }

    /**
     * Null is returned unchanged. When escapeAmp is true, & is replaced first, so the entities
     * added afterwards are not escaped twice. For example, 'say "hi"' becomes 'say
     * &quot;hi&quot;'.
     */
    private static String escapeXmlAttr(String s, boolean escapeAmp) {
        if (s == null)
            return null;
        if (escapeAmp)
            s = s.replace("&", "&amp;");
        return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Uses the hidden "." plus package-directory-name folder on external storage when it is
     * mounted, else the parent of the files directory. Both paths end in "/", so "game_res/..."
     * can be appended directly.
     */
    String getGameResDir() {
        String gameResDir = "";

        String mPackageName = context.getPackageName();

        String path = null;
        // 优先使用外部存储
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().toString() + "/." + VersionManager.getInstance().getPackageDirName()+"/";
        } else
            path = context.getFilesDir().getParent() + "/";

        gameResDir = path;

        return gameResDir;
    }

    /**
     * Static, so it is shared by every instance of this receiver in the process.
     */
    public static boolean updating = false;

    @Override
    public void onReceive(Context c, Intent intent) {
        // A null intent or an intent without an action is ignored.
        final String action = (intent != null ? intent.getAction() : null);
        if (action != null) {
            // Stored for updateGameCache and its worker thread, which read this field and do not
            // take a parameter.
            context = c;
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                VersionManager vm = VersionManager.getInstance();
                vm.setContext(c);
                final String appListPath = vm.getResBaseDir() + "game_res/3rd/config/app_list.config";
                // A missing or unreadable list is treated as empty text, so editAppEntry starts
                // from an empty builder.
                String appListContent = vm.readFileContent(appListPath);
                if (appListContent == null) appListContent = "";
                StringBuilder sb = new StringBuilder(appListContent);

                List<AppInfo> apps = VersionManager.getInstance().listAllApps(false);
                PackageManager pm = c.getPackageManager();
                Map<String, String> params = new HashMap<String, String>();

                // 更新每个应用的多语言
                for (AppInfo ai : apps) {

                    try {
                        // The label is looked up by gameLib as an installed package. If that
                        // throws, it is read from the package file at getJarPath instead.
                        appLabel = (pm.getApplicationInfo(ai.gameLib, 0).loadLabel(pm).toString());
                    } catch (Exception e) {// 如果无法从已安装应用读取名称，则从安装包文件读取名称
                        appLabel = GameUtil.getApkLabel(c, vm.getJarPath(ai.gameLib));
                    }
                    if (appLabel != null && appLabel.length() > 0) {
                        // params carries only gname and is cleared after each call, so each entry
                        // receives only its own app's label.
                        params.put("gname", appLabel);
                        // 添加到列表
                        sb = vm.editAppEntry(ai.gameId, ai.gameLib, params, sb);
                        hasUpdates = true;
                        params.clear();
                    }
                }
                if (hasUpdates) {
                    vm.writeFileAsync(appListPath, sb.toString());

                    // 发广播通知更新
                    Intent ii = new Intent(c.getPackageName() + VersionManager.actionSuffix);
                    // The notice is sent on the action formed by this package name plus
                    // actionSuffix, with type STATUS_DOWNLOADING.
                    ii.putExtra("type", VersionManager.STATUS_DOWNLOADING);
                    c.sendBroadcast(ii);
                }

                // The cache is rebuilt on every locale change, whether or not any label was
                // updated.
                updateGameCache();
            }
        }
    }
}
