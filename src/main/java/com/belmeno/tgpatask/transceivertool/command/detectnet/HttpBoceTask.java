/*
 * Runs a network probe that fetches a byte range of a URL over HTTP GET or POST and reports
 * timings, addresses, response headers and the MD5 of the bytes received. checkParamValid must run
 * first: it validates the task's string parameters and copies them into the fields that
 * executeTask reads. executeTask gates the task on the release list and the host whitelist, then
 * hands off to getPartRange or postPartRange. It stores dst_md5 next to src_md5 in the report and
 * compares nothing itself. Both request methods write straight into the shared result map and may
 * overwrite errorCode, and readBody fills their preallocated buffer.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过HTTP GET/POST请求指定字节区间，并校验回包MD5的检测任务
 */

public class HttpBoceTask extends TNetCommandTask {

    /**
     * Filled by checkParamValid; until then every string is empty and both bounds are zero, so an
     * executeTask run first either fails the release-list check or throws on new URL("").
     */
    private String methodParam = "";
    private String md5Param = "";
    private String urlParam = "";
    private String headInfoParam = "";
    private String extraInfoParam = "";
    private String srcFileTotalParam = "";
    private String srcNwsInfoParam = "";
    private String sensitiveInfoParam="";
    /**
     * Inclusive byte offsets, each checked to lie in 0..1000000; executeTask further requires end
     * minus start to lie in 0..999999.
     */
    private int rangeStartParam = 0;
    private int rangeEndParam = 0;

    /**
     * @param taskName                任务名称
     * @param taskID                  任务ID
     * @param taskType                任务类型
     * @param commandTaskParameterMap 任务参数Map
     * @param businessType            任务场景
     */
    public HttpBoceTask(String taskName, long taskID, String taskType, HashMap<String, String> commandTaskParameterMap, String businessType) {
        super();
        name = taskName;
        taskScene = businessType;
        this.taskID = taskID;
        type = taskType;
        // Copies the caller's map, so the defaults that checkParamValid writes back land in this
        // task's own copy and not in the caller's map.
        data = new HashMap<>();
        data.putAll(commandTaskParameterMap);


        // Every report key starts as "", so a task that fails before any request still reports the
        // full key set; event_id is a fresh UUID for each task instance.
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");
        result.put("event_code", "");
        result.put("event_total_time", "");


    }

    @Override
    public void executeTask() {
        // Start of the span reported as event_total_time in the finally block.
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i("TGPA",
                String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d",
                        taskID, data.toString(), startTimeStamp));

