/*
 * Checks a local upload task's parameters, then zips the existing log, photo and video files and
 * uploads each archive on a background thread. exceuteLocalTask runs checkParam and checkParamPro,
 * which collect existing file paths into three instance lists. It then passes those same lists and
 * the task parameters to an AsyncTask submitted to a cached thread pool. For each archive the task
 * posts to the getfiletoken endpoint for an upload URL and access code, then sends the zip with
 * putFile, trying up to three times. Only the log archive decides success, and when the run ends
 * the outcome goes to the game callback and to reporting with the archive names, sizes and MD5
 * values.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTapdFile implements ILocalTask {
    private static final String TAG = "TGPA";

    /**
     * Filled by checkParamPro with only the paths that exist at validation time; the same list
     * objects, not copies, are handed to the AsyncTask.
     */
    private ArrayList<String> mExistLogFileList = new ArrayList<>();
    private ArrayList<String> mExistPhotoFileList = new ArrayList<>();
    private ArrayList<String> mExistVideoFileList = new ArrayList<>();

    /**
     * Upload target from the token endpoint: url comes from the response's cosHost and accessCode
     * from its authCodes, and both are passed to HttpUtil.putFile.
     */
    private static class CosInfo {
        public String url;
        public String accessCode;

        public CosInfo(String url, String accessCode) {
            this.url = url;
            this.accessCode = accessCode;
        }
    }

    /**
     * Returns only the validation result: once both checks pass it builds the token URL, queues
     * the upload and returns SUCCESS at once, so upload failures reach the caller only through the
     * callback and reports sent when the AsyncTask finishes.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam localTaskParam, String uuid, VmpCallback customPipeCallback) {
        // Scalar fields are checked first, so a missing app context or field returns before any
        // file system access.
        int result = checkParam(localTaskParam.param);
        if (result != ErrorCode.SUCCESS.getKey()) {
            return result;
        }

        result = checkParamPro(localTaskParam.paramArrayList);
        if (result != ErrorCode.SUCCESS.getKey()) {
            return result;
        }

        // The host comes from the base config; every archive's token request posts to this https
        // URL with the fixed path task/getfiletoken.
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                "task/getfiletoken");

        AsyncTask asyncTask = new AsyncTask(
                urlPath,
                localTaskParam,
                uuid,
                customPipeCallback,
                mExistLogFileList,
                mExistPhotoFileList,
                mExistVideoFileList);

        // Runs on the cached executor, so the calling thread does not wait for zipping or network
        // I/O.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Rule: logPath must be present and non-empty and at least one of its files must exist, while
     * photoPath and videoPath are optional and missing files there are only logged. Example:
     * logPath ["a.log","b.log"] with only a.log on disk adds a.log and continues. An absent
     * logPath returns ERROR_PARAM_TASK_INVALID, and a logPath whose files are all missing returns
     * ERROR_SYSTEM_NO_FILE.
     */
    public int checkParamPro(HashMap<String, ArrayList<String>> paramArrayList) {
        ArrayList<String> filePathList = paramArrayList.get("logPath");
        if ((filePathList != null) && (filePathList.size() > 0)) {
            for (int i = 0; i < filePathList.size(); i++) {
                String curFileName = filePathList.get(i);
                if (FileUtil.checkFileExsits(curFileName)) {
                    mExistLogFileList.add(curFileName);
                } else {
                    LogUtil.w(TAG, "src log file is not existed, filePath: " + curFileName);
                }
            }

            // Checked before photos and videos are scanned, so a failure here leaves those two
            // lists untouched.
            if (mExistLogFileList.size() <= 0) {
                LogUtil.e(TAG, "no log file is existed!");
                return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
            }

            filePathList = paramArrayList.get("photoPath");
            if ((filePathList != null) && (filePathList.size() > 0)) {
                for (int i = 0; i < filePathList.size(); i++) {
                    String curFileName = filePathList.get(i);
                    if (FileUtil.checkFileExsits(curFileName)) {
                        mExistPhotoFileList.add(curFileName);
                    } else {
                        LogUtil.w(TAG, "src photo file is not existed, filePath: " + curFileName);
                    }
                }
            } else {
                LogUtil.w(TAG, "photoPath field was not found or empty!");
            }

            // Error log only, with no return code, since photos and videos are optional.
            if (mExistPhotoFileList.size() <= 0) {
                LogUtil.e(TAG, "no photo file is existed!");
            }

            filePathList = paramArrayList.get("videoPath");
            if ((filePathList != null) && (filePathList.size() > 0)) {
                for (int i = 0; i < filePathList.size(); i++) {
                    String curFileName = filePathList.get(i);
                    if (FileUtil.checkFileExsits(curFileName)) {
                        mExistVideoFileList.add(curFileName);
                    } else {
                        LogUtil.w(TAG, "src video file is not existed, filePath: " + curFileName);
                    }
                }
            } else {
                LogUtil.w(TAG, "videoPath field was not found or is empty!");
            }

            if (mExistVideoFileList.size() <= 0) {
                LogUtil.e(TAG, "no video file is existed!");
            }
        } else {
            LogUtil.e(TAG, "logPath field was not found or empty!");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Requires an initialized app context and seven keys in params. A key only needs to be
     * present, so an empty string value passes. These same params later form the body of every
     * token request.
     */
    @Override
    public int checkParam(HashMap<String, String> params) {
        if (null == TransceiverManager.getInstance().getAppContext()) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        String apkVersion = params.get("apkVersion");
        String resVersion = params.get("resVersion");
        String pipelineName = params.get("pipelineName");
        String buildID = params.get("buildID");
        String testerName = params.get("testerName");
        String testerAccount = params.get("testerAccount");
        String openID = params.get("openID");
        if ((apkVersion == null) || (resVersion == null) || (pipelineName == null) ||
                (buildID == null) || (testerName == null) || (testerAccount == null) ||
                (openID == null)) {
            LogUtil.e(TAG, "param field is not all matched! ple check!");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Holds one parsed token-endpoint response; code stays -1 until parseJson reads it, and
     * parseGetFileTokenResp accepts only code 0.
     */
    static class TaskConfig {
        int code;
        String message;
        HashMap<String, String> data;

        TaskConfig() {
            code = -1;
            message = "";
            data = new HashMap<>();
        }

        /**
         * Needs code, errmsg and a data object; any missing one throws JSONException and returns
         * false, leaving the fields partly filled. Data entries holding JSON null are skipped and
         * the rest are stored through getString, so a later lookup of a skipped key returns null.
         */
        boolean parseJson(JSONObject jsonResp) {
            try {
                code = jsonResp.getInt("code");
                message = jsonResp.getString("errmsg");
                JSONObject dataObj = jsonResp.getJSONObject("data");
                Iterator<String> keys = dataObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!dataObj.isNull(key)) {
                        data.put(key, dataObj.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e.toString());
                return false;
            }

            return true;
        }
    }

    /**
     * Holds the validated inputs and the per-run state (result, timing, report fields) for one
     * upload; one is created per exceuteLocalTask call and submitted once to the executor.
     */
    private static class AsyncTask implements Runnable {
        /**
         * Relative to the app's external files directory from FileUtil.getExFileDir; all three
         * archives are written here.
         */
        private static final String TAPD_UPLOAD_DIR = "TGPA/ENQ/tapdUpload";

        private ArrayList<String> existLogFileList;
        private ArrayList<String> existPhotoFileList;
        private ArrayList<String> existVideoFileList;
        private String uuid;
        private String urlPath;
        private LocalTaskParam localParam;
        private VmpCallback customPipeCallback;
        /**
         * Stays 0 until the finally block in run measures it, so it only has meaning in the
         * reports sent after that.
         */
        private long taskExecuteTime = 0;
        /**
         * Written by run and also by tryGetCosInfo and uploadFile2Cos when they fail; the value
         * left when run's finally block starts is the one reported.
         */
        private LocalTaskResult taskExecuteResult;
        // 上报到云控的特定数据字段
        private HashMap<String, String> reportData = new HashMap<String, String>() {
            {
                // Keys are seeded with empty strings so every cloud report carries them even when
                // a stage is skipped or fails; the CosPath keys are added only once a token is
                // obtained.
                put("exsitLogFiles", "");
                put("logZipName", "");
                put("logZipSize", "");
                put("logZipMD5", "");

                put("exsitPhotoFiles", "");
                put("photoZipName", "");
                put("photoZipSize", "");
                put("photoZipMD5", "");

                put("exsitVideoFiles", "");
                put("videoZipName", "");
                put("videoZipSize", "");
                put("videoZipMD5", "");
            }
        };

        public AsyncTask(
                String urlPath,
                LocalTaskParam localParam,
                String uuid,
                VmpCallback customPipeCallback,
                ArrayList<String> existLogFileList,
                ArrayList<String> existPhotoFileList,
                ArrayList<String> existVideoFileList) {
            this.urlPath = urlPath;
            this.localParam = localParam;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
            this.existLogFileList = existLogFileList;
            this.existPhotoFileList = existPhotoFileList;
            this.existVideoFileList = existVideoFileList;
        }

        /**
         * Order: prepare the directory, upload the required logs, then the optional photos and
         * videos. Each early return still passes through finally, which times the run and sends
         * both reports, so the game and the cloud learn every outcome.
         */
        @Override
        public void run() {
            long taskExecuteStartTime = System.currentTimeMillis();
            try {
                // Clears or creates the staging directory before any zip is written there.
                if (!prepareUploadDir()) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE,
                            "create enq tapd dir failed");
                    return;
                }

                if (existLogFileList.size() <= 0) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE,
                            "no log file is existed!");
                    return;
                }

                // Only the log stage can fail the task: its result replaces taskExecuteResult and
                // ends the run before photos and videos.
                LocalTaskResult uploadLogTaskRet = uploadLog2Cos();
                if (uploadLogTaskRet.errorCode != ErrorCode.SUCCESS) {
                    taskExecuteResult = uploadLogTaskRet;
                    return;
                } else {
                    LogUtil.d(TAG, "upload all log files to cos success!");
                }

                // Photo and video outcomes are only logged; the result set below is SUCCESS
                // whether they uploaded or not.
                if (existPhotoFileList.size() <= 0) {
                    LogUtil.d(TAG, "no photo file is exist!");
                } else {
                    if (uploadPhoto2Cos()) {
                        LogUtil.d(TAG, "upload all photo files to cos success!");
                    } else {
                        LogUtil.d(TAG, "upload all photo files to cos failed!");
                    }
                }

                if (existVideoFileList.size() <= 0) {
                    LogUtil.d(TAG, "no video file is exist!");
                } else {
                    if (uploadVideo2Cos()) {
                        LogUtil.d(TAG, "upload all video files to cos success!");
                    } else {
                        LogUtil.d(TAG, "upload all video files to cos failed!");
                    }
                }

                // Overwrites any error a helper stored during retries that later succeeded or
                // during the photo and video stages.
                taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd task success!");
            } catch (Exception e) {
                // Any exception escaping the stages becomes ERROR_TASK_FAIL_UNKNOWN, with the
                // exception text as the description.
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                // Game report first, then cloud; both catch their own exceptions, and this outer
                // catch covers the logging lines.
                try {
                    taskExecuteTime = System.currentTimeMillis() - taskExecuteStartTime;
                    LogUtil.d(TAG, "execute task for tapd finished! code: "+ taskExecuteResult.errorCode.getKeyStr() + " ," +
                            " desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d(TAG, "execute task for tapd finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                    reportTaskExecuteResult2Cloud();
                } catch (Exception e) {
                    LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same steps as uploadLog2Cos but returns a boolean and does not refresh network info. The
         * zip is deleted only after a successful upload; on failure it stays in the staging
         * directory at the logged path.
         */
        private boolean uploadPhoto2Cos() {
            reportData.put("exsitPhotoFiles", existPhotoFileList.toString());
            // With uuid "u1" the archive is uploadPhotoFile_u1.zip in the staging directory.
            String zipName = String.format("uploadPhotoFile_%s.zip", uuid);
            String zipFile = prepareTestFiles2Zip(existPhotoFileList, zipName);
            if (!FileUtil.checkFileExsits(zipFile)) {
                LogUtil.e(TAG, "compress photo files to zip error!");
                return false;
            }

            // Size and MD5 go into the token request and into reportData before the request, so
            // they appear in the report even if the token fetch fails.
            long zipFileSize = FileUtil.getFileSize(zipFile);
            String fileMD5 = CosSigUtil.getFileMD5(zipFile);

            reportData.put("photoZipName", zipName);
            reportData.put("photoZipSize", String.valueOf(zipFileSize));
            reportData.put("photoZipMD5", fileMD5);

            CosInfo cosInfo = prepareCosInfo(zipName, zipFileSize, fileMD5);
            if (cosInfo == null) {
                LogUtil.e(TAG, "get photo cosinfo from server failed!");
                return false;
            }

            reportData.put("photoZipCosPath", cosInfo.url);

            if (!tryUploadFiles2Cos(zipFile, cosInfo)) {
                Log.e(TAG, "upload photo zip file to cos try 3 times failed! ple manual upload it, path: " + zipFile);
                return false;
            } else {
                FileUtil.deleteFile(zipFile);
                return true;
            }
        }

        /**
         * Video counterpart of uploadPhoto2Cos, using the uploadVideoFile_<uuid>.zip name and the
         * video report keys.
         */
        private boolean uploadVideo2Cos() {
            reportData.put("exsitVideoFiles", existVideoFileList.toString());
            String zipName = String.format("uploadVideoFile_%s.zip", uuid);
            String zipFile = prepareTestFiles2Zip(existVideoFileList, zipName);
            if (!FileUtil.checkFileExsits(zipFile)) {
                LogUtil.e(TAG, "compress video files to zip error!");
                return false;
            }

            long zipFileSize = FileUtil.getFileSize(zipFile);
            String fileMD5 = CosSigUtil.getFileMD5(zipFile);

            reportData.put("videoZipName", zipName);
            reportData.put("videoZipSize", String.valueOf(zipFileSize));
            reportData.put("videoZipMD5", fileMD5);

            CosInfo cosInfo = prepareCosInfo(zipName, zipFileSize, fileMD5);
            if (cosInfo == null) {
                LogUtil.e(TAG, "get video cos info from server failed!");
                return false;
            }

            reportData.put("videoZipCosPath", cosInfo.url);

            if (!tryUploadFiles2Cos(zipFile, cosInfo)) {
                Log.e(TAG, "upload video zip file to cos try 3 times failed! ple manual upload it, path: " + zipFile);
                return false;
            } else {
                FileUtil.deleteFile(zipFile);
                return true;
            }
        }

        /**
         * The only stage that maps each failure to an error code: a zip failure gives
         * ERROR_SYSTEM_COMPRESS, no token gives ERROR_HTTP_RESP_NULL, and three failed uploads
         * give ERROR_HTTP_UPLOAD_TIMEOUT.
         */
        private LocalTaskResult uploadLog2Cos() {
            reportData.put("exsitLogFiles", existLogFileList.toString());
            String zipName = String.format("uploadLogFile_%s.zip", uuid);
            String zipFile = prepareTestFiles2Zip(existLogFileList, zipName);
            // prepareTestFiles2Zip returns null when compression fails; this existence check is
            // what catches that case.
            if (!FileUtil.checkFileExsits(zipFile)) {
                LogUtil.e(TAG, "compress log files to zip error! filename: " + zipName);
                return new LocalTaskResult(ErrorCode.ERROR_SYSTEM_COMPRESS,
                        "zip files error! filename: " + zipName);
            }

            long zipFileSize = FileUtil.getFileSize(zipFile);
            String fileMD5 = CosSigUtil.getFileMD5(zipFile);

            reportData.put("logZipName", zipName);
            reportData.put("logZipSize", String.valueOf(zipFileSize));
            reportData.put("logZipMD5", fileMD5);

            // Called only in the log stage, just before its first token request.
            TransceiverManager.getInstance().refreshNetworkInfo();

            CosInfo cosInfo = prepareCosInfo(zipName, zipFileSize, fileMD5);
            if (cosInfo == null) {
                LogUtil.e(TAG, "get log cosinfo from server failed!");
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "get log cosinfo from server failed!");
            }

            reportData.put("logZipCosPath", cosInfo.url);

            // Worst case per archive is three token requests followed by three upload attempts.
            if (!tryUploadFiles2Cos(zipFile, cosInfo)) {
                LogUtil.e(TAG, "upload log zip file to cos try 3 times failed! ple manual upload it, path: " + zipFile);
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_UPLOAD_TIMEOUT, "upload log zip file to cos try 3 times failed!");
            } else {
                FileUtil.deleteFile(zipFile);
                return new LocalTaskResult(ErrorCode.SUCCESS, "upload log zip file to cos success!");
            }
        }

        /**
         * Returns false only when the directory is absent and createDirs fails; an existing
         * directory is passed to FileUtil.clearFiles before reuse.
         */
        private boolean prepareUploadDir() {
            String uploadDir = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), TAPD_UPLOAD_DIR);
            if (FileUtil.checkDirExsits(uploadDir)) {
                // 目录存在, 清理
                FileUtil.clearFiles(uploadDir, 1);
                return true;
            } else {
                return FileUtil.createDirs(uploadDir);
            }
        }

        /**
         * Builds <external files dir>/TGPA/ENQ/tapdUpload/<zipName> and returns it only if
         * compressMultiFiles reports success, otherwise null.
         */
        private String prepareTestFiles2Zip(ArrayList<String> filesList, String zipName) {
            String zipFileName = String.format("%s/%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), TAPD_UPLOAD_DIR, zipName);
            if (!FileUtil.compressMultiFiles(filesList, zipFileName)) {
                return null;
            } else {
                return zipFileName;
            }
        }

        /**
         * Retries only while tryGetCosInfo returns null, up to three times with no delay. Any
         * non-null response ends the loop after one parse, so a malformed or rejected response
         * returns null without a retry. Example: three null responses log times 1, 2 and 3, leave
         * retryTime at 3 and trigger the final error log.
         */
        private CosInfo prepareCosInfo(String zipName, long zipFileSize, String zipFileMD5) {
            int retryTime = 0;
            CosInfo cosInfo = null;
            while (retryTime < 3) {
                String response = tryGetCosInfo(zipName, zipFileSize, zipFileMD5);
                if (response != null) {
                    // 响应中含有上传授权码, 不输出内容
                    LogUtil.i(TAG, "remote server response received");
                    // Each received response is parsed once; a null CosInfo from it is returned as
                    // is.
                    cosInfo = parseGetFileTokenResp(response);
                    break;
                } else {
                    // The pre-increment inside the log message is the only place the counter
                    // advances.
                    LogUtil.d(TAG, "get tapd cos token response null! times:" + (++retryTime));
                }
            }

            // True only when every attempt got a null response; a response that parsed to null
            // never reaches this log.
            if (retryTime >= 3) {
                LogUtil.e(TAG, "get tapd cos token failed!");
            }

            return cosInfo;
        }

        /**
         * Returns the raw response body or null. Null also comes back when the request body cannot
         * be built, and in that case taskExecuteResult is set to ERROR_PARAM_REQ_INVALID.
         */
        private String tryGetCosInfo(String zipName, long zipFileSize, String zipFileMD5) {

            // The copy leaves localParam.param unchanged; filename, filesize and md5 are added on
            // top, replacing any task params with the same names.
            HashMap<String, String> reqParamsMapTemp = new HashMap<>(localParam.param);
            reqParamsMapTemp.put("filename", zipName);
            reqParamsMapTemp.put("filesize", String.valueOf(zipFileSize));
            reqParamsMapTemp.put("md5", zipFileMD5);

            String requestData = new CustomPipeReq(reqParamsMapTemp).generatePostParam();
            if (requestData == null) {
                LogUtil.e(TAG, "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }

            LogUtil.i(TAG, String.format("request remote server Data: %s", requestData));
            HttpUtil httpUtilObj = new HttpUtil();
            // The token request uses a 1000 connect timeout and a 3000 read timeout, against 3000
            // for both in the upload.
            httpUtilObj.setmConnectTimeout(1000);
            httpUtilObj.setmReadTimeout(3000);
            return httpUtilObj.post(urlPath, requestData);
        }

        /**
         * Makes up to three uploadFile2Cos calls back to back; the first success returns true, and
         * after three failures taskExecuteResult holds the last attempt's error.
         */
        private boolean tryUploadFiles2Cos(String testFile, CosInfo cosInfo) {
            int retryTime = 0;
            while (retryTime < 3) {
                if (uploadFile2Cos(testFile, cosInfo)) {
                    return true;
                } else {
                    LogUtil.e(TAG, "upload files to cos failed! times: " + (++retryTime));
                }
            }

            return false;
        }

        private boolean uploadFile2Cos(String testFile, CosInfo cosInfo) {
            HttpUtil httpUtilObj = new HttpUtil();
            httpUtilObj.setmReadTimeout(3000);
            httpUtilObj.setmConnectTimeout(3000);
            int cosRespCode = httpUtilObj.putFile(cosInfo.url, cosInfo.accessCode, testFile);
            // Response code 0 is treated as no response, 200 as success and any other code as an
            // auth failure. Example: a 403 sets ERROR_AUTH_COS, and the caller still retries.
            if (cosRespCode == 0) {
                LogUtil.d(TAG, "cosServer resp is null");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "cosServer resp is null");
                return false;
            } else if (cosRespCode == 200) {
                LogUtil.d(TAG, "upload file to cos ok");
                return true;
            } else {
                LogUtil.e(TAG, "cosServer response: auth fail");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_AUTH_COS, "cosServer response: auth fail");
                return false;
            }
        }

        /**
         * Turns a token response into a CosInfo or null. Invalid JSON, a failed TaskConfig parse,
         * a nonzero code, or an authCodes or cosHost that is missing or shorter than two
         * characters all give null.
         */
        private CosInfo parseGetFileTokenResp(String respData) {
            if (respData == null) {
                return null;
            }

            TaskConfig taskConfig;
            try {
                JSONObject resp = new JSONObject(respData);
                taskConfig = new TaskConfig();
                if (!taskConfig.parseJson(resp)) {
                    return null;
                }

                if (taskConfig.code != 0) {
                    return null;
                }

                String authCodes = taskConfig.data.get("authCodes");
                String cosUrl = taskConfig.data.get("cosHost");
                if (((authCodes != null) && (authCodes.length() >= 2)) &&
                        ((cosUrl != null) && (cosUrl.length() >= 2))) {
                    return new CosInfo(cosUrl, authCodes);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * 通过Toast展示本地线程执行结果
         * @param taskResult 任务执行结果对象，错误码和描述
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            // Posted to the main looper because run executes on an executor thread and the toast
            // is built and shown from this runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String toastText = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskResult.errorCode.getKey(), taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), toastText, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * 给游戏上报本地任务的执行结果 （普通管道上报格式）
         */
        private void reportTaskExecuteResult2Game() {
            try {
                // The toast is shown only when the control config enables it; the report below is
                // built either way.
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                // 需要上报给游戏侧执行结果数据的json对象
                JSONObject reportGameObj = new JSONObject();

                // methodInfo 节点
                JSONObject methodInfoObj = new JSONObject();
                // data 节点
                JSONObject dataObj = new JSONObject();

                // 填充内容
                dataObj.put("result", taskExecuteResult.errorCode.getKeyStr());

                // 注意这里的语义表示任务执行成功或者失败
                methodInfoObj.put("data", dataObj);
                // code and data.result carry the same error-code string, with msg holding the
                // description.
                methodInfoObj.put("code", taskExecuteResult.errorCode.getKeyStr());
                methodInfoObj.put("msg", taskExecuteResult.errorDesc);
                methodInfoObj.put("param", LocalTaskParam.generateJsonStr(localParam));

                methodInfoObj.put("cmd", localParam.cmd);

                // Resulting shape:
                // {"localTaskApi":{"data":{"result":code},"code":code,"msg":desc,"param":...,"cmd":cmd}}.
                reportGameObj.put("localTaskApi", methodInfoObj);

                // With a null callback the report is built but not delivered.
                if (customPipeCallback != null) {
                    customPipeCallback.notifySystemInfo(reportGameObj.toString());
                }
            } catch (Exception jsonException) {
                Log.e(TAG, "make report data for game exception!");
            }
        }

        /**
         * 给云控上报本地任务的执行结果
         */
        public void reportTaskExecuteResult2Cloud() {
            try {
                // Copy so the task fields added below do not go into reportData itself.
                HashMap<String, String> reportDataTemp = new HashMap<>(reportData);
                reportDataTemp.put("type", localParam.type);
                reportDataTemp.put("cmd", localParam.cmd);
                reportDataTemp.put("name", localParam.name);
                reportDataTemp.put("param", LocalTaskParam.generateJsonStr(localParam));
                reportDataTemp.put("taskUuid", uuid);
                // invokeCode is always empty here; executeCode and executeResult.result carry the
                // same error-code string.
                reportDataTemp.put("invokeCode", "");
                reportDataTemp.put("executeCode", taskExecuteResult.errorCode.getKeyStr());
                reportDataTemp.put("executeTime", String.valueOf(taskExecuteTime));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", taskExecuteResult.errorCode.getKeyStr());
                reportDataTemp.put("executeResult", jsonObject.toString());
                // The same payload and event name go through both ReportBase paths; any Throwable
                // is caught and only logged at debug level.
                ReportBase.report("localTaskApiTapd", reportDataTemp);
                ReportBase.getInstance().report2SelfServer("localTaskApiTapd", reportDataTemp);
            } catch (Throwable e) {
                LogUtil.d(TAG, "report task execute result exception!");
            }
        }
    }
}
