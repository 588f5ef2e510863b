/*
 * Bridges Android runtime permissions to the Hippy script side and always answers through the
 * promise it is given. checkState and requestPermission cover only two cases: type 1 goes to
 * storage through SavePhotoDelegate, and every other type goes to the microphone through
 * VoiceDelegate. getPermission and setPermission take a numeric string, look it up in
 * systemPermissions (filled by the constructor) and return maps with "code" 0 on success or 1 plus
 * "msg" on failure. When setPermission needs the system dialog, it parks its promise in
 * promiseCache. That promise is settled only when onRequestPermissionsResult is later called with
 * the matching result. Note the two scales: checkState uses 1 for granted, while the map methods
 * use "permission_state" 0 for granted.
 */
package com.tencent.grobot.nb.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.tencent.grobot.photo.SavePhotoDelegate;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.voice.VoiceDelegate;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限管理类
 */

@HippyNativeModule(name = "XYPermissionModule")
public class XYPermissionModule extends HippyNativeModuleBase {
    static final String CLASSNAME = "XYPermissionModule";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code, so results of requests made elsewhere leave promiseCache alone.
     */
    private static final int PERMISSION_CODE = 1001;

    /**
     * Pending setPermission promises keyed by permission name, held until the result arrives. A
     * second request for the same permission replaces the earlier entry.
     */
    private final Map<String, Promise> promiseCache = new HashMap<>();
    /**
     * Maps ids 1 to 26 onto permission names; get returns null for any id outside that range,
     * which the lookups below turn into a "type is invalid" rejection.
     */
    private final SparseArray<String> systemPermissions = new SparseArray<>(26);

