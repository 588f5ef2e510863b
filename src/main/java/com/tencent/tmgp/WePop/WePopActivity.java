/*
 * Main Android activity for a Unity game. It forwards lifecycle callbacks to GCloudAppLifecycle
 * and starts several SDKs in onCreate. Its public helpers wrap platform services such as the
 * clipboard, push tags, permissions, vibration, disk and screen data, and report back to the game
 * through UnitySendMessage to named game objects. Photos move through a chain of activity results:
 * TakePhoto, then onActivityResult, then startPhotoZoom, then onActivityResult again, then
 * SaveBitmap, and finally a message to Unity. The logging methods share one file stream and lock,
 * so _OpenLogFile must run before _Log can write to disk. Permission outcomes saved in
 * onRequestPermissionsResult feed CheckPermission and the 48-hour check.
 */
package com.tencent.tmgp.WePop;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gamelibrary.GApplication;
import com.tencent.gamelibrary.RawInputThread;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.msdk.adapter.MsdkActivity;
import com.tencent.msdk.dns.HttpDnsCache;
import com.tencent.msdk.dns.MSDKDnsResolver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import tmsdk.common.KcSdkManager;

/**
 * Most lifecycle overrides call the superclass first and then forward the same event to
 * GCloudAppLifecycle.Instance. onStop is the exception: it flushes the log before calling super.
 */
public class WePopActivity extends MsdkActivity
{
	/**
	 * A fixed name, so each saved photo overwrites the previous one in the same directory.
	 */
	public static final String FILE_NAME = "image.png";
	public static final String MAINTAG = "WePopMainActivity";
	
	/**
	 * The open log file, or null when none is open. While it is null, _Log only records lines in
	 * memory.
	 */
	FileOutputStream mfileOutStream;
	FileWriter mLogStream;
	LocationManager lm;
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * These request codes also serve as TakePhoto's type argument. NONE is 0, the same value as
	 * Activity.RESULT_CANCELED, and onActivityResult compares resultCode against it.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果

	/**
	 * These are static, so the values TakePhoto sets stay in place until the next call.
	 * startPhotoZoom reads the size and SaveBitmap reads the percent.
	 */
	private static int mImageWidth = 100;
	private static int mImageHeight = 100;
	private static int mPercent = 100;//压缩率
	/**
	 * The content URI of temp.jpg that is handed to the camera. onActivityResult passes it to the
	 * crop for PHOTOHRAPH, because the camera writes to that file.
	 */
	Uri imageUri;
	private static boolean bUseUri = true;
    Context mContext;
    /**
     * Kept only so _CloseLogFile can log which file it closes.
     */
    String mLogPath;

    static {  
	       // Runs once when the class loads, before any instance exists, so the native libraries
	       // are ready before onCreate starts the SDKs.
	       System.loadLibrary("HPatch");
	       loadPluginByReflection("TDataMaster");
	       loadPluginByReflection("gcloud");
	       loadPluginByReflection("MSDKSystem");
	       loadPluginByReflection("MsdkAdapter");
	    } 

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

