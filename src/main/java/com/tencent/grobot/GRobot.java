/*
 * Static facade the host calls to show, preload, configure, query and close the robot UI. Each
 * method hands its arguments straight to XYBusiness, GCloudBusiness, PreloadBusiness,
 * XYBaseBusiness, JNIManager or AppContexts. The private constructor throws, so only the static
 * methods are usable.
 */
package com.tencent.grobot;

import android.app.Activity;

import com.tencent.grobot.biz.gcloud.GCloudBusiness;
import com.tencent.grobot.biz.preload.PreloadBusiness;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBusiness;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.system.AppContexts;

public class GRobot {
	private GRobot() {
        throw new UnsupportedOperationException("Can not create an object.");
    }
	
    public static void showNativeView(String laucherPadding) {
        XYBusiness.show(laucherPadding);
    }

    /**
     * 启动接口
     *
     * @param launcherType, 启动方式
     * @param placeholder, 机器人默认显示的placeholder
     * @param offsetY  相对屏幕高度的偏移
     * @param keyCode  键码
     */
    public static void showNativeView(int launcherType, String placeholder, String offsetY, String keyCode) {
        GCloudBusiness.show(launcherType, placeholder, offsetY, keyCode);
    }
    
    /**
     * 全局通知, 将通知事件和通知数据带入NB内部
     * @param event
     * @param args
     */
    public static void onGlobalCallback(int event, String args) {
        // A null args becomes the empty string before crossing into native code, so globalCallback
        // never receives null from here.
        if (args == null) args = "";
        JNIManager.globalCallback(event, args);
    }
    
    /**
     * 预加载;
     * @param dirveId
     */
    public static void init(String dirveId) {
        XYBusiness.preload(dirveId);
    }
    
    public static void preload() {
        PreloadBusiness.preload();
    }

    /**
     * 设置配置相关参数
     * @param params, 参数字符串
     */
    public static void setConfigStr(String params) {
        XYBusiness.setConfigStr(params);
    }
    
    /**
     * 和机器人交互
     * @param args
     */
    public static void onAsk(String args) {
        XYBusiness.onAsk(args);
    }
    
    // 关闭机器人界面
	public static void closeNativeView() {
        // closeNativeView and closeGCloudView both call XYBaseBusiness.close(), so the two close
        // the same way.
        XYBaseBusiness.close();
	};

    // 关闭云游戏机器人界面
    public static void closeGCloudView() {
        XYBaseBusiness.close();
    }
	
    // 语音识别结果
    public static void OnSpeechToText(String originSTT, int code) {
        XYBusiness.onSpeechToText(originSTT, code);
    }
    
    public static boolean isShowing() {
        return XYBusiness.isShowing();
    }
    
    public static void setActivity(Activity activity) {
        // Stores the host activity under key 0 in AppContexts, separate from the key 2 that
        // CoreActivity uses for itself.
        AppContexts.put(0, activity);
    }


}