    /**
     * The 26 runtime permissions, by group; type n names entry n - 1.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.BODY_SENSORS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Fills the id table from PERMISSIONS with ids one past the array index, so id 3 reads index 2
     * (CAMERA) and id 9 reads index 8 (RECORD_AUDIO).
     */
    public XYPermissionModule(HippyEngineContext context) {
        super(context);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            systemPermissions.put(i + 1, PERMISSIONS[i]);
        }
    }

    /**
     * 检查授权状态
     *
     * @param type 1：相册（存储）授权，其他值：麦克风授权
     * @param promise 查询结果：1 已授权，0 未授权，2 系统版本低于 Android 6.0
     */
    @HippyMethod(name = "checkState")
    public void checkState(int type, Promise promise) {
        // Any type other than 1, including 0 or a negative value, is treated as a microphone
        // query.
        if (type != 1) {
            promise.resolve(this.checkMicrophoneAuth());
        } else {
            promise.resolve(this.checkPhotoAuth());
        }
    }

    /**
     * 请求权限
     *
     * @param type 1：相册（存储）授权，其他值：麦克风授权
     * @param promise 请求结果：1 已发起请求，0 系统版本低于 Android 6.0
     */
    @HippyMethod(name = "requestPermission")
    public void requestPermission(int type, Promise promise) {
        // Same routing as checkState: only type 1 asks for storage and every other value asks for
        // the microphone.
        if (type != 1) {
            requestMicrophoneAuth(promise);
        } else {
            requestPhotoAuth(promise);
        }
    }

    /**
     * 打开应用设置页面
     */
    @HippyMethod(name = "openSetting")
    public void openSetting() {
        // With no host context the call returns without opening anything and without telling the
        // caller.
        Context context = AppContexts.host();
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        String pkgName = context.getPackageName();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Needed because the host context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds a "package:<name>" URI so that the settings screen opens on this app's own
        // details page.
        intent.setData(Uri.fromParts("package", pkgName, null));
        context.startActivity(intent);
    }

    /**
     * 获取app声明的权限列表及授权状态（0：已授权，1：未授权）
     *
     * @param promise 返回权限列表
     */
    @HippyMethod(name = "getAllPermission")
    public void getAllPermission(Promise promise) {
        HippyMap resultMap = new HippyMap();
        Context context = AppContexts.host();
        if (context == null) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "Context is null.");
            promise.reject(resultMap);
            return;
        }
        String pkgName = context.getPackageName();
        try {
            // GET_PERMISSIONS is what fills requestedPermissions and requestedPermissionsFlags,
            // which the loop reads in parallel by index.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            HippyMap permissionMap = new HippyMap();
            for (int i = 0; i < pi.requestedPermissions.length; i++) {
                // requestedPermissionsFlags exists only from API 16, so below that every declared
                // permission is reported as 0 (granted) without being checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Values use the map scale, with 0 for granted and 1 for not granted, the
                    // reverse of checkState; the result looks like {code:0,
                    // permission:{name:state}}.
                    if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        permissionMap.pushInt(pi.requestedPermissions[i], 0);
                    } else {
                        permissionMap.pushInt(pi.requestedPermissions[i], 1);
                    }
                } else {
                    permissionMap.pushInt(pi.requestedPermissions[i], 0);
                }
            }
            resultMap.pushInt("code", 0);
            resultMap.pushMap("permission", permissionMap);
            promise.resolve(resultMap);
        } catch (PackageManager.NameNotFoundException e) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "no app info, package=" + pkgName);
            promise.reject(resultMap);
        }
    }

    /**
     * 读取对应权限的授权状态（包括动态化变更权限）
     *
     * @param type 权限类型
     * @param promise 返回权限状态
     */
    @HippyMethod(name = "getPermission")
    public void getPermission(String type, Promise promise) {
        HippyMap resultMap = new HippyMap();
        Context context = AppContexts.host();
        if (context == null) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "Context is null.");
            promise.reject(resultMap);
            return;
        }
        try {
            // The id arrives as a string, so "3" becomes 3 and maps to CAMERA. "abc" throws and is
            // rejected by the catch below, while "0" or "27" parses but finds no entry.
            int permissionId = Integer.parseInt(type);
            String permission = systemPermissions.get(permissionId);
            if (TextUtils.isEmpty(permission)) {
                resultMap.pushInt("code", 1);
                resultMap.pushString("msg", "type is invalid, type=" + type);
                promise.reject(resultMap);
                return;
            }
            // Compares the live grant state with PERMISSION_GRANTED, so a grant or revocation made
            // in settings since install is reflected here.
            boolean result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            resultMap.pushInt("code", 0);
            resultMap.pushInt("permission_state", result ? 0 : 1);
            promise.resolve(resultMap);
        } catch (NumberFormatException e) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "type is invalid, type=" + type);
            promise.reject(resultMap);
        }
    }

    /**
     * Asks the user for one permission by id. It resolves state 0 if the permission is already
     * granted, or if the host is an Activity below API 23. It resolves state -1 if the host is not
     * an Activity, so no dialog can be shown. Otherwise it shows the system dialog and leaves the
     * promise pending for onRequestPermissionsResult. A bad id is rejected with code 1.
     */
    @HippyMethod(name = "setPermission")
    public void setPermission(String type, Promise promise) {
        HippyMap resultMap = new HippyMap();
        Context context = AppContexts.host();
        if (context == null) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "Context is null.");
            promise.reject(resultMap);
            return;
        }
        try {
            int permissionId = Integer.parseInt(type);
            String permission = systemPermissions.get(permissionId);
            if (!TextUtils.isEmpty(permission)) {
                boolean check = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                if (!check) {
                    // requestPermissions is an Activity method, so a non-Activity host cannot show
                    // the dialog; that case is resolved with state -1 instead of waiting.
                    if (context instanceof Activity) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Activity activity = (Activity) context;
                            // The user's answer comes back later through
                            // onRequestPermissionsResult, keyed by this permission name, so the
                            // promise is stored instead of being settled now.
                            activity.requestPermissions(new String[]{permission}, PERMISSION_CODE);
                            promiseCache.put(permission, promise);
                        } else {
                            // Below API 23 there is no runtime request to make, so this branch
                            // reports state 0 without asking.
                            resultMap.pushInt("code", 0);
                            resultMap.pushInt("permission_state", 0);
                            promise.resolve(resultMap);
                        }
                    } else {
                        resultMap.pushInt("code", 0);
                        resultMap.pushInt("permission_state", -1);
                        promise.resolve(resultMap);
                    }
                } else {
                    resultMap.pushInt("code", 0);
                    resultMap.pushInt("permission_state", 0);
                    promise.resolve(resultMap);
                }
                return;
            } else {
                resultMap.pushInt("code", 1);
                resultMap.pushString("msg", "type is invalid, type=" + type);
                promise.reject(resultMap);
            }
        } catch (NumberFormatException e) {
            resultMap.pushInt("code", 1);
            resultMap.pushString("msg", "type is invalid, type=" + type);
            promise.reject(resultMap);
        }
    }

    /**
     * Returns 1 if VoiceDelegate reports the voice permission, 0 if it does not, and 2 below API
     * 23, where no delegate is created at all.
     */
    public int checkMicrophoneAuth() {
        Context context = AppContexts.host();
        Integer result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            VoiceDelegate voiceDelegate = new VoiceDelegate(context);
            if (voiceDelegate.checkVoicePermission()) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 2;
        }
        return result;
    }


    /**
     * Same 1/0/2 scale as checkMicrophoneAuth, but the delegate is built before the version test,
     * so it is created on every API level.
     */
    public int checkPhotoAuth() {
        Context context = AppContexts.host();
        SavePhotoDelegate savePhotoDelegate = new SavePhotoDelegate(context);
        Integer result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (savePhotoDelegate.checkStoragePermission()) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 2;
        }
        return result;
    }

    /**
     * Resolves 1 as soon as the request is issued, not when the user answers, so the caller must
     * call checkState again to learn the outcome; below API 23 it resolves 0 and requests nothing.
     */
    public void requestPhotoAuth(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = AppContexts.host();
            SavePhotoDelegate savePhotoDelegate = new SavePhotoDelegate(context);
            savePhotoDelegate.requestStoragePermission();
            promise.resolve(1);
            return;
        }
        promise.resolve(0);
    }

    /**
     * Same pattern as requestPhotoAuth: resolves 1 right after asking through VoiceDelegate, and 0
     * below API 23.
     */
    public void requestMicrophoneAuth(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = AppContexts.host();
            VoiceDelegate voiceDelegate = new VoiceDelegate(context);
            voiceDelegate.requestVoicePermission();
            promise.resolve(1);
            return;
        }
        promise.resolve(0);
    }


    /**
     * Settles only single-permission results that carry PERMISSION_CODE. A denial rejects with
     * code 1 rather than resolving state 1. Nothing happens if no promise is pending.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // setPermission always requests exactly one permission, so a result with any other count
        // cannot belong to one of its promises and is skipped.
        if (requestCode == PERMISSION_CODE && permissions.length == 1 && grantResults.length == 1) {
            HippyMap resultMap = new HippyMap();
            // remove both fetches the promise and drops it from the cache, so a repeated result
            // for the same name finds null and settles nothing twice.
            Promise newPromise = promiseCache.remove(permissions[0]);
            if (newPromise != null) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultMap.pushInt("code", 0);
                    resultMap.pushInt("permission_state", 0);
                    newPromise.resolve(resultMap);
                } else {
                    resultMap.pushInt("code", 1);
                    resultMap.pushString("msg", "setPermission failed");
                    newPromise.reject(resultMap);
                }
            }
        }
    }

}
