/*
 * Runs a background pass of server queries when handleCheck receives an intent whose "check" extra
 * is false or absent. The caller's context is given to the GameUtil and VersionManager singletons
 * before the thread starts. The thread registers itself with the BusyTracker and takes the shared
 * wake lock. Unless "check" is true, it then runs a fixed sequence of VersionManager calls.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class PlatformHandler extends ContextHelper {

    private BusyTracker listener;
    /**
     * Shared by all instances and created once; each run adds a timed acquire that expires on its
     * own.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private static String sharedPkg = null;
    
    private Context context3;

    public PlatformHandler(BusyTracker listener, Context context) {
        super(context);
        this.context3 = context;
        this.listener = listener;
    }

    /** Keeps the CPU awake while one run's checks go on, for a minute at most. */
    private void prepare() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlatformHandler");
        }
        wakeLock.acquire(60000);
    }

    @SuppressWarnings("deprecation")
    public void handleCheck(Intent intent) {

        final boolean check = intent.getBooleanExtra("check", false);
        final boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
        
        final GameUtil gu = GameUtil.getIntance();
        gu.attachContext(context3);
        final VersionManager versionManager_IMUA = VersionManager.getInstance();

        versionManager_IMUA.setContext(context3);
        Log.d("SmtMaService", "check:" + check);
        new Thread() {
            public void run() {
                // Every run is bracketed by addBusyObject and removeBusyObject on the listener, with the
                // thread as the argument.
                PlatformHandler.this.listener.addBusyObject(this);
                PlatformHandler.this.prepare();
                
                // With "check" true, the thread only marks itself busy, takes the wake lock and
                // finishes.
                if (!check) {

                    if (GameJNI.b()) {
                    }
                    versionManager_IMUA.getUserId();
                    versionManager_IMUA.getDefaultVersion();
                    // MODE_MULTI_PROCESS exists only from API 11, so older devices open the file
                    // as MODE_PRIVATE. The flag makes the file be read again when another process
                    // has changed it.
                    SharedPreferences sharedPreferences = context3.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    
                    // Read before queryVirtualPkgConfig runs, so whether the cache is cleared
                    // depends on the value stored before this pass.
                    String virtualPkg = sharedPreferences.getString("vt_pkg", null);
                    
                    versionManager_IMUA.queryVirtualPkgConfig();

                    if (virtualPkg == null) {
                        versionManager_IMUA.clearVirtualPkgCache();
                    }

                    versionManager_IMUA.queryVipPrice(1, context3);
                    versionManager_IMUA.queryAdSwitcherConfig();

                    versionManager_IMUA.queryAdmobAwardInfoFromServer(context3);

                    versionManager_IMUA.fetchSplashConfig(context3);
                }
                
                PlatformHandler.this.listener.removeBusyObject(this);
            }

        }.start();
    }
}
