/*
 * Each public method funnels into request, which opens one HttpURLConnection, writes an optional
 * body, and reports the status and a UTF-8 body in a two-key map. get, post and postForm keep only
 * the body, and putFile keeps only the status. Timeouts belong to the instance, so the setters
 * must run before the call they should affect.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Plain HTTP(S) requests with the SDK's timeouts. No method throws: a failed request answers
 * null (get, post, postForm), "respData" null with "httpCode" "0" (postWithCode) or 0 (putFile).
 * A body is only returned for a 2xx status.
 */
public class HttpUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Both timeouts are in milliseconds: 10 s unless a caller such as CustomPipe sets 3000.
     */
    private int mConnectTimeout = 10000;
    private int mReadTimeout = 10000;

    public void setmConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    public void setmReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    public String get(String url) {
        return request("GET", url, null, null, null).get("respData");
    }

    public String post(String url, String body) {
        return postWithCode(url, body).get("respData");
    }

    public String postForm(String url, String urlEncodedForm) {
        // urlEncodedForm must not be null, since getBytes runs before request and would throw
        // outside its catch.
        return request("POST", url, "application/x-www-form-urlencoded", null, urlEncodedForm.getBytes(UTF8)).get("respData");
    }

    public HashMap<String, String> postWithCode(String url, String body) {
        // A null body skips the write, so the POST goes out with no payload.
        return request("POST", url, "application/json; charset=utf-8", null, body == null ? null : body.getBytes(UTF8));
    }

    public int putFile(String url, String authorization, String filePath) {
        try {
            byte[] content = FileUtil.file2ByteArray(filePath);
            // A failed request leaves "httpCode" at "0", so parseInt gives 0, just as an
            // unreadable file does.
            return Integer.parseInt(request("PUT", url, "application/octet-stream", authorization, content).get("httpCode"));
        } catch (IOException e) {
            LogUtil.e("TGPA", "putFile failed:" + e.toString());
            return 0;
        }
    }

    private HashMap<String, String> request(String method, String url, String contentType, String authorization, byte[] body) {
        HashMap<String, String> result = new HashMap<>();
        // These defaults are returned when the connection or any later step throws: code "0" and
        // no body.
        result.put("httpCode", "0");
        result.put("respData", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setRequestMethod(method);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            result.put("httpCode", String.valueOf(code));
            // A non-2xx answer keeps respData null even when the server sent a body; for example,
            // a 404 gives {"httpCode":"404","respData":null}.
            if (code >= 200 && code < 300) {
                result.put("respData", new String(readAll(connection.getInputStream()), UTF8));
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", String.format("%s %s failed:%s", method, url, e.toString()));
        } finally {
            if (connection != null) {
                // disconnect runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Closes the stream in every case, including for FileUtil.file2ByteArray, which passes a
     * freshly opened file.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
