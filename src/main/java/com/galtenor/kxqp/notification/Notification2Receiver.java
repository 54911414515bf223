/*
 * Reacts to system broadcasts. When connectivity changes or media is mounted and a network is
 * available, it schedules a network check 10 seconds later and starts a background service. A
 * connectivity change also starts a worker thread that brings up the proxy application through
 * RemoteServiceProxy and forwards the broadcast intent as an intent filter. The delayed check runs
 * on a static Handler and starts LBService with a checkPeriod extra, unless the network is not
 * Wi-Fi and the stored check_time is under 24 hours old. Boot completion starts the same
 * background service, a time or date change resets a stored timestamp, and stop-animation actions
 * reset LaunchWindowAnimator. The last received Context is kept in a static field that the handler
 * and the worker thread read.
 */
package com.galtenor.kxqp.notification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.ggapsvc.LBService;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimator;

import java.util.ArrayList;
import java.util.List;

public class Notification2Receiver extends BroadcastReceiver {

    public static boolean isConnecting = false;
    /**
     * Set while the worker thread runs, so connectivity broadcasts that arrive meanwhile do not
     * start another thread.
     */
    public static boolean isNetworkTaskRunning = false;

    /**
     * Overwritten on every onReceive; the handler and the worker thread use whichever context was
     * stored last.
     */
    private static Context appContext;

    /**
     * A Handler created with no Looper argument binds to the Looper of the thread that initializes
     * this class.
     */
    private static Handler networkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("Notification2Receiver", "Notification2Receiver handleMessage enter");
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                Log.d("Notification2Receiver", "Notification2Receiver handleMessage networkInfo != null");
            } else {
                // With no active network the check is dropped; it is not rescheduled.
                return;
            }
            boolean isCon = networkInfo.isAvailable() && networkInfo.isConnected();
            if (isCon) {
                // Below API 11 MODE_MULTI_PROCESS does not exist, so MODE_PRIVATE is used instead.
                SharedPreferences preferences = appContext.getSharedPreferences("platform", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
                long lastTime = preferences.getLong("check_time", 0);
                long curTime = System.currentTimeMillis();
                // Example: on mobile data with check_time 1,000,000 and curTime 50,000,000, the
                // current time is below 1,000,000 + 86,400,000, so the check is skipped. On Wi-Fi,
                // with a check_time of 0, or with curTime earlier than check_time, the service is
                // started.
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && lastTime != 0
                        && curTime >= lastTime && curTime < lastTime + 86400000) {
                    return;
                }
                Intent intent = new Intent(appContext.getPackageName() + ".action.smtmasrv");
                // The component and the package are both set, so the intent can reach only this
                // app's own LBService.
                intent.setComponent(new ComponentName(appContext.getPackageName(),
                        LBService.class.getName()));
                intent.setPackage(appContext.getPackageName());
                intent.putExtra("checkPeriod", true);
                // Start failures are ignored. This handler never writes check_time itself.
                try {
                    appContext.startService(intent);
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Notification2Receiver", "Notification2Receiver onReceive enter");
        appContext = context;
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // Only availability is required here; the delayed handler additionally requires
            // isConnected.
            boolean isCon = networkInfo != null ? networkInfo.isAvailable() : false;
            if (isCon) {
                // Removing any pending message first merges a burst of broadcasts into one check,
                // 10 seconds after the last broadcast.
                networkHandler.removeMessages(0);
                int delay = 10000;
                networkHandler.sendEmptyMessageDelayed(0, delay);
                // Start Task server
                try {
                    Intent taskIntent = new Intent(
                            "com.galtenor.kxqp.action.SmtServService");
                    taskIntent.setComponent(
                            new ComponentName(context.getPackageName(),
                                    "com.galtenor.cloneapp.SmtServService"));
                    context.startService(taskIntent);
                } catch (Exception e) {
                }
            }
            // This branch sits outside the availability check, so a connectivity change starts the
            // thread even when no network is available.
            if (!isNetworkTaskRunning &&
                    action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    ) {
                new Thread() {
                    @Override
                    public void run() {
                        isNetworkTaskRunning = true;
                        //start the application
                        if (!GameUtil.isEnabled()) {
                            RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
                            // The base context is attached before onCreate runs, and the
                            // application context is passed both as the plugin application and as
                            // the main application.
                            proxy.attachProxyContext(
                                    (Application) appContext.getApplicationContext(), (Application) appContext.getApplicationContext());
                            proxy.callOnCreate((Application) appContext.getApplicationContext());
                            GameUtil.setEnabled(true);
                        }
                        List<String> set = new ArrayList<>();
                        set.add("com.tencent.mm");
                        // The received broadcast intent is forwarded with a one-element package
                        // list, under uid 0 through addIntentFilter.
                        RemoteServiceProxy.getInstance().addIntentFilter(intent, set);
                        isNetworkTaskRunning = false;
                    }
                }.start();
            }

        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                Intent taskIntent = new Intent(
                        "com.galtenor.kxqp.action.SmtServService");
                taskIntent.setComponent(new ComponentName(context.getPackageName(),
                        "com.galtenor.cloneapp.SmtServService"));
                context.startService(taskIntent);
            } catch (Exception e) {
            }

        } else if (action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_DATE_CHANGED)) {
            // The file is opened with mode 0 below API 11 and with multi-process mode otherwise.
            // last_time is set to 0 after a clock change.
            context.getSharedPreferences("timeToQuery",
                    (Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS)).edit().putLong("last_time", 0).commit();
        } else if (action.equals(context.getPackageName() +
                ".b64.action.stop.animation") || action.equals(context.getPackageName() + ".action.stop.animation")) {
            // Either of the two package-prefixed stop actions resets the animator, but only when
            // it is currently marked as launched.
            if (LaunchWindowAnimator.getInstance().isLaunched()) {
                LaunchWindowAnimator.getInstance().setLaunched(false).reset();
            }
        }
    }
}
