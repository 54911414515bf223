/*
 * Turns a crash-report intent into a log and uploads it, keeping the log on disk when the upload
 * fails. handleCrashIntent builds a report name and a text header, then starts a
 * CrashReportThread. That thread joins the header, the report text and an optional tombstone file,
 * then tries to gzip the result and POST it as multipart form data. If both tries fail, the log is
 * saved as CRASHLOG_<millis>@@@@<name> in an external files folder. When the device is on Wi-Fi,
 * processPendingLogs renames saved logs to processedlog_ and gives them to a
 * PendingFileUploadThread. The static logLock keeps saving and renaming from overlapping.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

public class CrashReportHandler extends ContextHelper {

    private static final String logTag = CrashReportHandler.class.getSimpleName();
    private static final String MA_CRASH_LOG_DIR_NAME = "ma_crash_logs";
    /**
     * Static, so every handler instance shares it: saveToFile holds it while writing and
     * processPendingLogs holds it while renaming.
     */
    private static final Object logLock = new Object();
    private Context context2;
    /**
     * Told when a pending-file upload starts and after each file it handles; it is not used on the
     * fresh-report path.
     */
    private BusyTracker callback;

    public CrashReportHandler(BusyTracker runningAppInfo, Context context) {
        super(context);
        context2 = context;
        callback = runningAppInfo;
    }


    /**
     * Holds the upload and stream-copy helpers that both report threads use.
     */
    class ReportUploadThread extends Thread {

        ReportUploadThread(String name) {
            super(name);
        }


        /**
         * Sends one log in a single attempt and throws IOException on connection or write errors,
         * so uploadWithRetry can try again. If gzip fails, the raw bytes are sent and the query
         * carries gzip=0 instead of 1.
         */
        private void uploadReport(String logName, byte[] data) throws IOException {
            boolean zipped = true;
            GZIPOutputStream gzipStream = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                gzipStream = new GZIPOutputStream(baos);
                gzipStream.write(data, 0, data.length);
                gzipStream.finish();
                byte[] gzippedData = baos.toByteArray();
                Log.d(logTag, String.format("gzip: log size %d vs. %d", data.length, gzippedData.length));
                data = gzippedData;
            } catch (Exception e) {
                e.printStackTrace();
                zipped = false;
            } finally {
                if (gzipStream != null) {
                    try {
                        gzipStream.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            StringBuilder urlSB = new StringBuilder("http://logs.example/uploadlog_multiaccount.php");

            try {
                // URLEncoder encodes spaces as "+", so each value is changed to use %20: a value
                // "A B" becomes "A%20B".
                urlSB.append("?&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&sdkint=" + URLEncoder.encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&release=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&hostpackage=" + URLEncoder.encode(context2.getPackageName(), "UTF-8").replaceAll("\\+", "%20"));
                urlSB.append("&gzip=" + URLEncoder.encode(zipped ? "1" : "0", "UTF-8").replaceAll("\\+", "%20"));
            } catch (Exception e) {
            }

            // The server setting routes the app's server hosts.
            GameUtil.getServerDomain(context2);
            URL url = new URL(urlSB.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int connectionTimeout = 6 * 1000;
            conn.setConnectTimeout(connectionTimeout);

            // Chunked mode streams the body without first buffering it to work out a
            // Content-Length.
            conn.setChunkedStreamingMode(4096);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // The boundary here must match the marker lines written to the body below; the last
            // one ends with "--" to close the form.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=**UploadThread**");

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            ds.writeBytes("--**UploadThread**" + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; " +
                    "name=\"uploadedfile\";" +
                    "filename=\"" + logName + "\"" + "\r\n");

            ds.writeBytes("\r\n");
            ds.write(data, 0, data.length);

            ds.writeBytes("\r\n");
            ds.writeBytes("--**UploadThread**--" + "\r\n");
            ds.flush();

            // Reading the response code completes the request; the code is only logged, so a
            // non-2xx reply still counts as a success to the caller.
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            Log.d(logTag, "responseCode:" + responseCode + " responseMessage:" + responseMessage);
            try {
                conn.disconnect();
                ds.close();
            } catch (Exception e) {
            }
        }

        /**
         * Copies a string to the stream in 4096-byte reads and returns the byte count, 0 for null
         * or empty input. Callers ignore the count.
         */
        int writeStringTo(OutputStream out, String s) throws IOException {
            int size = 0;
            if (!TextUtils.isEmpty(s)) {
                byte[] buf = new byte[4096];
                StringBufferInputStream in = new StringBufferInputStream(s);
                int n = in.read(buf, 0, 4096);
                while (n > 0) {
                    out.write(buf, 0, n);
                    size += n;
                    n = in.read(buf, 0, 4096);
                }
                in.close();
            }
            return size;
        }

        /**
         * Makes at most two attempts: the pre-increment gives tries values 1 and 2, then 3 fails
         * the test. Null or empty data returns false without any attempt. The loop stops at the
         * first attempt that does not throw.
         */
        boolean uploadWithRetry(String logName, byte[] data, String tag) {
            boolean uploadResult = false;
            if (data != null && data.length > 0) {
                int tries = 0;
                int retryTimes = 2;
                while (++tries <= retryTimes) {
                    try {
                        Log.i(logTag, "try uploading finalReport: " + logName
                                + " (try " + tries + "), tag: " + tag);
                        uploadReport(logName, data);
                        uploadResult = true;
                        break;
                    } catch (Exception e) {
                        Log.e(logTag, "", e);
                    }
                }
            }
            return uploadResult;
        }

        /**
         * Appends a file's bytes to the stream and returns the count. It returns 0 and writes
         * nothing when the name is empty or the file does not exist. The input stream is not
         * closed if a read or write throws.
         */
        int writeFileTo(OutputStream out, String fileName) throws IOException {
            int size = 0;

            if (!TextUtils.isEmpty(fileName)) {
                File file = new File(fileName);
                if (file.exists()) {
                    byte[] buf = new byte[4096];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    int n = fileInputStream.read(buf, 0, 4096);
                    while (n > 0) {
                        out.write(buf, 0, n);
                        size += n;
                        n = fileInputStream.read(buf, 0, 4096);
                    }
                    fileInputStream.close();
                }
            }
            return size;
        }
    }

    /**
     * Builds and sends one fresh crash log. If it cannot send the log, it saves the log for a
     * later Wi-Fi pass.
     */
    class CrashReportThread extends ReportUploadThread {

        private final String fileName;
        private final String headerText;
        private final String reportText;
        private final String tombstonePath;

        CrashReportThread(String fileName, String headerText, String reportText, String tombstonePath) {
            // The name, including the report name, is passed to uploadWithRetry as its log tag.
            super("LogUploadThread**" + fileName);
            this.fileName = fileName;
            this.headerText = headerText;
            this.reportText = reportText;
            this.tombstonePath = tombstonePath;
        }

        /**
         * Does nothing if the name is empty, the data is null, or no writable log folder exists.
         * The millisecond prefix keeps names apart. A name that is already taken is skipped rather
         * than overwritten. A file that fails partway through writing is deleted, so
         * processPendingLogs never picks up a half-written log.
         */
        private void saveToFile(String logName, byte[] logData) {
            if (!TextUtils.isEmpty(logName) && logData != null) {
                File logDirFile = getCrashLogDir();
                if (logDirFile != null) {
                    synchronized (logLock) {
                        // For example, the name 3_7_p_12_q_1.0.log becomes
                        // CRASHLOG_<millis>@@@@3_7_p_12_q_1.0.log. processPendingLogs later splits
                        // the name at "@@@@" to recover the upload name.
                        File file = new File(logDirFile, String.format(
                                "%s%s%s%s",
                                "CRASHLOG_", System.currentTimeMillis(), "@@@@", logName));
                        if (!file.exists()) {
                            Log.d(logTag, "saveToFile: save " + logName + " to file " + file);
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(file);
                                fileOutputStream.write(logData, 0, logData.length);
                                fileOutputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                file.delete();
                            } finally {
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (Exception e) {
                                        //ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            byte[] logData = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // The parts are joined in order: header, report text, then tombstone file bytes. A
                // missing part is skipped.
                if (headerText != null) {
                    writeStringTo(outputStream, headerText);
                }
                if (reportText != null) {
                    writeStringTo(outputStream, reportText);
                }
                if (tombstonePath != null) {
                    writeFileTo(outputStream, tombstonePath);
                }

                outputStream.flush();
                logData = outputStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // ignored
                }
            }

            if (logData == null) {
                saveToFile(fileName, logData);
                return;
            }

            boolean uploadResult = uploadWithRetry(fileName, logData, "thread " + getName());
            if (!uploadResult) {
                saveToFile(fileName, logData);
            }
        }
    }

    /**
     * Uploads logs that earlier runs saved. Keys are absolute paths of the processedlog_ files,
     * and values are the names to upload them under.
     */
    class PendingFileUploadThread extends ReportUploadThread {

        final HashMap<String, String> pendingFiles;

        PendingFileUploadThread(HashMap hashMap) {
            super("FileUploadThread**");
            this.pendingFiles = hashMap;
        }

        @Override
        public void run() {
            if (pendingFiles != null && pendingFiles.size() > 0) {
                callback.addBusyObject(this);
                for (HashMap.Entry<String, String> entry : pendingFiles.entrySet()) {
                    File file = new File(entry.getKey());
                    if (!file.exists()) {
                        Log.e(logTag, "file " + file + " doesn't exist");
                        continue;
                    }

                    // wait briefly before reading the file
                    try {
                        sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] buf = null;
                    ByteArrayOutputStream finalReport = new ByteArrayOutputStream();
                    try {
                        writeFileTo(finalReport, file.getAbsolutePath());
                        finalReport.flush();
                        buf = finalReport.toByteArray();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            finalReport.close();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    boolean keepFile = false;
                    if (buf != null) {
                        // A log is kept only when its upload failed and it has bytes. For an empty
                        // file, uploadWithRetry returns false, but a length of 0 makes keepFile
                        // false, so the file is deleted.
                        keepFile = !uploadWithRetry(entry.getValue(), buf, getName() + file.getAbsolutePath()) && buf.length > 0;
                    } else {
                        Log.e(logTag, "finalReport is empty in " + getName());
                    }
                    if (keepFile) {
                        // Renaming back to CRASHLOG_ makes the next Wi-Fi pass pick the file up
                        // again.
                        file.renameTo(new File(file.getParentFile(), file.getName().replace("processedlog_", "CRASHLOG_")));
                    } else {
                        file.delete();
                    }
                    callback.removeBusyObject(this);
                }
            }
        }
    }

    /**
     * Returns null when external storage gives no folder or the folder cannot be made writable.
     * Callers then skip saving or resending.
     */
    private File getCrashLogDir() {
        File logDirFile = null;
        File baseDir = context2.getExternalFilesDir(MA_CRASH_LOG_DIR_NAME);
        if (baseDir != null) {
            baseDir.mkdirs();
            boolean canUseFile = baseDir.exists() && baseDir.canWrite();
            if (canUseFile) {
                logDirFile = baseDir;
            }
        }
        return logDirFile;
    }

    private void processPendingLogs() {
        File logDirFile = getCrashLogDir();
        if (logDirFile != null && logDirFile.exists()) {
            synchronized (logLock) {
                HashMap<String, String> pendingTasks = new HashMap<>();
                // Only names that start with CRASHLOG_ and contain "@@@@" after position 0 are
                // taken. Each one is renamed to processedlog_ before the thread starts, so a later
                // call will not queue the same file twice. Any older processedlog_ file with the
                // same name is deleted first.
                for (File file : logDirFile.listFiles()) {
                    String name = file.getName();
                    int i = name.indexOf("@@@@");
                    if (name.startsWith("CRASHLOG_") && i > 0) {
                        String suffixName = name.substring(i + "@@@@".length());
                        File newLogFile = new File(logDirFile, name.replace("CRASHLOG_", "processedlog_"));
                        if (newLogFile.exists()) {
                            newLogFile.delete();
                        }
                        file.renameTo(newLogFile);
                        Log.d(logTag, "Rename " + file + " to " + newLogFile);
                        pendingTasks.put(newLogFile.getAbsolutePath(), suffixName);
                    }
                }
                // The thread is started even when no file matched. Its run method then does
                // nothing, because the map is empty.
                Thread thread = new PendingFileUploadThread(pendingTasks);
                thread.start();
            }
        }
    }

    /**
     * Only intents with the crash-report action are handled. Missing extras come through as null:
     * a null pkgVersion shows up as "null" in the report name, and a null report or tombstone is
     * left out of the log.
     */
    public void handleCrashIntent(Intent intent) {

        Log.d(logTag, "onHandleIntent: intent " + intent);
        if (intent == null || !TextUtils.equals(intent.getAction(), "com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            return;
        }

        String packageName = intent.getStringExtra("extra.crashreport.arg.pkgname");
        String pkgVersion = intent.getStringExtra("extra.crashreport.arg.pkgversion");
        String reportText = intent.getStringExtra("extra.crashreport.arg.report");
        String tombstone = intent.getStringExtra("extra.crashreport.arg.tombstone");

        // The -1 defaults stay when the metadata bundle is null or the package lookup throws. If
        // the bundle exists but lacks a key, getInt gives 0 instead.
        int mainChId = -1, subChId = -1, selfVersionCode = 0;

        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo.metaData != null) {
                mainChId = appInfo.metaData.getInt("MainChId", 0);
                subChId = appInfo.metaData.getInt("SubChId", 0);
            }
            selfVersionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }

        // For example, channel ids 3 and 7, host package p at version code 12, and crashed package
        // q at version 1.0 give 3_7_p_12_q_1.0.log.
        String nameOfReport = String.format("%s_%s_%s_%s_%s_%s.log", mainChId, subChId, context2.getPackageName(), selfVersionCode, packageName, pkgVersion);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);

        pw.println("---------------------------------------- HEADER ----------------------------------------");
        pw.println("mainChId:" + mainChId);
        pw.println("subChId:" + subChId);

        GameUtil mGameUtil = GameUtil.getIntance();
        pw.println("compver:" + mGameUtil.getCompVersion(context2));
        pw.println("mainver:" + mGameUtil.getCurrentMainVersion());
        pw.println("vercode:" + GameUtil.getSelfVersionCode(context2));
        pw.println("vername:" + GameUtil.getVersionName(context2));

        pw.print("\n\n");
        String headerText = sw.toString();

        // The fresh report is sent on any network. Only the resend of saved logs below waits for
        // Wi-Fi.
        Thread thread = new CrashReportThread(nameOfReport, headerText, reportText, tombstone);
        thread.start();


        // saved logs are only sent over Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that also skips the
        // resend.
        NetworkInfo info = null;
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
        }
        if (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
            processPendingLogs();
        }
    }
}
