/*
 * Posts one event as JSON to the configured host under task/report_data, retrying until the server
 * answers with code 0. Each attempt generates a fresh random 32-character key and encrypts the
 * event data with AES under that key. It encrypts the key itself with RSA using the embedded
 * public key and sends both, while the event name, time and SDK tags stay readable. Every failure,
 * whether network, JSON parsing or a non-zero code, is turned into false so that the retry loop
 * decides what happens next.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于通过简单的http的请求直接向服务器后台上报数据
 */
public class SimpleReport {

    /**
     * tryTimes is incremented before each attempt and the loop stops on success or once tryTimes
     * exceeds 10. That gives at most 11 attempts with 5-second sleeps between them (up to about 50
     * seconds), and the calling thread is blocked throughout.
     */
    public static void reportDataRealTime(String eventName, Map<String, String> data) {
        int tryTimes = 0;
        boolean result;
        while (true) {
            ++tryTimes;
            Log.w("TGPA", "simple report try times: " + tryTimes);
            result = tryReportEncryptDataRealTime(eventName, data);
            if (result) {
                break;
            }
            if (tryTimes > 10) {
                break;
            }

            SystemClock.sleep(5000);
        }
        Log.i("TGPA", "simple report over. try total times: " + tryTimes + " , result: " + result);
    }

    /**
     * Sends the same envelope as the encrypted variant but with event_data as a nested JSON object
     * in clear, and without an encrypted_key field.
     */
    private static boolean tryReportDataRealTime(String eventName, Map<String, String> data) {
        try {
            LogUtil.d("TGPA", "event_name: " + eventName + " , event_data: " + data);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventData = new JSONObject(data);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("event_name", eventName);
            jsonObj.put("event_data", eventData);
            jsonObj.put("event_time", format.format(new Date()));
            jsonObj.put("sdk_type", "task");
            jsonObj.put("sdk_tag", "Android");
            jsonObj.put("version_name", "1.3.4.1");
            jsonObj.put("version_code", String.valueOf(134));

            String dataStr = jsonObj.toString();

            String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d("TGPA", "simple report url: " + url + " , event json data: " + dataStr);

            String ret = new HttpUtil().post(url, dataStr);
            LogUtil.i("TGPA", "simple report over. response data: " + ret);
            // A response that is not valid JSON throws here and is caught below, so it counts as a
            // failed attempt.
            JSONObject resp = new JSONObject(ret);

            // Success requires a "code" key equal to 0; a missing key or any other value returns
            // false, and a non-numeric code throws into the catch.
            if (resp.has("code") && resp.getInt("code") == 0) {
                Log.i("TGPA", "simple report success.");
                return true;
            } else {
                Log.w("TGPA", "simple report failed.");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TGPA", "simple report report data exception, ple check!");
            return false;
        }
    }

    /**
     * Draws 32 symbols from a 36-character alphabet with SecureRandom; the resulting string is
     * passed directly as the AES key.
     */
    private static String prepareReportKey(){
        SecureRandom random = new SecureRandom();
        StringBuilder secretSb = new StringBuilder();
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < 32; i++) {
            secretSb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return secretSb.toString();
    }

    private static boolean tryReportEncryptDataRealTime(String eventName, Map<String, String> data) {
        try {
            LogUtil.d("TGPA", "event_name: " + eventName + " , event_data: " + data);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventData = new JSONObject(data);

            // A new key per attempt means each retry sends a different encrypted_key and different
            // ciphertext for the same data.
            String secretKey = prepareReportKey();

            String encryptedSecretKey = RSAUtil.encrypt(secretKey, getPubKey());

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("event_name", eventName);
            jsonObj.put("encrypted_key", encryptedSecretKey);
            // The AES ciphertext is Base64 text of the serialized event map; only the holder of
            // the matching private key can recover secretKey and so read it.
            jsonObj.put("event_data", AESUtil.encryptToBase64(eventData.toString(), secretKey));
            jsonObj.put("event_time", format.format(new Date()));
            jsonObj.put("sdk_type", "task");
            jsonObj.put("sdk_tag", "Android");
            jsonObj.put("version_name", "1.3.4.1");
            jsonObj.put("version_code", String.valueOf(134));

            String dataStr = jsonObj.toString();

            String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d("TGPA", "simple report url: " + url + " , event json data: " + dataStr);

            String ret = new HttpUtil().post(url, dataStr);
            LogUtil.i("TGPA", "simple report over. response data: " + ret);
            JSONObject resp = new JSONObject(ret);

            if (resp.has("code") && resp.getInt("code") == 0) {
                Log.i("TGPA", "simple report success.");
                return true;
            } else {
                Log.w("TGPA", "simple report failed.");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TGPA", "simple report report data exception, ple check!");
            return false;
        }
    }

    /**
     * Returns the Base64 key text that RSAUtil.encrypt uses to wrap each per-attempt secret key.
     */
    private static String getPubKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
    }

}
