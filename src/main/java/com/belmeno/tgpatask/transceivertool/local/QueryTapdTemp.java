/*
 * Runs a local task that asks the configured host's "task/query_tapd_template" endpoint for
 * template data and gives the outcome to the game's callback. exceuteLocalTask checks the
 * parameters, builds the URL, hands an AsyncTask to the cached executor and returns SUCCESS
 * straight away, so the real result only arrives later through the callback. The worker encrypts
 * the request with a fresh random key that is itself RSA-encrypted with an embedded public key,
 * and it tries the request up to three times. Its finally block always builds one JSON reply under
 * "localTaskApi" from the stored result and the last response body, and it can also show a toast.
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
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTapdTemp implements ILocalTask
{
    @Override
    public int exceuteLocalTask(LocalTaskParam localParam, final String uriString, final VmpCallback customPipeCallback)
    {
        // Any non-SUCCESS code from the check is returned at once and nothing is queued.
        int checkRet = checkParam(localParam.param);
        if (checkRet != ErrorCode.SUCCESS.getKey())
        {
            return checkRet;
        }

        String token = TransceiverManager.getInstance().getBaseConfig().getHost();
        final String urlPath = String.format("https://%s/%s", token, "task/query_tapd_template");

        // 异步查询tapd模板
        AsyncTask tapdTempAsynTask = new AsyncTask(urlPath, localParam, uriString, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(tapdTempAsynTask);

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> params)
    {
        if (TransceiverManager.getInstance().getAppContext() == null)
        {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Only the presence of testerName is checked, and a missing one returns the same code as a
        // missing app context.
        if (params.get("testerName") == null)
        {
            LogUtil.e("TGPA", "param field is not matched! ple check testerName!");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 调用ASYN进行云控网络请求
     */
    private static class AsyncTask implements Runnable
    {
        private String urlPath;
        private LocalTaskParam localParam;
        private String uuid;
        private VmpCallback customPipeCallback;
        private long taskExecuteTime = 0;
        /**
         * The same map is reused by every attempt; both keys are overwritten each time with a new
         * key and new ciphertext.
         */
        private HashMap<String, String> paramEncrypt = new HashMap<String, String>();
        /**
         * This holds the body from the last attempt and is read again by
         * reportTaskExecuteResult2Game to pull out the template list.
         */
        private String responseData;
        /**
         * This is set by run, or by tryGetCosInfo when building the request fails; the finally
         * block and the report read it.
         */
        private LocalTaskResult taskExecuteResult;

        /**
         * 任务的构造函数
         *
         * @param urlPath            目标URL地址
         * @param localParam         云控平台下发的参数
         * @param uuid               uuid
         * @param customPipeCallback 回调方法
         */
        public AsyncTask(String urlPath, LocalTaskParam localParam, String uuid, VmpCallback customPipeCallback)
        {
            this.urlPath = urlPath;
            this.localParam = localParam;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        /**
         * 异步处理task请求任务
         */
        @Override
        public void run()
        {
            long startTime = System.currentTimeMillis();
            try
            {
                // 获取tapd模板信息
                LocalTaskResult ret = getTempsFromCos();
                // ret is never null, because getTempsFromCos either returns a result or throws.
                if (ret.errorCode != ErrorCode.SUCCESS)
                {
                    taskExecuteResult = ret;
                } else
                {
                    LogUtil.d("TGPA", "pass parameters to cos success!");
                    taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd template query task successfully!");
                }
            } catch (Exception e)
            {
                // Exceptions that escape the retry loop end up here, for example from
                // refreshNetworkInfo or a non-numeric "code" in parseResponse.
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally
            {
                try
                {
                    // 保证执行后会上报任务状态、日志等相关信息
                    taskExecuteTime = System.currentTimeMillis() - startTime;
                    LogUtil.d("TGPA", "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d("TGPA", "execute task for tapd finished! total time: " + taskExecuteTime);
                    // 将任务结果回调给游戏
                    reportTaskExecuteResult2Game();
                } catch (Exception e)
                {
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * 获取cos上的模板信息
         *
         * @return ErrorCode.SUCCESS为成功 其他为异常
         */

        private LocalTaskResult getTempsFromCos() throws JSONException
        {
            // 刷新网络信息
            TransceiverManager.getInstance().refreshNetworkInfo();

            // 重试3次网络请求
            for (int retryCount = 0; retryCount < 3; retryCount++)
            {
                // The body is reset so that a failed attempt cannot reuse the body from an earlier
                // one.
                responseData = null;
                try
                {
                    // 从cos获取信息
                    responseData = tryGetCosInfo();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (responseData != null)
                {
                    // A body whose code is not SUCCESS counts as a failed attempt; after three
                    // failures the method returns FAILED.
                    if (parseResponse())
                    {
                        LogUtil.i("TGPA", String.format("remote server response: %s", responseData));
                        return new LocalTaskResult(ErrorCode.SUCCESS, "Request cos succeed!");
                    }
                    LogUtil.d("TGPA", String.format("remote server response: %s", responseData));
                } else
                {
                    LogUtil.d("TGPA", "get tapd cos token response null! times:" + (retryCount + 1));
                }

            }
            // 重试还是失败的话则退出并进行状态上报
            return new LocalTaskResult(ErrorCode.FAILED, "Request cos failed!");
        }

        /**
         * 解析响应数据
         *
         * @return 响应中的code为成功时返回true
         */

        private boolean parseResponse()
        {
            LogUtil.i("TGPA", String.format("remote server response: %s", responseData));
            try
            {
                JSONObject respJson = new JSONObject(responseData);
                // The code is read as a string and parsed to an int; a non-numeric value throws
                // NumberFormatException, which this catch does not handle.
                int responseCode = Integer.parseInt(respJson.getString("code"));
                return ErrorCode.SUCCESS.getKey() == responseCode;
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return false;

        }

        /**
         * 传参至cos回调函数并尝试获取TAPD模板的实现内容
         *
         * @return 服务端响应，生成请求数据失败时为null
         */
        private String tryGetCosInfo() throws Exception
        {
            // The param map becomes a JSON object; jsonparam is then put into jsondata as a
            // string, so the server gets "param" as a JSON text, not as a nested object.
            JSONObject param = new JSONObject(localParam.param);
            JSONObject jsonparam = new JSONObject();

            jsonparam.put("param", param);
            jsonparam.put("cmd", localParam.cmd);
            jsonparam.put("type", localParam.type);
            jsonparam.put("name", localParam.name);

            JSONObject jsondata = new JSONObject();

            jsondata.put("appid", AppUtil.getGamePackageName());
            jsondata.put("param", jsonparam.toString());

            // 生成32位随机AES密钥
            String asecretKey = prepareReportKey();

            // 使用RSA公钥加密AES密钥
            String encryptedKey = RSAUtil.encrypt(asecretKey, getPubKey());

            // 使用AES密钥加密数据
            String encryptedData = AESUtil.encryptToBase64(jsondata.toString(), asecretKey);

            // 准备加密数据
            paramEncrypt.put("encrypted_key", encryptedKey);
            paramEncrypt.put("event_data", encryptedData);

            // When building the request fails, the result set here is later replaced by the FAILED
            // result in run, because a null return only counts as one failed attempt.
            String requestData = new CustomPipeReq(paramEncrypt).generatePostParam();
            if (null == requestData)
            {
                LogUtil.e("TGPA", "generate requestData failed");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i("TGPA", String.format("request remote server Data: %s", requestData));

            // 使用Http
            HttpUtil httpUtil = new HttpUtil();
            //设置连接超时，单位（ms）
            httpUtil.setmConnectTimeout(1000);
            //设置读取超时，单位（ms）
            httpUtil.setmReadTimeout(3000);

            // Each attempt allows 1 s to connect and 3 s to read.
            return httpUtil.post(urlPath, requestData);


        }

        /**
         * 生成32位随机密钥
         *
         * @return 随机密钥
         */
        private static String prepareReportKey()
        {
            // 32 symbols drawn by SecureRandom from a 36-character alphabet give about 165 bits of
            // randomness (32 × log2 36).
            String codeBook = "0123456789abcdefghijklmnopqrstuvwxyz";
            SecureRandom random = new SecureRandom();

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 32; i++)
            {
                builder.append(codeBook.charAt(random.nextInt(codeBook.length())));
            }

            return builder.toString();
        }

        /**
         * 以气泡通知的形式展示任务执行结果
         *
         * @param taskExecuteResult 任务执行结果
         */
        private void showTaskExecuteResultByToast(final LocalTaskResult taskExecuteResult)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Locale.ENGLISH keeps the %d number in ASCII digits whatever the device
                    // locale is.
                    String showMsg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskExecuteResult.errorCode.getKey(), taskExecuteResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), showMsg, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * 上报任务执行结果
         */
        private void reportTaskExecuteResult2Game()
        {
            try
            {
                // 是否上报气泡通知
                boolean isToast = TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable();
                // The toast is optional and is shown alongside the callback, not in place of it.
                if (isToast)
                {
                    // 需要放在主线程中显示
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                JSONObject jsonDataApi = new JSONObject();
                JSONObject jsonDataContent = new JSONObject();
                JSONObject jsonData = new JSONObject();

                // The error code key string appears twice, as data.result and as code.
                jsonDataContent.put("result", taskExecuteResult.errorCode.getKeyStr());
                jsonData.put("data", jsonDataContent);
                jsonData.put("code", taskExecuteResult.errorCode.getKeyStr());
                jsonData.put("msg", taskExecuteResult.errorDesc);
                // If every attempt failed, responseData is null, and a failed answer may lack "data":
                // the game then gets an empty template list with the failure code.
                JSONArray tempArray;
                try
                {
                    JSONObject respJson = new JSONObject(responseData == null ? "{}" : responseData);
                    // optString returns the "data" value as text and it is parsed again as an
                    // array; a value that is not an array throws here and becomes an empty list.
                    tempArray = new JSONArray(respJson.optString("data", "[]"));
                } catch (JSONException e)
                {
                    tempArray = new JSONArray();
                }
                jsonData.put("param", tempArray);
                jsonData.put("cmd", localParam.cmd);
                jsonDataApi.put("localTaskApi", jsonData);

                Log.i("TGPA", "reportTaskExecuteResult2Game jsonData:" + jsonDataApi);

                // Without a callback the reply is only logged.
                if (customPipeCallback != null)
                {
                    customPipeCallback.notifySystemInfo(jsonDataApi.toString());
                }
            } catch (Exception e)
            {
                Log.e("TGPA", "make report data for game exception!");
            }
        }

        /**
         * RSA公钥
         *
         * @return RSA公钥
         */
        private static String getPubKey()
        {
            // The base64 public key is handed to RSAUtil.encrypt, so only the holder of the
            // matching private key can recover each request's AES key.
            return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
        }

    }
}