        try {
            byte[] ret = null;
            // The per-run fields are written again here so values from an earlier run are replaced
            // before the gates below can return.
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", urlParam);
            result.put("file_range", String.format(Locale.ENGLISH,"%d-%d", rangeStartParam,rangeEndParam));
            result.put("method", methodParam);
            result.put("src_md5", md5Param);
            // The range is inclusive: rangeStart 100 and rangeEnd 199 give file_range "100-199"
            // and src_filesize "100".
            result.put("src_filesize", String.valueOf((rangeEndParam - rangeStartParam) + 1));
            result.put("src_filetotal", srcFileTotalParam);
            result.put("src_nwsinfo", srcNwsInfoParam);
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");
            // sensitiveInfo is a comma-separated list; an empty value reaches getGdprInfo as a
            // one-element array holding an empty string.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));
            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");
            // Starts as the IPv4 address; getPartRange may switch it to the IPv6 one once the
            // server address is known.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // A disabled task type returns before any network access and fails the task.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e("TGPA", String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            // The whitelist is checked against the URL's host only; a malformed URL throws here
            // and ends in the catch with ERROR_TASK_FAIL_UNKNOWN.
            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(urlParam).getHost())) {
                LogUtil.e("TGPA", String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            // A negative difference means start is after end and is rejected. With the bounds from
            // checkParamValid, the response buffer is then never longer than 1000000 bytes.
            if ((rangeEndParam - rangeStartParam) >= 0 && (rangeEndParam - rangeStartParam) <= 999999) {
                HashMap<String, String> headMap = generateHeaderMap(headInfoParam);
                // Matching is case-insensitive, so "GET" and "Post" are both accepted; any other
                // method fails as an invalid parameter.
                if (methodParam.compareToIgnoreCase("get") == 0) {
                    ret = getPartRange(urlParam, rangeStartParam, rangeEndParam, headMap);
                    // Only 206 Partial Content counts. A 200, or the "" left when the request
                    // failed before a status arrived, records "-1".
                    if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                        // The digest covers the bytes received, up to the requested length.
                        result.put("dst_md5", CosSigUtil.md5(ret));
                    } else {
                        result.put("dst_md5", "-1");
                    }
                } else if (methodParam.compareToIgnoreCase("post") == 0) {
                    ret = postPartRange(urlParam, rangeStartParam, rangeEndParam, headMap, extraInfoParam);
                    if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                        result.put("dst_md5", CosSigUtil.md5(ret));
                    } else {
                        result.put("dst_md5", "-1");
                    }
                } else {
                    LogUtil.e("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Failed: unsupport method", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
            } else {
                LogUtil.e("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }


            // Read again so the report holds the access type current when the request finished.
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            // Set even when the request method stored an HTTP error code; that code still reaches
            // event_code in the finally block.
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d End! ", taskID));
            // The finally block also runs on every early return above, so event_code and
            // event_total_time are always written, whatever path set errorCode.
            result.put("event_code", String.valueOf(errorCode));
            long finishTimeStamp = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(finishTimeStamp - startTimeStamp));
        }
    }

    // params: method, md5, url, rangeStart, rangeEnd, headInfo (JSON, e.g. {"x":"y","ii":"kk"}), optional extraInfo, srcFileTotal, srcNwsInfo, sensitiveInfo
    @Override
    public boolean checkParamValid() {
        if (data == null)
            return false;

        // Only the key's presence is checked; the release-list gate uses the type passed to the
        // constructor.
        if (!data.containsKey("type"))
            return false;

        // At least two characters; the set of supported methods is enforced later in executeTask.
        if (!(data.containsKey("method") && data.get("method") != null && data.get("method").length() >= 2))
            return false;
        methodParam = data.get("method");


        // md5
        if (!(data.containsKey("md5") && data.get("md5") != null && data.get("md5").length() == 32))
            return false;
        md5Param = data.get("md5");


        if (!(data.containsKey("url") && data.get("url") != null && data.get("url").length() >= 1 && (data.get("url").toLowerCase().startsWith("http://") || data.get("url").toLowerCase().startsWith("https://"))))
            return false;
        urlParam = data.get("url");

        try {
            // A missing key reaches parseInt as null and throws NumberFormatException, which
            // returns false. Start after end is not rejected here.
            int rangeStart = Integer.parseInt(data.get("rangeStart"));
            if (rangeStart > 1000000 || rangeStart < 0) {
                return false;
            }
            rangeStartParam = rangeStart;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            int rangeEnd = Integer.parseInt(data.get("rangeEnd"));
            if (rangeEnd > 1000000 || rangeEnd < 0) {

                return false;
            }
            rangeEndParam = rangeEnd;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Required but only checked for presence; its value is parsed as a JSON object in
        // generateHeaderMap.
        if (!data.containsKey("headInfo"))
            return false;
        headInfoParam = data.get("headInfo");


        // Optional keys default to "" and are written back into data, so the Begin log in
        // executeTask shows them.
        if (!data.containsKey("extraInfo"))
            data.put("extraInfo", "");
        extraInfoParam = data.get("extraInfo");

        if (!data.containsKey("srcFileTotal"))
            data.put("srcFileTotal", "");
        srcFileTotalParam = data.get("srcFileTotal");

        if (!data.containsKey("srcNwsInfo"))
            data.put("srcNwsInfo", "");
        srcNwsInfoParam = data.get("srcNwsInfo");

        // Also replaced when null, since executeTask calls split on this value.
        if (!data.containsKey("sensitiveInfo")|| data.get("sensitiveInfo")==null)
            data.put("sensitiveInfo", "");
        sensitiveInfoParam = data.get("sensitiveInfo");

        return true;
    }


    /**
     * Turns a JSON object such as {"x":"y","ii":"kk"} into two request headers. Keys holding JSON
     * null are skipped. A parse failure is logged and the map returned with the entries added so
     * far, which is empty when the text is not a JSON object.
     */
    private HashMap<String, String> generateHeaderMap(String headerInfoJsonStr) {
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(headerInfoJsonStr);

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String json_key = iterator.next();

                if (!jsonObject.isNull(json_key)) {
                    map.put(json_key, jsonObject.getString(json_key));
                }
            }
        } catch (JSONException e) {
            LogUtil.e("TGPA", e.toString());
        }
        return map;
    }

    private byte[] getPartRange(String url, int rangeStart, int rangeEnd, HashMap<String, String> headMap) {
        int totalByteMaxLen = 1000000;
        // Sized to the inclusive range length, capped at 1000000: range 0-0 gives a 1-byte buffer
        // and 100-199 gives 100 bytes.
        byte[] responseRet = new byte[(rangeEnd - rangeStart + 1) > totalByteMaxLen ? totalByteMaxLen : (rangeEnd - rangeStart + 1)];

        InputStream inputStream = null;
        try {
            URL urlReq = new URL(url);
            /*DNS解析*/
            long dnsStartTs = System.currentTimeMillis();

            // A separate lookup used only to time DNS; the connection resolves the host again on
            // its own.
            InetAddress addr = InetAddress.getByName(urlReq.getHost());
            LogUtil.v("TGPA", addr.toString());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTs));
            /*连接*/
            HttpURLConnection connection = (HttpURLConnection) urlReq.openConnection();
            // One second to connect and three seconds for each read; postPartRange uses one second
            // for both.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);

            for (String key : headMap.keySet()) {
                connection.setRequestProperty(key, headMap.get(key));
            }

            // Set after the custom headers, so it replaces any Range entry supplied through
            // headInfo.
            connection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d", rangeStart, rangeEnd));

            InetAddress addrs = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", addrs.getHostAddress());
            // A colon in the resolved address marks IPv6, which selects the local IPv6 address as
            // client_addr.
            if (addrs.getHostAddress().contains(":")) {
                result.put("client_addr", TransceiverManager.getInstance().localIp6);
            } else {
                result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }
            long connectStartTs = System.currentTimeMillis();
            connection.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - connectStartTs));
            /*获取http response之前，首先记下当前时间戳*/
            long getHttpRespStartTs = System.currentTimeMillis();
            LogUtil.v("TGPA", String.valueOf(getHttpRespStartTs));

            // -1 when the response declares no length.
            int content_len = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(content_len));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode", String.valueOf(connection.getResponseCode()));
            if (connection.getHeaderFields().containsKey("content-range"))
                result.put("dst_filetotal", String.valueOf(connection.getHeaderField("content-range")));
            if (connection.getHeaderFields().containsKey("x-nws-log-uuid"))
                result.put("dst_nwsinfo", String.valueOf(connection.getHeaderField("x-nws-log-uuid")));



            // For an error status, HttpURLConnection throws here, so the body is not read and the
            // catch sets errorCode.
            inputStream = new BufferedInputStream(connection.getInputStream());
            responseRet = readBody(inputStream, responseRet);
            LogUtil.v("TGPA", String.valueOf(responseRet.length));
            result.put("download_time", String.valueOf(System.currentTimeMillis() - getHttpRespStartTs));

            inputStream.close();

        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
            // The returned buffer is then the zero-filled one allocated above, unless readBody had
            // already replaced it.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();

        } finally {
            try {
                // Covers exceptions thrown after the stream was opened, where the close in the try
                // block was skipped.
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return responseRet;
    }

    private byte[] postPartRange(String url, int rangeStart, int rangeEnd, HashMap<String, String> headMap, String body) {

        int totalByteMaxLen = 1000000;
        byte[] responseRet = new byte[(rangeEnd - rangeStart + 1) > totalByteMaxLen ? totalByteMaxLen : (rangeEnd - rangeStart + 1)];
        InputStream inputStream = null;
        try {
            URL urlReq = new URL(url);
            /*DNS解析*/
            long dnsStartTs = System.currentTimeMillis();
            InetAddress addr = InetAddress.getByName(urlReq.getHost());
            LogUtil.v("TGPA", addr.toString());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTs));
            /*连接*/

            HttpURLConnection connection = (HttpURLConnection) urlReq.openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            for (String key : headMap.keySet()) {
                connection.setRequestProperty(key, headMap.get(key));
            }
            connection.setRequestProperty("Range", String.format(Locale.ENGLISH, "bytes=%d-%d", rangeStart, rangeEnd));

            // A POST carrying a body; the Range header is sent with it just as in getPartRange.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            long connectStartTs = System.currentTimeMillis();
            connection.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - connectStartTs));
            long startTs = System.currentTimeMillis();
            LogUtil.v("TGPA", String.valueOf(startTs));


            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // The body is encoded with the platform default charset through getBytes() and written
            // after connect().
            dos.write(body.getBytes());
            dos.flush();
            dos.close();

            // Unlike getPartRange, no content-range or x-nws-log-uuid header is recorded, so
            // dst_filetotal and dst_nwsinfo keep the "" set by executeTask.
            int content_len = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(content_len));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode", String.valueOf(connection.getResponseCode()));
            inputStream = new BufferedInputStream(connection.getInputStream());
            responseRet = readBody(inputStream, responseRet);
            LogUtil.v("TGPA", String.valueOf(responseRet.length));


            inputStream.close();


            result.put("download_time", String.valueOf(System.currentTimeMillis() - startTs));

            // Resolved after the download and stored as a host name, not a numeric address;
            // client_addr keeps the IPv4 value set by executeTask.
            InetAddress addrs = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", addrs.getHostName());


        } catch (Exception e) {
            // Exceptions here are logged and set the error code. executeTask then sees no 206 and
            // records "-1" as dst_md5.
            LogUtil.e("TGPA", e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {

            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        return responseRet;
    }

    /**
     * Fills buf from the start until it is full or read reports end of stream, looping because one
     * read may return fewer bytes than asked.
     */
    private static byte[] readBody(InputStream in, byte[] buf) throws Exception {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
            total += n;
        }
        // With a 100-byte buffer and a 60-byte response, a 60-byte copy is returned; a longer
        // response fills the buffer and its remaining bytes are left unread.
        return total < buf.length ? Arrays.copyOf(buf, total) : buf;
    }
}
