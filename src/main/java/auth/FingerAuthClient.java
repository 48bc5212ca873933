/*
 * Posts fingerprint checks as JSON to a server whose base URL is read from SharedPreferences, then
 * hands the decoded reply to a callback. requestAuthWithSession builds the body from the
 * parameters plus the stored JWT, runs the HTTP POST on a new thread and posts the outcome back
 * through a main-looper Handler. requestAuth reuses that path with an empty session and turns
 * success into signalAuthSuccess(true). The shared instance keeps no per-call state, so calls may
 * overlap.
 */
package auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bambooclod.eaccount3.bean.FingerAuthPara;
import com.bambooclod.eaccount3.callback.SingalAuthCallBack;
import com.bambooclod.epassbase.sp.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the fingerprint requests to the EP server, whose address is stored under
 * bambooclound_ep_server (such as http://127.0.0.1:8080). The request runs off the main thread and
 * the callback is called on the main thread.
 */
public class FingerAuthClient {
    private static final FingerAuthClient instance = new FingerAuthClient();

    public static FingerAuthClient getInstance() {
        return instance;
    }

    /**
     * 带session的认证请求；返回码为"0"时成功
     */
    public void requestAuthWithSession(Context context, FingerAuthPara para, String session, String authType,
                                       boolean flag, final IEau2HClient callback) {
        // With no stored address the default "" leaves only "/auth" as the URL, so creating the
        // URL throws inside the worker thread and the caller hears a NetError.
        final String server = (String) SPUtils.get(context, "bambooclound_ep_server", "");
        // The Handler is created on the calling thread but bound to the main looper, so the
        // callback runs on the main thread whichever thread calls this method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final JSONObject body = new JSONObject();
        body.put("para", para);
        body.put("session", session);
        body.put("authType", authType);
        // The JWT is read again on every call, so a token stored just before a request is the one
        // that is sent.
        body.put("jwt", SPUtils.get(context, "bambooclound_jwt", ""));
        new Thread(() -> {
            try {
                // Any failure here lands in the catch below: a refused connection, an error status
                // (getInputStream throws for it) or a body that does not parse as JSON.
                final LbServiceResult result = JSON.parseObject(post(server + "/auth", body.toJSONString()), LbServiceResult.class);
                mainHandler.post(() -> {
                    // Only code "0" counts as success; for example {"code":"1001","msg":"unknown
                    // user x"} becomes error("1001", "unknown user x").
                    if ("0".equals(result.code)) {
                        callback.success(result);
                    } else {
                        callback.error(result.code, result.msg);
                    }
                });
            } catch (final Exception e) {
                // The message is the exception's toString, so callers get the code NetError plus
                // the exception class and its text.
                mainHandler.post(() -> callback.error("NetError", e.toString()));
            }
        }).start();
    }

    /**
     * 单类型认证请求
     */
    public void requestAuth(Context context, FingerAuthPara para, String authType, boolean flag,
                            final SingalAuthCallBack callback) {
        // An empty session string is sent. On success the result data is dropped and the caller is
        // only told true.
        requestAuthWithSession(context, para, "", authType, flag, new IEau2HClient() {
            @Override
            public void success(LbServiceResult result) {
                callback.signalAuthSuccess(true);
            }

            @Override
            public void error(String code, String msg) {
                callback.error(code, msg);
            }
        });
    }

    /**
     * This call blocks, and Android forbids network calls on the main thread, so callers must run
     * it on a worker thread as requestAuthWithSession does.
     */
    private static String post(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Closing the output stream completes the request body before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            // The text is decoded once over the whole buffer, so a multi-byte UTF-8 character
            // split across two 4096-byte chunks stays intact.
            return buffer.toString("UTF-8");
        } finally {
            // The disconnect sits in finally so the connection is released even when reading
            // fails.
            conn.disconnect();
        }
    }
}
