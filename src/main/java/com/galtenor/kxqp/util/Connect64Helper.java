/*
 * Holds a binding to a service in a companion package and forwards queries to it through the
 * CntServiceInterface2 binder. bindRemoteService starts the bind, the ServiceConnection callbacks
 * set or clear remoteService, and isConnected treats a non-null remoteService as the only sign of
 * a usable connection. When not connected, queries give empty results: false, or nothing appended.
 * In that case isRunning also schedules a new bind attempt after 500 ms. The fields bound,
 * remoteService and lastBindTime are touched by the calling thread, the rebind thread and the
 * binder callbacks.
 */
package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.galtenor.cloneapp.CntServiceInterface2;
import com.galtenor.kxqp.sdk.Launch64Activity;

import java.util.HashMap;
import java.util.List;

public class Connect64Helper {

    private Context appContext;
    private boolean bound = false;
    private static Connect64Helper sInstance;
    private CntServiceInterface2 remoteService;
    /**
     * Created on the first bind and then reused, so unbindService receives the same object that
     * was bound.
     */
    private ServiceConnection serviceConnection;
    /**
     * Time of the last bind attempt in milliseconds. 0 means no bind has been tried yet, and
     * isBindPending reports that case as pending too.
     */
    private long lastBindTime = 0;

    public Connect64Helper(Context context) {
        // The application context is kept so that the binding does not depend on the lifetime of
        // an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used. Contexts passed in later calls are ignored once the
     * instance exists.
     */
    public static Connect64Helper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Connect64Helper(context);
        }
        return sInstance;
    }

    /**
     * Appends each remote map under keys that continue from totalMap's current size. With 3
     * entries already present, the new ones get keys 3, 4 and so on. This relies on the existing
     * keys being 0 to size-1. On RemoteException the error is printed and nothing is added.
     */
    public void appendRemoteMaps(final SparseArray<HashMap> totalMap, int userId) {
        if (isConnected()) {
            List<HashMap> maps = null;
            try {
                maps = getRemoteService().queryList(userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (maps != null) {
                for (int i = 0; i < maps.size(); i++) {
                    totalMap.append(totalMap.size(), maps.get(i));
                }
            }
        }
    }

    /**
     * True for any package name that does not end in ".b64". bindRemoteService binds only from
     * such a package.
     */
    public boolean isNotB64Package() {
        return !appContext.getPackageName().endsWith(".b64");
    }

    /**
     * Returns the remote checkPackage result when connected, and false otherwise or on
     * RemoteException. When disconnected it also starts a thread that waits 500 ms and then binds,
     * so a later call can succeed.
     */
    public boolean isRunning(String packageName, int userId) {
        Log.d("Connect64Helper", "isRunning_64 hasBinder = " + isConnected());
        if (isConnected()) {
            try {
                boolean result = getRemoteService().checkPackage(packageName, userId);
                Log.d("Connect64Helper", "isRunning = " + result);
                return result;
            } catch (RemoteException e) {
                Log.e("Connect64Helper", "ex =", e);
            }
        } else {
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bindRemoteService();
                }
            }.start();
        }
        return false;
    }

    public boolean isBindPending() {
        // True within 500 ms of the last bind attempt, or when no bind has been tried. For
        // example, it is true 300 ms after a bind and false 600 ms after.
        return System.currentTimeMillis() - lastBindTime < 500 || lastBindTime == 0;
    }

    public void bindRemoteService() {
        // Skips the bind when running as the .b64 package itself, when already connected, or while
        // an accepted bind request is outstanding (bound is true).
        if (isNotB64Package() && remoteService == null && !bound) {
            if(serviceConnection ==null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onBindingDied(ComponentName name) {
                        // Clearing bound lets the next bindRemoteService call bind again.
                        remoteService = null;
                        bound = false;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // asInterface wraps the binder in the AIDL proxy. From here on,
                        // isConnected returns true.
                        remoteService = CntServiceInterface2.CntServiceStub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        remoteService = null;
                        bound = false;
                    }
                };
            }

            // The action is the target package name followed by ".action.process.64". setPackage
            // makes the intent explicit, which current Android versions require for bindService.
            final String remotePkg = Launch64Activity.getB64PackageName(appContext);
            final Intent service = new Intent(remotePkg + ".action.process.64");
            service.setPackage(remotePkg);
            try {
                // Set before the call, so isBindPending covers this attempt even if bindService
                // throws.
                lastBindTime = System.currentTimeMillis();
                // bound only records whether the request was accepted. remoteService stays null
                // until onServiceConnected runs later on the main thread.
                bound = appContext.bindService(service,
                        serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CntServiceInterface2 getRemoteService() {
        return remoteService;
    }

    public boolean isConnected() {
        return remoteService != null;
    }

    public void unbindRemoteService() {
        // Only unbinds while a service is held. The fields are cleared here, because the
        // disconnect callback does not run after an explicit unbind.
        if (remoteService != null) {
            try {
                appContext.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteService = null;
            bound = false;
        }
    }
}
