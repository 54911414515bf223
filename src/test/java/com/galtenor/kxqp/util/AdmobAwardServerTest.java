/*
 * Runs a local JDK HttpServer with two contexts and posts to it through OkNetUtil. The claim
 * context decrypts the AES body to record the request type and answers with URL-encoded JSON. The
 * test decodes that answer into the admob_award preferences for AdmobAwardUtil to parse. The empty
 * context sends no body, which the callback reports as an error. post blocks until a callback has
 * filled its one-slot array.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtenor.kxqp.config.SpManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server exchange that the rewarded-video page rests on: an AES body through OkNetUtil, a
 * URL-encoded answer that AdmobAwardUtil reads, and an empty answer reported as an error.
 */
@RunWith(AppTestRunner.class)
public class AdmobAwardServerTest {
    private HttpServer server;
    /**
     * The server thread appends each decoded request type here in the order requests arrive.
     */
    private final List<String> requestTypes = new ArrayList<String>();

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private String post(String path) throws Exception {
        // A one-element array lets the anonymous callback store its result from inside the inner
        // class.
        final String[] answer = new String[1];
        OkNetUtil.getInstance().postRequest("http://127.0.0.1:" + server.getAddress().getPort() + path,
                AesUtil.encrypt("{\"type\":\"3\"}"), new OkNetUtil.RequestCallback() {
                    @Override
                    public void onSuccess(String results) {
                        answer[0] = "ok:" + results;
                    }

                    @Override
                    public void onError(String errorMsg) {
                        answer[0] = "error:" + errorMsg;
                    }
                });
        // The loop waits up to 500 × 10 ms, about 5 s, idling the main looper each time in case
        // the callback is posted there. It returns null if neither callback ran.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    @Test
    public void aClaimAnswerSetsThePendingDaysAndAnEmptyAnswerIsAnError() throws Exception {
        // Port 0 lets the system pick a free port, which post reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lookVideoGetVip.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            try {
                // The cipher settings and key must match what AesUtil.encrypt uses, or decoding
                // fails and "undecodable" is recorded, so the type assert shows the mismatch.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES"));
                // The MIME decoder accepts line breaks inside the Base64 body.
                requestTypes.add(new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(body.toString())), "UTF-8")).getString("type"));
            } catch (Exception e) {
                requestTypes.add("undecodable");
            }
            // The JSON answer is URL-encoded, and the test decodes it again before parsing.
            byte[] answer = URLEncoder.encode("{\"pendingDays\":\"0\",\"hasReceviedVIPDays\":\"3\",\"vip\":\"1\",\"rules\":\"r\"}", "utf-8").getBytes("UTF-8");
            // A known length gives the answer a fixed Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.createContext("/empty", exchange -> {
            // With -1, HttpServer sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        // pending_days starts at 3, so reading 0 afterwards proves the parsed answer overwrote it.
        SpManager.putInt2(app, "admob_award", "pending_days", 3);
        String answer = post("/lookVideoGetVip.php");
        assertEquals("3", requestTypes.get(0));
        assertTrue(answer, answer.startsWith("ok:"));
        // substring(3) drops the "ok:" prefix, and the rest is URL-decoded back to JSON before it
        // is stored as server_info.
        SpManager.putString2(app, "admob_award", "server_info", URLDecoder.decode(answer.substring(3), "utf-8"));
        assertTrue(AdmobAwardUtil.parseAndSaveServerInfo(app));
        assertEquals(0, AdmobAwardUtil.getPendingDays(app));
        assertEquals(3, AdmobAwardUtil.getReceivedVipDays(app));

        // A response with no body reaches onError with "info is null".
        assertEquals("error:info is null", post("/empty"));
    }
}
