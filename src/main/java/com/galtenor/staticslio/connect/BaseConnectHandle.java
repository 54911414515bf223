/*
 * Opens the outgoing HTTP POST connection for statistics uploads and fixes the send sequence that
 * subclasses finish in sendData. send passes the item's function id to connect, which picks an
 * endpoint from the static URL fields by debug mode, function id and whether the item uses the new
 * behave format, adds an HTTP proxy when NetworkHelper allows, and stores the configured
 * connection in the protected field. Unless connect reports that no URL was built, send then calls
 * sendData and marks the item failed if it throws. buildData joins a chain of items into one
 * CRLF-separated payload.
 */
package com.galtenor.staticslio.connect;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.util.NetworkHelper;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public abstract class BaseConnectHandle {

    protected Context context;
    protected HttpURLConnection connection;
    /**
     * Only ever set to true in this class, so once a send is forced every later connect on the
     * same handle reports isForced as true.
     */
    private boolean forceSend = false;
    /**
     * Static endpoints shared by all handles; the set...Host methods below replace them
     * process-wide.
     */
    public static String functionUrl = "http://collector.example/functiondata.php";
    public static String debugUserUrl = "http://10.0.0.117:8019/userdata.php";
    public static String userDataUrl = "http://collector.example/userdata.php";
    public static String newUserUrl = "http://collector.example/newuser.php";
    public static String debugMultiAddUrl = "http://10.0.0.95:8007/multiaddata.php";
    public static String multiAddUrl = "http://collector.example/multiaddata.php";
    public static String behaveCountUrl = "http://collector.example/daBehaveCount.php";



    public BaseConnectHandle(Context context) {
        this.context = context;
    }


    /**
     * Rebuilds the URL as plain http on the given host with the fixed path and returns it; every
     * handle uses the new value afterwards.
     */
    public static String setFunctionHost(String host) {
        return functionUrl = "http://" + host +"/functiondata.php";
    }
    public static String setUserDataHost(String host){
        return userDataUrl = "http://" + host +"/userdata.php";
    }

    public static String setNewUserHost(String host){
        return newUserUrl = "http://" + host +"/newuser.php";
    }

    public static String setMultiAddHost(String host){
        return multiAddUrl = "http://" + host +"/multiaddata.php";
    }

    public static String setBehaveCountHost(String host){
        return behaveCountUrl = "http://" + host +"/daBehaveCount.php";
    }

    /**
     * 连接发送数据
     *
     * @return 0连接成功，1连接失败,2url为null
     */

    public int connect(int mFunId, String data, StatisticBean statisticBean) {
        // The default 2 survives only through the MalformedURLException path, for example when no
        // branch picks a URL.
        int isSuccess = 2;
        try {
            String url = null;
            boolean canUseProxy;

            int type = statisticBean != null && statisticBean.isNewBehave() ?
                    1 : 0;

            // Debug mode routes id 19 to the debug user endpoint and forces sending; every other
            // id below 1000, including 18, goes to the debug function endpoint.
            if (StatisticsManager.getInstance(context).getDebugMode()) {
                if (mFunId == 19) {
                    url = debugUserUrl;
                    forceSend = true;
                } else if (mFunId < 1000) {
                    url = "http://10.0.0.117:8019/functiondata.php";
                } else if (mFunId > 1000) {
                    if (type != 0) {
                        url = behaveCountUrl;
                    } else {
                        url = debugMultiAddUrl;
                    }

                }

                if (NetworkHelper.isDebug())
                    NetworkHelper.logD("BaseConnectHandle", "" + url);
            } else {
                if (mFunId == 19 || mFunId == 18) {
                    url = (mFunId == 18) ? newUserUrl : userDataUrl;
                    if (NetworkHelper.isDebug())
                        NetworkHelper.logD("BaseConnectHandle", "" + url);

                } else if (mFunId < 1000) {
                    url = functionUrl;
                    if (NetworkHelper.isDebug())
                        NetworkHelper.logD("BaseConnectHandle", "" + url);
                } else if (mFunId > 1000) {

                    if (type != 0) {
                        url = behaveCountUrl;
                    } else {
                        url = multiAddUrl;
                    }

                    if (NetworkHelper.isDebug())
                        NetworkHelper.logD("BaseConnectHandle", "" + url);
                }
            }



            canUseProxy = NetworkHelper.canUseProxy(context);
            // 创建url连接
            URL mUrl = null;
            HttpURLConnection connection = null;
            Proxy proxy = null;
            // Network type 1 never gets a proxy; type 2 takes the system default proxy, and any
            // other type the host and port from NetworkHelper.
            if (canUseProxy && NetworkHelper.getNetworkType(context) != 1) {
                // Any failure while building the proxy is swallowed, leaving proxy null so the
                // connection opens directly.
                try {
                    if (NetworkHelper.getNetworkType(context) == 2) {
                        //wap模式时，{@link android.net.Proxy#getDefaultHost()}获取的非空字符串
                        String host = android.net.Proxy.getDefaultHost();
                        int port = android.net.Proxy.getDefaultPort();

                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                    } else {
                        String host = NetworkHelper.getProxyHost(context);
                        int port = NetworkHelper.getProxyPort(context);

                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                    }
                } catch (Exception e) {
                }

            }

            // Sends to the user-data endpoint and new behave items force sending as well; the flag
            // is ORed with its earlier value, not replaced.
            boolean isUserData = TextUtils.equals(userDataUrl, url);
            forceSend = forceSend || isUserData || type != 0;
            // A null url becomes the text null here; for mFunId exactly 1000 no branch above sets
            // a URL, so new URL throws MalformedURLException and connect returns 2.
            url = url + (isForced() ? "" : "");
            mUrl = new URL(url);
            NetworkHelper.logD("BaseConnectHandle", mUrl.toString() + "\t" + isForced());
            if (proxy != null) {
                connection = (HttpURLConnection) mUrl.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) mUrl.openConnection();
            }

            // Set up the connection for HTML form submission.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Both connecting and reading time out after 30000 ms, that is 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Kept in the protected field, where subclass code can reach it; on any earlier
            // failure the field keeps whatever it held before.
            this.connection = connection;

            isSuccess = 0;
        } catch (MalformedURLException e) {

        } catch (Exception e) {
            // Any other error, such as failing to open the connection, yields 1.
            e.printStackTrace();
            isSuccess = 1;
        }

        return isSuccess;
    }

    /**
     * 发送数据内容
     */

    public abstract void sendData(BaseBean baseBean) throws Throwable;


    /**
     * 发送数据
     */
    public void send(BaseBean start) {
        int connectCode = connect(start.getmFunId(), start.getmData(), start instanceof StatisticBean ?
                (StatisticBean) start : null);
        // Only code 2 skips sending; a failed connect (1) still calls sendData, with the
        // connection field left from an earlier call or null.
        if (2 != connectCode) {
            try {
                sendData(start);
            } catch (Throwable throwable) {
                // Any Throwable from sendData, errors included, marks the item STATE_POSTFAILED;
                // success is not recorded here.
                start.setmState(BaseBean.STATE_POSTFAILED);
            }
        }
    }




    public boolean isForced() {
        return forceSend;
    }

    /**
     * 拼接数据，将BaseBean单链表中各节点的数据按行连接
     *
     * @param start 起始数据
     */
    public StringBuilder buildData(BaseBean start) throws Throwable {
        // A null payload on the first item makes the StringBuilder constructor throw
        // NullPointerException.
        StringBuilder builder = new StringBuilder(start.getmData());
        BaseBean current = start.getmNext();
        // Stops at the first missing node or node with null data, dropping anything after it;
        // items with data A and B give A, then CRLF, then B.
        while (current != null && current.getmData() != null) {
            builder.append("\r\n").append(current.getmData());
            current = current.getmNext();
        }
        return builder;
    }

}
