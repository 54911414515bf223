/*
 * Sets up an Android application that behaves differently in each of its processes, which it tells
 * apart by process-name suffix (":olle", ":lebian", ":lbcore", ":platform.gameplugin"). In
 * attachBaseContext, the non-plugin processes first copy the platform jar from assets into a
 * private ".platformcache" directory. The platform jar is then added to the class loader chain,
 * and non-main processes get a proxy context. Every process shares state through the "platform"
 * SharedPreferences: the stored "version", "main_version", "ptype" and "old_apk_comp_version"
 * values decide when cached jars are deleted, and bit flags in "update_info" are cleared per
 * process. onCreate then sets up crash handling and SDKs for the relevant process, and later
 * lifecycle calls are forwarded to a proxy Application in plugin processes.
 */
package com.galtenor.cloneapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.app.crash.CrashHandler;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.pay.util.HackUtil;
import com.galtenor.kxqp.sdk.Appsflyer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class KXQPApplication extends Application {
    private static final String TAG = "KXQPApplication";
    /**
     * Name of both the asset that is copied and the file it becomes under ".platformcache";
     * loadPlatform loads the file with this name.
     */
    public static final String PLATFORM_NAME = "lbvmrt.jar";
 	/**
 	 * A file with this name is deleted from the cache by extractSDK whenever the stored platform
 	 * version is older than the current one.
 	 */
 	public static final String PLATFORM_NAME_OLD = "kxqpplatform2.jar";
    private String googleid;
    private static final boolean SDK_CHARGER_ENABLE = true;
    /**
     * Suffixes that needDel compares against, case-insensitively.
     */
    private String[] delList={".odex",".dex"};
    public static final String KEY = "";
    public static final int HEAD_LENGTH=926;
    /**
     * Set in both attachBaseContext and onCreate from the process name; onConfigurationChanged and
     * onTerminate forward to the proxy Application only when it is true.
     */
    private static boolean sIsGamePlugin = false;
    /**
     * Cache for the reflectively obtained proxy Application; it stays null while the lookup keeps
     * failing, so each call retries.
     */
    private static Application sApplicationProxyInstance = null;

    /**
     * Appended to the package name to form the authority string passed to the stats SDK's
     * initBasicInfo.
     */
    private static final String STATICS_AUTHORITY = ".staticslioprovider";
    private static final String STATICS_CHANNEL = "200";

    /**
     * Chooses between two startup layouts: when true, jars are loaded in attachBaseContext and the
     * proxy is wired in; when false, onCreate does the loading instead.
     */
    private static boolean PLATFORM_NEW_VM = true;
    /**
     * Argument values for loadPlatform and cleanUpdateFlag; MAIN and SERVICE are handled alike,
     * and PLATFORM loads the extracted jar.
     */
    private static final int JAR_TYPE_MAIN = 0;
    private static final int JAR_TYPE_PLATFORM = 1;
    private static final int JAR_TYPE_SERVICE = 2;

    private static boolean SYNC_FILE_EXIST = false;
    private Class<?> AdSdkApi;
    /**
     * Becomes true only after extractSDK has written a fresh copy of the platform jar in this
     * process.
     */
    private static boolean mPlatUpgraded = false;

    /**
     * 如果update_info中标志位1已置位，清除该标志位并杀掉"主包名:lebian"进程。
     */
    private void killRunningServiceProcess() {    
    	int versoin = android.os.Build.VERSION.SDK_INT;
    	// Several processes of the app share this file; on API 11 and above, MODE_MULTI_PROCESS
    	// makes this process reload it instead of trusting a cached copy.
    	SharedPreferences sp = getSharedPreferences("platform",
        		versoin < 11 ? Context.MODE_PRIVATE
        		: Context.MODE_MULTI_PROCESS);
    	int updateInfo = Integer.parseInt(sp.getString("update_info", "0"));
        if ((updateInfo & 1) != 0){
        	SharedPreferences.Editor editor = sp.edit();
        	// Example: a stored value of "3" becomes 2 and is written back as "2", while bit 2
        	// stays set.
        	updateInfo &= (~1);
			editor.putString("update_info", String.valueOf(updateInfo));
			// commit writes synchronously, so the cleared bit is on disk before any process is
			// killed.
			editor.commit();
        	
        	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            if (appProcess.processName.equals(getPackageName()+":lebian")) {
	                android.os.Process.killProcess(appProcess.pid);
	            }
            }
        }
    }

    /**
     * Looks up ApplicationProxy by class name and calls its static getInstance through reflection;
     * any failure is swallowed and null is returned.
     */
    private Application getApplicationProxyInstance() {
        if (sApplicationProxyInstance == null) {
            try {
                Class<?> cls = Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy");
                sApplicationProxyInstance = (Application) cls.getDeclaredMethod("getInstance").invoke(null);
            } catch (Exception e) {
            }
        }
        return sApplicationProxyInstance;
    }

    /**
     * Clears one "update_info" bit chosen by jar type: bit 4 for PLATFORM, bit 1 for SERVICE, bit
     * 2 for MAIN; other types do nothing. A stored value that is not numeric makes parseInt throw
     * out of this method.
     */
    private void cleanUpdateFlag(int type) {
    	SharedPreferences sp;
    	int updateInfo;
        switch (type) {
            case 1:
                sp = getSharedPreferences("platform",
                        android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                updateInfo = Integer.parseInt(sp.getString("update_info", "0"));
                if ((updateInfo & 4) != 0) {
                    String curProcessName = null;
                    if (PLATFORM_NEW_VM) {
                        curProcessName = getCurProcessName(KXQPApplication.this);
                    }
                    // In new-VM mode, only a process whose name ends with ":lbcore" clears bit 4,
                    // and other processes leave it set; with the old layout, any process clears
                    // it. Example: "5" becomes "1".
                    if (!PLATFORM_NEW_VM
                            || (curProcessName != null && curProcessName.endsWith(":lbcore"))) {
                        SharedPreferences.Editor editor = sp.edit();
                        updateInfo &= (~4);
                        editor.putString("update_info", String.valueOf(updateInfo));
                        editor.commit();
                    }
                }
                break;
            case 2:
                sp = getSharedPreferences("platform",
                        android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                updateInfo = Integer.parseInt(sp.getString("update_info", "0"));
                if ((updateInfo & 1) != 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    updateInfo &= (~1);
                    editor.putString("update_info", String.valueOf(updateInfo));
                    editor.commit();
                }
                break;

            case 0:
                sp = getSharedPreferences("platform",
                        android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
                updateInfo = Integer.parseInt(sp.getString("update_info", "0"));
                if ((updateInfo & 2) != 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    updateInfo &= (~2);
                    editor.putString("update_info", String.valueOf(updateInfo));
                    editor.commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps ".platformcache" in step with the versions reported by GameUtilBuild. It deletes
     * outdated cached jars, copies the platform jar out of assets when no copy exists, and records
     * the new versions. It ends by clearing bit 1 and killing the ":lebian" process when that bit
     * is set.
     */
    private void extractSDK() {
        boolean sdReady = false;
        // The directory sits beside "files", directly inside the app's data directory.
        String dir = getFilesDir().getParent() + File.separatorChar + ".platformcache";
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        GameUtilBuild.getIntance().setContext(this);
        int type = GameUtilBuild.getPlatformType();
        String dest = dir + File.separatorChar + PLATFORM_NAME;

        try {
            SharedPreferences sp;
            sp = getSharedPreferences("platform",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);
            int lastType = sp.getInt("ptype", -1);
            // A change of platform type drops every stored version. Example: stored ptype 1 and
            // current type 2 remove the keys, so "version" reads as "-1" below and the cached jar
            // is treated as outdated.
            if (lastType>0&&type!=lastType) {
                sp.edit().remove("ptype").commit();
                sp.edit().remove("version").commit();
                sp.edit().remove("main_version").commit();
                sp.edit().remove("share_version").commit();
            }
            // The first run (no stored ptype) and any type change both record the new type and
            // save both versions through GameUtilBuild.
            if (lastType<0||type!=lastType) {
                sp.edit().putInt("ptype", type).commit();
                GameUtilBuild.getIntance().saveCompVersionToFile(
                        String.valueOf(GameUtilBuild.getIntance().getCompVersion()));
                GameUtilBuild.getIntance().saveMainVersionToFile(
                        String.valueOf(GameUtilBuild.getIntance().getMainVersion()));
            }
            final String defaultVersion = "-1";
            String version = sp.getString("version", defaultVersion);
            String mainVersion = sp.getString("main_version", defaultVersion);
            int currentPlatVersion = 0;
            int currentMainVersion = 0;
            currentPlatVersion = Integer.parseInt(GameUtilBuild.getIntance().getCurrentCompVersion());
            String currentApkVersion= "-1";
            String oldApkVersion = sp.getString("old_apk_comp_version", currentApkVersion);
            // An empty or negative baseline is seeded from the stored "version", which may itself
            // still be "-1".
            if (oldApkVersion.length() == 0 || Integer.parseInt(oldApkVersion) < 0) {
                sp.edit().putString("old_apk_comp_version", version).commit();
                oldApkVersion = version;
            }
            // Deleting the outdated jar here lets the asset copy further down run again.
            if (Integer.parseInt(version) < GameUtilBuild.getIntance().getCompVersion()) {
                File vmjar = new File(dest);
                if (vmjar.exists()) {
                    vmjar.delete();
                }
                // Only the main process kills ":lbcore", since that process loads this jar through
                // loadPlatform(JAR_TYPE_PLATFORM).
                if (TextUtils.equals(getCurProcessName(this), getPackageName())) {
                    int remotePid = remoteRunningPid(this);
                    Log.d(TAG, "remote pid = " + remotePid);
                    if (remotePid > 0) {
                        android.os.Process.killProcess(remotePid);
                    }
                }
                File oldJar = new File(dir + (File.separatorChar + "kxqpplatform2.jar"));
                if (oldJar.exists()) {
                    oldJar.delete();
                }
            }
            currentMainVersion = Integer.parseInt(GameUtilBuild.getIntance().getCurrentMainVersion());
            // An older stored main version removes both "skall.jar" and "main.jar" from the cache.
            if (Integer.parseInt(mainVersion) < GameUtilBuild.getIntance().getMainVersion()) {
                File mainJar = new File(dir + (File.separatorChar + "skall.jar"));
                if (mainJar.exists()) {
                    mainJar.delete();
                }
                File mainDex = new File(dir + (File.separatorChar + "main.jar"));
                if (mainDex.exists()) {
                    mainDex.delete();
                }
            }
            InputStream in;
            // Opening the asset only checks that it exists; sdReady becomes false when the APK
            // does not contain it.
            try {
                in = getAssets().open(PLATFORM_NAME);
                sdReady = true;
            } catch (IOException e) {
                sdReady = false;
            }
            if (sdReady && !new File(dest).exists()) {
                // The copy goes to a ".tmp" file that is renamed at the end, so dest appears only
                // once fully written; an interrupted copy leaves dest missing and the next start
                // copies again.
                File tmpFile = new File(dir + (File.separatorChar + PLATFORM_NAME + ".tmp"));
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                OutputStream out = new FileOutputStream(tmpFile);
                in = getAssets().open(PLATFORM_NAME);
                byte[] data = new byte[1024];
                int i = in.read(data);
                while (i > 0) {
                    out.write(data, 0, i);
                    i = in.read(data);
                }
                out.flush();
                in.close();
                out.close();
                // Runtime.exec starts chmod without waiting for it to finish.
                String command = "chmod 755 " + tmpFile;
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(command);
                SharedPreferences.Editor edit = sp.edit();
                String temp = String.valueOf(GameUtilBuild.getIntance().getCompVersion());
                edit.putString("version", temp);
                // The baseline only moves up. Example: a baseline of "3" with comp version "5"
                // becomes "5", but a baseline of "7" is kept.
                if (oldApkVersion.length() > 0 && Integer.parseInt(oldApkVersion) < Integer.parseInt(temp)) {
                    edit.putString("old_apk_comp_version", temp);
                }
                edit.putString("version", String.valueOf(GameUtilBuild.getIntance().getCompVersion()));
                edit.commit();
                // The versions are stored before the rename; if the rename fails, the exception is
                // only printed, and dest is still missing on the next start, so the copy is
                // retried.
                mPlatUpgraded = true;
                if (!tmpFile.renameTo(new File(dest))) {
                    throw new Exception("vmJar rename failed");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the steps above threw, because both catches only print the error.
        killRunningServiceProcess();
    }

    /**
     * Returns the pid of the first running process whose name ends with "<package>:lbcore", or -1
     * when there is none or the list is null.
     */
    private int remoteRunningPid(Context context) {
        ActivityManager myManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lres = myManager.getRunningAppProcesses();
        if (lres != null) {
            for (int i = 0; i < lres.size(); i++) {
                String str = context.getPackageName() + ":lbcore";
                if (lres.get(i).processName.endsWith(str)) {
                    return lres.get(i).pid;
                }
            }
        }
        return -1;
    }

    /**
     * For MAIN and SERVICE, runs extractSDK and returns false without loading anything. For
     * PLATFORM, clears the PLATFORM update flag and adds the cached jar to the class loader chain
     * through HackUtil. It returns true only when that call gives back a non-null loader.
     */
    private boolean loadPlatform(int type) {
        GameUtilBuild versionreader = GameUtilBuild.getIntance();
        versionreader.setContext(this);
    	int currentVersion = 0;
        boolean update = false;
        ClassLoader parentLoader = KXQPApplication.class.getClassLoader();
    	SharedPreferences sp;
        switch (type) {
        case JAR_TYPE_PLATFORM:
            currentVersion = Integer.parseInt(GameUtilBuild
                    .getIntance().getCurrentCompVersion());
            update = versionreader.getCompVersion() < currentVersion;
            // Only PLATFORM reaches this call, so only bit 4 can be cleared here.
            cleanUpdateFlag(type);
            sp = getSharedPreferences("platform",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS);
            int updateInfo = Integer.parseInt(sp.getString("update_info", "0"));
            if (PLATFORM_NEW_VM && (updateInfo & 4) != 0){
            	update = false;
            }
            if (update) {
                String oldVersion = sp.getString("old_apk_comp_version", "-1");
                if (oldVersion.length() > 0) {
                    if (currentVersion == Integer.parseInt(oldVersion)) {
                        update = false;
                    }
                }
            }
            break;

        case JAR_TYPE_SERVICE:
        case JAR_TYPE_MAIN:
            if(versionreader.getMainVersion()<Integer.parseInt(GameUtilBuild.getIntance().getCurrentMainVersion())){

            }
            // Extraction happens here, so the jar has to be loaded by a later PLATFORM call, as
            // attachBaseContext does.
            extractSDK();
            return false;
        default:
            break;
        }
        boolean loaded = false;
        // Same path as dest in extractSDK; when extraction has not produced it, the method logs
        // and returns false.
        String jar = getFilesDir().getParent() + File.separatorChar + ".platformcache"
        				+ File.separatorChar + PLATFORM_NAME;
        File file = new File(jar);
        if (file.exists()) {
            String dir = file.getParent();
            String libDir;
            if (type == JAR_TYPE_PLATFORM) {
                libDir = dir + "/lib";
            }else{
                libDir = dir + "/lib_main";
            }
            File lib = new File(libDir);
            if (!lib.exists()||!lib.isDirectory()) {
                lib.mkdirs();
            }
            loaded = true;
            // On success, the returned loader replaces parentLoader; on a null result, loaded
            // reverts to false.
            ClassLoader result = HackUtil.addJarToClassLoaderList(jar,dir,libDir,parentLoader,false,true);
            if (result == null) {
                loaded = false;
            }else{
                parentLoader = result;
            }
            File dex;
            switch (type) {
            case JAR_TYPE_PLATFORM:
                // replaceAll takes a regex, so the dot in PLATFORM_NAME matches any character; the
                // resulting sibling file "kxqpplatform2.dex" is deleted if present.
                jar = jar.replaceAll(PLATFORM_NAME, "kxqpplatform2.dex");
                dex = new File(jar);
                if (dex.exists()) {
                    dex.delete();
                }
                break;

            case JAR_TYPE_SERVICE:
            case JAR_TYPE_MAIN:
                jar = jar.replaceAll("skall.jar", "main.dex");
                dex = new File(jar);
                if (dex.exists()) {
                    dex.delete();
                }
                break;

            default:
                break;
            }
        } else {
            Log.d(TAG, "load(" + jar + ") not exist!");
        }

        return loaded;
    }

    /**
     * Finds this process's name by matching its pid against the running process list; returns null
     * when the list is null or has no match, and callers then treat the process as neither main
     * nor plugin.
     */
    private String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess == null) {
                continue;
            }

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Runs before onCreate, so this is where jars are extracted and loaded in new-VM mode. Order
     * matters: the MAIN or SERVICE call extracts the jar, and the PLATFORM call that follows loads
     * it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String processName = getCurProcessName(this);
        // The ":olle" process skips all loading and proxy setup; onCreate gives it only crash
        // handling and Appsflyer setup.
        if (processName!=null&&processName.endsWith(":olle")){
            return;
        }
        RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
        if (PLATFORM_NEW_VM) {
            // Plugin processes (":platform.gameplugin" or ":lbcore") skip extraction and only load
            // the jar that an earlier process already extracted.
            sIsGamePlugin = (processName != null && (processName.contains(":platform.gameplugin") || processName.contains(":lbcore")));
            if (!sIsGamePlugin) {
                loadPlatform((processName != null && processName
                        .endsWith(":lebian")) ? JAR_TYPE_SERVICE : JAR_TYPE_MAIN);
                // When the process name is unknown, extraction still runs but the jar is not
                // loaded.
                if (processName != null) {
                	loadPlatform(JAR_TYPE_PLATFORM);
                }
            } else {
                loadPlatform(JAR_TYPE_PLATFORM);
            }
            // Every named process except the main one (named exactly like the package) gets the
            // proxy context; the main process does not.
            if (processName != null && !processName.equals(getPackageName())) {
                proxy.attachProxyContext(this, base);
            }
        }
    }

    /**
     * Handles ":olle" on its own, then runs the proxy's onCreate in non-main processes, recomputes
     * sIsGamePlugin, sets up crash handling or old-layout loading, and initializes the stats SDK
     * in the main process only.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        String processName = getCurProcessName(this);
        // Matches the early return in attachBaseContext: this process gets crash handling and
        // Appsflyer setup and nothing else.
        if (processName!=null&&processName.endsWith(":olle")){
            CrashHandler.getInstance().init(this);
        	try { 
        	   Appsflyer.setup(mContext);

           } catch(Exception e) { 
           e.printStackTrace();
           } 
        }else{
            // Appsflyer setup also runs in the main process; its exceptions are printed so that
            // startup continues.
            if (TextUtils.equals(processName,mContext.getPackageName())){
                try {
                     Appsflyer.setup(mContext);
                 } catch(Exception e) {
                     e.printStackTrace();
                 }
            }
            RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
            if (PLATFORM_NEW_VM) {
                if (processName != null && !processName.equals(getApplicationContext().getPackageName())) {
                    proxy.callOnCreate(this);
                }
            }
            // Here ":lbcore" only counts as a plugin process in new-VM mode, unlike in
            // attachBaseContext.
            sIsGamePlugin = (processName != null && (processName.contains(":platform.gameplugin")
                    || (PLATFORM_NEW_VM && processName.contains(":lbcore"))));
            if (!sIsGamePlugin) {
                if (!PLATFORM_NEW_VM) {
                    loadPlatform((processName != null && processName.endsWith(":lebian")) ? JAR_TYPE_SERVICE : JAR_TYPE_MAIN);
                }else{
                    // In new-VM mode, non-plugin processes (including the main one) get the crash
                    // handler here; among plugin processes, only ":lbcore" does.
                    CrashHandler.getInstance().init(this);
                }
            } else {
                if (!PLATFORM_NEW_VM) {
                    loadPlatform(JAR_TYPE_PLATFORM);
                }
                if (processName != null && processName.contains(":lbcore")) {
                    CrashHandler.getInstance().init(this);
                }
            }

            String pkgName = getApplicationContext().getPackageName();
            //首次启动
            boolean firstStart = getSharedPreferences("extractInfo",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE :
                            Context.MODE_MULTI_PROCESS).getBoolean("gameCenterFirstStart", true);

            // The stats SDK is called through reflection with initialize set to false, and
            // firstStart is passed as 1 or 0. Example: a missing "gameCenterFirstStart" key gives
            // 1. Any reflection failure is only logged.
            if (processName != null && processName.equals(pkgName)) {
                try {
                    Class<?> mStaticsClass = Class.forName("com.galtenor.kxqp.sdk.StaticSdk",
                            false, getApplicationContext().getClassLoader());
                    Method initMethod = mStaticsClass.getDeclaredMethod("initBasicInfo", String.class, String.class, String.class, int.class);
                    Method getInstanceMethod = mStaticsClass.getDeclaredMethod("getInstance", Context.class);
                    // getInstance is static, so the receiver passed to invoke is ignored; the
                    // returned object is the target of initBasicInfo.
                    Object object = getInstanceMethod.invoke(mStaticsClass, this);
                    initMethod.invoke(object, pkgName, pkgName + STATICS_AUTHORITY
                            , STATICS_CHANNEL, firstStart ? 1 : 0
                    );
                } catch (Exception e) {
                    Log.d(TAG, "init staticslio error:" + e);
                }
            }
        }
    }

    /**
     * Forwarded only in plugin processes, and only once the proxy lookup has succeeded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sIsGamePlugin) {
            Application app = getApplicationProxyInstance();
            if (app != null) {
                app.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (sIsGamePlugin) {
            Application app = getApplicationProxyInstance();
            if (app != null) {
                app.onTerminate();
            }
        }
    }

    /**
     * Returns "<external storage>/.<package>/" when external storage is mounted, otherwise
     * "/data/data/<package>/"; packageSize does not affect the result.
     */
    public String getAppRootDir(long packageSize){
        File file;
        String path = null;
        String addPath = null;
        String pkgName = getPackageName();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();
            addPath = "/." + pkgName
                    + "/";
            path = file.toString() + addPath;
        }
        if (path == null) {
            path = "/data/data/" + pkgName + "/";
        }
        return path;
    }

    /**
     * Gives the same result as getAppRootDir, without the unused parameter.
     */
    public String getRootDir()
    {
        String path;
        String pkgName = getPackageName();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            String addPath = "/." + pkgName
                    + "/";
            path = file.toString() + addPath;

        } else {
            path = "/data/data/" + pkgName + "/";
        }
        return path;
    }

    /**
     * Overwrites dst with the bytes of src in 8 KB chunks; exceptions from opening, reading or
     * writing propagate to the caller.
     */
    public void copyFile(File src, File dst) throws Exception {

        // This is a plain string comparison of the paths, so two different spellings of the same
        // file are not caught here.
        if ( src.getPath().equals(dst.getPath()) == true )
            return;

        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));

        InputStream in = new BufferedInputStream(new FileInputStream(src));

        int len = 8192;

        byte[] buf = new byte[len];

        boolean done = false;

       while ( ! done ) {

           int read = in.read(buf);

           if ( read == -1 ) {

               done = true;

           } else {

               out.write(buf, 0, read);

          }
       }
        in.close();
        out.flush();
        out.close();
        return;
    }

    /**
     * Extracts every entry of the archive under folderPath. Each name goes through
     * resolveZipEntry, so an entry that escapes the folder throws ZipException and aborts the
     * loop. Returns 0 when all entries are written.
     */
    public int unZipFile(File zipFileIn, String folderPath) throws ZipException,
            IOException {
        int BUFFER = 1024;
        // resolveZipEntry joins the two strings directly, so the folder must end with a separator
        // first; "out" plus "a.txt" would otherwise give "outa.txt".
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }

        ZipFile zf = new ZipFile(zipFileIn);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            if (entry.isDirectory()) {
                File desDirtemp = resolveZipEntry(folderPath, entry.getName());
                desDirtemp.mkdir();
            } else {
                File fa = resolveZipEntry(folderPath, entry.getName());
                // File entries can appear without their directory entries, so parent folders are
                // created here with mkdirs.
                File fatemp = fa.getParentFile();

                fatemp.mkdirs();

                OutputStream out = new BufferedOutputStream(new FileOutputStream(fa));
                InputStream in = new BufferedInputStream(zf.getInputStream(entry));
                int count;
                byte data[] = new byte[BUFFER];
                while ((count = in.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                out.flush();
                out.close();
                in.close();
            }
        }
        zf.close();
        return 0;
    }

    /**
     * Canonicalizes both the folder and folder+entry, and accepts the target only if it is the
     * folder itself or lies inside it. Example: folder "/d/out/" with entry "../x" resolves to
     * "/d/x", which lacks the prefix "/d/out/", so it throws.
     */
    private static File resolveZipEntry(String folderPath, String entryName) throws IOException {
        File base = new File(folderPath).getCanonicalFile();
        File target = new File(folderPath + entryName).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling like "/d/outside/x" from passing a bare "/d/out"
        // prefix test.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new ZipException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Returns false for null and for names ending in ".odex" or ".dex" in any case, and true
     * otherwise. Example: "classes.DEX" gives false, and "lib.so" gives true.
     */
    public boolean needDel(String temp) {
        boolean result = false;
        if (temp!=null) {
            for (String string : delList) {
                if (temp.toLowerCase().endsWith(string)) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Assigned to this instance in onCreate and used there for the package name and the Appsflyer
     * setup calls.
     */
    private Context mContext;

}
