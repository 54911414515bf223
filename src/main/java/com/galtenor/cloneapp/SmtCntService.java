/*
 * Runs as the counterpart service of a mutual binding pair: whether bound or started, it binds
 * SmtServService and hands back a CntHelperStub binder. The one ServiceConnection field is its
 * shared state. bindServService creates it only when it is absent, so repeated onBind and
 * onStartCommand calls do not stack bindings, and onDestroy unbinds it and clears it.
 */
package com.galtenor.cloneapp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keep-alive partner of SmtServService. Each binds the other; when the link to SmtServService
 * drops and "gameCenter_setting/bg_running" is set (the default), it starts it again.
 */
public class SmtCntService extends Service {

    private final IBinder binder = new CntServiceInterface.CntHelperStub();
    private ServiceConnection servConnection;

    @Override
    public IBinder onBind(Intent intent) {
        bindServService();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bindServService();
        // START_STICKY lets the system recreate the service after killing it, and the restart
        // reaches bindServService again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (servConnection != null) {
            // unbindService throws when the connection is not registered; the exception is
            // swallowed so that onDestroy still finishes.
            try {
                unbindService(servConnection);
            } catch (Exception e) {
            }
            servConnection = null;
        }
        super.onDestroy();
    }

    private Intent servIntent() {
        Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
        // The explicit component in its own package makes the intent resolve without relying on
        // the action filter.
        intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.cloneapp.SmtServService"));
        return intent;
    }

    private void bindServService() {
        if (servConnection != null) {
            return;
        }
        servConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // MODE_MULTI_PROCESS rereads the file, which another process may write. A missing
                // key counts as true.
                if (getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS).getBoolean("bg_running", true)) {
                    try {
                        startService(servIntent());
                    } catch (Exception e) {
                    }
                }
            }
        };
        try {
            // The field is set before this call, so when binding throws, later calls return early
            // and do not try again.
            bindService(servIntent(), servConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }
}
