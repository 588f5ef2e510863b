/*
 * Sends short-video requests (recommendation list, like or unlike, share, report, user action,
 * barrage submit and query, certification query) and hands each parsed result to a
 * RequestCallback. Each public method submits a Runnable to ThreadPoolManager. Inside it, the
 * method picks the test or production host from SlugConfig.isTest, appends an endpoint path, and
 * then calls requestGet with a query string built from ShortVideoConfig, or requestPost with a
 * JSON body. Both helpers accept a reply only when it is HTTP 200 with a non-empty JSON body whose
 * "code" is 0, and they pass only its "data" object on. The ShortVideoConfig singleton is shared
 * state: recommendation URLs read its state and firstEntry, several calls set firstEntry to 1, and
 * requestGet writes a non-zero response "state" back into it.
 */
package com.tencent.slugsdk.shortvideo.http;

import android.text.TextUtils;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.shortvideo.ShortVideoConfig;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http 基本操作
 *
 */

public class ShortVideoRequest
{
    /**
     * Log tag passed to every SlugLog call in this class.
     */
    private static final String TAG = "ShortVideoRequest";
    /**
     * Production base URL, used whenever SlugConfig.isTest is false; each endpoint path is
     * appended directly to it.
     */
    private static String Host = "https://app.videohub.example";
    /**
     * Test base URL, used when SlugConfig.isTest is true; in that mode the certification query
     * also adds sandbox=1.
     */
    private static String Host_TEST = "https://appt.videohub.example";
    /**
     * get 推荐列表
     */
    public static String VIDEO_RECOMMEND = "/gingame/content/recommend_vedio_list";

    /**
     * get点赞
     */
    public static String VIDEO_VOTE = "/ingamego/svideo/like";

    /**
     * get取消点赞
     */
    public static String VIDEO_UN_VOTE = "/ingamego/svideo/unlike";

    /**
     * get转发
     */
    public static String SHARE_STAG = "/ingamego/svideo/share";

    /**
     * get视频举报
     */
    public static String VIDEO_REPORT = "/gingame/content/report_content";

    /**
     * 用户行为上报
     */
    public static String USER_REPORT = "/ingamego/svideo/report_user_action";

    /**
     * 弹幕提交
     */
    public static String DANMA_SUBMIT = "/ingamego/barrage/post_barrage";

    /**
     * 弹幕查询
     */
    public static String DANMA_QUERY = "/ingamego/barrage/query_barrage";

    /**
     * 弹幕举报
     */
    public static String DANMA_REPORT = "/ingamego/barrage/report_barrage";

    /**
     * Endpoint path for requestQueryCertification, the only request that adds an extra flag in
     * test mode.
     */
    public static String PATH_QUERY_CERTIFICATION = "/ingamego/trpc/hope/query_certification";

    /**
     * Receives the outcome of one request, called from inside the submitted Runnable rather than
     * on the thread that called the public method.
     */
    public static interface RequestCallback
    {
        /**
         * Gets only the response's "data" object, and only after the top-level "code" was 0.
         */
        public void successCallback(JSONObject jsonObject);

        /**
         * The text is a fixed message or an exception message, and an exception message can be
         * null.
         */
        public void failedCallback(String err_msg);
    }

