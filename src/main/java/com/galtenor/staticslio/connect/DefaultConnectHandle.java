/*
 * Encodes a bean's data line, posts it over the connection held by the base class, then records
 * the outcome in the bean's state.
 */
package com.galtenor.staticslio.connect;

import android.content.Context;
import android.util.Base64;

import com.galtenor.staticslio.beans.BaseBean;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

/**
 * 发送 buildData 拼接的数据行。数据按 getmDataOption 处理：0 原文，1 gzip，2 Base64，3 gzip 后 Base64。
 * 应答 200 为发送成功（3），400 为服务端无法解码（4），其余为发送失败（2）。
 */
public class DefaultConnectHandle extends BaseConnectHandle {

    public DefaultConnectHandle(Context context) {
        super(context);
    }

    /**
     * Gzip is applied before Base64, so option 3 yields Base64 text of the compressed bytes;
     * option 0, or any value matched by neither check, returns the raw UTF-8 bytes.
     */
    static byte[] encode(String data, int option) throws Exception {
        byte[] bytes = data.getBytes("UTF-8");
        if (option == BaseBean.DATAHANDLECODE_ZIP || option == BaseBean.DATAHANDLECODE_ENCODE_ZIP) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(bytes);
            // close writes the gzip trailer; reading the bytes out before it would give truncated
            // data.
            gzip.close();
            bytes = out.toByteArray();
        }
        if (option == BaseBean.DATAHANDLECODE_ENCODE || option == BaseBean.DATAHANDLECODE_ENCODE_ZIP) {
            // NO_WRAP keeps the Base64 output on one line, with no newline characters.
            bytes = Base64.encode(bytes, Base64.NO_WRAP);
        }
        return bytes;
    }

    @Override
    public void sendData(BaseBean baseBean) throws Throwable {
        HttpURLConnection conn = connection;
        try {
            // An encoding error is thrown before anything is written, and the finally block still
            // disconnects.
            byte[] body = encode(buildData(baseBean).toString(), baseBean.getmDataOption());
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // Only the state is set here; any exception from writing the body or reading the
            // response goes to the caller instead.
            baseBean.setmState(code == HttpURLConnection.HTTP_OK ? BaseBean.STATE_POSTED
                    : code == HttpURLConnection.HTTP_BAD_REQUEST ? BaseBean.STATE_POST_ERROR_DECODE
                    : BaseBean.STATE_POSTFAILED);
        } finally {
            conn.disconnect();
        }
    }
}
