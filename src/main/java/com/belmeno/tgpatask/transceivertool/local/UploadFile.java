/*
 * Uploads a file owned by the host app to cloud object storage on a background thread and reports
 * the outcome. exceuteLocalTask validates the path with checkParam, builds the token URL and hands
 * an AsyncTask to the cached thread pool, then returns at once. AsyncTask.run first asks the
 * server for upload credentials, sending the file's size and MD5. parseResp stores those
 * credentials in cosAccessCode and cosUrl. run then zips the file under the app's external files
 * directory, PUTs the zip and deletes it. On every path its finally block sends the result code to
 * the callback and to ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {
    /**
     * Holds the parsed token-server reply. code starts at -1 so that a reply that was never parsed
     * can never pass the code == 0 check in parseResp.
     */
    static class TaskConfig {
        int code;
        String message;
        HashMap<String,String> data;

        TaskConfig(){
            code = -1;
            message = "";
            data = new HashMap<>();
        }

        /**
         * Requires the keys code, errmsg and data (an object) and copies each non-null data entry
         * as a string. Null entries are left out, so a later get returns null for them. Any
         * JSONException gives false, and data may then already hold some entries.
         */
        boolean parseJson(JSONObject jsonObject) {
            try {
                code = jsonObject.getInt("code");
                message = jsonObject.getString("errmsg");
                JSONObject extData = jsonObject.getJSONObject("data");
                Iterator<String> sIterator = extData.keys();
                while (sIterator.hasNext()) {
                    String key = sIterator.next();
                    if(!extData.isNull(key)){
                        data.put(key,extData.getString(key));
                    }
                }
                return true;
            }catch (JSONException e2) {
                LogUtil.e("TGPA",e2.toString());
                return false;
            }

        }
    }


    /**
     * Performs one upload per instance. parseResp must run before putFile, because it is the only
     * place that fills cosAccessCode and cosUrl.
     */
    private static class AsyncTask implements Runnable {
        private String uuid;
        /**
         * Starts as SUCCESS and is overwritten only by the step that fails; the finally block in
         * run reports whatever value it holds.
         */
        private int resCode;
        private String urlPath;

        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;

        private String cosAccessCode;
        private String cosUrl;

        AsyncTask(String apiPath,LocalTaskParam localTaskParam,
                  String uuid,VmpCallback vmpCallback) {
            this.resCode = ErrorCode.SUCCESS.getKey();
            this.urlPath = apiPath;
            this.rawData = localTaskParam;
            this.uuid = uuid;
            this.customPipeCallback = vmpCallback;
        }

        @Override
        public void run() {
            JSONObject apiResult = new JSONObject();
            JSONObject innterResult = new JSONObject();
            JSONObject executeResult = new JSONObject();
            long invokeTime = System.currentTimeMillis();
            // checkParam has already required this key and resolved it to a path inside the app's
            // own package.
            String mFilePath = this.rawData.param.get("filename");
            String resMsg = "";
            try {
                if(!FileUtil.checkFileExsits(mFilePath)) {
                    LogUtil.e("TGPA","src file is not existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "src file is not existed";
                    return;
                }

                // Copies the map so that the added filesize and md5 do not change rawData.param,
                // which is serialized unchanged into the callback and report.
                HashMap<String,String> mParams = new HashMap<>(this.rawData.param);
                mParams.put("filesize",String.valueOf(FileUtil.getFileSize(mFilePath)));
                mParams.put("md5",CosSigUtil.getFileMD5(mFilePath));
                TransceiverManager.getInstance().refreshNetworkInfo();
                String postData = new CustomPipeReq(mParams).generatePostParam();
                if(postData == null) {
                    LogUtil.e("TGPA","generate requestData failed");
                    this.resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                    return;
                }


                LogUtil.i("TGPA",String.format("request remote server Data:%s",postData));
                HttpUtil httpTool = new HttpUtil();
                // The token request uses a 1 s connect and 3 s read timeout; the upload later uses
                // 3 s for both.
                httpTool.setmConnectTimeout(1000);
                httpTool.setmReadTimeout(3000);
                String httpResult = httpTool.post(this.urlPath,postData);
                if(httpResult == null) {
                    LogUtil.e("TGPA","remote server response:null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    return;
                }

                // the response carries the COS auth codes, so its body is not logged
                LogUtil.i("TGPA","remote server response received");
                // On success this also sets cosAccessCode and cosUrl as side effects; a false
                // result leaves them unusable.
                boolean isParsed = parseResp(httpResult);
                if(!isParsed) {
                    LogUtil.e("TGPA","remote server invalid response");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    resMsg = "invalid response";
                    return;
                }

                //压缩
                String uploadDir = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),"ENQSDK/upload");
                boolean isCreated = FileUtil.createDirs(uploadDir);
                if(!isCreated) {
                    LogUtil.e("TGPA","create dir failed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "create dir failed";
                    return;
                }

                // The zip name depends only on uuid, so a second run with the same uuid finds the
                // file and stops with an IO error rather than overwriting it.
                String zipFilePath = String.format("%s/uploadFile_%s.zip", uploadDir, this.uuid);
                if(FileUtil.checkFileExsits(zipFilePath)) {
                    LogUtil.e("TGPA","zipfile has been existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return;
                }

                boolean isZipOk = FileUtil.compress(mFilePath, zipFilePath);
                if(!isZipOk) {
                    LogUtil.e("TGPA","zipfile has been existed");
                    this.resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return;
                }


                httpTool = new HttpUtil();
                httpTool.setmReadTimeout(3000);
                httpTool.setmConnectTimeout(3000);
                //上传
                int ret = httpTool.putFile(this.cosUrl,this.cosAccessCode,zipFilePath);
                // The zip is removed before the status is examined, so it is deleted whether the
                // upload succeeded or not.
                FileUtil.deleteFile(zipFilePath);

                // ret 0 means no response and maps to RESP_NULL. ret 200 leaves resCode at
                // SUCCESS. Any other status, for example 403, maps to ERROR_AUTH_COS.
                if(ret == 0 ) {      //resp is null
                    LogUtil.d("TGPA","cosServer resp is null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "cosServer resp is null";
                } else if(ret == 200) {
                    LogUtil.d("TGPA","uplod file to cos, ok");
                } else {
                    LogUtil.e("TGPA","cosServer response: auth fail");
                    this.resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    resMsg = "cosServer response: auth fail";
                }
            }catch (Exception e) {
                this.resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPA",String.format("Exception:%s",e.toString()));
            } finally {
                // Builds {"localTaskApi":{code,msg,param,data:{result},cmd}}. The callback is
                // optional; the report is sent regardless.
                try {
                    executeResult.put("result",String.valueOf(this.resCode));
                    innterResult.put("code",this.resCode);
                    innterResult.put("msg",resMsg);
                    innterResult.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    innterResult.put("data",executeResult);
                    innterResult.put("cmd",this.rawData.cmd);
                    apiResult.put("localTaskApi",innterResult);
                    if(customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(apiResult.toString());
                    }
                    // This is wall time since run started; for example, starting at 1000 ms and
                    // finishing at 4500 ms reports "3500".
                    long executeTime = System.currentTimeMillis() - invokeTime;
                    HashMap<String,String> reportData = new HashMap<>();
                    reportData.put("type",this.rawData.type);
                    reportData.put("cmd",this.rawData.cmd);
                    reportData.put("name",this.rawData.name);
                    reportData.put("param",LocalTaskParam.generateJsonStr(this.rawData));
                    reportData.put("taskUuid",uuid);
                    // The invoke code is sent as an empty string because scheduling already
                    // returned its code synchronously.
                    reportData.put("invokeCode","");
                    reportData.put("executeCode",String.valueOf(this.resCode));
                    reportData.put("executeTime",String.valueOf(executeTime));
                    reportData.put("executeResult",executeResult.toString());
                    ReportBase.report("localTaskApi",reportData);
                }catch(Exception e2) {
                    LogUtil.e("TGPA",String.format("Exception:%s",e2.toString()));
                    e2.printStackTrace();
                }
            }
        }

        /**
         * Accepts only a reply whose code is 0 and whose authCodes and cosHost are each at least 2
         * characters long.
         */
        private boolean parseResp(String  respJson) {
            if(respJson == null) {
                return false;
            }
            try{
                TaskConfig respObj = new TaskConfig();
                JSONObject jsonObject = new JSONObject(respJson);
                boolean isParsedJson = respObj.parseJson(jsonObject);
                if(!isParsedJson) {
                    return false;
                }
                if(respObj.code !=0) {
                    return false;
                }
                this.cosAccessCode = respObj.data.get("authCodes");
                this.cosUrl = respObj.data.get("cosHost");
                if(this.cosAccessCode == null || this.cosAccessCode.length() <2
                        || this.cosUrl == null || this.cosUrl.length() < 2) {
                    return false;
                }
                this.cosUrl = String.format("https://%s", this.cosUrl);
            }catch (JSONException e2) {
                e2.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * A validation failure is returned synchronously. SUCCESS only means the upload was scheduled;
     * the real outcome arrives later through the callback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam param, String uuid,VmpCallback callback) {
        int ret = checkParam(param.param);
        if(ret!=ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        String filetokenUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),"enq/getfiletoken");
        Runnable asyncTask = new AsyncTask(filetokenUrl,param,uuid,callback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        // The context is needed later, both for the package-name check and for the external files
        // directory used for the zip.
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // A missing filename, or one shorter than 2 characters, is rejected before any file-system
        // call.
        if(param.get("filename") == null || param.get("filename").length() < 2){
            LogUtil.e("TGPA","no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        String canonicalPath;
        try {
            // Canonicalizing resolves ".." segments and symlinks, so the package check below
            // applies to the file's real location.
            canonicalPath = new File(param.get("filename")).getCanonicalPath();
        } catch (IOException e) {
            LogUtil.e("TGPA","can not resolve filename");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }
        // The package name must equal one whole "/"-separated segment. For example,
        // /data/data/<pkg>/files/a.log passes, while /sdcard/<pkg>x/a fails because "<pkg>x" is
        // not an exact match.
        if(!Arrays.asList(canonicalPath.split("/")).contains(TransceiverManager.getInstance().getAppContext().getPackageName())){
            LogUtil.e("TGPA","can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }
}