    /**
     * 获取视频数据列表
     */
    public static void videoRecommendGet(final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SlugLog.i(TAG, "start videoRecommendGet");
                    // getLoginStatus is placed right after "?", so it must already be a query
                    // fragment with no leading separator. With state 3 and firstEntry 0 the URL
                    // ends in "&state=3&first_entry=0".
                    String url = (SlugConfig.isTest ? Host_TEST : Host)
                            + VIDEO_RECOMMEND + "?"
                            + ShortVideoConfig.getInstance().getLoginStatus()
                            + "&state=" + ShortVideoConfig.getInstance().state
                            + "&first_entry=" + ShortVideoConfig.getInstance().firstEntry;

                    // Set after the URL has read the old value, so only the first recommendation
                    // request can send a first_entry other than 1. Moving this line above the URL
                    // build would always send 1.
                    ShortVideoConfig.getInstance().firstEntry = 1;
                    SlugLog.i(TAG, "videoRecommendGet:" + url);
                    // Runs synchronously on this worker thread; requestGet may also overwrite
                    // ShortVideoConfig.state, and the next recommendation URL picks that up.
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    // Catches failures from building the URL, such as an exception from
                    // ShortVideoConfig, and reports them only when a callback was supplied.
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * 视频点赞/取消赞
     */
    public static void videoVoteGet(final String id, final boolean isVote, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SlugLog.i(TAG, "start videoVoteGet");
                    // isVote chooses between the like and unlike paths; the rest of the query
                    // (game, bid, id) is the same for both.
                    String url = (SlugConfig.isTest ? Host_TEST : Host)
                            + (isVote ? VIDEO_VOTE : VIDEO_UN_VOTE) + "?"
                            + ShortVideoConfig.getInstance().getLoginStatus()
                            + "&game=" + "codm"
                            + "&bid=" + "ingame"
                            + "&id=" + id;
                    // Liking also marks firstEntry as 1, so a later recommendation request sends
                    // first_entry=1 even if none was made before.
                    ShortVideoConfig.getInstance().firstEntry = 1;
                    SlugLog.i(TAG, "videoVoteGet:" + url);
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Reports a share of video id; it sends the same game, bid and id query as the vote request,
     * to SHARE_STAG.
     */
    public static void shareSTAGGet(final String id, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SlugLog.i(TAG, "start videoVoteGet");
                    String url = (SlugConfig.isTest ? Host_TEST : Host)
                            + SHARE_STAG + "?"
                            + ShortVideoConfig.getInstance().getLoginStatus()
                            + "&game=" + "codm"
                            + "&bid=" + "ingame"
                            + "&id=" + id;
                    // Like the vote request, this sets firstEntry to 1 for any later
                    // recommendation request.
                    ShortVideoConfig.getInstance().firstEntry = 1;
                    SlugLog.i(TAG, "videoVoteGet:" + url);
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * 视频举报
     */
    public static void videoReportGet(final String id, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SlugLog.i(TAG, "start videoReportGet");
                    // The video id goes in the "content" parameter, and openid and game come from
                    // ShortVideoConfig. This request leaves firstEntry alone.
                    String url = (SlugConfig.isTest ? Host_TEST : Host)
                            + VIDEO_REPORT + "?"
                            + ShortVideoConfig.getInstance().getLoginStatus()
                            + "&config_id=" + "codm_bili_video"
                            + "&game=" + ShortVideoConfig.getInstance().getGame()
                            + "&bid=" + "ingame"
                            + "&openid=" + ShortVideoConfig.getInstance().openId
                            + "&content=" + id;
                    SlugLog.i(TAG, "videoReportGet:" + url);
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * action is always sent; stag, videoId, duration and stayDuration are appended only when
     * non-empty, so callers can pass null for fields that don't apply.
     */
    public static void userReportGet(final String action, final String stag,
                                     final String videoId, final String duration,
                                     final String stayDuration, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SlugLog.i(TAG, "start userReportGet");
                    String url = (SlugConfig.isTest ? Host_TEST : Host)
                            + USER_REPORT + "?"
                            + ShortVideoConfig.getInstance().getLoginStatus()
                            + "&game=" + ShortVideoConfig.getInstance().getGame()
                            + "&bid=" + "ingame"
                            + "&action=" + action;

                    // TextUtils.isEmpty treats null and "" alike. For example, action "play", stag
                    // null, videoId "v1", duration "" and stayDuration "12" give
                    // "&action=play&id=v1&stay_duration=12".
                    if (!TextUtils.isEmpty(stag))
                    {
                        url += "&stag=" + stag;
                    }
                    if (!TextUtils.isEmpty(videoId))
                    {
                        url += "&id=" + videoId;
                    }
                    if (!TextUtils.isEmpty(duration))
                    {
                        url += "&duration=" + duration;
                    }
                    if (!TextUtils.isEmpty(stayDuration))
                    {
                        url += "&stay_duration=" + stayDuration;
                    }

                    SlugLog.i(TAG, "userReportGet:" + url);
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 弹幕提交
     */
    public static void danmaSubmitPost(final VideoInfo info, final String content, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // info is dereferenced without a check, so it must be non-null. Fields with no
                // value (play_time, area, partition, platid, roleid) are still sent as empty
                // strings.
                JSONObject obj = new JSONObject();
                try
                {
                    obj.put("game", ShortVideoConfig.getInstance().getGame());
                    obj.put("bid", "ingame");
                    obj.put("openid", ShortVideoConfig.getInstance().openId);
                    obj.put("content_id", info.videoId);
                    obj.put("play_time", "");
                    obj.put("content", content);
                    obj.put("name", info.userName);
                    obj.put("headurl", info.userAvatar);
                    obj.put("area", "");
                    obj.put("partition", "");
                    obj.put("platid", "");
                    obj.put("roleid", "");
                }
                catch (JSONException e)
                {
                    // A JSONException here is only printed; the request is still sent with
                    // whatever keys were put before the failure.
                    e.printStackTrace();
                }

                // No jsonObject is passed, so no Cookie header is set; the JSON text is the whole
                // request body.
                requestPost((SlugConfig.isTest ? Host_TEST : Host) + DANMA_SUBMIT, null, obj.toString(), callback);
            }
        });
    }

    /**
     * 弹幕查询
     */
    public static void danmaQueryPost(final VideoInfo info, final RequestCallback callback)
    {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // Only content_id carries a value; game, bid, openid and play_time are sent as
                // empty strings. info must be non-null.
                JSONObject obj = new JSONObject();
                try
                {
                    obj.put("game", "");
                    obj.put("bid", "");
                    obj.put("openid", "");
                    obj.put("content_id", info.videoId);
                    obj.put("play_time", "");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                requestPost((SlugConfig.isTest ? Host_TEST : Host) + DANMA_QUERY, null, obj.toString(), callback);
            }
        });
    }


