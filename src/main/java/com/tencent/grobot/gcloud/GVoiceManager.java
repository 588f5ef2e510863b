/*
 * Wraps a native voice engine behind VoiceManager: each request is a JSON string passed to
 * VoiceEngine, and for synchronous calls the "ErrNo" in the reply is the result code. initVoice
 * must run first, since it registers the app, sets the mode, applies for a message key and fixes
 * the recording file path that startRecord records into. stopRecord ends the recording, and engine
 * results later arrive as strings through OnGVoiceServiceNotify, which posts them to the main
 * thread and dispatches them by name. The handlers report to the static callback that startRecord
 * stored, and isCancel and isVoiceFuncEnabled are static flags shared between these instance
 * methods and the static handlers.
 */
package com.tencent.grobot.gcloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.grobot.common.ToastUtils;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.jni.VoiceEngine;
import com.tencent.grobot.system.Threads;
import com.tencent.grobot.voice.VoiceDelegate;
import com.tencent.grobot.voice.VoiceManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GVoiceManager extends VoiceManager {
    private static final String TAG = "voice.manager";
    private static final String appID = "YOUR_APP_ID";
    private static final String appKey = "YOUR_APP_KEY";

    /**
     * Request body for the engine's Init call, wrapped between commomInPrefix and commonSuffix
     * before sending.
     */
    private String initApi =
            "\"name\":\"Init\"," +
                    "\"args\":{}";
    /**
     * Request body for SetMode with mode 3, sent once during the first initVoice.
     */
    private String modeApi =
            "\"name\":\"SetMode\"," +
                    "\"args\":{" +
                    "\"mode\":3" +
                    "}";
    private static final int GVOICE_TIME_OUT = 10000;
    /**
     * Built once per instance, so the body reads "msTimeout":10000 and is reused for both the
     * first and the repeated key application.
     */
    private String applyApi =
            "\"name\":\"ApplyMessageKey\"," +
                    "\"args\":{" +
                    "\"msTimeout\":" + String.valueOf(GVOICE_TIME_OUT) +
                    "}";

    // 语音识别结果码
    public interface VoiceResult {
        /**
         * Same values as the codes passed to callback.onSpeechToText: 0 when OnStreamSpeechToText
         * succeeds, -1 on any failure path.
         */
        int VOICE_NOT_RECOGNIZED = -1;
        int VOICE_SUCCEED = 0;
    }

    // common json string
    private static final String commomInPrefix = "{\"version\":\"1\",\"type\":\"in\",\"api\":{";
    private static final String commomOutPrefix = "{\"version\":\"1\",\"type\":\"out\",\"api\":{";
    /**
     * A synchronous request is commomInPrefix + body + this suffix, so initApi becomes
     * {"version":"1","type":"in","api":{"name":"Init","args":{}}}.
     */
    private static final String commonSuffix = "}}";

    /**
     * GVoice连接成功，可以开始录音
     */
    private static boolean isVoiceFuncEnabled = false;
    /**
     * Absolute path of recording.dat in the external cache dir; when that dir is null, new
     * File(null, name) resolves against the working directory instead.
     */
    private static String recordingPath;
    private static String downloadPath;
    private static String openID = "";

    private static VoiceEngine voiceEngine;
    /**
     * Static, so the handlers report to whichever callback the latest startRecord call stored,
     * even if startRecord then returned false.
     */
    private static VoiceCallback callback;
    private Context context;
    /**
     * Per instance, while the engine, paths and openID are static, so a second GVoiceManager
     * instance runs the full setup again.
     */
    private boolean hasInit = false;
    /**
     * Set only when StartRecording returned ErrNo 0; stopRecord sends nothing unless it is true.
     */
    private boolean isRecoding = false;
    /**
     * Read and cleared by the notification handler: while true, the next OnSpeechToText or
     * OnStreamSpeechToText result is dropped instead of reaching the callback.
     */
    private static boolean isCancel = false;

    /**
     * A null context returns before anything is stored, leaving later calls without paths or
     * context.
     */
    public void initVoice(Context context, final String openId) {
        if (context == null) {
            return;
        }

        this.context = context;

        TLog.d(TAG, "initVoice");
        // Only the first call sets openID, the engine and the file paths. Later calls re-enable
        // the engine and, while voice is disabled, apply for the message key again, although the
        // context above is still replaced.
        if (!hasInit) {
            hasInit = true;
            if (!TextUtils.isEmpty(openId)) {
                openID = openId;
            } else {
                openID = "" + System.currentTimeMillis();
            }
            voiceEngine = VoiceEngine.getInstance();
            //openID是应用层的唯一Id，可以传UID，如果没有可以传毫秒值
            String setAppInfo = "\"name\":\"SetAppInfo\"," +
                    "\"args\":{" +
                    "\"appID\":\"" + appID + "\"," +
                    "\"appKey\":\"" + appKey + "\"," +
                    "\"openID\":\"" + openID + "\"" +
                    "}";
            // All four calls run even when the engine is absent; each failure shows up as a
            // nonzero or -1 code in the log.
            boolean isGVoiceExist = VoiceEngine.isGVoiceExist();
            int setAppRetcode = GVoiceManager.getRetCode(commomInPrefix + setAppInfo + commonSuffix);
            int initRetcode = GVoiceManager.getRetCode(commomInPrefix + initApi + commonSuffix);
            int modeRetcode = GVoiceManager.getRetCode(commomInPrefix + modeApi + commonSuffix);
            int applyRetcode = GVoiceManager.getRetCode(commomInPrefix + applyApi + commonSuffix);
            TLog.d(TAG, "initVoice isGVoiceExist = " + isGVoiceExist + "  setAppRetCode = " + setAppRetcode + " initRetCode = " + initRetcode + "  modeRetCode = " + modeRetcode + " applyRetCode = " + applyRetcode);
            // Voice is enabled only if every step returned 0; OnApplyMessageKey may later
            // overwrite this flag.
            isVoiceFuncEnabled = (isGVoiceExist && setAppRetcode == 0 && initRetcode == 0 && modeRetcode == 0 && applyRetcode == 0);

            File f = context.getExternalCacheDir();
            if (null != f && !f.exists()) {
                f.mkdirs();
            }
            File recordingFile = new File(f, "recording.dat");
            File downLoadFile = new File(f, "download.dat");
            // 先删除上次可能存在的缓存文件
            if (recordingFile.exists()) {
                recordingFile.delete();
            }
            if (downLoadFile.exists()) {
                downLoadFile.delete();
            }

            // Paths are fixed here once, so startRecord always records into the same file.
            recordingPath = recordingFile.getAbsolutePath();
            downloadPath = downLoadFile.getAbsolutePath();

        } else {
            // Runs only on repeated calls; voiceEngine stays null if the first call never reached
            // the getInstance line.
            if (null != voiceEngine) {
                VoiceEngine.enableGVoice();
                if (!isVoiceFuncEnabled) {
                    int applyRetcode = GVoiceManager.getRetCode(commomInPrefix + applyApi + commonSuffix);
                    TLog.d(TAG, "initVoice reapply applyRetCode = " + applyRetcode);
                }
            }
        }

    }

    /**
     * Returns true only when StartRecording returned ErrNo 0; a missing permission returns false
     * before any engine call.
     */
    public boolean startRecord(VoiceCallback callback) {
        GVoiceManager.callback = callback;

        boolean ret = false;
        //申请录音权限
        if(!isPermissionGranted()) {
            // Once cleared here, the flag only comes back when an OnApplyMessageKey notification
            // reports 12289. A later initVoice call applies for the key again to get one.
            isVoiceFuncEnabled = false;
            return ret;
        }
        TLog.d(TAG, "startRecode callback = " + callback);
        // The path is inserted without JSON escaping, so it is used exactly as initVoice built it.
        String startRecoding =
                "\"name\":\"StartRecording\"," +
                        "\"args\":{" +
                        "\"filePath\":\"" + recordingPath + "\"" +
                        "}";
        int retcode = GVoiceManager.getRetCode(commomInPrefix + startRecoding + commonSuffix);
        ret = (retcode == 0);
        isRecoding = ret;

        return ret;
    }

    /**
     * Uses the context stored by initVoice; on API 23+ a missing permission shows a toast, asks
     * for it and returns false, so the caller must call startRecord again after the user grants
     * it.
     */
    private boolean isPermissionGranted() {
        boolean ret = false;
        VoiceDelegate voiceDelegate = new VoiceDelegate(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = voiceDelegate.checkVoicePermission();
            if (!ret) {
                ToastUtils.getInstance().showTextToast(context, "请开启录音权限后重试", Toast.LENGTH_SHORT);

                voiceDelegate.requestVoicePermission();
            }
        } else {
            // Below API 23 there is no runtime permission, so availability from the delegate
            // decides.
            ret = voiceDelegate.isAvailable();
        }

        return ret;
    }

    /**
     * state 1 means cancel: the recording is stopped and its recognition result is discarded; any
     * other value keeps the result.
     */
    public boolean stopRecord(int state) {
        TLog.d(TAG, "stopRecode code:" + state);

        boolean ret = false;
        // Without an active recording this returns false and sends no request, so a repeated stop
        // is harmless.
        if (isRecoding) {
            // isCancel is set before StopRecording is sent, so a result notified after the stop is
            // already filtered.
            if (state == 1) {
                isCancel = true;
            } else {
                isCancel = false;
            }
            isRecoding = false;
            String stopRecoding =
                    "\"name\":\"StopRecording\"," +
                            "\"args\":{" +
                            "" +
                            "}";

            int retcode = GVoiceManager.getRetCode(commomInPrefix + stopRecoding + commonSuffix);
            ret = (retcode == 0);
        }

        return ret;
    }

    /**
     * Required by VoiceManager; does nothing here because results arrive through
     * OnGVoiceServiceNotify.
     */
    @Override
    public void pollVoice() {
        // unused
    }

    /**
     * Empty text returns without a request; voiceId is optional and added as voiceType only when
     * non-empty.
     */
    public void playVoice(String text, String voiceId) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Built with org.json, unlike the string-concatenated requests, so text is escaped;
        // version is the number 1 here.
        JSONObject request = generateJSON();
        try {
            JSONObject api = new JSONObject();
            JSONObject args = new JSONObject();
            api.put("name", "TextToStreamSpeechStart");
            args.put("text", text);
            if (!TextUtils.isEmpty(voiceId)) {
                args.put("voiceType", voiceId);
            }
            // 10 * 1000 = 10000 ms, the same value as GVOICE_TIME_OUT.
            args.put("nTimeoutMS", 10 * 1000);

            api.put("args", args);
            request.put("api", api);
        } catch (JSONException e) {
            TLog.d(TAG, "playVoice failed," + e);
        }

        String json = request.toString();
        // The return code is only logged; callers get no result from playVoice or stopVoice.
        int ret = GVoiceManager.getRetCode(json);
        TLog.d(TAG, "playVoice, ret=" + ret + ", params=" + json);
    }

    /**
     * Sends TextToStreamSpeechStop with an empty args object in the same envelope as playVoice.
     */
    public void stopVoice() {
        JSONObject request = generateJSON();
        try {
            JSONObject api = new JSONObject();
            api.put("name", "TextToStreamSpeechStop");

            JSONObject args = new JSONObject();
            api.put("args", args);
            request.put("api", api);
        } catch (JSONException e) {
            TLog.d(TAG, "stopVoice failed," + e);
        }
        String json = request.toString();
        int ret = GVoiceManager.getRetCode(json);
        TLog.d(TAG, "stopVoice, ret=" + ret + ", params=" + json);
    }

    /**
     * 获取基础JSON
     */
    private JSONObject generateJSON() {
        // Holds only version and type; callers add the "api" object themselves.
        JSONObject request = new JSONObject();
        try {
            request.put("version", 1);
            request.put("type", "in");
        } catch (JSONException e) {
            TLog.d(TAG, "generateJSON failed," + e);
        }
        return request;
    }

    /**
     * Returns -1 when the reply is empty, is not JSON or lacks api.return.ErrNo; for
     * {"api":{"return":{"ErrNo":0}}} it returns 0.
     */
    public static int getRetCode(String jsonString) {
        TLog.d(TAG, "getRetCode jsonString:" + jsonString);
        String retString = "";
        int retCode = -1;
        try {
            retString = VoiceEngine.handleActionSync(jsonString);
            TLog.d(TAG, "getRetCode retString:" + retString);
            if (!TextUtils.isEmpty(retString)) {
                JSONObject jsonObject = new JSONObject(retString);
                // org.json's getJSONObject throws on a missing key, which the catch below turns
                // into the default -1.
                JSONObject callApi = jsonObject.getJSONObject("api");

                if (callApi != null) {
                    JSONObject retObject = callApi.getJSONObject("return");
                    if (retObject != null) {
                        retCode = retObject.getInt("ErrNo");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retCode;
    }

    /**
     * Reflects the latest outcome from initVoice, startRecord's permission check or
     * OnApplyMessageKey.
     */
    @Override
    public boolean isVoiceEnabled() {
        return isVoiceFuncEnabled;
    }

    /**
     * Sends UploadRecordedFile asynchronously and reads no reply; nothing happens if initVoice
     * never set voiceEngine.
     */
    private static void uploadRecordedFile(String voicePath) {
        TLog.d(TAG, "uploadRecordedFile voicePath :" + voicePath);
        if (voiceEngine != null) {
            String uploadRecodedFile =
                    "\"name\":\"UploadRecordedFile\"," +
                            "\"args\":{" +
                            "\"filePath\":\"" + voicePath + "\"," +
                            "\"msTimeout\":" + GVOICE_TIME_OUT +
                            "}";

            VoiceEngine.handleActionAsync(commomInPrefix + uploadRecodedFile + commonSuffix);
        }
    }

    /**
     * Static entry point for engine notifications; parsing happens inside the posted Runnable, so
     * handlers and the callback run on the main thread about 20 ms later.
     */
    public static void OnGVoiceServiceNotify(final String retString) {
        TLog.d(TAG, "OnGVoiceServiceNotify retString :" + retString);

        Threads.mainThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = "";
                    JSONObject retInfo;
                    JSONObject jsonObject = new JSONObject(retString);
                    JSONObject callApi = jsonObject.getJSONObject("api");
                    if (callApi != null) {
                        name = callApi.getString("name");
                        retInfo = callApi.getJSONObject("return");
                        if (!TextUtils.isEmpty(name)) {
                            // Unknown names fall through silently; parse errors are printed and no
                            // handler runs.
                            if (name.equals("OnSpeechToText")) {
                                //录音被取消时丢弃本次识别结果
                                if(!isCancel) {
                                    OnSpeechToText(retInfo);
                                } else {
                                    isCancel = false;
                                }
                            } else if (name.equals("OnApplyMessageKey")) {
                                OnApplyMessageKey(retInfo);
                            } else if (name.equals("OnUploadFile")) {
                                OnUploadFile(retInfo);
                            } else if (name.equals("OnStreamSpeechToText")) {
                                if(!isCancel) {
                                    OnStreamSpeechToText(retInfo);
                                } else {
                                    isCancel = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 20);

    }

    /**
     * Reads code and result; if "result" is missing after "code" was read, the callback still gets
     * the code with empty text, because it is called in finally.
     */
    private static void OnSpeechToText(JSONObject retInfo) {
        TLog.d(TAG, "OnSpeechToText ");

        int code = -1;
        String strText = "";
        try {
            if (retInfo != null) {
                code = retInfo.getInt("code");
                strText = retInfo.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TLog.d(TAG, "onSpeechToText retString :" + code + ",result:" + strText);
            if (null != callback) {
                callback.onSpeechToText(code, strText);
            }
        }
    }

    /**
     * Any code other than 12289, including the default -1 when parsing fails, disables voice.
     */
    private static void OnApplyMessageKey(JSONObject retInfo) {
        TLog.d(TAG, "OnApplyMessageKey ");
        int completeCode = -1;
        boolean isSucceed = false;
        try {
            if (retInfo != null) {
                completeCode = retInfo.getInt("code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TLog.d(TAG, "OnApplyMessageKey completeCode :" + completeCode);
            // 12289：申请消息密钥成功
            if (completeCode == 12289) {
                isSucceed = true;
            }
            TLog.d(TAG, "OnApplyMessageKey isSucceed:" + isSucceed);
            isVoiceFuncEnabled = isSucceed;
        }
    }

    /**
     * On success it starts recognition of the uploaded file; every failure, including a parse
     * failure, reports (-1, "") to the callback.
     */
    private static void OnUploadFile(JSONObject retInfo) {
        TLog.d(TAG, "OnUploadFile ");
        int completeCode = -1;
        String filePath = "";
        String fileID = "";
        try {
            if (retInfo != null) {
                completeCode = retInfo.getInt("code");
                filePath = retInfo.getString("filePath");
                fileID = retInfo.getString("fileID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TLog.d(TAG, "OnUploadFile completeCode :" + completeCode + ",filePath:" + filePath + ",fileID :" + fileID);
            // 12293：文件上传成功
            if (completeCode == 12293) {
                TLog.d(TAG, "speechToText fileId :" + fileID);
                String speechToText =
                        "\"name\":\"SpeechToText\"," +
                                "\"args\":{" +
                                "\"fileID\":\"" + fileID + "\"," +
                                "\"msTimeout\":" + GVOICE_TIME_OUT + "" +
                                "}";
                // Only a nonzero synchronous code reports failure here; on 0 no callback is made
                // in this method, and text can reach the callback only through the OnSpeechToText
                // branch.
                int retCode = GVoiceManager.getRetCode(commomInPrefix + speechToText + commonSuffix);
                if (retCode != 0) {
                    if (null != callback) {
                        callback.onSpeechToText(-1, "");
                    }
                }
            } else {
                if (null != callback) {
                    callback.onSpeechToText(-1, "");
                }
            }
        }
    }

    /**
     * All three keys are read in order, so a missing filePath leaves result empty even when code
     * was already read.
     */
    private static void OnStreamSpeechToText(JSONObject retInfo) {
        TLog.d(TAG, "OnStreamSpeechToText ");
        int completeCode = -1;
        String filePath = "";
        String result = "";
        try {
            if (retInfo != null) {
                completeCode = retInfo.getInt("code");
                filePath = retInfo.getString("filePath");
                result = retInfo.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TLog.d(TAG, "OnStreamSpeechToText OnStreamSpeechToText :" + completeCode + ",voicePath:" + filePath + ",result :" + result);
            // 20481：流式语音识别成功
            if (completeCode == 20481) {
                // Example: code 20481 with filePath missing still calls onSpeechToText(0, "")
                // because result keeps its default.
                TLog.d(TAG, "OnStreamSpeechToText OnStreamSpeechToText : callback = " + callback);
                if (null != callback) {
                    callback.onSpeechToText(0, result);
                }
            } else {
                // Any other code, or -1 after a parse failure before "code", reports (-1, "").
                if (null != callback) {
                    callback.onSpeechToText(-1, "");
                }
            }
        }
    }
}
