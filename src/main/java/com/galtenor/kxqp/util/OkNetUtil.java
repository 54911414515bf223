/*
 * Sends a POST body to an HTTP or HTTPS URL on a new background thread and reports the outcome
 * through a RequestCallback. postRequest picks the connection type from the URL prefix, writes the
 * body and reads the response with readStream only for status 200. Every outcome is posted through
 * the shared Handler, whether it is success, a non-200 status or an exception. The callbacks
 * therefore run on that Handler's Looper thread. Each request disconnects its connection in
 * finally.
 */
package com.galtenor.kxqp.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * (单例模式!!!)
 * POST网络请求 不需要使用到第三方依赖库!
 */

public class OkNetUtil {
    /**
     * Created lazily by getInstance with double-checked locking on the class.
     */
    private static OkNetUtil instance;
    /**
     * Handler() binds to the Looper of the thread that first constructs the singleton, so that
     * thread must have a Looper; every callback is delivered there.
     */
    Handler handler = new Handler();

    private OkNetUtil() {
    }

    public static OkNetUtil getInstance() {
        if (instance == null) {
            synchronized (OkNetUtil.class) {
                if (instance == null) {
                    instance = new OkNetUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes with the platform default
     * charset. On a read error it logs and returns an empty string, which postRequest reports as
     * an error.
     */
    private String readStream(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        String info = "";
        try {
            while ((len = inputStream.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            inputStream.close();
            info = bos.toString();
            bos.close();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("OkNetUtil", "getStringFromInputStream exception");
        }
        return info;
    }

    /**
     * 使用系统默认证书校验的SSLSocketFactory
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static SSLSocketFactory createSslSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException {
        // Passing null key and trust managers makes the TLS context use the platform defaults, so
        // server certificates are checked against the system trust store.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        SSLSocketFactory sSLSocketFactory = sslContext.getSocketFactory();

        return sSLSocketFactory;
    }

    /**
     * POST访问HTTP/HTTPS请求
     */
    public void postRequest(final String urlString, final String data,
                            final OkNetUtil.RequestCallback callback) {
        // Each request gets its own new thread, with no queue or limit on how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                HttpsURLConnection httpsURLConnection = null;
                try {
                    OutputStream os;
                    InputStream is;
                    // The prefix check is case-sensitive. A null URL gives false here, then fails
                    // in new URL and ends in onError.
                    boolean isHttps = urlString != null && urlString.startsWith("https");
                    // The server setting routes the app's server hosts.
                    GameUtil.getServerDomain(GameUtil.getIntance().getContext());
                    URL url = new URL(urlString);
                    // Both branches set the same POST method, 30-second read and connect timeouts
                    // and output mode; only the HTTPS branch installs the socket factory.
                    if (isHttps) {
                        httpsURLConnection = (HttpsURLConnection) url.openConnection();
                        httpsURLConnection.setSSLSocketFactory(OkNetUtil.createSslSocketFactory());
                        httpsURLConnection.setRequestMethod("POST");
                        httpsURLConnection.setReadTimeout(30 * 1000);
                        httpsURLConnection.setConnectTimeout(30 * 1000);
                        httpsURLConnection.setDoOutput(true);
                        os = httpsURLConnection.getOutputStream();
                    } else {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setReadTimeout(30 * 1000);
                        httpURLConnection.setConnectTimeout(30 * 1000);
                        httpURLConnection.setDoOutput(true);
                        os = httpURLConnection.getOutputStream();
                    }
                    // The body is encoded with the default charset; a null data throws and is
                    // reported through onError.
                    os.write(data.getBytes());
                    os.flush();
                    os.close();
                    int responseCode = isHttps ? httpsURLConnection.getResponseCode() : httpURLConnection.getResponseCode();
                    Log.d("OkNetUtil", "run: responseCode = " + responseCode);
                    // Only 200 counts as success. Any other code is reported as, for example,
                    // "response status is 204", and the body is not read.
                    if (responseCode == 200) {
                        final String result;
                        is = isHttps ? httpsURLConnection.getInputStream() : httpURLConnection.getInputStream();
                        result = readStream(is);
                        // An empty body after a 200 is also reported as an error, with the text
                        // "info is null".
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(result)) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onError("info is null");
                                }
                            }
                        });
                    } else {
                        final int code = responseCode;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError("response status is " + code);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("Find exception " + e.getMessage());
                        }
                    });
                } finally {
                    // Only one of the two connections is ever opened, so at most one disconnect
                    // runs.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Exactly one of these methods is posted per request, and it runs on the Handler's thread.
     */
    public interface RequestCallback {
        void onSuccess(String results);

        void onError(String errorMsg);
    }
}
