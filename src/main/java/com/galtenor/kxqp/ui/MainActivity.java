/*
 * Runs the main screen and its background setup. onCreate sets the layout, moves old
 * external-storage data on later starts, installs MainFragment and queues delayed messages on one
 * main-thread Handler. Those messages start the background service, build a cached XML list of
 * launchable installed apps, flag packages through RemoteServiceProxy and set up in-app billing.
 * Billing goes from setupBilling through queryInventoryAsync to inventoryListener, which works out
 * the billing type and subscription flags. saveBillingType stores them, and its timestamp limits
 * the next query to one per 24 hours. The "extractInfo" preferences keep first-start, migration,
 * apps-checked and order state across launches and processes.
 */
package com.galtenor.kxqp.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.android.ggapsvc.LBService;
import com.galtenor.cloneapp.CntServiceInterface2;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.pay.trial.TrialManager;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.billing.BillingQuerier;
import com.galtenor.kxqp.util.billing.IabBroadcastReceiver;
import com.galtenor.kxqp.util.billing.IabHelper;
import com.galtenor.kxqp.util.billing.IabResult;
import com.galtenor.kxqp.util.billing.Purchase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements MainFragment.PreferencesProvider, MyFragmentNav.FragmentProvider, DataChangeListener, IabBroadcastReceiver.Listener {

    /**
     * Set to this activity in onCreate. The handler, the worker threads and the billing callbacks
     * read it from here. Being static, it always points at the most recently created instance.
     */
    private static Context appContext;

    /**
     * Read from "gameCenterFirstStart" in onCreate. The stored flag is cleared only once storage
     * permission is granted, so a launch without the permission counts as a first start again next
     * time.
     */
    public static boolean firstStart;//第一次启动游戏中心
    /**
     * Set through setBackKeyEnabled. While true, onKeyDown swallows BACK and sends the
     * ".action.dele" broadcast instead.
     */
    public static boolean backKeyEnabled;

    public static NoOpTouchListener uiState = new NoOpTouchListener();
    /**
     * Static, so the binding outlives a single activity instance. bindSmtService creates the
     * connection once and reuses it; onServiceConnected fills remoteService, and unbindSmtService
     * clears both.
     */
    private static ServiceConnection serviceConnection = null;
    private static CntServiceInterface2 remoteService = null;
    /**
     * Guard for buildAppListConfig. It is set before the worker starts and cleared by the worker
     * when it finishes, or directly when the cache file already exists.
     */
    public static boolean configBuilding = false;

    /**
     * Created lazily by createFragment, which onCreate calls before anything else uses it.
     * onBackPressed dereferences it without a check.
     */
    public MainFragment mainFragment;

    /**
     * The "extractInfo" preferences, opened in onCreate and null before that. Message 8 checks for
     * null, message 6 and the billing code do not.
     */
    private SharedPreferences extractInfoPrefs;

    /**
     * Cached in onCreate and used by launchBilling to look up a string resource by name.
     */
    private String packageName;

    private int layoutId;

    /**计费广播*/
    IabBroadcastReceiver billingReceiver;

    /**
     * Becomes true only in a successful setup callback. Until then launchBilling and message 7
     * keep re-posting message 7 every 500 ms.
     */
    private boolean billingReady;
    /**
     * Set to 4 whenever a subscription is found or bought.
     */
    int billingState;
    // Does the user have the premium upgrade?
    boolean hasPurchase = false, subscribed = false, infiniteGas = false;

    /**
     * Created by message 5 and disposed and nulled in onDestroy. Each listener returns early when
     * it finds this null, because a callback can arrive after destruction.
     */
    private IabHelper billingHelper;
    /**
     * purchaseSku holds either a bought SKU or the label "infinite_gas_monthly" /
     * "infinite_gas_yearly" chosen by inventoryListener.
     */
    String purchaseSku = "", lastSku = "";
    String orderId = "";
    String paymentToken = "";
    /**
     * Stops onResume from queuing message 6 again while its worker is still running. The worker
     * clears it when it ends, even after an exception.
     */
    private boolean resumeQueued = false;
    /**
     * Preferences file and key holding the time of the last billing query in epoch milliseconds.
     * saveBillingType writes it and isQueryDue reads it.
     */
    private String queryPrefsName="timeToQuery";
    private String lastQueryTimeKey="last_time";
    private int retryCount = 0;

    /**
     * Added to the main looper's queue in onCreate. Returning false removes it after its first
     * run, so the running-service check and bind happen once per onCreate, the first time the
     * queue goes idle.
     */
    MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            boolean isRunning = isSmtServiceRunning();
            Log.d("MainActivity", "SmtServService queueIdle: " + isRunning);
            if (!isRunning) {
                bindSmtService();
            }
            return false;
        }
    };

    /**
     * 判读当前查询内购信息时间是否已满足
     */
    private boolean isQueryDue(Context app){
        // Due when no timestamp is stored or when more than 86,400,000 ms (24 h) have passed.
        // MODE_MULTI_PROCESS is used from API 11 so other processes' writes are seen.
        boolean isQuery=false;
        SharedPreferences sp=app.getSharedPreferences(queryPrefsName,Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        long lastTime=sp.getLong(lastQueryTimeKey,0);
        Log.d("MainActivity","lastTime = "+lastTime);
        if(lastTime==0){//sp中不存在该值，说明当前并未查询
            isQuery=true;
        }else{
           long currentTime=System.currentTimeMillis();
            // Example: lastTime 1,000,000 and now 90,000,000 gives a difference of 89,000,000,
            // which is more than 86,400,000, so a query is due. A stored time later than now, for
            // instance after the clock moved back, gives false until the clock passes it.
            if(lastTime<currentTime&&currentTime-lastTime>86400_000){
                isQuery=true;
            }
        }

        return isQuery;
    }

    /**
     * Built with the no-argument Handler constructor during field initialisation, so it is bound
     * to the looper of the thread creating the activity, the main thread. Worker threads may post
     * to it. Codes used: 1 start service and build app list, 2 proxy int call, 3 delayed service
     * start, 4 temp sync cleanup, 5 billing setup, 6 proxy enable, 7 billing retry, 8 package flag
     * check.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Shadows the static field. onCreate sends 0 for a first start and 1
                    // otherwise.
                    final int firstStart = msg.arg1;
                    File tempSyncFile = new File(GameUtil.getTempSyncDir(
                            MainActivity.appContext));
                    // If the temp sync path still exists, the service start is put off by 2000 ms
                    // through message 3. That message deletes the path and starts the service only
                    // when arg1 is 1. Removing pending 3s first keeps repeated 1s from stacking.
                    if (tempSyncFile.exists()) {
                        messageHandler.removeMessages(3);
                        Message msg2 = messageHandler.obtainMessage(3);
                        msg2.arg1 = firstStart;
                        messageHandler.sendMessageDelayed(msg2, 2000);
                    } else {
                        // In this branch the path does not exist, so the delete does nothing. Only
                        // a non-first start launches the service here.
                        tempSyncFile.delete();
                        if (firstStart == 1) {
                            // 非第一次启动
                            Intent intent = new Intent(MainActivity.appContext.getPackageName() + ".action.smtmasrv");
                            intent.setPackage(MainActivity.appContext.getPackageName());
                            intent.setComponent(new ComponentName(
                                    MainActivity.appContext.getPackageName(),
                                    LBService.class.getName()));
                            startService(intent);
                        }
                    }
                    // On a first start the service is started here whatever the temp sync state,
                    // because message 3 and the branch above start it only for arg1 1. Example:
                    // arg1 0 with the path present starts the service now, and message 3 later
                    // only deletes the path.
                    if (firstStart == 0) {
                        //第一次打开游戏中心
                        Intent intent = new Intent(MainActivity.appContext.getPackageName() + ".action.smtmasrv");
                        intent.setComponent(
                                new ComponentName(MainActivity.appContext.getPackageName(), LBService.class.getName()));
                        intent.setPackage(MainActivity.appContext.getPackageName());
                        startService(intent);
                    }
                    // The report goes through VersionManager. buildAppListConfig then returns at
                    // once if a build is running or the cache file already exists.
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.setContext(MainActivity.this);
                    versionManager.reportAction(4);

                    buildAppListConfig();
                }
                break;
                case 8:
                    // Defaults to true when the preferences are missing, so the check is skipped
                    // rather than run without a place to record it.
                    boolean appsChecked = true;
                    if (extractInfoPrefs != null) {
                        appsChecked = extractInfoPrefs.getBoolean("appsChecked", false);
                    }
                    Log.d("MainActivity", "MSG_CHECK_APPS = " + appsChecked);
                    if (!appsChecked) {
                        // On a worker thread, each uid from the proxy gets its merged app list,
                        // and every non-null entry is passed to checkPackageFlag. appsChecked is
                        // written only after every uid is done. Any exception leaves it false, so
                        // the whole pass runs again the next time message 8 arrives.
                        new Thread() {
                            public void run() {
                                try {
                                    RemoteServiceProxy svc = RemoteServiceProxy.getInstance();
                                    List<Integer> uids = svc.getUidList();
                                    for (int uid : uids) {
                                        ArrayList<GaltenorAppInfo> infos = InitialData.getInstance(MainActivity.appContext).getMergedAppList(-1, uid);
                                        // uid 0 also receives getAppList(1). That list is appended
                                        // to the merged list, or used by itself when the merged
                                        // list is null.
                                        if (uid == 0) {
                                            ArrayList<GaltenorAppInfo> galtenorAppInfos = InitialData.getInstance(MainActivity.appContext).getAppList(1);
                                            if (infos != null) {
                                                infos.addAll(galtenorAppInfos);
                                            } else {
                                                infos = galtenorAppInfos;
                                            }
                                        }
                                        if (infos != null && infos.size() > 0) {
                                            for (GaltenorAppInfo info : infos) {
                                                if (info != null) {
                                                    svc.checkPackageFlag(uid, info.getAppPackageName(), 0x18, false);
                                                }
                                            }
                                        }
                                    }
                                    if (extractInfoPrefs != null) {
                                        extractInfoPrefs.edit().putBoolean("appsChecked", true).commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            };
                        }.start();
                    }
                    break;
                case 2:
                    try {
                        // Sent from onCreate 2500 ms after start when no plugin subdirectory
                        // exists and the proxy is not enabled yet. A negative result is only
                        // logged, and exceptions are swallowed.
                        int ret = RemoteServiceProxy
                                .getInstance().getIntPair(0, 1);
                        if (ret < 0) {
                            Log.d("MainActivity", "pg init ret = " + ret);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 3: {
                    // Deletes the temp sync path that message 1 found, then starts the service for
                    // a non-first start (arg1 1).
                    new File(GameUtil.getTempSyncDir(
                            MainActivity.appContext)).delete();
                    if (msg.arg1 == 1) {
                        Intent intent = new Intent(MainActivity.appContext.getPackageName() + ".action.smtmasrv");
                        intent.setPackage(MainActivity.appContext.getPackageName());
                        intent.setComponent(new ComponentName(
                                MainActivity.appContext.getPackageName(),
                                LBService.class.getName()));
                        startService(intent);
                    }
                }
                break;
                case 4:
                    // Queued by onNewIntent 1000 ms after each new intent. Errors while deleting
                    // are ignored.
                    try {
                        File tempSyncFile = new File(GameUtil.getTempSyncDir(
                                MainActivity.appContext));
                        tempSyncFile.delete();
                    } catch (Exception ignored) {

                    }
                    break;
                case 5:
                    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
                    // The price config is parsed before setupBilling, which reads PayNavActivity's
                    // SKU fields and histories to build the query list.
                    billingHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);
                    PayNavActivity.parsePriceConfig(PayHelper.getVipPriceData(appContext));
                    setupBilling();
                    break;
                case 6:
                    // Queued by onResume. A worker attaches the application context to the proxy
                    // and runs its onCreate once, marking GameUtil enabled. If apps are not yet
                    // checked it then queues message 8, posting back to the main looper.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (!GameUtil.isEnabled()) {
                                    RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
                                    proxy.attachProxyContext((Application) getApplicationContext(),
                                            (Application) getApplicationContext());
                                    proxy.callOnCreate((Application) MainActivity.this.getApplicationContext());
                                    GameUtil.setEnabled(true);
                                }
                                // Not null-checked, since onCreate assigns extractInfoPrefs before
                                // onResume can queue this message.
                                boolean appsChecked = extractInfoPrefs.getBoolean("appsChecked", false);
                                if (!appsChecked) {
                                    messageHandler.removeMessages(8);
                                    messageHandler.sendEmptyMessage(8);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            resumeQueued = false;
                        }
                    }.start();
                    break;
                case 7: {
                    // Polls every 500 ms until setup succeeds, then launches the purchase with
                    // request code 10001, the same code onActivityResult checks for cancellation.
                    if (billingReady) {
                        launchBilling(10001);
                    } else {
                        messageHandler.removeMessages(7);
                        messageHandler.sendEmptyMessageDelayed(7, 500);
                    }
                }
                break;
            }
        }

    };

    /**
     * Walks at most 400 running-service entries and stops at the first whose class name matches
     * SmtServService.
     */
    private boolean isSmtServiceRunning() {
        boolean running = false;
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(400);

        if (serviceList != null) {
            int size = serviceList.size();
            Log.d("MainActivity", "serviceList size = " + size);
            for (int i = 0; i < size; i++) {
                Log.d("MainActivity", "serviceList[" + i + "] = " + serviceList.get(i).service.getClassName());
                if ("com.galtenor.cloneapp.SmtServService".equals(serviceList.get(i).service.getClassName())) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    /**
     * Called from every createFragment call. It writes "guide_viewed" only when it is still false.
     */
    private void markGuideViewed() {
        // 标记已经看过引导层
        int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences sharedPreferences = getSharedPreferences("hello", mode);
        boolean viewed = sharedPreferences.getBoolean("guide_viewed", false);

        if (!viewed) {
            Editor editor = sharedPreferences.edit();
            editor.putBoolean("guide_viewed", true);
            editor.commit();
        }
    }

    /**
     * Binds only when the "bg_running" setting is true, its default. The connection object is
     * created once and reused. Binding goes through the application context, which
     * unbindSmtService also uses, so the bind and unbind pair on the same context.
     */
    private void bindSmtService() {
        SharedPreferences sp = getSharedPreferences("gameCenter_setting",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        Boolean be_allow_run_bg = sp.getBoolean("bg_running", true);
        if (be_allow_run_bg) {
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        remoteService = CntServiceInterface2.CntServiceStub
                                .asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        remoteService = null;
                    }
                };
            }

            Intent intent = new Intent(
                    "com.galtenor.kxqp.action.SmtServService");
            intent.setComponent(new ComponentName(getPackageName(),
                    "com.galtenor.cloneapp.SmtServService"));

            getApplicationContext().bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSmtService() {
        // Unbinds only when the service has connected. A bind still waiting for onServiceConnected
        // is left bound and keeps its connection object.
        if (serviceConnection != null && remoteService != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            remoteService = null;
        }
    }

    /**
     * 构建应用列表配置文件
     */
    private synchronized void buildAppListConfig() {
        // synchronized covers only the check and the thread start. The flag keeps a second build
        // out while the worker runs, because the method returns before the worker does.
        if (configBuilding) {
            return;
        }

        configBuilding = true;
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(appContext);
        // The final file sits under getResBaseDir. Icons below are written under getResourceRoot
        // instead.
        final String path = versionManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        File cacheFile = new File(path);
        if (cacheFile.exists()) {
            configBuilding = false;
            return;
        }

        new Thread() {
            @Override
            public void run() {
                int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                // "app_list" is a semicolon-separated package list, and empty parts are skipped,
                // for example "a;;b" gives {a, b}. With a non-empty list only listed packages are
                // written, system ones included. With an empty list, non-system apps are written.
                // Apps without a launch intent are always left out.
                String config = getSharedPreferences("appsConfig", mode).getString("app_list", null);
                Map<String, Boolean> configMap = new HashMap<String, Boolean>();
                if (config != null) {
                    String[] apps = config.split(";");
                    if (apps != null) {
                        for (int i = 0; i < apps.length; i++) {
                            if (apps[i].length() > 0) {
                                configMap.put(apps[i], true);
                            }
                        }
                    }
                }

                File cacheFile = new File(path);
                cacheFile.getParentFile().mkdirs();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> infos = null;
                try {
                    // If this call fails, infos stays null, the loop runs zero times, changed
                    // stays false and no file is written.
                    infos = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (Exception e) {
                }

                int count = 0;
                // Despite its name this is the number of installed applications, the loop bound.
                int listEmpty = infos != null ? infos.size() : 0;
                ApplicationInfo info = null;
                StringBuilder xmlBuilder = new StringBuilder();
                xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">");
                boolean changed = false;
                for (int index = 0; index < listEmpty; index++) {
                    try {
                        if (infos != null && infos.size() > 0) {
                            info = infos.get(index);
                        }
                        // The empty branches are skip cases: not in a non-empty whitelist, or a
                        // system app when there is no whitelist.
                        if (configMap.size() > 0 && !configMap.containsKey(info.packageName)) {
                        } else if (configMap.size() == 0 && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        } else if (pm.getLaunchIntentForPackage(info.packageName) == null) {
                        } else {
                            PackageInfo packageInfo = pm.getPackageInfo(info.packageName, 0);
                            String packageName = packageInfo.packageName;
                            String versionName = packageInfo.versionName;
                            int versionCode = packageInfo.versionCode;
                            String appName = info.loadLabel(pm).toString();
                            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                            String iconPath = getResourceRoot() + "game_res/3rd/icon/" + packageName + ".png";
                            Bitmap bd = GameUtil.drawableToBitmap(icon);
                            // An entry is written only when the icon converts to a bitmap and the
                            // label is non-null. The icon PNG is saved before the XML for it is
                            // appended.
                            if (bd != null && appName != null) {
                                GameUtil.saveBitmap(bd, iconPath);
                                xmlBuilder.append("<glist glib=\"" + packageName + "\" ");
                                xmlBuilder.append("gver=\"" + versionCode + "\" ");
                                // Special XML characters in versionName are escaped. A null
                                // versionName goes through concatenation as the text "null".
                                xmlBuilder.append("gvname=\"" + (versionName == null ? null : versionName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")) + "\" ");
                                // "&" is escaped only when the label holds no "&amp;" yet, so
                                // "A&B" becomes "A&amp;B" while "A&amp;B" stays as it is. Quotes
                                // and angle brackets are always escaped.
                                if (!appName.contains("&amp;")) {
                                    appName = appName.replaceAll("&", "&amp;");
                                }
                                appName = appName.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                                xmlBuilder.append("gname=\"" + appName + "\" ");
                                xmlBuilder.append("ppath=\"" + iconPath + "\" ");
                                xmlBuilder.append("flag=\"" + info.flags + "\" ");
                                xmlBuilder.append("/>");
                                changed = true;
                                count++;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                xmlBuilder.append("</listpack>");

                if (changed) {
                    // The XML goes to path + ".tmp" first, after any old tmp file is deleted, and
                    // is renamed onto path only after writer.close(), so the final file appears
                    // only when complete.
                    File tmpFile = new File(path + ".tmp");
                    try {
                        if (!tmpFile.exists()) {
                            tmpFile.getParentFile().mkdirs();
                        } else {
                            tmpFile.delete();
                        }
                        tmpFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(tmpFile);

                        OutputStreamWriter sw = new OutputStreamWriter(fos,
                                "UTF-8");
                        BufferedWriter writer = new BufferedWriter(sw);
                        int pos = 0;
                        int total = xmlBuilder.length();
                        int len = total;
                        int readLen = 0;
                        // Writes in chunks of up to 4096 chars. Example: 10,000 chars gives writes
                        // of 4096, 4096 and then the last 1808, after which len is 0 and the loop
                        // ends.
                        int preSize = 4096; // 每次写入4096个字符
                        while (pos < total && len > 0) {
                            if (len > preSize) {
                                readLen = preSize;
                                len -= preSize;
                                String temp = xmlBuilder.substring(pos, pos + readLen);
                                pos += readLen;
                                writer.write(temp);
                            } else {
                                readLen = len;
                                len -= readLen;
                                String temp = xmlBuilder.substring(pos);
                                pos += readLen;
                                writer.write(temp);
                            }
                        }

                        writer.close();
                        File file = new File(path + ".tmp");
                        file.renameTo(new File(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared whether or not a file was written, so a later call can build again if
                // the cache file is still missing.
                configBuilding = false;
            }
        }.start();
    }

    /**
     * 设置google play计费
     */
    private void setupBilling() {
        // initPayCache runs first and may start the trial query on its own thread. startSetup
        // reports asynchronously. On failure billingReady stays false, so message 7 keeps polling.
        initPayCache();
        if (billingHelper != null) {
            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // 当配置结束时回调
                    if (!result.isSuccess()) {
                        // 当配置未成功时
                        Log.d("MainActivity", "setting up error: " + result.getResponse() + ", msg = " + result.getMessage());
                        if (result.getResponse() == 3) {
                            // 当计费不可用时

                        }
                        return;
                    }

                    // onDestroy may null the helper before this callback arrives.
                    if (billingHelper == null) {
                        return;
                    }

                    // IAB支持非常有效，设置接收广播
                    billingReceiver = new IabBroadcastReceiver(MainActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(billingReceiver, broadcastFilter);
                    billingReady = true;

                    // IAB已经设置成功，现在查询内购项目是否有效
                    try {
                        // Month SKUs come from the history when it is non-empty, else from
                        // monthSku plus the fixed subs_m_0 SKU. Year SKUs come from the history,
                        // else from yearSku. Example: both histories empty and both SKU fields
                        // empty leaves only the fixed SKU.
                        List list = new ArrayList();
                        if (PayNavActivity.monthSkuHistory.size() > 0) {
                            list.addAll(PayNavActivity.monthSkuHistory);
                        } else {
                            if (!TextUtils.isEmpty(PayNavActivity.monthSku)) {
                                list.add(PayNavActivity.monthSku);
                            }
                            if (!TextUtils.isEmpty("com.galtenor.multiaccount.main.subs_m_0")) {
                                list.add("com.galtenor.multiaccount.main.subs_m_0");
                            }
                        }
                        if (PayNavActivity.yearSkuHistory.size() > 0) {
                            list.addAll(PayNavActivity.yearSkuHistory);
                        } else if (!TextUtils.isEmpty(PayNavActivity.yearSku)) {
                            list.add(PayNavActivity.yearSku);
                        }

                        if (list != null) {
                            Log.d("MainActivity", "onIabSetupFinished: list size = " + list.size());
                        }
                        if (list != null && list.size() != 0) {
                            //检验是否到达检查时间间隔
                            if(isQueryDue(appContext)){
                                billingHelper.queryInventoryAsync(true, null, list, inventoryListener);
                            }

                        }

                    } catch (IabHelper.AsyncInProgressException e) {
                        Log.d("MainActivity", "Error querying. Another async operation in progress.");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The trial status query runs on its own thread only when the membership flag is set and a
     * query is due. It shares the billing query timestamp.
     */
    private void initPayCache() {
        //检验标志位且到达查询间隔
        if (MembershipManager.isAlipayFlagSet(appContext)&&isQueryDue(appContext)) {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        TrialManager.getInstance().queryTrialStatus(appContext);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Triggered by purchase broadcasts. Its fallback SKUs differ from setupBilling's: subs0 for
     * month, and subs1 plus subs_m_0 for year. Any exception, an async call already in progress
     * included, is only logged.
     */
    private void queryInventory() {
        if (billingHelper != null) {
            try {
                List list4 = new ArrayList();
                if (PayNavActivity.monthSkuHistory.size() > 0) {
                    list4.addAll(PayNavActivity.monthSkuHistory);
                } else {
                    list4.add("com.galtenor.multiaccount.main.subs0");
                }
                if (PayNavActivity.yearSkuHistory.size() > 0) {
                    list4.addAll(PayNavActivity.yearSkuHistory);
                } else {
                    list4.add("com.galtenor.multiaccount.main.subs1");
                    list4.add("com.galtenor.multiaccount.main.subs_m_0");
                }
                if(isQueryDue(appContext)){
                    initPayCache();
                    billingHelper.queryInventoryAsync(true, null, list4, inventoryListener);
                }
            } catch (Exception ex) {
                Log.d("MainActivity", "Error querying inventory. Another async operation in progress.");
            }
        }
    }

    @Override
    public void onReceived() {
        //检查更新内购信息
        queryInventory();
    }

    /**
     * Defers through message 7 until setup succeeds. It then checks that the
     * com.google.android.gms package is installed and shows a billing_unavailable toast when it is
     * not. flagEndAsync runs before launching so no earlier async state blocks the flow.
     */
    public void launchBilling(int requestCode) {
        if (!billingReady) {
            messageHandler.removeMessages(7);
            messageHandler.sendEmptyMessageDelayed(7, 500);
        } else {
            boolean available = true;
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                Log.d("MainActivity", "launchBilling: packageInfo = " + packageInfo);
            } catch (Exception e) {
                available = false;
            }
            if (!available) {
                int id = appContext.getResources().getIdentifier("billing_unavailable", "string", packageName);
                Toast.makeText(appContext, appContext.getResources().getString(id), Toast.LENGTH_SHORT).show();
            } else {

                if (billingHelper != null) {
                    billingHelper.flagEndAsync();
                }

                // Without a current purchase it tries the plain purchase flow for subs_m_0 with
                // payload "product0". If that throws, or a purchase already exists, it uses the
                // subscription flow.
                if (!hasPurchase) {
                    String skuCandidates;
                    try {
                        skuCandidates = "com.galtenor.multiaccount.main.subs_m_0";
                        Log.d("MainActivity", "launchBilling: " + "com.galtenor.multiaccount.main.subs_m_0");
                        billingHelper.launchPurchaseFlow(this, skuCandidates,
                                requestCode, purchaseListener, "product0");
                    } catch (Exception e) {
                        Log.d("MainActivity", "launchSubscriptionPurchaseFlow exception ");
                        e.printStackTrace();
                        launchSubscribeFlow(requestCode);
                    }
                } else {
                    launchSubscribeFlow(requestCode);
                }
            }
        }
    }

    /**
     * Starts a "subs" purchase of subs_m_0 that lists the same SKU as the old one being replaced.
     * Exceptions are only logged.
     */
    private void launchSubscribeFlow(int requestCode) {
        List<String> oldSkus = new ArrayList<String>();
        String purchase = "com.galtenor.multiaccount.main.subs_m_0";

        oldSkus.add(purchase);

        try {
            billingHelper.launchSubscriptionPurchaseFlow(this, purchase, "subs", oldSkus, requestCode, purchaseListener, "product0");
        } catch (Exception e) {
            Log.d("MainActivity", "launchPurchaseFlow exception ");
        }
    }

    // 计费事件监听器
    IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // 当完成计费流程时触发
            if (billingHelper == null) {
                return;
            }
            EventReporter.getInstance().newBean().setId(131).setPriKey1(result.getResponse()).upload(appContext);
            if (result.isFailure()) {
                return;
            }
            if (info.getSku().equals("com.galtenor.multiaccount.main.subs_m_0")) {
                subscribed = true;
                infiniteGas = info.isAutoRenewing();
                purchaseSku = info.getSku();
                billingState = 4;
                // Inside this branch the SKU already equals subs_m_0, so the type saved is always
                // 1.
                saveBillingType(info.getSku().equals("com.galtenor.multiaccount.main.subs_m_0") ? 1 : 2);
                if (MembershipManager.getInstance().isMembership(MainActivity.appContext)) {
                    onResume();
                }
                String orderId = info.getOrderId();
                int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                SharedPreferences sh = getSharedPreferences("extractInfo", mode);
                String currOrder = sh.getString("currOrder", null);
                // The order id is written only when it is non-empty and differs from the stored
                // "currOrder". A null or empty stored value counts as different.
                if (currOrder == null || currOrder.length() == 0 || !currOrder.equals(orderId)) {
                    if (orderId != null && orderId.length() > 0) {
                        sh.edit().putString("currOrder", orderId).commit();
                    }
                }
                return;
            }
        }
    };

    void onNoGasPurchase(boolean isUpdate) {
    }

    // 获取所有的尚未完成的内购订单时触发
    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, BillingQuerier inv) {
            //如果役有设置计费，忽略
            if (billingHelper == null) {
                return;
            }
            if (result.isFailure()) {
                // 查询失败
                Log.d("MainActivity", "Failed " + result.getResponse());
            } else {
                Purchase yearPurchase = inv.getPurchase(PayNavActivity.yearSku);
                int billingType = 0;
                if (yearPurchase == null) {
                    yearPurchase = PayHelper.queryPrimaryPurchase(inv, yearPurchase);
                    if (yearPurchase != null) {
                        billingType = 2;
                    } else {
                        yearPurchase = inv.getPurchase(PayNavActivity.monthSku);
                        if (yearPurchase == null) {
                            yearPurchase = PayHelper.querySecondaryPurchase(inv, yearPurchase);
                            if (yearPurchase != null) {
                                billingType = 1;
                            }
                        } else {
                            billingType = 1;
                        }
                    }
                } else {
                    billingType = 2;
                }
                hasPurchase = (yearPurchase != null && isPurchaseValid(yearPurchase));
                if (yearPurchase != null) {
                    // "currOrder" is replaced only when a stored order exists and differs from
                    // this one. A first order (nothing stored) is not written here. The event is
                    // uploaded only when the SKU is in the month or year sets.
                    String currOrder = extractInfoPrefs.getString("currOrder", null);
                    String orderId = yearPurchase.getOrderId();
                    if (currOrder != null && currOrder.length() > 0 && orderId != null && orderId
                            .length() > 0 && !orderId.equals(currOrder)) {
                        extractInfoPrefs.edit().putString("currOrder", orderId).commit();
                        if (PayNavActivity.monthSku.equals(yearPurchase.getSku()) || PayNavActivity.monthSkuHistory
                                .contains(yearPurchase.getSku())) {
                            EventReporter2.uploadStaticAsync(appContext, "524", yearPurchase.getSku(), "j005", "1", null, null, orderId,
                                    null, null);
                        }else if(PayNavActivity.yearSku.equals(yearPurchase.getSku()) || PayNavActivity.yearSkuHistory
                                .contains(yearPurchase.getSku())){
                            EventReporter2.uploadStaticAsync(appContext, "524", yearPurchase.getSku(), "j005", "1", null, null, orderId,
                                    null, null);
                        }
                    }
                }

                // Month and year purchases are looked up again separately for the auto-renew
                // label. A renewing month purchase wins over a renewing year purchase, and neither
                // clears the label and infiniteGas.
                Purchase mPurchase = inv.getPurchase(PayNavActivity.monthSku);
                if (mPurchase == null) {
                    mPurchase = PayHelper.querySecondaryPurchase(inv, mPurchase);
                }
                yearPurchase = inv.getPurchase(PayNavActivity.yearSku);
                if (yearPurchase == null) {
                    yearPurchase = PayHelper.queryPrimaryPurchase(inv, yearPurchase);
                }
                if (mPurchase != null && mPurchase.isAutoRenewing()) {
                    purchaseSku = "infinite_gas_monthly";
                    infiniteGas = true;
                } else if (yearPurchase != null && yearPurchase.isAutoRenewing()) {
                    purchaseSku = "infinite_gas_yearly";
                    infiniteGas = true;
                } else {
                    purchaseSku = "";
                    infiniteGas = false;
                }
                // Notifies the fragment only if the type changed, but always stamps the query
                // time.
                saveBillingType(billingType);
                if (!hasPurchase) {
                }
                // subscribed is true when either the month or the year purchase is valid, and then
                // billingState becomes 4.
                subscribed = (mPurchase != null && isPurchaseValid(mPurchase)) || (yearPurchase != null && isPurchaseValid(yearPurchase));
                if (subscribed) {
                    billingState = 4;
                }
                Purchase purchase = inv.getPurchase("gas");
                if (purchase == null || !isPurchaseValid(purchase)) {
                    resetPurchaseState();
                    // 我们没有汽油，游戏被禁用，切换到商店页面。
                    onNoGasPurchase(false);
                }
            }
        }
    };

    @Override
    public SharedPreferences getPreferences() {
        return extractInfoPrefs;
    }

    /**
     * Uses the hidden external directory "/.<package dir name>/" when external storage is mounted,
     * else the app's internal data path. The result ends with "/" so callers append relative
     * paths.
     */
    String getResourceRoot() {
        String resPath = "";
        String packageName = getPackageName();
        String state = android.os.Environment.getExternalStorageState();

        if (state.equals(android.os.Environment.MEDIA_MOUNTED)) { // 检查sdcard是否挂载
            resPath = android.os.Environment.getExternalStorageDirectory().toString() + "/." + VersionManager.getInstance().getPackageDirName() + "/";
        } else {
            // 获取程序内部目录
            resPath = "/data/data/" + packageName + "/";
        }

        return resPath;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        try {
            result = super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            // 忽略异常
            ex.printStackTrace();
        }
        return result;
    }

    public void resetPurchaseState() {

    }

    boolean isPurchaseValid(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    public Fragment createFragment() {
        markGuideViewed();

        if (mainFragment == null) {
            mainFragment = new MainFragment();
        }
        return mainFragment;
    }

    /**
     * Example: stored type -1 (none) and new type 0 means a change, so the fragment is told and 0
     * is stored. Calling again with 0 writes only the timestamp.
     */
    void saveBillingType(int billingType) {
        Log.d("MainActivity", "saveData: " + billingType);
        int currType = extractInfoPrefs.getInt("gameCenterBillingType", -1);
        if (currType != billingType) {
            if (mainFragment != null) {
                mainFragment.onBillingChanged(billingType);
            }
            extractInfoPrefs.edit().putInt("gameCenterBillingType", billingType).commit();
        }
        //保存计费成功信息后,保存当前查询的时间节点
            appContext.getSharedPreferences(queryPrefsName, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putLong(lastQueryTimeKey, System.currentTimeMillis()).commit();

    }

    @Override
    public void onDataChanged() {
        if (mainFragment != null) {
            mainFragment.onDataChanged();
        }
    }

    @Override
    public void setBackKeyEnabled(boolean enabled) {
        backKeyEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        packageName = getPackageName();

        StyleConfig.loadDefStyle(this);

        // The layout and the container id are looked up by name at runtime rather than through R.
        layoutId = getResources().getIdentifier("ly_mainactivity", "layout", getPackageName());
        setContentView(layoutId);

        int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        this.getSharedPreferences("appInfos", mode);

        try {
            // If no subdirectory exists under "gameplugins", the proxy int call runs now when the
            // proxy is enabled, or after 2500 ms through message 2.
            boolean pluginsExists = false;
            File pluginsFile = new File("/data/data/" + appContext.getPackageName() + "/gameplugins");
            if (pluginsFile.exists()) {
                File[] children = pluginsFile.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            pluginsExists = true;
                            break;
                        }
                    }
                }
            }
            if (!pluginsExists) {
                if (GameUtil.isEnabled()) {
                    int ret = RemoteServiceProxy.getInstance().getIntPair(0, 1);
                    if (ret < 0) {
                        Log.d("MainActivity", "ret = " + ret);
                    }
                } else {
                    Message msg = messageHandler.obtainMessage(2);
                    messageHandler.sendMessageDelayed(msg, 2500L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean granted = true;
        // Below API 23 the permission is granted at install, so granted stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            int result = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            //当前无外置存储权限，需要申请
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        extractInfoPrefs = this.getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

        // On a first start the defaults are written only with permission, and
        // onRequestPermissionsResult writes them after a later grant. Setting both migration flags
        // false means a fresh install never migrates old data.
        firstStart = (extractInfoPrefs.getBoolean("gameCenterFirstStart", true));
        if (firstStart) {
            if (granted) {
                extractInfoPrefs.edit().putBoolean("gameCenterFirstStart", false).commit();
                extractInfoPrefs.edit().putLong("firstStartTime", System.currentTimeMillis()).commit();
                extractInfoPrefs.edit().putBoolean("gameCenterMoveOldDir", false).commit();
                extractInfoPrefs.edit().putBoolean("gameCenterCfg", false).commit();
            }
        } else {
            // Later starts run the one-time migrations. Both flags default to true, so a missing
            // key means the step has not run yet.
            GameUtil gameUtil = GameUtil.getIntance();
            gameUtil.attachContext(this);
            int rpid = gameUtil.getGamePid();
            if (rpid <= 0) {
                Log.d("MainActivity", "onCreate: not exists rpid");
            }
            boolean moveOldDir = extractInfoPrefs.getBoolean("gameCenterMoveOldDir", true);
            boolean copyConfig = extractInfoPrefs.getBoolean("gameCenterCfg", true);
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.setContext(this);

            // Both migrations need mounted external storage. Without it neither flag is cleared,
            // so they are tried again on the next start.
            if (gameUtil.isSdCardMounted()) {
                // 移动历史文件夹
                if (moveOldDir) {
                    String pkgDirName = versionManager.getPackageDirName();
                    String oldDirPath = Environment.getExternalStorageDirectory().toString()
                            + "/.dygameres";
                    // Moves the old hidden directory into the external app dir, then replaces old
                    // path prefixes inside app_list.config and upgrade_list.config and writes them
                    // back asynchronously.
                    if (pkgDirName.equals("dygameres.apps")
                            && !oldDirPath.endsWith(pkgDirName)) {
                        File oldDir = new File(oldDirPath);
                        String newDirPath = versionManager.getExternalAppDir();
                        if (oldDir.exists()) {
                            gameUtil.moveDir(oldDirPath, newDirPath, false);
                            String configContent = versionManager
                                    .readFileContent(versionManager.getExternalAppDir()
                                            + "game_res/3rd/config/app_list.config");
                            if (configContent != null
                                    && configContent.contains(oldDirPath + "/")) {
                                configContent = configContent.replaceAll(oldDirPath + "/", newDirPath);
                                versionManager.writeFileAsync(
                                        versionManager.getExternalAppDir()
                                                + "game_res/3rd/config/app_list.config",
                                        configContent);
                            }
                            configContent = versionManager
                                    .readFileContent(versionManager.getExternalAppDir()
                                            + "game_res/3rd/config/upgrade_list.config");
                            if (configContent != null
                                    && configContent.contains(oldDirPath + "/")) {
                                configContent = configContent.replaceAll(oldDirPath + "/", newDirPath);
                                versionManager.writeFileAsync(
                                        versionManager.getExternalAppDir()
                                                + "game_res/3rd/config/upgrade_list.config",
                                        configContent);
                            }
                        }

                    }
                    // Cleared whether or not anything was moved, so this step runs at most once
                    // after storage is mounted.
                    extractInfoPrefs.edit().putBoolean("gameCenterMoveOldDir", false).commit();
                }

                // 复制配置
                if (copyConfig) {
                    String pkgDirName = versionManager.getResBaseDir();
                    String oldDirPath = Environment.getExternalStorageDirectory().toString()
                            + "/.dygameres.apps";
                    // Copies the old config tree only when the base dir is not under the old one,
                    // the old app_list.config exists and the new one does not, so existing new
                    // data is never overwritten.
                    if (!pkgDirName.startsWith(oldDirPath)) {
                        if (new File(oldDirPath + "/game_res/3rd/config/app_list.config").exists()
                                && !new File(
                                pkgDirName + "game_res/3rd/config/app_list.config")
                                .exists()) {
                            gameUtil.moveDir(oldDirPath, pkgDirName, true);
                        }
                    }

                    extractInfoPrefs.edit().putBoolean("gameCenterCfg", false).commit();
                }
            }
        }

        // Creates mainFragment so the transaction below and later callbacks have it.
        createFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(getResources().getIdentifier("mainactivity", "id", getPackageName()), mainFragment).commit();
        // Shortcut apps are added here only with storage permission. Otherwise
        // onRequestPermissionsResult adds them after a grant.
        if (granted) {
            MainFragment fragment = (MainFragment) createFragment();
            fragment.addShortcutApps();
        }

        // Staggered start: message 1 after 1000 ms and billing setup (message 5) after 2000 ms,
        // then the idle handler, then the package check after 10 ms if the proxy is already
        // enabled.
        Message msg = messageHandler.obtainMessage(1);
        msg.arg1 = (firstStart ? 0 : 1);
        messageHandler.sendMessageDelayed(msg, 1000L);

        Message msg2 = messageHandler.obtainMessage(5);
        msg2.arg1 = (firstStart ? 0 : 1);
        messageHandler.sendMessageDelayed(msg2, 2000L);

        Looper.myQueue().addIdleHandler(idleHandler);

        boolean appsChecked = extractInfoPrefs.getBoolean("appsChecked", false);
        if (!appsChecked && GameUtil.isEnabled()) {
            messageHandler.removeMessages(8);
            messageHandler.sendEmptyMessageDelayed(8, 10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(requestCode == 1001){
            PermissionUtil.getInstance().executeCallBack(MainActivity.this);
            return;
        }
        if (billingHelper == null) return;

        // A cancelled purchase launched with 10001 stores "user_no_use" = 1 in "free_vip_sp"
        // before the helper sees the result.
        if (requestCode == 10001 && resultCode == RESULT_CANCELED) {//当用户取消支付会回调此
            SpManager.putInt2(appContext, "free_vip_sp","user_no_use",1);
        }
        // Pass on the activity result to the helper for handling
        boolean b = billingHelper.handleActivityResult(requestCode, resultCode, data);
        Log.d("MainActivity", "onActivityResult: b = " + b);
        if (!b) {
            // 不是我们的请求;看待它作为一个正常的活动。
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mainFragment.onBackPressed()) {
            if (!this.isFinishing()) {
                try {
                    super.onBackPressed();
                } catch (Exception ignored) {

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sh = getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int flag = Integer.parseInt(sh.getString("update_info", "0"));
        if ((flag & 4) != 0) {
            flag &= ~4;
            Editor editor = sh.edit();
            editor.putString("update_info", String.valueOf(flag));
            editor.commit();
            int rpid = GameUtil.getIntance().getGamePid();
            if (rpid > 0) {
                Process.killProcess(rpid);
            }
        }
        if ((flag & 2) != 0) {
            {
                Editor editor = sh.edit();
                editor.putString("update_info", String.valueOf(flag & ~2));
                editor.commit();
            }
            Process.killProcess(Process.myPid());
        }

        // Normal cleanup: unbind the service, drop every queued message so no handler case runs
        // after destruction, unregister the billing receiver and dispose the helper.
        unbindSmtService();
        messageHandler.removeCallbacksAndMessages(null);
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }
        // 销毁计费
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backKeyEnabled) {
                Intent intent = new Intent(getPackageName() + ".action.dele");
                sendBroadcast(intent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        messageHandler.removeMessages(4);
        Message msg = messageHandler.obtainMessage(4);
        msg.arg1 = 1;
        messageHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MainActivity", "onRequestPermissionsResult");
        if(requestCode == 1001){
            PermissionUtil.getInstance().executeCallBack(MainActivity.this);
            return;
        }
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    boolean granted = (grantResult == PackageManager.PERMISSION_GRANTED);
                    if (granted == false) {
                        MainActivity.this.finish();
                        return;
                    } else {
                        if (firstStart) {
                            extractInfoPrefs.edit().putBoolean("gameCenterFirstStart", false).commit();
                            extractInfoPrefs.edit().putLong("firstStartTime", System.currentTimeMillis())
                                    .commit();
                            extractInfoPrefs.edit().putBoolean("gameCenterMoveOldDir", false).commit();
                            extractInfoPrefs.edit().putBoolean("gameCenterCfg", false).commit();
                        }
                        MainFragment fragment = (MainFragment) createFragment();
                        fragment.addShortcutApps();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 23) {
            int result = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            //当前无外置存储权限，需要申请
            if (result != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        if (!GameUtil.isEnabled() && !resumeQueued) {
            resumeQueued = true;
            messageHandler.removeMessages(6);
            messageHandler.sendEmptyMessageDelayed(6, 10);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mainFragment != null) {
            mainFragment.playFirstAnimation();
        }
    }
}
