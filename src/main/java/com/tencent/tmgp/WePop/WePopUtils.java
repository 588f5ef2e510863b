/*
 * Static helpers called from a Unity game on Android: sharing a file through a chooser, measuring
 * the screen and its notch, checking US Pacific daylight time, reading files from the APK assets,
 * and three background jobs that share static state across calls. Asset listing runs on a single
 * FindFileThread. Unzipping is queued with PushAssetInfo, SetAssetOutPutPath and
 * SetUnZipThreadCount, started by ReleaseAssetToLocal, and then driven by polling
 * UpdateAssetTaskAndRetIsProgress, which both reports progress and starts queued threads. File
 * copying splits the input into batches that move from a waiting list to a running list to an
 * ended list, and each UpdateCopyFileProgress poll refills free running slots.
 */
package com.tencent.tmgp.WePop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WePopUtils {
    /**
     * Output folder for the queued unzip threads; it must be set before ReleaseAssetToLocal, which
     * passes it to every thread it creates.
     */
    public static String assetOutPath;
    
    /**
     * Queue of asset archives and their file counts filled by PushAssetInfo; it stays null until
     * the first push after a reset.
     */
    public static ArrayList<UnZipFileInfo> unzipFileInfo;
    /**
     * One unzip thread per queued archive, in push order; TryToStartToRelease starts them in index
     * order.
     */
    public static ArrayList<AssetUnZipThread> unzipThreadList;
    public static AssetUnZipThread unzipThread;
    /**
     * Set when opening an asset stream for unzipping fails, and cleared only by ResetUnZipData.
     */
    private static boolean readStreamException = false;
	private static FindFileThread m_FindFileThread;
    /**
     * Index of the next unzip thread to consider starting; everything below it has already been
     * handed a start attempt.
     */
    public static int currentTaskIdx;
	/**
	 * Limit on running unzip threads; ResetUnZipData puts it back to 2, so SetUnZipThreadCount has
	 * to be called after any reset.
	 */
	public static int maxThreadCnt = 2;
    
    /**
     * Only stored and logged here.
     */
    public static boolean IsSmallPackage;
    
	/**
	 * Copy batches created but not yet started; PerformCopyFile takes them from the front.
	 */
	private static ArrayList<CopyFileThread> StayCopyfileThreadList = new ArrayList<CopyFileThread>();
	/**
	 * Started copy batches that UpdateCopyFileProgress has not yet seen complete.
	 */
	private static ArrayList<CopyFileThread> CopyfileThreadList = new ArrayList<CopyFileThread>();
    /**
     * Completed batches; IsCopyFileWorkOver ignores this list, so a finished job still counts as
     * over.
     */
    private static ArrayList<CopyFileThread> EndCopyfileThreadList = new ArrayList<CopyFileThread>();

    /**
     * Running-batch limit; it is 1 after a reset unless CopyFile receives a value of at least 1.
     */
    private static int MaxCopyThreadNum = 1;
    /**
     * Total number of files in the current copy job, used as the progress denominator; it is -1
     * between jobs.
     */
    private static int FileCount = -1;
    
    public static void InitSmallPackage(boolean bSmallPackage)
    {
		IsSmallPackage = bSmallPackage;
        Log.d("WePopUtilsTag", "InitSmallPackage  SmallPackage : " + IsSmallPackage);
	}
    
	public static void ShareFile(String strFilePath) {
		Activity curActivity = UnityPlayer.currentActivity;
		
		Intent tempIntent = new Intent(Intent.ACTION_SEND);
    	File file = new File(strFilePath);
        if(file.exists())
        {
        	if(Build.VERSION.SDK_INT >= 24)
        	{
        		Uri tempContentUri = FileProvider.getUriForFile(curActivity,  curActivity.getPackageName() + ".ApolloFileprovider",
        				new File(strFilePath));
				tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				tempIntent.setType("*/*"); // 允许发送任何类型文件
				tempIntent.putExtra(Intent.EXTRA_STREAM, tempContentUri);
        	}
        	else
        	{
				tempIntent.setType("*/*"); // 允许发送任何类型文件
				tempIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        	}
    		// 弹出选择框，选择用哪个应用接收文件
    		curActivity.startActivity(Intent.createChooser(tempIntent, "WePop-发送文件"));
        }
	}

    /**
     * From Android P onward the cutout API is used whatever the maker is; earlier versions fall
     * back to per-maker lookups chosen by an exact, case-sensitive match on Build.MANUFACTURER.
     * Any other maker gets 0.
     */
    public static int GetNotchSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return GetNotchSizeOnAndroidP();
        } else if (Build.MANUFACTURER.equals("vivo")) {
            return GetVIVODisplayInfo();
        } else if (Build.MANUFACTURER.equals("HUAWEI")) {
            return GetHUAWEIDisplayInfo();
        } else if (Build.MANUFACTURER.equals("Xiaomi")) {
            return GetXIAOMIDisplayInfo();
        } else if (Build.MANUFACTURER.equals("OPPO")) {
            return GetOPPODisplayInfo();
        }
        return 0;
    }
    
    public static String GetMANUFACTURER() {
		return Build.MANUFACTURER;
	}

    /**
     * Month is 1-based here (1 = January), hence the -1 for Calendar. The fields are read as
     * wall-clock time in the Pacific/Pitcairn zone, and the resulting instant is then tested
     * against US/Pacific daylight rules. Milliseconds are not set, so they keep the current time's
     * value.
     */
    public static boolean CheckUTCUSDayLight(int Year, int Month, int Day, int Hour, int Minute, int Second) {
        TimeZone timeDailZone = TimeZone.getTimeZone("Pacific/Pitcairn");
        TimeZone usPacificTimeZone = TimeZone.getTimeZone("US/Pacific");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeDailZone);
        calendar.set(Year, Month - 1, Day, Hour, Minute, Second);
        Date curTime = calendar.getTime();
        boolean DayLightTime = usPacificTimeZone.inDaylightTime(curTime);
        return DayLightTime;
    }

    /**
     * Width divided by height of the full physical display, e.g. 1080 x 2340 gives about 0.4615.
     * API 17+ uses getRealSize; 14 to 16 call the hidden raw size getters through reflection;
     * older versions use the metrics. Any exception returns 0.
     */
    public static float GetScreenRatio()
    {
        int screenWidth = 0;
        float screenHeight = 0;
        try
        {
            Display dp = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();  //获取手机屏幕信息类
            DisplayMetrics dm = new DisplayMetrics();
            dp.getMetrics(dm);   //获取屏幕分辨率
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)   //取真实屏幕尺寸
            {
                Point outPoint = new Point();
                dp.getRealSize(outPoint);
                screenWidth = outPoint.x;
                screenHeight = outPoint.y;
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) //4.0 - 4.1 版本的兼容代码。
            {
                Class c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRawHeight");
                Method method2 = c.getMethod("getRawWidth");
                screenWidth = (Integer) method2.invoke(dp);
                screenHeight = (Integer) method.invoke(dp);
            }
            else
            {
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0.0f;
        }

        final float ScreenRatio = (float)screenWidth / (float)screenHeight;
        return ScreenRatio;
    }

	/**
	 * Same three-way version choice as GetScreenRatio, but it returns only the height and gives 0
	 * on any exception.
	 */
	public static int GetScreenHeight() {
		try
		    {
		        Display dp = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
		        DisplayMetrics dm = new DisplayMetrics();
		        dp.getMetrics(dm);   //获取屏幕分辨率
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)   //取真实屏幕尺寸
		        {
		            Point outPoint = new Point();
		            dp.getRealSize(outPoint);
					return outPoint.y;
		        }
		        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) //4.0 - 4.1 版本的兼容代码。
		        {
		            Class c = Class.forName("android.view.Display");
		            Method method = c.getMethod("getRawHeight");
		            return (Integer) method.invoke(dp);
		        }
		        else
		        {
		        	return dm.heightPixels;
		        }
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		    }
		return 0;
	}
	/**
	 * Width counterpart of GetScreenHeight, with the same version branches and the same result of
	 * 0 on failure.
	 */
	public static int GetScreenWidth() {
		try
		    {
		        Display dp = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
		        DisplayMetrics dm = new DisplayMetrics();
		        dp.getMetrics(dm);   //获取屏幕分辨率
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)   //取真实屏幕尺寸
		        {
		            Point outPoint = new Point();
		            dp.getRealSize(outPoint);
					return outPoint.x;
		        }
		        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) //4.0 - 4.1 版本的兼容代码。
		        {
		            Class c = Class.forName("android.view.Display");
		            Method method2 = c.getMethod("getRawWidth");
		            return (Integer) method2.invoke(dp);
		        }
		        else
		        {
		        	return dm.widthPixels;
		        }
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		    }
		return 0;
	}

	/**
     * P版本设置全面屏显示
     */
    static void SetFullScreenOnAndroidP()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Window and decor view changes must run on the UI thread, so the work is posted there
            // instead of running on the caller's (Unity) thread.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final Activity currentActivity = UnityPlayer.currentActivity;
                    int fullScreenFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    currentActivity.getWindow().getDecorView().setSystemUiVisibility(fullScreenFlag);

                    WindowManager.LayoutParams lp = currentActivity.getWindow().getAttributes();
                    // SHORT_EDGES lets the window's content extend into the cutout area on the
                    // short edges of the screen.
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    currentActivity.getWindow().setAttributes(lp);
                }
            });
        }

    }

    /**
     * P平台刘海屏设备判断和计算
     */

    private static int GetNotchSizeOnAndroidP()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            DisplayCutout displayCutout = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null)
            {
                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                int safeInsetRight = displayCutout.getSafeInsetRight();
                // Takes the larger of the left and right safe insets, so a cutout on either side
                // edge is reported, e.g. left 0 and right 88 gives 88; top and bottom insets are
                // not considered.
                return (safeInsetLeft > safeInsetRight) ? safeInsetLeft : safeInsetRight;
            }
        }
        return 0;
    }

    /**
     * 华为
     */
    private static int GetHUAWEIDisplayInfo()
    {
        int ret = 0;
        try
        {
            Activity act = UnityPlayer.currentActivity;
            if (act == null)
                return 0;

            // When this secure setting is 1, the method reports no notch and skips the vendor
            // query.
            Boolean bNotchEnable = (1 == Settings.Secure.getInt(act.getContentResolver(), "display_notch_status", 0));
            if (bNotchEnable)
            {
                return 0;
            }

            ClassLoader cl = act.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // The vendor call returns an array whose element 1 is the notch height, per the
            // comment; any reflection failure falls through to return 0.
            return ((int[]) get.invoke(HwNotchSizeUtil))[1]; //获取刘海尺寸：width、height
        }
        catch (ClassNotFoundException e)
        {
            Log.e("test", "getNotchSize ClassNotFoundException");
        }
        catch (NoSuchMethodException e)
        {
            Log.e("test", "getNotchSize NoSuchMethodException");
        }
        catch (Exception e)
        {
            Log.e("test", "getNotchSize Exception");
        }
        return ret;
    }

    private static int GetXIAOMIDisplayInfo()
    {
        int ret = 0;
        try
        {
            Activity act = UnityPlayer.currentActivity;
            if (act == null)
                return 0;

            ClassLoader cl = act.getClassLoader();
            // SystemProperties is a hidden platform class, so getInt(String, int) is reached
            // through reflection; a property missing or not equal to 1 returns 0.
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                    //参数类型
                    Class[] typeArgs = new Class[2];
                    typeArgs[0] = String.class;
                    typeArgs[1] = int.class;
                    Method get = SystemProperties.getMethod("getInt", typeArgs);
                    //参数
                    Object[] valueArgs = new Object[2];
                    valueArgs[0] = "ro.miui.notch";
                    valueArgs[1] = 0;
                    int hasNotch = (Integer) get.invoke(SystemProperties, valueArgs);
                    if (hasNotch == 1)
                    {
                        Boolean notchEnable = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            // A force_black value of 1 returns 0 even on a notched device; below
                            // API 17 this check is skipped.
                            notchEnable = Settings.Global.getInt(act.getContentResolver(), "force_black", 0) == 1;
                        }

                        if (notchEnable)
                        {
                            return 0;
                        }
                    }
                    else
                    {
                        return 0;
                    }

                    // getIdentifier returns 0 when the framework has no such dimension, leaving
                    // ret at 0.
                    int resourceId = act.getResources().getIdentifier("notch_height", "dimen", "android");
                    if (resourceId > 0)
                    {
                        ret = act.getResources().getDimensionPixelSize(resourceId);
                    }
        }
        catch (ClassNotFoundException e)
        {
            Log.e("Notch", "getNotchSize ClassNotFoundException");
        }
        catch (NoSuchMethodException e)
        {
            Log.e("Notch", "getNotchSize NoSuchMethodException");
        }
        catch (Exception e)
        {
            Log.e("Notch", "getNotchSize Exception");
        }

        return ret;
    }

    private static int GetVIVODisplayInfo()
    {
        int ret = 0;
        boolean bNotch = false;
        try
        {
            Activity act = UnityPlayer.currentActivity;
            ClassLoader cl = act.getClassLoader();
            // A null activity or a missing class ends in one of the catch blocks, which leaves
            // bNotch false and the result 0.
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getDeclaredMethods();
            if(null != methods)
            {
                for (int i=0; i<methods.length; i++)
                {
                    Method m = methods[i];
                    // Only the first declared method with this name, matched case-insensitively,
                    // is invoked, with the flag value passed as written.
                    if(m.getName().equalsIgnoreCase("isFeatureSupport"))
                    {
                        bNotch = (Boolean) m.invoke(FtFeature, 0x00000020);
                        break;
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            Log.e("test", "getNotchSize ClassNotFoundException");
        }
        catch (Exception e)
        {
            Log.e("test", "getNotchSize Exception");
        }
        if (bNotch)
        {
            // The size here is a fixed 90 whenever the feature check is true, not a value measured
            // from the display.
            ret = 90;
        }
        else
        {
            ret = 0;
        }
        return ret;
    }

    private static int GetOPPODisplayInfo()
    {
        int ret = 0;
        try
        {
            Activity act = UnityPlayer.currentActivity;
            // On devices with this feature the status bar height is used as the notch size;
            // otherwise, or if anything throws, the result is 0.
            boolean bNotch = act.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            if (bNotch)
            {
                int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen","android");
                if (resourceId > 0)
                {
                    ret = act.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("test", "getNotchSize Exception");
        }
        return ret;
    }
    
    
    
    
    //本地asset读取用
    public static byte[] loadFile(String path) {
		// Returns null when the asset cannot be opened or a read fails; otherwise it returns the
		// full contents.
		InputStream ins = null;
		try {
			ins = UnityPlayer.currentActivity.getAssets().open(path);
		} catch (IOException e) {
			Log.e("loadFile",e.getMessage());
		}
		byte[] data = null;
		if(ins != null)
		{
			data = readtextbytes(ins);
		}
		return data;
	}
	/**
	 * Reads in 1 KB chunks until read returns -1, then closes both streams. An IOException returns
	 * null and leaves them open.
	 */
	private static byte[] readtextbytes(InputStream in){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		boolean b = true;
		while (b) {
			try {
				int len = in.read(buf);
				if (len != -1) {
					bos.write(buf, 0, len);
				} else {
					b = false;
					bos.close();
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		return bos.toByteArray();
	}
	
	public static boolean isFileExist(String path)
    {
		//是否存在此文件
		try
        {
			// Opening the asset and closing it at once is how existence is tested; any IOException
			// means false.
			UnityPlayer.currentActivity.getAssets().open(path).close();
		}
        catch (IOException e)
        {
			Log.e("loadFile",e.getMessage());
			return false;
		}
		return true;

	}




	
	
	
	
	
	//for all file  var

	public static String[] FindAllFileForAssetPath(String path) {
		// Returns every file under the asset path, found depth first, as "path/child" strings.
		Log.d("WePopUtilsTag", "FindAllFileForAssetPath  path : " + path);
		ArrayList<String> fileList = new ArrayList<String>();
		fileList = FindAllFile(path, fileList, UnityPlayer.currentActivity.getAssets());
		return fileList.toArray(new String[fileList.size()]);
	}
	/**
	 * Adds to and returns the same list it receives. Entries whose names contain a dot count as
	 * files; every other entry is treated as a folder and searched recursively, e.g. "Data"
	 * holding "a.bytes" and "sub" adds "Data/a.bytes" and then goes into "Data/sub". A listing
	 * failure is logged and leaves the list as it was.
	 */
	public static ArrayList<String> FindAllFile(String path, ArrayList<String> fileList, AssetManager mAssetManager) {
		String[] dirs = null;
			try {
			 	dirs = mAssetManager.list(path);
			}catch (IOException e) {
				Log.d("WePopUtilsTag", "FindAllFile IOException-"+e.getMessage());
		        e.printStackTrace();
		    }

		String fullPathName = "";
		 if(dirs != null){
			for (String string : dirs) {
				
				if(isFileByName(string))
				{
	                fullPathName = path + "/" + string;
	                fileList.add(fullPathName);
				}else {
	                fullPathName = path + "/" + string;
					fileList = FindAllFile(fullPathName, fileList, mAssetManager);
				}
			}
		 }

		return fileList;
	}
	private static boolean isFileByName(String fndPath) {
		// A dotted folder name would be treated as a file, and a file name with no dot would be
		// listed as though it were a folder.
		if(fndPath.contains("."))
			return true;
		return false;
	}
	public static boolean FindAllResFileForCfg_Thread(String path)
	{
		// A new search is refused (false) while the previous thread has not reported completion;
		// after completion or a reset a fresh thread replaces it.
		if(null != m_FindFileThread && m_FindFileThread.FindComplete == false)
		{
			return false;
		}
		Log.d("WePopUtilsTag", "FindAllResFileForCfg_Thread path :" + path);
		AssetManager mAssetManager = UnityPlayer.currentActivity.getAssets();
		m_FindFileThread = new FindFileThread();
		m_FindFileThread.StartFindFile(path, mAssetManager);
		return true;
	}
	public static boolean IsFindComplete()
	{
		if(null != m_FindFileThread)
		{
			return m_FindFileThread.FindComplete;
		}
		return false;
	}
	
	public static String[] GetFindFileList()
	{
		// Returns an empty array until the current search reports completion, so callers can poll
		// without checking IsFindComplete first.
		if(null != m_FindFileThread && m_FindFileThread.FindComplete)
		{
			return m_FindFileThread.FindFileList;
		}
		return new String[0];
	}
	public static void ResetFindFileData()
	{
		// Drops the search reference, so IsFindComplete returns false until another search starts.
		m_FindFileThread = null;
	}
	
	
	
	
	
	
	
	//var for unzip file
	
	public static boolean IsUnzipSuc()
	{
		if(null != unzipThread)
		{
			return unzipThread.IsUnzipSuc();
		}
		return false;
	}
	
	public static boolean IsUnzipExceptionHappend()
	{
		// The static flag is checked first because an open failure leaves no thread to ask, both
		// here and in TryToStartToRelease.
		if(readStreamException)
		{
			return readStreamException ;
		}
		if(null != unzipThread)
		{
			return unzipThread.IsUnzipExceptionHappend();
		}
		return false;
	}
	public static float GetUnZipProgress()
	{
		if(null != unzipThread)
		{
			return unzipThread.GetUnZipProgress();
		}
		return 0.0f;
	}
	
	
	

	
	
	/**
	 * Puts all unzip state back to its defaults, including maxThreadCnt; UnzipAssetFolder calls
	 * it, ReleaseAssetToLocal does not.
	 */
	public static void ResetUnZipData()
	{
		readStreamException = false;
		unzipThread = null;
        currentTaskIdx = 0;
        maxThreadCnt = 2;
		unzipFileInfo = null;
		unzipThreadList = null;
	}
	
	public static void SetAssetOutPutPath(String path){
		assetOutPath = path;
	}
	
	
	public static void UnzipAssetFolder(String assetPath, String outPutPath)
	{
		// Resetting first means a failed open leaves unzipThread null and readStreamException
		// true, which IsUnzipExceptionHappend reports.
		ResetUnZipData();
		InputStream inputStream = null;
		try
		{
			// Assets 资源管理器
			AssetManager assetMg = UnityPlayer.currentActivity.getAssets();
			// On failure the flag is set and no thread starts.
			inputStream = assetMg.open(assetPath);
		}
		catch(IOException ex) 
		{
			ex.printStackTrace();
			Log.i("XavinzhengTag","XavinzhengException22:"+ex.toString());

			readStreamException = true;
		}
		if(readStreamException)
		{
			return ;
		}
		// The file count is not known here, so progress reads 0 until the unzip ends.
		unzipThread = new AssetUnZipThread(assetPath, outPutPath, 0);
		unzipThread.StartThread(inputStream);
	}
	
	
	public static void PushAssetInfo(String fileName, int fileCount)
	{
		if(unzipFileInfo == null)
		{
			unzipFileInfo = new ArrayList<UnZipFileInfo>();
		}
		unzipFileInfo.add(new UnZipFileInfo(fileName, fileCount));
	}
	


	public static void SetUnZipThreadCount(int maxThread)
	{
		// Values below 1 are raised to 1, e.g. 0 or -3 become 1.
		maxThreadCnt = maxThread < 1 ? 1:maxThread;
	}
	
	
	
	/**
	 * Needs at least one PushAssetInfo call since the last reset, since unzipFileInfo is read
	 * without a null check; it creates one thread per queued entry and starts as many as
	 * maxThreadCnt allows.
	 */
	public static void ReleaseAssetToLocal()
	{

		if(unzipThreadList == null)
		{
			unzipThreadList = new ArrayList<AssetUnZipThread>();
		}
		
		for(int i = 0; i < unzipFileInfo.size(); i++)
		{
			
			AssetUnZipThread temp = new AssetUnZipThread(unzipFileInfo.get(i).strFilePath, assetOutPath, unzipFileInfo.get(i).fileCount);
			unzipThreadList.add(temp);
		}

		TryToStartToRelease();

	}
	
	/**
	 * Counts threads that report started but not worked over, that is, the ones currently running.
	 */
	public static int GetWorkingThreadOverCnt()
	{
		int WorkOverCnt = 0;

		for(int i = 0; i < unzipThreadList.size(); i++)
		{
			// Same test TryToStartToRelease uses to count busy threads.
			if(unzipThreadList.get(i).IsStart() && !unzipThreadList.get(i).IsWorkedOver())
			{
				WorkOverCnt += 1;
			}
		}
		return WorkOverCnt;
	}


	public static int GetWorkOVerCnt()
	{
		int WorkOverCnt = 0;

		for(int i = 0; i < unzipThreadList.size(); i++)
		{
			if(unzipThreadList.get(i).IsWorkedOver())
			{
				WorkOverCnt += 1;
			}
		}
		return WorkOverCnt;
	}
	
	
	public static int GetCurrentIdx()
	{
		return currentTaskIdx;
	}
	
	public static int GetThreadListSize()
	{
		return unzipThreadList.size();
	}
	


	/**
	 * Fills free slots in index order from currentTaskIdx. With 5 threads, a limit of 2 and none
	 * running, it starts 0 and 1 and sets the index to 2; on a later poll with one still running,
	 * startCnt is 1, so it starts 2 and sets the index to 3.
	 */
	private static void TryToStartToRelease()
	{
		// Once the index passes the end, nothing is left to start and the method returns at once.
		if(currentTaskIdx >= unzipThreadList.size())
		{
			return ;
		}
		int workingThreadCnt = 0;
		for(int i = 0; i < unzipThreadList.size(); i++)
		{
			if(unzipThreadList.get(i).IsStart() && !unzipThreadList.get(i).IsWorkedOver())
			{
				workingThreadCnt += 1;
			}
		}
		if(workingThreadCnt >= maxThreadCnt)
		{
			return ;
		}

		int startCnt = maxThreadCnt - workingThreadCnt;
		int idx = 0;
		for(int i = 0; i < startCnt; i++)
		{
			if(currentTaskIdx + i >= unzipThreadList.size())
			{
				break;
			}
			idx = currentTaskIdx + i ;
			AssetUnZipThread curThread= unzipThreadList.get(idx);
			if(!curThread.IsStart())
			{

				try
				{
					// Assets 资源管理器
					AssetManager assetMg = UnityPlayer.currentActivity.getAssets();
					curThread.StartThread(assetMg.open(curThread.GetAssetFilePath()));
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					Log.i("XavinzhengTag","XavinzhengException22:"+ex.toString());

					// A failed open marks both the global flag and the thread itself, and the
					// index still moves past it, so the thread is never tried again.
					readStreamException = true;
					curThread.SetHasException(true);
				}
				
			}
		}
		// Advances past every slot considered in this call; the early check above guarantees the
		// loop ran at least once, so idx is valid here.
		currentTaskIdx = idx + 1;
	}
	
	
	/**
	 * True only when every thread reports worked over; an empty list also gives true.
	 */
	public static boolean IsReleaseAssetWorkOver()
	{
		for(int i = 0; i < unzipThreadList.size(); i++)
		{
			if(!unzipThreadList.get(i).IsWorkedOver())
			{
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the average per-thread progress, e.g. four threads at 1, 1, 0.5 and 0 give 0.625.
	 * Scheduling runs after the average is taken, so threads started here count from the next
	 * poll.
	 */
	public static float UpdateAssetTaskAndRetIsProgress()
	{
		float progress = 0.0f;
		for(int i = 0; i < unzipThreadList.size(); i++)
		{
			float curProg = unzipThreadList.get(i).GetUnZipProgress();
			progress += curProg;
		}
		progress /= unzipThreadList.size();
		TryToStartToRelease();
		return progress;
	}


	//copy file var
	



	public static boolean CopyFile(Object oArray, int MaxThreadNum, int oneThrCopyFileNum)
	{

		// A job still waiting or running makes this call return false without changing anything.
		if(!IsCopyFileWorkOver())
		{
			return false;
		}
		AssetManager mAssetManager = null;
		Log.i("WePopUtilsTag", "StartCopyFile  FileCount : " + Array.getLength(oArray));

		// An empty array returns false before the previous job's lists are cleared.
		if(Array.getLength(oArray) <= 0)
		{
			return false;
		}
		// The reset must come before the thread limit is set, because it puts MaxCopyThreadNum
		// back to 1; a MaxThreadNum below 1 keeps that 1.
		ResetCopyFileData();
		
		if(MaxThreadNum >= 1)
		{
			MaxCopyThreadNum = MaxThreadNum;
		}
		if(oneThrCopyFileNum <= 0)
		{
			oneThrCopyFileNum = 1;
		}

		Log.i("WePopUtilsTag", "StartCopyFile  MaxCopyThreadNum : " + MaxCopyThreadNum + "  oneThrCopyFileNum : " + oneThrCopyFileNum);
		
		mAssetManager = UnityPlayer.currentActivity.getAssets();
		FileCount = Array.getLength(oArray);
		// Batch count is the file count divided by the batch size, rounded up: 10 files with 3 per
		// batch give 3 and a remainder of 1, hence 4 batches covering indexes 0-2, 3-5, 6-8 and 9.
		int i = 0, j = 0, StayCreThrObjNum = FileCount/oneThrCopyFileNum;
		CopyFileThread TempCopyFileThread = null;
		ArrayList<CopyFileInfo> copyFileInfo2ThreadList = null;
		int curMaxNum = 0;

		if(((FileCount) % oneThrCopyFileNum) > 0)
		{
			StayCreThrObjNum++ ;
		}
		

		Log.i("WePopUtilsTag", "CopyFile " + " CreStayCopyThrObj StayCreThrObjNum :" + StayCreThrObjNum);
		for(i = 0; i < StayCreThrObjNum; i++)
		{
			copyFileInfo2ThreadList = new ArrayList<CopyFileInfo>();
			j = i * oneThrCopyFileNum;
			curMaxNum = j + oneThrCopyFileNum;
			Log.i("WePopUtilsTag", "CopyFile " + " CreStayCopyThrObj || j :" + j + " |i :" + i + " |curMaxNum :" + curMaxNum);
			while(j < FileCount && j < curMaxNum)
			{
				
				// Each array element must be a CopyFileInfo, or this cast throws.
				copyFileInfo2ThreadList.add((CopyFileInfo) Array.get(oArray, j));
				j++;
			}
			TempCopyFileThread = new CopyFileThread(copyFileInfo2ThreadList, mAssetManager);
			StayCopyfileThreadList.add(TempCopyFileThread);
			
			
		}
		
		//start copy file
		Log.i("WePopUtilsTag", "CopyFile" + " StartCopyThr StayCopyfileThreadList.Count :" + StayCopyfileThreadList.size());
		PerformCopyFile();
		return true;
	}
	/**
	 * Starts waiting batches from the front until the running list reaches MaxCopyThreadNum. The
	 * started batches are collected first and moved afterwards, so the waiting list is not changed
	 * while it is being indexed.
	 */
	private static void PerformCopyFile()
	{
		if(StayCopyfileThreadList.size() <= 0)
		{
			Log.i("WePopUtilsTag", "CopyFile" + " PerformCopyFile StayCopyfileCount = 0");
			return ;
		}
		if(CopyfileThreadList.size() >= MaxCopyThreadNum)
		{
			Log.i("WePopUtilsTag", "CopyFile" + " PerformCopyFile CopyfileThreadCount = Max   MaxCopyThreadNum :" + MaxCopyThreadNum);
			return ;
		}

		int StartThreadCount = MaxCopyThreadNum - CopyfileThreadList.size();
		int i = 0;
		ArrayList<CopyFileThread> tempMoveToNewListThr = new ArrayList<CopyFileThread>(); 
		
		CopyFileThread TempCopyFileThread;
		for(i = 0; i < StartThreadCount && i < StayCopyfileThreadList.size(); i++)
		{
			TempCopyFileThread = StayCopyfileThreadList.get(i);
			TempCopyFileThread.StartCopy();
			tempMoveToNewListThr.add(TempCopyFileThread);
		}
		
		for(i = 0; i < tempMoveToNewListThr.size(); i++)
		{
			TempCopyFileThread = tempMoveToNewListThr.get(i);
			StayCopyfileThreadList.remove(TempCopyFileThread);
			CopyfileThreadList.add(TempCopyFileThread);
		}
	}
	
	public static float UpdateCopyFileProgress()
	{
		int i = 0;
		CopyFileThread TempCopyFileThread;
		// Walks backward so that remove(i) only shifts entries that have already been checked.
		for(i = CopyfileThreadList.size() - 1; i >= 0 ; i--)
		{
			TempCopyFileThread = CopyfileThreadList.get(i);
			if(!TempCopyFileThread.IsStart())
			{
				continue;
			}
			if(TempCopyFileThread.IsCopyComplete())
			{
				CopyfileThreadList.remove(i);
				EndCopyfileThreadList.add(TempCopyFileThread);
			}
		}

		// Completed batches count their full FileCount(), and running ones their
		// CopyCompleteCount(); e.g. one finished batch of 3 plus 2 files done in a running batch,
		// out of 10 files, gives 0.5.
		float progress = 0.0f;
		for(i = 0; i < EndCopyfileThreadList.size(); i++)
		{
			progress += EndCopyfileThreadList.get(i).FileCount();
		}
		for(i = 0; i < CopyfileThreadList.size(); i++)
		{
			progress += CopyfileThreadList.get(i).CopyCompleteCount();
		}
		progress /= (FileCount * 1.0f);
		// Polling this method is what starts the next waiting batches once running ones have been
		// moved to the ended list.
		PerformCopyFile();
		return progress;
	}
	public static boolean IsCopyFileWorkOver()
	{
		// Also true before any copy has started, which is what lets the first CopyFile call go
		// ahead.
		if(StayCopyfileThreadList.size() == 0 && CopyfileThreadList.size() == 0)
		{
			return true;
		}
		return false ;
	}
    
    /**
     * Unlike UpdateCopyFileProgress, completed batches add their CopyCompleteCount() here rather
     * than their FileCount().
     */
    public static int GetCopySucCount()
    {
        int CopyFileCount = 0;
        for(int i = 0; i < EndCopyfileThreadList.size(); i++)
        {
            CopyFileCount += EndCopyfileThreadList.get(i).CopyCompleteCount();
        }
        for(int i = 0; i < CopyfileThreadList.size(); i++)
        {
            CopyFileCount += CopyfileThreadList.get(i).CopyCompleteCount();
        }
    return CopyFileCount;
}
	/**
	 * Clears all three lists and restores the defaults; copy threads that were already started are
	 * only dropped from the lists.
	 */
	public static void ResetCopyFileData()
	{
		StayCopyfileThreadList.clear();
		CopyfileThreadList.clear();
		EndCopyfileThreadList.clear();

		MaxCopyThreadNum = 1;
		FileCount = -1;
	}
}
