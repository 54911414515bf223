/*
 * A background service that takes start intents and posts them to a handler on its own
 * HandlerThread, so dispatched work runs one message at a time. A crash intent leads to
 * handleCrashEvent, which throttles reports to one per 15 seconds, renders device, package and
 * stack-trace text, falls back to a file on external storage, and starts an UploadThread that
 * posts the report as a multipart form. Pending work is tracked by a static counter plus a set of
 * message keys. When both drain, an unbind broadcast is scheduled after 5 s and a process kill
 * after 10 s.
 */
package com.android.ggapsvc;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.galtenor.cloneapp.GameJNI;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.BusyTracker;
import com.galtenor.cloneapp.CrashReportHandler;
import com.galtenor.cloneapp.IDownloadComponent;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.PlatformHandler;
import com.galtenor.cloneapp.VersionManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LBService extends Service implements BusyTracker {
    /**
     * Count of in-flight tasks tracked by object; static, so it is shared by every instance in the
     * process. Each addBusyObject needs one matching removeBusyObject or the service never reaches
     * idle.
     */
    private static int busyCount = 0;
    /**
     * Keys of pending delayed messages, built as class name plus what code; being a set, the same
     * message scheduled twice counts once.
     */
    private static Set<String> busyMessages = new HashSet<String>();

    /**
     * Binder handed out by onBind; startDownload does nothing here.
     */
    public class LocalBinder extends IDownloadComponent.Stub {
        @Override
        public void startDownload() {

        }
    }

    /**
     * Uploads the service's current crash report with at most two attempts, deletes the dump file
     * after a 200 reply, and releases the busy slot taken for the crash.
     */
    class UploadThread extends Thread {
        String	uploadUrl	= "http://crashlog.example/uploadlog.php";
        boolean retryEnabled = true;
        boolean uploadSucceeded	= false;	// for deleting log file

        Thread owner = null;
        Throwable crashCause = null;


        public UploadThread(Thread thread, Throwable ex) {
            owner = thread;
            crashCause = ex;
        }

        /**
         * Reads the service fields logFileName, crashInfoText and dumpFilePath, so they must be
         * set before the thread starts. Success means an HTTP 200 reply; any IOException
         * propagates to run as a failed attempt.
         */
        void uploadLogFile()	throws IOException {
            HttpURLConnection httpConnection	= null;
            DataOutputStream outStream			= null;
            InputStream inStream				= null;
            final String end					= "\r\n";
            final String twoHyphens				= "--";
            final String boundary				= "**FileUploadThread**";
            final int bufferSize				= 4096;
            int bufferLen, bytesUploaded;
            int allUploadedBytes				= 0;
            byte[] buffer;
            int responseCode;
            String responseMessage;
            StringBuilder url = new StringBuilder(uploadUrl);
            try {
                // URLEncoder turns spaces into '+', which are rewritten to %20; e.g. a model
                // "Pixel 3" becomes Pixel%203. An encoding failure leaves the query short but the
                // upload goes on.
                url.append("?&brand="+URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+","%20") );
                url.append("&manufacturer="+URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+","%20") );
                url.append("&model="+URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+","%20") );
            } catch (Exception e) { }

            // The server setting routes the app's server hosts.
            GameUtil.getServerDomain(LBService.this);
            URL u = new URL(url.toString());

            httpConnection = (HttpURLConnection)u.openConnection();
            // Connect timeout of 6 s; a timeout surfaces as an exception from getOutputStream and
            // counts as one failed attempt.
            httpConnection.setConnectTimeout(6 * 1000);
            buffer	= new byte[bufferSize];
            // Chunked mode streams the body without a known length, so the report need not be
            // measured first.
            httpConnection.setChunkedStreamingMode(4096);	//自动分包
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod("POST");		//Post
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data;" +
                    "boundary=" + boundary);

            // Multipart framing: delimiter line, part headers, blank line, body, then the closing
            // delimiter with trailing hyphens; the boundary must match the Content-Type header.
            outStream = new DataOutputStream(httpConnection.getOutputStream());
            outStream.writeBytes(twoHyphens + boundary + end);
            outStream.writeBytes("Content-Disposition: form-data;" +
                    " name=\"uploadedfile\";filename="+ "\"" + logFileName + "\"" + end);
            outStream.writeBytes(end);

            // The in-memory text wins; the dump file is read only when capturing the text failed.
            if (crashInfoText != null) {
                inStream = new StringBufferInputStream(crashInfoText);
            }
            else if (dumpFilePath != null) {
                inStream = new FileInputStream(new File(dumpFilePath));
            }

            // Copies in reads of up to 4096 bytes until read returns -1; e.g. a 10000-byte report
            // goes out as 4096 + 4096 + 1808.
            bufferLen = inStream.read(buffer, 0, bufferSize);
            while(bufferLen > 0) {
                outStream.write(buffer, 0, bufferLen);
                bytesUploaded = bufferLen;
                allUploadedBytes += bytesUploaded;
                bufferLen = inStream.read(buffer, 0, bufferSize);
            }

            outStream.writeBytes(end);
            outStream.writeBytes(twoHyphens + boundary + twoHyphens + end);
            // Completes the request and blocks for the server's answer.
            responseCode = httpConnection.getResponseCode();
            responseMessage = httpConnection.getResponseMessage();

            uploadSucceeded = (responseCode == HttpURLConnection.HTTP_OK);

            Log.d("LBService", "responseCode:" + responseCode
                    + " responseMessage:" + responseMessage);
            outStream.flush();

            // Cleanup failures are swallowed so they cannot turn a finished upload into a retry.
            try {
                httpConnection.disconnect();
                inStream.close();
                outStream.close();
            } catch (Exception e) {
            }
        }

        /**
         * A non-200 reply returns normally, so it ends the loop without a retry and leaves
         * uploadSucceeded false.
         */
        @Override
        public void run() {
            // Send log to server.
            int i = 0;
            Exception e = null;

            try {
                // i reaches 3 only when both attempts threw; a success on the second try breaks
                // with i at 2.
                while (++i <= 2) {
                    try {
                        Log.e("LBService", "try " + logFileName + " (" + i + ")");
                        uploadLogFile();
                    } catch (Exception ex) {
                        e = ex;
                        Log.d("LBService", "", e);
                        continue;	// try again
                    }
                    break;	// succeeded
                }
                if (i > 2) {

                    Log.e("LBService", "FileUploadThread: UploadFile " + logFileName + " failed!");
                    try {
                        // Writes a dump file only if none exists yet, so the report is kept on
                        // storage after two failed uploads.
                        if (dumpFilePath == null)
                            dumpExceptionToSdcard(crashCause);
                    } catch (Exception ex) {
                        Log.d("LBService", "dumpExceptionToSDCard failed");
                    }
                }
            } finally {
                // The dump file is removed only after a 200 reply; with dumpFilePath null nothing
                // is deleted.
                if (uploadSucceeded && dumpFilePath != null) {
                    Log.d("LBService", "delete file " + dumpFilePath);
                    File f = new File(dumpFilePath);
                    f.delete();
                }
                // Releases the slot added in handleCrashEvent; being in finally, even a thrown
                // error lets the service reach idle.
                removeBusyObject(crashCause);
            }
        }
    }

    /**
     * Runs on the service's looper thread. what 10 and 18 go to the platform and crash-report
     * helpers, 17 to handleCrashEvent, and 15 and 16 are the idle shutdown steps.
     */
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    platformHandler.handleCheck((Intent)msg.obj); // 平台程序
                    break;
                case 15:
                    // check and stop service
                    if (!isBusy()) {
                        Log.d("LBService", "nothing to do, quit");
                        LBService.this.stopSelf();
                        // Killing its own pid ends the whole process, not just the service.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
                case 16:
                    // send unbind req
                    if (!isBusy()) {
                        Log.d("LBService", "send unbind req");
                        Intent i = null;
                        // Action is the package name plus .action.unbindreq, the counterpart of
                        // the bindreq sent on every start.
                        i = new Intent(LBService.this.getPackageName() + ".action.unbindreq");
                        sendBroadcast(i);
                    }

                    break;
                case 17:
                    Intent intent = (Intent) msg.obj;
                    if (intent != null) {
                        // CrashHandler puts the Throwable under "exception" and the package label
                        // under "pkg".
                        Throwable exception = (Throwable)intent.getSerializableExtra("exception");
                        String pkg = intent.getStringExtra("pkg");
                        handleCrashEvent(exception, pkg);
                    }
                    break;
                case 18:
                    crashReporter.handleCrashIntent((Intent)msg.obj);
                    break;
                default:
                    break;
            }

            // Releases the mark taken when the message was posted: arg2 1 comes from
            // scheduleMessage and is tracked by key, arg2 0 from sendMessageWithIntent and is
            // tracked by the counter. 15 and 16 are never marked, so they release nothing.
            if (msg.what != 15 && msg.what != 16) { // for special messages
                if (msg.arg2 == 1) // msg
                    removeBusyMessage(LBService.this, msg.what);
                else // object
                    removeBusyObject(LBService.this);
            }
        }
    }

    private Looper looper;
    private MessageHandler messageHandler;
    private Context context;
    private ConnectivityManager connectivityManager;
    private NotificationManager notificationManager;

    private PlatformHandler platformHandler;	// 平台程序操作接管者

    // crash report and upload handler
    private CrashReportHandler crashReporter;

    private int pendingFlags = 0;
    private boolean connected = false;
    private boolean uploading = false;

    private int dumpCount = 0;
    private int errorCount = 0;
    private int lastStartId = -1;

    private boolean crashed = false;
    /**
     * Path of the external-storage dump; set by dumpExceptionToSdcard and read by UploadThread.
     */
    private String dumpFilePath = null;
    /**
     * Built per crash in handleCrashEvent; used both as the multipart filename and as the dump
     * file name.
     */
    private String logFileName = null;
    /**
     * Report text from captureCrashInfo; null after a failed capture, which makes the upload read
     * the dump file.
     */
    private String crashInfoText = null;

    /**
     * Package label of the crash being handled, printed in the report header.
     */
    private String currentApkInfo = null;

    private IBinder binder;

    public LBService() {
        super();
        binder = new LocalBinder();
    }

    /**
     * Takes one counter slot before posting so the service stays busy until the handler finishes;
     * arg1 carries the start id and arg2 0 tells the handler to release through removeBusyObject.
     */
    private void sendMessageWithIntent(int msgId, int arg, Intent intent) {
        addBusyObject(this);

        Message message = messageHandler.obtainMessage(msgId, intent);
        message.arg1 = arg;
        message.arg2 = 0;
        messageHandler.sendMessage(message);
    }

    /**
     * Debounces a delayed message: any queued message with the same what is dropped before the new
     * one is posted, so repeated idle checks leave one 16 and one 15 queued. Other codes are
     * recorded by key, so rescheduling does not count twice.
     */
    private void scheduleMessage(Context context, int what, int delayMillis) {
        if (what != 15 && what != 16) {
            addBusyMessage(this, what);
        }

        // 取消之前发的延迟消息
        messageHandler.removeMessages(what);

        // 设置新的延迟消息
        Message message = messageHandler.obtainMessage(what);
        // arg2 1 tells handleMessage to release through removeBusyMessage.
        message.arg2 = 1;

        messageHandler.sendMessageDelayed(message, delayMillis);
    }

    //**********************
    // dump logs
    // **********************/
    private void dumpDeviceInfo(PrintWriter log)
            throws PackageManager.NameNotFoundException {
        // Writes the report header one item per line: timestamp, package label, channel ids,
        // versionName_versionCode, a value from GameJNI, OS release_SDK, then vendor, brand, model
        // and CPU ABI.
        long time = System.currentTimeMillis();
        String dateTimeFmt = "yyyyMMdd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(dateTimeFmt);
        log.println(format.format(new Date(time)));

        SharedPreferences pref = context.getSharedPreferences("gameInfo", MODE_PRIVATE);
        String apkInfo = currentApkInfo;

        log.println(apkInfo);

        if (apkInfo != null) {
            String updateTime = pref.getString(apkInfo, null);
        }

        ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
        Bundle metaData = appInfo.metaData;
        // Bundle.getInt yields 0 for an absent key; a missing metaData bundle throws instead.
        int mainCh = metaData.getInt("MainChId");
        int subCh = metaData.getInt("SubChId");
        log.print(mainCh);
        log.print(",");
        log.println(subCh);

        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        log.print(packageInfo.versionName);
        log.print('_');
        log.println(packageInfo.versionCode);

        log.println(GameJNI.c());

        /* Android version */
        log.print(Build.VERSION.RELEASE);
        log.print("_");
        log.println(Build.VERSION.SDK_INT);
        /* Vendor of the product. */
        log.print("V: ");
        log.println(Build.MANUFACTURER);

        /*
        * The consumer-visible brand with which the product/hardware
        * will be associated, if any.
        */
        log.printf("B: ");
        log.println(Build.BRAND);

        /* The end-user-visible name for the end product. */
        log.print("M: ");
        log.println(Build.MODEL);

        log.println(Build.CPU_ABI);
    }


    /**
     * Upload runs on its own thread so network I/O does not block the handler looper.
     */
    private void uploadCrash(Thread th, Throwable ex) {
        UploadThread uploadThread = new UploadThread(th, ex);
        uploadThread.start();
    }

    /**
     * Renders the same content as the dump file into memory; any failure sets crashInfoText to
     * null.
     */
    private void captureCrashInfo(Throwable ex) {

        try {
            ByteArrayOutputStream	outBytes	= new ByteArrayOutputStream();
            PrintWriter				bufferOut	= new PrintWriter(outBytes);
            dumpDeviceInfo(bufferOut);
            bufferOut.println();
            ex.printStackTrace(bufferOut);
            // close flushes the PrintWriter into outBytes before toString reads it.
            bufferOut.close();
            crashInfoText = outBytes.toString();
        } catch (Exception e) {
            Log.e("LBService", "Buffer dump crash info failed:" + e);
            crashInfoText = null;
        }
    }

    /**
     * Throttles with a timestamp in the "logtime" preferences. A crash within 15 s of the previous
     * one is dropped, but the timestamp is still updated, so crashes every 10 s upload only the
     * first: at 0 upload, at 10 drop (10 s), at 20 drop (10 s).
     */
    private void handleCrashEvent(Throwable ex, String apkInfo) {
        try {
            Log.e("LBService", "handleCrashEvent, apkInfo = " + apkInfo + ", ex = " + ex);
            GameUtil.getIntance().attachContext(context);
		/* check crash time interval,记录上次发送crash到服务器的时间戳lastSendCrashTime */
            long time = System.currentTimeMillis();
            SharedPreferences logTime = context.getSharedPreferences("logtime",
                    Context.MODE_PRIVATE);
            long lastSendCrashTime = logTime.getLong("lastTime", 0);
            Log.d("LBService", "current="+time/1000+", last="+lastSendCrashTime/1000);
            if (time - lastSendCrashTime > 15 * 1000) { // 距离上次发送crash到服务器的时间差大于 15S,
                // 保存本次发送到服务器的时间戳
                // 文件重写保存， 保留上一次发送到服务器的时间戳
                SharedPreferences.Editor edtLogTime = logTime.edit();
                edtLogTime.putLong("lastTime", time);
                edtLogTime.commit();

                SimpleDateFormat stringTime = new SimpleDateFormat(
                        "yyyyMMdd-HHmmss");

                String tempTime = stringTime.format(new Date(time));

                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                int mainCh = metaData.getInt("MainChId");
                int subCh = metaData.getInt("SubChId");
                // e.g. channels 3 and 7, version 120 and label pkg_1.0 give 3_7_120_pkg_1.0.log.
                logFileName = mainCh + "_" + subCh + "_" + GameUtil.getIntance().getSelfVersionCode(context) + "_" + apkInfo + ".log";

                // Must be set before captureCrashInfo, which prints it in the header.
                this.currentApkInfo = apkInfo;
                captureCrashInfo(ex);
                if (crashInfoText == null) {
                    // dumpExceptionToSdcard names the file from logFileName, so this has to follow
                    // its assignment.
                    dumpExceptionToSdcard(ex);
                }
                // Released in the finally of UploadThread.run.
                addBusyObject(ex);
                uploadCrash(null, ex);
            } else { // 距离上次发送crash到服务器的时间差在 结束本次崩溃信息发送
                // 保存本次发送到服务器的时间戳
                // 文件重写保存， 保留上一次发送到服务器的时间戳
                SharedPreferences.Editor edtLogTime = logTime.edit();
                edtLogTime.putLong("lastTime", time);
                edtLogTime.commit();

                Log.d("LBService", "too short interval: " + (time - lastSendCrashTime)/1000);
            }
        } catch (Exception e) {
            // Any failure, such as a package lookup error, drops the report with only a debug log.
            Log.d("LBService", "e=" + e);
        }
    }

    // **********************
    // dump into sdcard
    // **********************/
    private void dumpExceptionToSdcard(Throwable ex)
            throws IOException {
        // Writes to <external storage>/.<package>/logs/<logFileName>; returns early without
        // touching dumpFilePath when storage is not mounted.
        String	state	= Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.w("LBService", "sdcard unmounted,skip dump exception");
            return;
        }

        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        String path = sdcardDir + "/" + "." + context.getPackageName() + "/";
        File dir = new File(path + "logs" + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File dumpFile = new File(path + "logs" + "/" + logFileName);
        // Set before writing, so it names the file even if the write below fails.
        dumpFilePath = dumpFile.getPath();
        try {
            PrintWriter dumpOut = new PrintWriter(new BufferedWriter(
                    new FileWriter(dumpFile)));
            dumpDeviceInfo(dumpOut);
            dumpOut.println();
            ex.printStackTrace(dumpOut);
            dumpOut.close();
        } catch (Exception e) {
            Log.e("LBService", "dump crash info failed:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void addBusyObject(Object obj) {
        ++busyCount;
        // The logged total adds the counter and the pending message keys.
        Log.d("LBService", "add o="+obj.getClass().getName()+", busyCount="+(busyCount+busyMessages.size()));
    }

    public synchronized void addBusyMessage(Object obj, int whatCode) {
        String key = obj.getClass().getName()+String.valueOf(whatCode);
        busyMessages.add(key);
        Log.d("LBService", "add msg="+key+", busyCount="+(busyCount+busyMessages.size()));
    }

    // 当前服务是否在运行
    public boolean isBusy() {
        // Busy while the counter is positive or any keyed message is pending.
        return (busyCount > 0) || !busyMessages.isEmpty() ;
    }

    @Override
    public synchronized void removeBusyObject(Object obj) {
        --busyCount;
        Log.d("LBService", "remove o="+obj.getClass().getName()+", busyCount="+(busyCount+busyMessages.size()));
        // Reaching idle schedules the shutdown pair: unbind request at 5 s, process kill at 10 s;
        // each re-checks isBusy when it fires.
        if (!isBusy()) {
            // 服务退出前守护的相关操作
            scheduleMessage(LBService.this, 16, 5000);
            scheduleMessage(LBService.this, 15, 10000);
        }
    }

    public synchronized void removeBusyMessage(Object obj, int whatCode) {
        String key = obj.getClass().getName()+String.valueOf(whatCode);
        // An unknown key is ignored, so a second release cannot schedule shutdown again.
        if (busyMessages.contains(key)) {
            busyMessages.remove(key);
            Log.d("LBService", "remove msg="+key+", busyCount="+(busyCount+busyMessages.size()));
            if (!isBusy()) {
                // 服务退出前守护的相关操作
                scheduleMessage(LBService.this, 16, 5000);
                scheduleMessage(LBService.this, 15, 10000);
            }
        }
    }

    @Override
    public Resources getResources() {
        // Resources come from ResourcesProvider instead of this package's own.
        return ResourcesProvider.getPlatformResources(this);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }


    @Override
    public void onCreate() {
        // Creates the looper thread and helpers; the service lifecycle runs this before
        // onStartCommand, which posts to messageHandler.
        if(PlatSdk.getInstance().isReady()) {
            String android_id = null;
            try{
                // Reading ANDROID_ID may throw; null is passed on in that case.
                android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }catch (Exception e){

            }

            PlatSdk.getInstance().logPlatformInit(android_id);
        }

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        HandlerThread thread = new HandlerThread("LBService");
        thread.start();
        looper = thread.getLooper();

        messageHandler = new MessageHandler(looper);
        context = this;
        VersionManager.getInstance().setContext(context);
        platformHandler = new PlatformHandler(this, context);
        crashReporter = new CrashReportHandler(this, context);
    }

    @Override
    public void onDestroy() {
        // Looper.quit discards queued messages, including pending shutdown steps.
        looper.quit();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Holds one slot while dispatching; a posted message takes its own, so the release at the
        // end schedules shutdown only when nothing was queued.
        addBusyObject(this);
        if(intent==null||intent.getAction()==null){
            removeBusyObject(this);
            // START_NOT_STICKY: the system does not restart the service with a null intent after a
            // kill.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        String pkgName = getPackageName();
        Log.d("LBService", "onStartCommand action="+action);

        // 每次启动时发送绑定请求
        Intent i = new Intent(pkgName + ".action.bindreq");
        // A bind request goes out on every start, before the action is matched.
        sendBroadcast(i);

        // Three actions are routed; any other only triggers the bind request and the idle check.
        if (action.equals(pkgName + ".action.smtmasrv")) {
            sendMessageWithIntent(10, startId, intent);
        } else if (action.equals("com.galtenor.dualaid.action.appcrash")) {
            sendMessageWithIntent(17, startId, intent);
        } else if (action.equals("com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            sendMessageWithIntent(18, startId, intent);	// crash report and upload handler
        }
        removeBusyObject(this);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }
}