		// Runs in attachBaseContext, which comes before onCreate, so automatic push setup is
		// disabled before the explicit registerPush call in onCreate.
		XGPushConfig.setAutoInit(false);
	}

	/**
	 * Stays null until onCreate creates it, so SetTouchListener does nothing before then.
	 */
	CustomTouchListener mTouchListener = null;
	/**
	 * Replaces the callback on the existing listener and then calls SetQueueObject. A null
	 * listener is passed through as it is.
	 */
	public void SetTouchListener(TouchListener listener)
	{
        if(mTouchListener != null)
        {
            mTouchListener.listener = listener;
            mTouchListener.SetQueueObject();
        }
	}

	/**
	 * Used only by GCloudSDKRequestDynamicPermissions. onRequestPermissionsResult logs success
	 * only for request code 10.
	 */
	private final int PermissionRequestCode = 100;
	/**
	 * Registered on the application context in onCreate and unregistered from the same context in
	 * onDestroy. Setting it back to null there prevents a second unregister.
	 */
	private HttpDnsCache.ConnectivityChangeReceiver mConnectivityReceiver = null;

	/**
	 * Skips null entries and permissions that are already granted, then asks for the rest in a
	 * single system dialog. For example, with CAMERA granted and RECORD_AUDIO denied, only
	 * RECORD_AUDIO is requested. If nothing is left, no dialog appears.
	 */
	private void RequestPermission(Activity activity, List<String> permissionsRequired, int requestCode) {
		if (activity == null || permissionsRequired == null) {
			return;
		}

		List<String> needRequestPermissionList = new ArrayList<>();
		for (int i = 0; i < permissionsRequired.size(); i++) {
			String permission = permissionsRequired.get(i);
			if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissionList.add(permission);
			}
		}
		if (needRequestPermissionList.size() > 0) {
			ActivityCompat.requestPermissions(activity, needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), requestCode);
		}
	}

	private void GCloudSDKRequestDynamicPermissions() {
		List<String> permissionsRequired = new ArrayList<>();
		RequestPermission(this, permissionsRequired, PermissionRequestCode);
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Observers are added by class name before GCloudAppLifecycle.onCreate below, so every one
		// of them receives the create event.
		GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
		GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
		GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");
		
		GCloudSDKRequestDynamicPermissions();
		GCloudAppLifecycle.Instance.onCreate(this, bundle);
		
		// Initialize Android Asset Manager
        HPatchHelper.SetAssetManager(getAssets());
        
		//gcloud voice
	    GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);
	    
	    //dns sdk
	    com.tencent.msdk.dns.MSDKDnsResolver.getInstance().init(getApplicationContext(), "YOUR_DNS_APP_ID", true, 1000);
	    
	    // Keeps the HttpDns cache informed of network changes. It must be the same instance that
	    // onDestroy unregisters.
	    mConnectivityReceiver = new HttpDnsCache.ConnectivityChangeReceiver();
	    getApplicationContext().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		mTouchListener = new CustomTouchListener();
		// The listener is attached now, and SetTouchListener later puts the game's callback into
		// it.
		mUnityPlayer.setOnTouchListener(mTouchListener);

		Log.i(MAINTAG, "ApolloTest onCreate");

		//xg
		XGPushConfig.enableDebug(this, true);

		XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MIPUSH_APP_ID");
		XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MIPUSH_APP_KEY");

		XGPushConfig.setMzPushAppId(this, "YOUR_MZPUSH_APP_ID");
		XGPushConfig.setMzPushAppKey(this, "YOUR_MZPUSH_APP_KEY");

		XGPushConfig.setOppoPushAppId(getApplicationContext(),"YOUR_OPPOPUSH_APP_ID");
		XGPushConfig.setOppoPushAppKey(getApplicationContext(),"YOUR_OPPOPUSH_APP_KEY");

		XGPushConfig.enableOtherPush(getApplicationContext(), true);

		Log.i("tag.tpush.MSG","+++XGPushManager.registerPush called");
		// The registration result is only logged; neither callback changes any state.
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				Log.i("tag.tpush.MSG","+++ register push sucess. token:" + data);
			}
			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.i("tag.tpush.MSG","+++ register push fail. token:" + data
						+ ", errCode:" + errCode + ", msg:" + msg);
			}
		});
		
		//simulator
		GApplication app = new GApplication(getApplicationContext());
		// Stored so GetSimulatorType can report it later.
		mSimulatorType = app.getResult(); 
        Log.i(MAINTAG, "GApplication  " + mSimulatorType);
		// Only a positive result starts the raw input thread, which sends messages to
		// SimulatorMgr.OnRecMsg. Zero or a negative value leaves it off.
		if(mSimulatorType > 0)
		{
			app.init();
			RawInputThread.Start();
			RawInputThread.SetRecvCallBack("SimulatorMgr","OnRecMsg");
		} 
		// The result is kept in KcSdkInited, and GetKingCardState retries the setup if it failed
		// here.
		InitKingCardSdk();
		
		// Initialize WePopCppHelper
		WePopCppHelper.SetAssets(getAssets());
		
		// The launch intent's URL is handled the same way as one that arrives later through
		// onNewIntent.
		handleIntent(getIntent());
		
		//异形全面屏全屏配置
		SetFullScreenOnAndroidP();

		//针对OOM的崩溃捕获dump
		OutOfMemoryDumper.initialize();

		Log.i(MAINTAG, "SetFullScreenOnAndroidP");
	}

	/**
	 * Looks up PluginUtils.loadLibrary by reflection, so the code runs without a compile-time link
	 * to that class. Because the method is static, invoke ignores the Class object passed as its
	 * receiver. Any Exception from the lookup or the call prints a stack trace and falls back to
	 * System.loadLibrary. That fallback catches Exception only, so an UnsatisfiedLinkError, which
	 * is an Error, leaves this method.
	 */
	public static void loadPluginByReflection(String pluginName) {
		try {
			Class cls = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
			Method mLoadLibrary = cls.getDeclaredMethod("loadLibrary",String.class);
			mLoadLibrary.invoke(cls,pluginName);

		} catch (Exception e){
			e.printStackTrace();
			try {
				System.loadLibrary(pluginName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
	
	@Override
    public void onStart()
	{
        super.onStart();
		GCloudAppLifecycle.Instance.onStart();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		GCloudAppLifecycle.Instance.onResume();

        // Reads the size after the next layout pass, because the view is measured only when the
        // posted task runs.
        CheckAndResetScreenResolution();
		getWindow().getDecorView().requestLayout();
		Log.i(MAINTAG,"resume now");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		GCloudAppLifecycle.Instance.onPause();
	}

	@Override
	public void onRestart()
	{
	    super.onRestart();
		GCloudAppLifecycle.Instance.onRestart();	
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Unlike onResume, this reads the real display metrics right away instead of waiting for
        // layout.
        SendScreenResolutionChange();
        getWindow().getDecorView().requestLayout();
		Log.i(MAINTAG,"onConfigurationChanged now");

		// screenWidthDp and screenHeightDp exist only from API 13.
		if (android.os.Build.VERSION.SDK_INT >= 13)
		{
			Log.i(MAINTAG,"NewConfig | Width:" + newConfig.screenWidthDp + " | Height:" + newConfig.screenHeightDp);
		}

    }
	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{   
        Log.i(MAINTAG,"resultCode:"+Integer.toString(resultCode));

		super.onActivityResult(requestCode, resultCode, data);
		GCloudAppLifecycle.Instance.onActivityResult(requestCode,resultCode,data);
		// A cancelled pick, capture or crop stops here, and so does any result equal to 0.
		if (resultCode == NONE)
		{
			return;
		}
		
		// A picked or taken photo goes on to the crop. Its result is saved as FILE_NAME, and Unity
		// receives just the file name and must resolve it against getDiskFileDir().
		if (requestCode == PHOTOZOOM && data != null)
		{
			// A gallery pick returns the chosen image's URI in data, while the camera result uses
			// the stored imageUri instead.
			startPhotoZoom(data.getData());
		}
		else if (requestCode == PHOTOHRAPH)
		{
			startPhotoZoom(imageUri);
		}
		// This is a separate if, but a request code can match only one of the branches, so no
		// result is handled twice.
		if (requestCode == PHOTORESOULT)
		{
			if (data == null)
			{
				return;
			}

			else {
				// The crop returns its bitmap in the "data" extra because startPhotoZoom sets
				// return-data.
				SaveBitmap((Bitmap) data.getParcelableExtra("data"));
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
		}
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(MAINTAG,"onNewIntent");
		super.onNewIntent(intent);
		GCloudAppLifecycle.Instance.onNewIntent(intent);
		
        handleIntent(intent);
    }
	
	/**
	 * Skips intents marked FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so reopening the app from recents
	 * does not send the old URL again. Otherwise any data URL goes unchanged to
	 * _GameRoot.OnOpenWithUrlScheme.
	 */
	private void handleIntent(Intent intent) {
		int flags = intent.getFlags();
		Log.i(MAINTAG,"WePopScheme Flag: " + flags
			+ " HISTORY " + Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
		{
			Log.i(MAINTAG,"WePopScheme Ready");
			String url = intent.getDataString();
			if(url == null)
			{
				Log.i(MAINTAG,"WePopScheme URL is null ");
			}
			else
			{
				Log.i(MAINTAG,"WePopScheme Get URL " + url);
				UnityPlayer.UnitySendMessage("_GameRoot", "OnOpenWithUrlScheme", url);
			}
		}
	}
	
	
	
	
	@Override
	protected void onStop()
	{
		// Flushes before super so buffered log bytes reach the disk when the app goes to the
		// background. The stream stays open.
		_Flush();
		super.onStop();
		GCloudAppLifecycle.Instance.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The receiver exists only if onCreate got far enough to register it.
		if (mConnectivityReceiver != null) {
			getApplicationContext().unregisterReceiver(mConnectivityReceiver);
			mConnectivityReceiver = null;
		}

		GCloudAppLifecycle.Instance.onDestroy();
	}


    /**
     * Holds the last LogSize lines passed to _Log, oldest first. Access is locked on the queue
     * itself, so it is separate from the activity lock that the file methods use.
     */
    Queue<String> mLatestLogs = new LinkedList<String>();
    int LogSize = 50;
	/**
	 * Holds the last KeyDataSize entries from _RecrodKeyData and uses the same queue-lock rule.
	 */
	Queue<String> mKeyDataLogs = new LinkedList<String>();
	int KeyDataSize = 50;
	/**
	 * Only data is queued. Adding the 51st entry drops the oldest one, so at most KeyDataSize
	 * entries remain.
	 */
	void _RecrodKeyData(int cmd,String data)
	{
		synchronized(mKeyDataLogs)
		{
			mKeyDataLogs.offer(data);
			if(mKeyDataLogs.size() > KeyDataSize)
			{
				mKeyDataLogs.poll();
			}
		}
	}
	
	/**
	 * Empties the queue. Entries are joined with no separator and one newline is added at the end.
	 * For example, queued "a" and "b" give "ab\n", and a second call straight after returns just
	 * "\n".
	 */
	String GetKeyDataLogs()
	{
		StringBuffer sb = new StringBuffer();
		synchronized(mKeyDataLogs)
		{
			while(mKeyDataLogs.size()>0)
			{
				sb.append(mKeyDataLogs.poll());
			}
			sb.append("\n");
		}
		return sb.toString();
	}
    
    /**
     * Opens the file in append mode, so reopening the same path keeps its earlier content. It also
     * allocates the shared encryption buffer at the current encryByteLen. This method and the
     * other synchronized log methods share the activity's lock, so open, write, flush and close
     * never interleave.
     */
    synchronized void _OpenLogFile(String path)
    {
    	Log.d("logSys","_OpenLogFile: "+path);	
    	mLogPath = path;
    	try
		{
			mfileOutStream = new FileOutputStream(path,true);

			encryBytes = new byte[encryByteLen];

		}
		catch(IOException e)
		{
			Log.e("logSys","_OpenLogFile Error: "+e.getMessage());	
		}
    }
    
    void _SetLogCacheSize(int size)
    {
    }

    void _UpLoadException(String GUID )
    {
    	
    }
    
    /**
     * On success the stream and the buffer are both cleared, so later _Log calls only write to
     * memory. If flush or close throws, both fields keep their values.
     */
    synchronized void _CloseLogFile()
    {
    	Log.d("logSys","_CloseLogFile: "+mLogPath);	
    	if(mfileOutStream!=null)
		{
			try
			{
				mfileOutStream.flush();
				mfileOutStream.close();
				mfileOutStream = null;
				encryBytes = null;
			}
			catch(IOException e)
			{
				Log.e("logSys","_CloseLogFile Error: "+e.getMessage());
			}
		}
    }

	/**
	 * One output buffer reused for every encrypted line. GetEncryInfo grows it but never shrinks
	 * it, and returns it directly instead of a copy.
	 */
	private byte[] encryBytes = null;
	// XOR key for encrypted log lines (placeholder values)
	private int[] KeyPool = { 0x11, 0x22, 0x33, 0x44 };
	/**
	 * A header written before each encrypted line. Its length sets where the payload starts and
	 * must match the fixed 6 used in _Log.
	 */
	private byte[] ByteTag = { 1, 1, 1, 1, 1, 1 };
	/**
	 * The starting buffer capacity. It is raised whenever a line plus the header does not fit.
	 */
	private int encryByteLen = 1024;
	/**
	 * Copies ByteTag to the front of the buffer, then each byte of info XORed with KeyPool[i %
	 * KeyPool.length]. With 4 keys, index 4 uses key 0 again. Only the first ByteTag.length +
	 * info.length bytes are valid, because the rest may still hold an older line. For example, an
	 * 1100-byte line needs 1106 bytes, which exceeds 1024, so the buffer is reallocated at 1106.
	 * It relies on encryBytes from _OpenLogFile, and _Log calls it only while the stream is open
	 * and the lock is held.
	 */
	byte[] GetEncryInfo(byte[] info)
	{
		int keySize = KeyPool.length;

		if(info.length + ByteTag.length > encryByteLen)
		{
			encryByteLen = info.length + ByteTag.length;
			encryBytes = new byte[encryByteLen];
		}
		System.arraycopy(ByteTag,0, encryBytes,0, ByteTag.length);
		for(int i = 0; i < info.length; ++ i)
		{
			int keyIndex = i %keySize;
			encryBytes[ByteTag.length + i] = (byte)(info[i] ^ KeyPool[keyIndex]);//逐位异或
		}
		 
		return encryBytes;
	}

    /**
     * When encrypt is above 0, the line is written as header plus XORed bytes with no newline
     * after it. Otherwise it is written as plain bytes followed by "\n". Both use the platform's
     * default charset. An I/O error is only logged, and the line still goes into mLatestLogs
     * whether or not a file is open.
     */
    synchronized void _Log(String line,int encrypt)
    {
	    if(mfileOutStream!=null)
	    {
			try{
				if (encrypt>0)
				{
					byte[] infoByte = line.getBytes();
					byte[] encryBytes = GetEncryInfo(infoByte);
					// The 6 equals ByteTag.length, so this writes exactly the valid prefix that
					// GetEncryInfo filled.
					mfileOutStream.write(encryBytes, 0, infoByte.length + 6);
				}
				else
				{
					mfileOutStream.write(line.getBytes());
					mfileOutStream.write("\n".getBytes());
				}
					
			}catch (IOException e) {
	        	Log.e("logSys","_Log Error: "+e.getMessage());
	    	}
	    }
    	synchronized(mLatestLogs)
    	{
	    	mLatestLogs.offer(line);
	    	if(mLatestLogs.size() > LogSize)
	    	{
	    		mLatestLogs.poll();
	    	}
    	}
    }
	
	/**
	 * Flushes under the same lock as writes. It does nothing when no file is open.
	 */
	synchronized void _Flush()
    {
	    if(mfileOutStream != null)
	    {		
			try{
	    		mfileOutStream.flush();
	    	}catch (IOException e) {
	        	Log.e("logSys","_FlushLogFile mfileOutStream Error: "+e.getMessage());
	    	}
	    }
    }
	    
    void Test()
    {
    	throw new RuntimeException();
    }

	private boolean KcSdkInited = false;

	/**
	 * Stores the result so GetKingCardState can tell whether it needs to retry.
	 */
	private boolean InitKingCardSdk() {
		KcSdkManager instance = KcSdkManager.getInstance();
		instance.setTMSDKLogEnable(true);
		KcSdkInited = instance.initInBaseProcess(this, "000100", "YOUR_KINGCARD_KEY");
		return KcSdkInited;
	}

	/**
	 * Empties both the key-data queue and mLatestLogs, so a second call right after contains no
	 * log lines. Each latest-log line gets its own newline.
	 */
	public String getCrashExtraMessage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(GetMemoryString());
		sb.append("\n");
		sb.append("是否小包" + " ： " + WePopUtils.IsSmallPackage);
		sb.append("\n");
		sb.append("keyData" + " ： " + GetKeyDataLogs());
		sb.append("\n");
		synchronized(mLatestLogs)
		{
			while(mLatestLogs.size()>0)
			{
				sb.append(mLatestLogs.poll());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * totalMem actually holds availMem, the system's available memory, in MB using integer
	 * division. For example, 1,610,612,736 bytes becomes 1536 MB. getTotalPss is in KB, so 204,800
	 * KB shows as 200 MB.
	 */
	private String GetMemoryString()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(outInfo);
		long totalMem = outInfo.availMem / (1024*1024);
		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);

		StringBuffer sb = new StringBuffer();
		sb.append("系统剩余内存:"+totalMem+"MB");
		sb.append("\n");
		sb.append("应用PSS内存:" + memInfo.getTotalPss()/1024 + "MB" + "");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Runs on the UI thread through runOnUiThread, so callers on other threads can use it.
	 * "playerId" is only the clip's label.
	 */
	public void CopyTextToClipboard(final String text)
	{	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("playerId", text);
				clipboard.setPrimaryClip(clip);
			}
		});
		
	}
	
	/**
	 * Returns an empty string when there is no clip or the clip is not plain text. Only the first
	 * item is read.
	 */
	public String getTextFromClipboard()
	{
		String clipText = "";
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		
		if (clipboard.hasPrimaryClip() &&
	        clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
	    {
	    	clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	    }
		return clipText;
	}

	public void setTagFromXG(String tag)
	{
		Log.d(MAINTAG, "setTagFromXG: " + tag);
		XGPushManager.setTag(getApplicationContext(), tag);
	}

	public void deleteTagFromXG(String tag)
	{
		Log.d(MAINTAG, "deleteTagFromXG: " + tag);
		XGPushManager.deleteTag(getApplicationContext(), tag);
	}

	/**
	 * Splits on a literal "|", escaped because split takes a regex, and the Set removes
	 * duplicates. For example, "a|b|a" gives {a, b}, and "a||b" adds an empty tag because split
	 * keeps empty strings in the middle.
	 */
	public void setTagsFromXG(String tagStr)
	{
		Log.d(MAINTAG, "setTagsFromXG: " + tagStr);
		Set<String> tags = new HashSet<String>();
		String del = "|";
		String[] tagsArr = tagStr.split("\\" + del);
		for(int i=0; i<tagsArr.length; i++)
		{
			tags.add(tagsArr[i]);
		}
		XGPushManager.setTags(getApplicationContext(), "setTagsFromXG", tags);
	}

	public void XGBindAccount(String account) {
		XGPushManager.bindAccount(getApplicationContext(), account,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Log.i("tag.tpush.MSG", "+++bind account suc:" + data);
					}
					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.i("tag.tpush.MSG", "+++ bind account failed:" + data
								+ " | errcode:" + errCode + " | msg:" + msg);
					}
				});

	}

	public void XGDelAccount(String account) {
		XGPushManager.delAccount(getApplicationContext(), account);
		Log.d("tag.tpush.MSG", "Bind Account deleted: "+account);
	}

	/**
	 * Tries eth1 first and then wlan0. If neither exists, if there is no hardware address, or on
	 * SocketException, it returns the fixed fallback string. Each byte is formatted as two
	 * uppercase hex digits with the trailing colon removed, and %X on a byte prints it unsigned,
	 * so bytes 0x0A, 0xFF give "0A:FF".
	 */
	public String getMacAddress()
	{
		StringBuffer sbr = new StringBuffer();
		NetworkInterface nwi;
		try
		{
			nwi = NetworkInterface.getByName("eth1");
			if (nwi == null) {
				nwi = NetworkInterface.getByName("wlan0");
			}
			if (nwi == null) {
				return "02:00:00:00:00:02";
			}

			byte[] macByte = nwi.getHardwareAddress();
			if (macByte == null) {
				return "02:00:00:00:00:02";
			}
			for (byte b : macByte) {
				sbr.append(String.format("%02X:", b));
			}

			if (sbr.length() > 0) {
				sbr.deleteCharAt(sbr.length() - 1);
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return "02:00:00:00:00:02";
		}
		
		return sbr.toString();
	}
	
	public boolean isAppInstalled(String packageName)
	{
		Log.d(MAINTAG, "use isAppInstalled_safe instead! ");
		return isAppInstalled_safe(packageName);
	}

	/**
	 * Returns true only when the package has a launch intent, so an installed package with no
	 * launcher activity counts as absent. Any exception also gives false.
	 */
	public boolean isAppInstalled_safe(String packageName)
	{
		boolean bflag = false;
		Log.d(MAINTAG, "isAppInstalled_safe! ");

		if(packageName == null || packageName.isEmpty())
			return false;

		try
		{
			// get local application manage
			PackageManager packageManager = getApplicationContext().getPackageManager();
			// get this app intent by package name
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);

			if (intent != null)
			{
				//intent not null, indicates exist some activity can handle this intent, so installed
				bflag = true;
				Log.d(MAINTAG, packageName + "'s intent is not null, so exist!");
			}
			else
			{
				//indicates no activity can handle this intent, not installed
				bflag = false;
				Log.d(MAINTAG, packageName + "'s intent is null, so no exist!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(MAINTAG, packageName + "'s intent is null, so no exist!");
		}

		// check failed, return
		return bflag;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a missing package, which ends in false.
	 * Unlike isAppInstalled_safe, this finds installed packages even when they have no launcher
	 * activity.
	 */
	public boolean isAppInstalled_safe2(String packageName)
	{
		Log.d(MAINTAG, "isAppInstalled_safe2! ");

		if(packageName == null || packageName.isEmpty())
			return false;

		try
		{
			// get local application manage
			PackageManager packageManager = getApplicationContext().getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			Log.d(MAINTAG, packageName + "'s package info is ok, so exist!");

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.d(MAINTAG, packageName + "'s package info is not ok, so no exist!");
		}

		// check failed, return
		return false;
	}
		
    // 拍照函数  
	public void TakePhoto(int type, int width, int height, int percent)
	{
		// Saved now because the result arrives later in onActivityResult, where startPhotoZoom and
		// SaveBitmap read these values.
		mImageWidth = width;
		mImageHeight = height;
		mPercent = percent;
		Log.d(MAINTAG, "TakePhoto，" + type + "," + mImageWidth + "," + mImageHeight + "," + mPercent);
		Intent intent;
		// Any type other than PHOTOZOOM or PHOTOHRAPH starts nothing.
		if (type == PHOTOZOOM)
		{
			Log.d(MAINTAG, "Intent.ACTION_PICK");
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTOZOOM);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (type == PHOTOHRAPH)
		{
			Log.d(MAINTAG, "MediaStore.ACTION_IMAGE_CAPTURE");
			// 调用系统的拍照功能
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定调用相机拍照后照片的储存路径, handed to the camera through the app's FileProvider
			imageUri = FileProvider.getUriForFile(this, getPackageName() + ".ApolloFileprovider", new File(getDiskFileDir(), "temp.jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, PHOTOHRAPH);
		}
	}

	// 裁剪到 mImageWidth x mImageHeight; the crop returns the bitmap in its "data" extra.
	void startPhotoZoom(Uri uri)
	{
		// Aspect and output are both set to width by height. For example, 200 by 100 asks for a
		// 2:1 crop returned as a 200 by 100 bitmap. The result comes back with PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", mImageWidth);
		intent.putExtra("aspectY", mImageHeight);
		intent.putExtra("outputX", mImageWidth);
		intent.putExtra("outputY", mImageHeight);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	private String _CachePath = "";
	/**
	 * Computes the directory once and then returns the cached path. It uses the app's external
	 * files directory when external storage is mounted or not removable, and the internal cache
	 * directory otherwise. It creates the directory if it is missing.
	 */
	public String getDiskFileDir()
    {
		if (_CachePath != null && _CachePath.length() > 0)
		{
			return _CachePath;
		}

		Context ctx = getApplicationContext();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable())
        {
            _CachePath = ctx.getExternalFilesDir(null).getPath();
        } 
        else
        {
        	_CachePath = ctx.getCacheDir().getPath();
        }
        
        File cacheFile = new File(_CachePath);
        if (!cacheFile.exists())
        {
        	cacheFile.mkdirs();
        }
    	Log.d(MAINTAG, "_CachePath: " + _CachePath);
        return _CachePath;
    }
	
	/**
	 * Writes a PNG to getDiskFileDir()/FILE_NAME, replacing any earlier file. Unity is told only
	 * after a successful write, because an exception skips the message.
	 */
	public void SaveBitmap(Bitmap b)
	{
		Log.d(MAINTAG, "SaveBitmap");
		
		FileOutputStream fout;
		try
		{
			fout = new FileOutputStream(getDiskFileDir() + "/" + FILE_NAME);
			Log.d(MAINTAG, fout.toString());
			b.compress(Bitmap.CompressFormat.PNG, mPercent, fout);
			fout.flush();
			fout.close();
			UnityPlayer.UnitySendMessage("PlayerAlbumSystem", "HandlePhoto", FILE_NAME);
			Log.d(MAINTAG, "UnitySendMessage: " + FILE_NAME);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a MediaStore row for the path, then asks the media scanner to scan it. The broadcast is
	 * sent even if the insert throws.
	 */
	public void RefreshImage(String imageAbsolutePath, String fileName){
		Log.d(MAINTAG, "RefreshImage");
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("_data", imageAbsolutePath);
			cv.put("mime_type", "image/jpeg");
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		}
		catch (Exception e) {
			Log.d(MAINTAG, "RefreshImage " + "FileNotFoundException:");
			e.printStackTrace();
		}
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imageAbsolutePath))));
	}

	public void RequestExternalStoragePermissions()
	{
		Log.d(MAINTAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

		// Below API 23, permissions are granted at install time, so there is nothing to request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}

		List<String> AskList = new ArrayList<String>();

		// CheckWritePermission returns true when write access is missing, and in that case both
		// storage permissions are requested together.
		if (CheckWritePermission())
		{
			AskList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			AskList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (AskList.isEmpty())
			return;
		String[] permissions = AskList.toArray(new String[AskList.size()]);

		// Request code 10 is the one onRequestPermissionsResult logs success for.
		ActivityCompat.requestPermissions(this, permissions, 10);
	}

	/**
	 * Returns true when WRITE_EXTERNAL_STORAGE is not granted, so true means the permission still
	 * needs to be requested.
	 */
	public boolean CheckWritePermission()
	{
		Log.i(MAINTAG, "CheckWritePermission");

		int writeState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Log.d(MAINTAG, "writeState=" + writeState);
		if (writeState != PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rule as CheckWritePermission: true means READ_PHONE_STATE is missing.
	 */
	public boolean CheckPhoneStatePermission()
	{
		Log.i(MAINTAG, "CheckPhoneStatePermission");

		int writeState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		Log.d(MAINTAG, "phoneState=" + writeState);
		if (writeState != PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the PackageManager constant, PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), not a
	 * boolean.
	 */
	public int CheckWriteStoragePermission()
	{
		Log.d(MAINTAG, "CheckWriteStoragePermission,Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// For apps targeting below API 23 it also tests real access by creating check.txt. Any
		// failure forces the result to PERMISSION_DENIED.
		if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M)
		{
			// probe write access by creating a file in the cache dir
			FileOutputStream fos = null;
			try {
				String strPath = getDiskFileDir() + "/check.txt";
				fos =new FileOutputStream(strPath);
				fos.close();
				Log.d(MAINTAG, "CheckWriteStoragePermission,close");

			} catch (Exception e)
			{
				Log.d(MAINTAG, "CheckWriteStoragePermission,Exception");
				e.printStackTrace();
				permissionCheck = PackageManager.PERMISSION_DENIED;
			}
		}

		Log.d(MAINTAG, "permissionCheck=" + permissionCheck);
		return permissionCheck;
	}

	public boolean IsLastPermissionRequestMoreThan48Hours(int what) {

		String permissionName = GetPermissionNameByWepopType(what);
		return _IsLastPermissionRequestMoreThan48Hours(permissionName);
	}

	/**
	 * Returns true when no timestamp has been stored (0) or when at least 172,800,000 ms (48
	 * hours) have passed. For example, a request stored at time T and checked at T plus 47 hours
	 * gives false. An unknown type maps to an empty name and gives false. Preferences come from
	 * UnityPlayer.currentActivity, and getPreferences(0) is MODE_PRIVATE.
	 */
	private boolean _IsLastPermissionRequestMoreThan48Hours(String permissionName) {
		if (permissionName != null && permissionName.length() > 0) {
			String date = "PermissionRequestTime_" + permissionName;

			Activity unityPlayerActivity = UnityPlayer.currentActivity;
			SharedPreferences sp = unityPlayerActivity.getPreferences(0);
			long lastTimeStamp = sp.getLong(date, 0);
			long curTimeStamp = System.currentTimeMillis();

			Log.i(MAINTAG, "IsLastPermissionRequestMoreThan48Hours - " + permissionName
					+ " curTimeStamp:" + curTimeStamp + ", lastTime:" + lastTimeStamp);
			if (lastTimeStamp == 0 || (curTimeStamp - lastTimeStamp) >= 48 * 60 * 60 * 1000) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites the stored time with now, which restarts the 48-hour window for that permission.
	 */
	private void SetPermissionRequestTime(String permissionName)
	{
		String date = "PermissionRequestTime_" + permissionName;

		Activity unityPlayerActivity = UnityPlayer.currentActivity;
		SharedPreferences sp = unityPlayerActivity.getPreferences(Context.MODE_PRIVATE);
		long lastTimeStamp = sp.getLong(date, 0);
		long curTimeStamp = System.currentTimeMillis();

		Log.i(MAINTAG, "SetPermissionRequestTime - " + permissionName + " curTimeStamp:" + curTimeStamp);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(date, curTimeStamp);
		editor.apply();
	}

	/**
	 * Defaults to false, so a permission that was never requested does not count as shown.
	 */
	private boolean GetIsPermissionDialogShown(String permissionName) {
		String permissionFlag = "IsPermissionDialogShown_" + permissionName;

		Activity unityPlayerActivity = UnityPlayer.currentActivity;
		SharedPreferences sp = unityPlayerActivity.getPreferences(0);
		boolean isShown = sp.getBoolean(permissionFlag, false);

		Log.i(MAINTAG, "GetIsPermissionDialogShown: "+ permissionName + "  isShown: " + isShown);
		return isShown;
	}

	private void SetIsPermissionDialogShown(String permissionName, boolean dialogShown) {
		String permissionFlag = "IsPermissionDialogShown_" + permissionName;

		Activity unityPlayerActivity = UnityPlayer.currentActivity;
		SharedPreferences sp = unityPlayerActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(permissionFlag, dialogShown);
		editor.apply();
		Log.i(MAINTAG, "SetIsPermissionDialogShown: "+ permissionName + "  value: " + dialogShown);
	}

	/**
	 * Returns 1 when the permission is granted. It returns 2 when the permission is denied, a
	 * dialog was shown earlier, and the system offers no rationale. In every other case it returns
	 * 0, including a first request that has not been answered yet.
	 */
	public int CheckPermission(int what)
	{
		String permissionName = GetPermissionNameByWepopType(what);

		int result = 0;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permissionName);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			result = 1;
		}
		else
		{
			//If the user has denied the permission previously your code will get a true,
			//if "Never ask again" is checked or the permission has been denied twice a false
			boolean dialogShown = GetIsPermissionDialogShown(permissionName);
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName);
			if (!shouldShowRequestPermissionRationale && dialogShown) {
				result = 2;
			}
		}
		
		Log.d(MAINTAG, "CheckPermission:" + permissionName + ",result="+result);
		return result;
	}
	
	/**
	 * Maps the type number with the same table as GetPermissionNameByWepopType and uses request
	 * code 11. Nothing is requested if the permission is already granted. The answer is recorded
	 * in onRequestPermissionsResult.
	 */
	public void RequestPermission(int what)
	{
		String permissionName = "";
		if (what == 1)
		{
			permissionName = Manifest.permission.READ_PHONE_STATE;
		}
		else if (what == 2)
		{
			permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
		}
		else if (what == 3)
		{
			permissionName = Manifest.permission.RECORD_AUDIO;
		}
		else if (what == 4)
		{
			permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		int permissionCheck = ContextCompat.checkSelfPermission(this, permissionName);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		
		ActivityCompat.requestPermissions(this, new String[]{permissionName}, 11);
		Log.d(MAINTAG, "RequestPermission:" + permissionName);
	}

	/**
	 * Opens this app's system details page so the user can change permissions by hand. A failure
	 * to start the page is only printed.
	 */
	void OpenAppPermissionUI()
	{
		Log.d(MAINTAG, "OpenAppPermissionUI: ");
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", this.getPackageName(), null));
		try
		{
			startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the bytes available to the app on the data partition, or -1 if StatFs throws.
	 */
	public long GetFreeDiskSize() {
		Log.d(MAINTAG, "GetFreeDiskSize");
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long availableSize = stat.getAvailableBytes();

			return availableSize;
		} catch (Exception ex) {
			Log.e(MAINTAG, ex.toString());
			return -1;
		}
	}
	
	/**
	 * Set once in onCreate from GApplication.getResult.
	 */
	private int mSimulatorType = 0;
	public int GetSimulatorType()
	{
		Log.d(MAINTAG, "GetSimulatorType  " + mSimulatorType);
		return mSimulatorType;
	}
	
	
	/**
	 * Set to true by InitSelfUpdateSDK. The WG methods below only log based on it.
	 */
	private boolean TMSDKInited = false;
	final String SELF_UPDATE_CHANNEL = "1112610";

	//TPush  声明SDK需要的app id，app key和其他信息
	private void callTPNSPushSDKRegister(boolean has_agreed_privacy) {
		Log.w("TPush", "callTPNSPushSDKRegister " + "agreed:" + has_agreed_privacy);
			if (has_agreed_privacy) {

			XGPushConfig.enableDebug(this, true);

			XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MIPUSH_APP_ID");
			XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MIPUSH_APP_KEY");

			XGPushConfig.setMzPushAppId(this, "YOUR_MZPUSH_APP_ID");
			XGPushConfig.setMzPushAppKey(this, "YOUR_MZPUSH_APP_KEY");

			XGPushConfig.setOppoPushAppId(getApplicationContext(),"YOUR_OPPOPUSH_APP_ID");
			XGPushConfig.setOppoPushAppKey(getApplicationContext(),"YOUR_OPPOPUSH_APP_KEY");

			XGPushConfig.enableOtherPush(getApplicationContext(), true);

			Log.i("tag.tpush.MSG","+++XGPushManager.registerPush called");

				Thread brgThread = new Thread(
						new Runnable(){
							@Override
							public void run(){
								XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
									@Override
									public void onSuccess(Object data, int flag) {
										Log.i("tag.tpush.MSG","+++ register push sucess. token:" + data);
									}

									@Override
									public void onFail(Object data, int errCode, String msg) {
										Log.i("tag.tpush.MSG","+++ register push fail. token:" + data
												+ ", errCode:" + errCode + ", msg:" + msg);
									}
								});
							}
						});
				brgThread.start();       }
	}
	
	public void InitSelfUpdateSDK() 
	{
		Log.i(MAINTAG, "InitSelfUpdateSDK...");
		// A second call only logs and leaves the flag true.
		if(!TMSDKInited)
		{
			TMSDKInited = true;
		}
		else
		{
			Log.i(MAINTAG, "InitSelfUpdateSDK has inited!");
		}
	}
	
	public void UnInitSelfUpdateSDK() 
	{
		if(TMSDKInited)
		{
			Log.i(MAINTAG, "UnInitSelfUpdateSDK...");
		}
		else
		{
			Log.i(MAINTAG, "UnInitSelfUpdateSDK not inited!");
		}
	}
	
	public void WGCheckNeedUpdate()
	{
		Log.i(MAINTAG, "WGCheckNeedUpdate...");
		if(!TMSDKInited)
		{
			Log.i(MAINTAG, "WGCheckNeedUpdate not inited!!!");
		}
	}
	
	public void WGStartSaveUpdate()
	{
		Log.i(MAINTAG, "WGStartSaveUpdate...");
		if(!TMSDKInited)
		{
			Log.i(MAINTAG, "WGStartSaveUpdate not inited!!");
		}
	}
	
	/**
	 * The state is always -1.
	 */
	public int WGCheckYYBInstallState()
	{
		int state = -1;
		Log.i(MAINTAG, "WGCheckYYBInstallState state=" + state);
		return state;
	}
	
	public void WGCheckYYBDownloaded()
	{
		Log.i(MAINTAG, "WGCheckYYBDownloaded...");
		if(!TMSDKInited)
		{
			Log.i(MAINTAG, "WGCheckYYBDownloaded not inited!!");
		}
	}
	
	/**
	 * Returns 1 only when both the proxy host and the port system properties are set.
	 */
	public int HasHttpProxy()
	{
		String host =System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		if (host != null && port != null)
	    {
	        return 1;
	    }
	    else
	    {
	        return 0;
	    }
	}
	
	public void SetHttpDnsOpenId(String openId)
	{
		com.tencent.msdk.dns.MSDKDnsResolver.getInstance().WGSetDnsOpenId(openId);
	}
	
	public String HttpDnsAnalysis(String domainName)
	{
		// Returns the resolver's result string unchanged.
		return com.tencent.msdk.dns.MSDKDnsResolver.getInstance().getAddrByName(domainName);
	}
	
	public void Shake(int milliseconds)
	{
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Skipped only in silent mode. Vibrate ringer mode still vibrates.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
		{
			Vibrator vib = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		}
	}

	public void StopShake()
	{
		Vibrator vib = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		vib.cancel();
	}
	
	public int GetOSVersion()
	{
        return android.os.Build.VERSION.SDK_INT;
    }
	
	public int GetKingCardState()
	{
		// Retries the SDK setup when the earlier attempt failed. It returns -2 if the retry fails
		// too, and otherwise the kingcard field of the result.
		if (!KcSdkInited && !InitKingCardSdk())
		{
			return -2;
 		}
 
		return KcSdkManager.getInstance().getKingCardManager().getResult().kingcard;
	}
	
	
	// 接收手机系统内存警告消息
	@Override
    public void onLowMemory() 
	{
        sendMemoryWarningMessage2Unity();
    }
	
	private static void sendMemoryWarningMessage2Unity()
	{
		// Sends an empty message to AndroidPlatformCallback.OnMemoryWarning.
		UnityPlayer.UnitySendMessage("AndroidPlatformCallback", "OnMemoryWarning", "");
	}


	//动态检测发热情况和省电模式
	private DeviceStateMonitor mDeviceStateMonitor = null;
	public void registerDeviceStateMonitor()
	{
		// Creates and registers the monitor only once, so repeated calls do nothing.
		// unregisterDeviceStateMonitor clears the field, which allows registering again later.
		if (mDeviceStateMonitor == null) {
			mDeviceStateMonitor = new DeviceStateMonitor();
			mDeviceStateMonitor.registerMonitor(this);
		}
	}
	public void unregisterDeviceStateMonitor()
	{
		if (mDeviceStateMonitor != null) {
			mDeviceStateMonitor.unregisterMonitor(this);
			mDeviceStateMonitor = null;
		}
	}
	public int getThermalState()
	{
		// Returns -1 while no monitor is registered.
		if (mDeviceStateMonitor != null) {
			return mDeviceStateMonitor.getThermalState();
		}
		return -1;
	}
	public boolean isPowerSaveMode()
	{
		if (mDeviceStateMonitor != null)
		{
			return mDeviceStateMonitor.isPowerSaveMode();
		}
		return false;
	}
	

	
	/**
	 * Maps 1 to phone state, 2 to fine location, 3 to audio recording and 4 to storage write. Any
	 * other value gives an empty string.
	 */
	private String GetPermissionNameByWepopType(int what) {
		String permissionName = "";
		if (what == 1)
		{
			permissionName = Manifest.permission.READ_PHONE_STATE;
		}
		else if (what == 2)
		{
			permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
		}
		else if (what == 3)
		{
			permissionName = Manifest.permission.RECORD_AUDIO;
		}
		else if (what == 4)
		{
			permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		return permissionName;
	}

	//异形全面屏全屏配置
    static void SetFullScreenOnAndroidP()
    {
    	// Applies from API 28. SHORT_EDGES lets the window draw into a display cutout along the
    	// short edges. The change is posted to the UI thread because window attributes must be
    	// changed there.
    	if(Build.VERSION.SDK_INT >= 28)
        {
            Log.d(MAINTAG, "set full screen");
           UnityPlayer.currentActivity.runOnUiThread(new Runnable ()
            {
                @Override
                public void run ()
                {
    	    			Activity unityPlayerActivity = UnityPlayer.currentActivity;
    	    			unityPlayerActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    	    			WindowManager.LayoutParams attr = unityPlayerActivity.getWindow().getAttributes();
    	    			attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    	    			unityPlayerActivity.getWindow().setAttributes(attr);
                }
            });
        }
    }

    /**
     * The posted task runs after layout, so the decor view's width and height are its measured
     * size. Only landscape sizes are sent, as "width/height", for example "2400/1080". The try
     * covers posting only, because the task itself runs later.
     */
    static void CheckAndResetScreenResolution() {
    	try {
    	    View view = UnityPlayer.currentActivity.getWindow().getDecorView();
    	    view.post(new Runnable() {
    	        @Override
    	        public void run() {
    	            int width = view.getWidth();
    	            int height = view.getHeight();
    	            if (width>height) {
						Log.i("CheckResolution", "width: " + Integer.toString(width) + " | height: " + Integer.toString(height));
						UnityPlayer.UnitySendMessage("ScreenResolutionSystem","OnAndroidScreenSizeChange",width + "/" + height);
    	            }
    	        }
    	    });
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    static void SendScreenResolutionChange() {
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics includes the system bars, so these are the full display pixels. A
		// portrait or square result is only logged.
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
		Log.i(MAINTAG, "GetRealMetric | Width:" + width + " | Height:" + height);
        if (width > height)
	        UnityPlayer.UnitySendMessage("ScreenResolutionSystem","OnAndroidScreenSizeChange",width + "/" + height);
	    else
			Log.i("ScreenSizeError", "width: " + Integer.toString(width) + " | height: " + Integer.toString(height));
    }

	/**
	 * Returns the rate in Hz. It returns -1 below API 17 or when any call throws.
	 */
	public float GetScreenRefreshRate()
	{
		float refreshRate = 0.0f;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				refreshRate = UnityPlayer.currentActivity
						.getWindowManager().getDefaultDisplay()
						.getRefreshRate();
			}
			else
			{
				refreshRate = -1;
			}
		}
		catch (Exception e) {
			refreshRate = -1;
		}

		return refreshRate;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		Log.i(MAINTAG," <<< onPostResume");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.i(MAINTAG,"<<< onWindowFocusChanged hasFocus : " + hasFocus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result array, which happens when a request is interrupted, records nothing.
		// Only the first result is checked for success, and only for request code 10.
		if (grantResults != null && grantResults.length > 0) {
			if (requestCode == 10) {
				Log.d(MAINTAG, "onRequestPermissionsResult");
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(MAINTAG, "onRequestPermissionsResult Success");
				}
			}

			// For any request code, every permission in the request is marked as shown and stamped
			// with the current time. These values feed CheckPermission and the 48-hour check.
			for (String permissionName : permissions) {
				SetIsPermissionDialogShown(permissionName, true);
				SetPermissionRequestTime(permissionName);
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