    public static void requestQueryCertification(final RequestCallback callback) {
        ThreadPoolManager.getInstance().executeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SlugLog.i(TAG, "start requestQueryCertification");
                    String params = ShortVideoConfig.getInstance().getLoginStatus();
                    // In test mode the URL reads host + path + "?sandbox=1&" + login params; in
                    // production it reads host + path + "?" + login params. The flag goes first so
                    // the "&" separator lands between the two parts.
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append(SlugConfig.isTest ? Host_TEST : Host);
                    urlSb.append(PATH_QUERY_CERTIFICATION);
                    urlSb.append("?");
                    if (SlugConfig.isTest) {
                        urlSb.append("sandbox=1&");
                    }
                    urlSb.append(params);
                    String url = urlSb.toString();
                    SlugLog.i(TAG, "requestQueryCertification:" + url);
                    requestGet(url, callback);
                }
                catch (Exception e)
                {
                    SlugLog.e(TAG, e);
                    if (callback != null)
                    {
                        callback.failedCallback(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * jsonObject only supplies an optional Cookie header and can be null; param is the raw request
     * body, sent as UTF-8.
     */
    private static void requestPost(String urlstr, JSONObject jsonObject, String param, final RequestCallback callback)
    {
        try
        {
            SlugLog.i(TAG, "start requestPost");
            // A null or empty URL is reported and stops the request before any stream is opened.
            if (urlstr == null || "".equals(urlstr))
            {
                SlugLog.e(TAG, "requesturl:" + urlstr);
                callback.failedCallback("url is null");
                return;
            }
        }
        catch (Exception e)
        {
            SlugLog.e(TAG, e);
            callback.failedCallback("requesturl is" + urlstr);
            return;
        }
        OutputStream out = null;
        OutputStreamWriter writer = null;
        BufferedWriter bw = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try
        {
            SlugLog.i(TAG, "requesturl:" + urlstr);
            URL url = new URL(urlstr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Sets a 2000 ms connect timeout but no read timeout, unlike requestGet, which sets
            // 3000 ms for both.
            connection.setConnectTimeout(2000);
            connection.setRequestProperty("connection", "keep-alive");
            connection.setRequestProperty("encoding", "UTF-8");
            connection.setRequestProperty("Referer", "videohub.example");
            // The Cookie header is copied from the "Cookie" key of jsonObject only when that key
            // exists.
            if (jsonObject != null && jsonObject.has("Cookie"))
            {
                connection.setRequestProperty("Cookie", jsonObject.getString("Cookie"));
            }
            // setDoOutput must be set before connect and before getOutputStream; without it,
            // HttpURLConnection refuses to give an output stream.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            out = connection.getOutputStream();
            writer = new OutputStreamWriter(out, "UTF-8");
            bw = new BufferedWriter(writer);
            //输入进json数据
            if (param != null && !"".equals(param))
            {
                // The body is written only when param is non-empty, and flush pushes the buffered
                // characters into the connection before getResponseCode sends the request.
                bw.write(param);//写json数据给API
                bw.flush();
            }
            // getResponseCode finishes sending the request and reads the status line. Any status
            // other than 200, including other 2xx codes, counts as failure.
            int code = connection.getResponseCode();
            if (code != 200)
            {
                SlugLog.e("requestPost falied", "code:" + code);
                callback.failedCallback("requestPost falied code:" + code);
                return;
            }
            is = connection.getInputStream();
            if (is == null)
            {
                if (callback != null)
                    callback.failedCallback("inputStream is null");
                return;
            }
            //读数据
            isr = new InputStreamReader(is, Charset.forName("UTF-8"));
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a JSON body split across several lines is joined into
            // one string and still parses.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            String result = sb.toString();
            // toString never returns null, so in practice this catches an empty response body.
            if (result == null || "".equals(result))
            {
                SlugLog.e(TAG, "data is null");
                if (callback != null)
                    callback.failedCallback("response data is null");
                return;
            }
            SlugLog.i(TAG, "data:" + result);
            // A body that is not a JSON object throws JSONException, which the outer catch reports
            // through failedCallback.
            JSONObject respjson = new JSONObject(result);
            // getInt throws when "code" is missing or not numeric, which also ends in the catch.
            // Any non-zero code is logged with the server's "msg" and reported as a failure.
            int code1 = respjson.getInt("code");
            if (code1 != 0)
            {
                SlugLog.e(TAG, "request failed code is " + code1 + ", msg:" + respjson.getString("msg"));
                if (callback != null)
                {
                    callback.failedCallback("response code is " + code1);
                }
                return;
            }
            // getJSONObject throws JSONException when "data" is absent or is not an object; the
            // outer catch reports it.
            JSONObject jsonData = respjson.getJSONObject("data");
            if (jsonData == null)
            {
                SlugLog.e(TAG, "jsonData is null");
                if (callback != null)
                    callback.failedCallback("jsonData is null");
                return;
            }
            if (callback != null)
                callback.successCallback(jsonData);
        }
        catch (Exception e)
        {
            callback.failedCallback(e.getMessage());
        }
        finally
        {
            // Each stream is closed in its own try, so an IOException from one close doesn't keep
            // the others from closing.
            if (bw != null)
            {
                try
                {
                    bw.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 执行请求   无参数
     */
    private static boolean requestGet(String urlstr, final RequestCallback callback)
    {
        // Runs on the calling thread, which here is always a pooled worker. It returns true after
        // the success path and false after each reported failure; the callers shown ignore the
        // result.
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try
        {
            URL url = new URL(urlstr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // A 3000 ms limit applies to both connecting and each read. A stalled server raises
            // SocketTimeoutException, which the catch below reports.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("connection", "keep-alive");
            connection.setRequestProperty("encoding", "UTF-8");
            connection.setRequestProperty("referer", "https://games.portal.example");
            connection.connect();
            // Only status 200 continues; anything else is logged and reported as
            // "HttpURLConnection failed".
            int code = connection.getResponseCode();
            if (code != 200)
            {
                SlugLog.e(TAG, "request falied, code:" + code);
                if (callback != null)
                    callback.failedCallback("HttpURLConnection failed");
                return false;
            }
            is = connection.getInputStream();
            if (is == null)
            {
                if (callback != null)
                    callback.failedCallback("inputStream is null");
                return false;
            }
            isr = new InputStreamReader(is, Charset.forName("UTF-8"));
            reader = new BufferedReader(isr);
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                out.append(line);
            }
            String result = out.toString();
            // The body can't be null here, so this check catches an empty body.
            if (result == null || "".equals(result))
            {
                SlugLog.e(TAG, "data is null");
                if (callback != null)
                    callback.failedCallback("response data is null");
                return false;
            }
            SlugLog.i(TAG, "data:" + result);
            JSONObject respjson = new JSONObject(result);
            // A non-zero server code is a failure even though HTTP returned 200; the server's
            // "msg" only goes to the log.
            int code1 = respjson.getInt("code");
            if (code1 != 0)
            {
                SlugLog.e(TAG, "request failed code is " + code1 + ", msg:" + respjson.getString("msg"));
                if (callback != null)
                {
                    callback.failedCallback("response code is " + code1);
                }
                return false;
            }
            // optInt gives 0 when "state" is missing or not numeric, so such replies leave
            // ShortVideoConfig.state unchanged. For example, state 5 makes the next recommendation
            // URL send "&state=5". This runs before "data" is checked, so state is stored even if
            // "data" then turns out to be missing.
            int state = respjson.optInt("state");
            if (state != 0)
            {
                ShortVideoConfig.getInstance().state = state;
            }
            // getJSONObject throws when "data" is missing or not an object, so that case goes
            // through the catch below.
            JSONObject jsonData = respjson.getJSONObject("data");
            if (jsonData == null)
            {
                SlugLog.e(TAG, "jsonData is null");
                if (callback != null)
                    callback.failedCallback("jsonData is null");
                return false;
            }
            if (callback != null)
                callback.successCallback(jsonData);
        }
        catch (Exception e)
        {
            // This also catches exceptions thrown by successCallback itself, so a callback can get
            // successCallback followed by failedCallback for the same request.
            SlugLog.e(TAG, e);
            if (callback != null)
                callback.failedCallback(e.getMessage());
            return false;
        }
        finally
        {
            // Closed one by one, each in its own try, so an IOException from one close doesn't
            // skip the rest.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when no early return happened, meaning the response passed every check and
        // successCallback ran if a callback was given.
        return true;
    }
}
