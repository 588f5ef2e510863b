/*
 * Central singleton that sets up the app's network measurement and reporting, then runs work on
 * background threads. Initialization stores the caller's identity, resets the task list to one
 * AutoInitTask, and fetches the cloud control switches, read from a local file or posted for over
 * HTTP. start() launches a worker thread that runs one pending task at a time from a copy of the
 * list. Other entry points gate on those switches and spawn threads: QoS start and stop against
 * the backend, local ping monitoring, and delay, loss and bandwidth probes. Results go back
 * through VmpCallback or NetworkInfoCallback and are reported through ReportBase.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.local.IpInfoQuery;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance holds all state; the task list is touched only inside synchronized
 * methods, while the other public fields are read and written from several threads without a lock.
 */
public class TransceiverManager {
    /**
     * Log tag used by almost every log line in this class.
     */
    private final String tag = "TGPA";
    /**
     * Holder-class idiom: the JVM builds INSTANCE only when getInstance first touches this class,
     * and class initialization makes that creation thread-safe without explicit locking.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    /**
     * Runs after the field initializers, so these assignments are the values that actually hold:
     * empty task list, no callback or worker thread, scene START, empty configs and the default
     * rttDomain used by detectNetDelayInfo.
     */
    private TransceiverManager() {
        taskList = new ArrayList<>();
        lastQueryTaskCloudTime = 0;
        signalPipeCallback = null;
        mThread = null;
        runningFlag = false;
        scene = SceneID.START.getSceneID();
        baseConfig = new BaseConfig();
        controlConfig = new ControlConfig();
        rttDomain = "speed-test.example";
    }
    /**
     * Returns the live ControlConfig that parseCloudConfig fills in, not a copy, so callers see
     * later cloud updates.
     */
    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /**
     * Every entry point, including the background threads below, reaches shared state through this
     * one instance.
     */
    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }
    /**
     * 设置控制接口域名
     * @param taskConfig json格式的配置，包含host字段
     *
     */
    public synchronized void setTaskConfig(String taskConfig) {
        // Clearing runningFlag makes a running worker loop leave at its next check, so it does not
        // run against the list being replaced.
        runningFlag = false;
        taskList.clear();
        HashMap<String,String> data = new HashMap<String,String>();
        // The list is reset to exactly one AutoInitTask built with the current scene, so callers
        // that set the scene first (init sets MAIN_UI) tag that task with it.
        addTaskList(-1,new AutoInitTask("sdk",0,"sdk",data,scene));
        // The JSON is expected to carry a host field; init and initByXid pass {"host": url}, and
        // getHost() later builds every HTTPS URL from it.
        baseConfig.parseJson(taskConfig);
    }
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }
    /**
     * Only changes the scene given to AutoInitTasks created afterwards; tasks already in the list
     * keep the scene they were built with.
     */
    public void updateScene(String inputScene) {
        this.scene = inputScene;
    }
    /**
     * Full initialization keyed by openid; init and initByXid each work once, and the order of
     * steps below matters because later steps read mContext, scene and baseConfig.
     */
    public synchronized void init(String openid,String url,Context context)
    {
        // This repeat guard runs before the parameter checks and relies on openid being non-empty
        // after a successful init; initByXid never sets openid, so init still runs after
        // initByXid.
        if(this.openid.length() > 1) {
            Log.i(tag, "repeat init,so quit");
            return;
        }
        // Rejects null or empty arguments without changing any state, so a later call with valid
        // values can still initialize.
        if(context == null || openid == null || url== null || openid.length() == 0 || url.length()==0) {
            Log.e(tag, " invalid params");
            return;
        }
        // AppUtil is initialized with the caller's context before anything else, and mContext
        // keeps the application context rather than the passed one.
        AppUtil.init(context);
        mContext = context.getApplicationContext();

        this.openid = openid;
        this.appid = mContext.getPackageName();
        // Scene is switched to MAIN_UI before setTaskConfig, so the AutoInitTask that
        // setTaskConfig creates carries MAIN_UI.
        scene = SceneID.MAIN_UI.getSceneID();
        try {
            JSONObject json = new JSONObject();
            json.put("host",url);
            setTaskConfig(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the debug marker file exists under the external files directory, logging is raised to
        // VERBOSE for this process.
        String filePath = String.format("%s/ENQSDK/%s",FileUtil.getExFileDir(mContext),"vmpdebug.log");
        if(LogUtil.checkDebugLogFile(filePath) == true) {
            Log.d(tag, "found log file. logfile path: "+filePath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        // Report, cache and thread-pool singletons are initialized only after mContext and appid
        // are set.
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();

        // Starts the thread that writes to SharedPreferences; it needs getAppContext(), so it must
        // run after mContext is assigned.
        initBuglyShareInfo();

        // Fallback only: setTaskConfig above normally leaves one task, so this fires only if that
        // path did not add one.
        if(taskList.size() == 0) {
            HashMap<String,String> data = new HashMap<String,String>();
            addTaskList(-1,new AutoInitTask("sdk",0,"sdk",data,scene));
        }
        LogUtil.i(tag,String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",getVersion(),getBaseConfig().getHost(),xid,openid,appid,scene));
        // Fetches cloud control on its own thread and returns at once, so the ControlConfig
        // switches stay at their defaults until that thread parses a response.
        getCloudControl();

        HashMap<String,String> reportArgs = new HashMap<String,String>();
        // xid is filled only by initByXid, so an xid of three or more characters means initByXid
        // ran first and the report lists both methods, e.g. "START,MAIN_UI" in sceneID form.
        if(xid.length() < 3) {
            reportArgs.put("initMethod",SceneID.MAIN_UI.getSceneID());
        } else {
            reportArgs.put("initMethod",String.format("%s,%s",SceneID.START.getSceneID(),SceneID.MAIN_UI.getSceneID()));
        }
        ReportBase.report("init",reportArgs);
    }
    public void enableDebugMode() {
        LogUtil.setLevel(Log.VERBOSE);
    }
    /**
     * Initialization keyed by channel id (xid), which sets scene START instead of MAIN_UI and
     * leaves openid empty.
     */
    public synchronized void initByXid(String xid,String url,Context context)
    {
        // Uses mContext as the repeat guard, so it also returns early after init has run, because
        // init sets mContext too.
        if(mContext != null) {
            Log.i(tag, "repeat init,so quit ");
            return;
        }
        // Here url must be at least three characters, and xid is dereferenced without a null
        // check, unlike in init.
        if(context == null || xid.length() == 0 ||  url== null ||url.length() < 3 ) {
            Log.e(tag, "invalid params");
            return;
        }
        AppUtil.init(context);
        mContext = context.getApplicationContext();
        this.xid = xid;
        this.appid = mContext.getPackageName();
        // START is set before setTaskConfig so the AutoInitTask carries it; a later init changes
        // the scene to MAIN_UI.
        scene = SceneID.START.getSceneID();
        try {
            JSONObject json = new JSONObject();
            json.put("host",url);
            setTaskConfig(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String filePath = String.format("%s/ENQSDK/%s",FileUtil.getExFileDir(mContext),"vmpdebug.log");

        if(LogUtil.checkDebugLogFile(filePath) == true) {
            Log.d(tag, "found log file. logfile path: "+filePath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();
        initBuglyShareInfo();

        // Same fallback as in init: ensure at least one AutoInitTask exists before the worker can
        // be started.
        if(taskList.size() == 0) {
            HashMap<String,String> data = new HashMap<String,String>();
            addTaskList(-1,new AutoInitTask("sdk",0,"sdk",data,scene));
        }
        LogUtil.i(tag,String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",getVersion(),getBaseConfig().getHost(),xid,openid,appid,scene));
        getCloudControl();

        HashMap<String,String> reportArgs = new HashMap<String,String>();
        // initMethod is always just START here, because this path runs only when init has not run.
        reportArgs.put("initMethod",SceneID.START.getSceneID());
        ReportBase.report("init",reportArgs);
    }

    /**
     * 用来判断tasklist是否执行完
     * @return
     */
    private synchronized int getUnExecuteTaskNum() {
        int num = 0;
        for(TNetCommandTask task : taskList){
            //只有在 todo doing redo状态下的任务才判断是否被执行
            if(task.status == TaskStatus.TODO.getKey() || task.status == TaskStatus.DOING.getKey() || task.status == TaskStatus.REDO.getKey()){
                num++;
            }
        }
        return num;
    }
    /**
     * Ordered task queue; the worker takes the first pending task in list order, and addTaskList
     * can insert at positions to change that order.
     */
    private ArrayList<TNetCommandTask> taskList;
    private BaseConfig baseConfig;
    /**
     * Empty string is the "not initialized by init" marker checked by init's repeat guard.
     */
    public String openid = "";
    /**
     * Library version string; getVersion() and the prefs write return the same literal.
     */
    public String version = "1.3.4.1";
    public String appid = "";
    //渠道号
    public String xid = "";
    /**
     * netprottype and netaccesstype are refreshed by refreshNetworkInfo; startQos reads
     * netaccesstype to require "4G" or "5G".
     */
    public String netprottype = "";
    public String netaccesstype = "";
    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl = null;
    /**
     * Compared against the current time in rebuildTaskList to allow at most one task refresh per
     * 10 seconds.
     */
    public long lastQueryTaskCloudTime = 0;//上次向enq实时获取任务时间
    /**
     * Application context set by init or initByXid; start and the detection methods treat null as
     * "not initialized".
     */
    private Context mContext = null;
    /**
     * Set once by registerCallback and used by startQos, stopQos and localTaskApi to push JSON
     * results upward.
     */
    public VmpCallback signalPipeCallback = null; //VmpCallback 是一个自定义接口，游戏上层注册实现notifySystemInfo方法，底层将数据回调到游戏上层
    private ControlConfig controlConfig;
    private Thread mThread = null;
    /**
     * Loop condition of the worker thread; start sets it, and stop and setTaskConfig clear it.
     */
    private boolean runningFlag = false;
    public String scene = SceneID.START.getSceneID(); //场景字段
    /**
     * Created lazily by startLocalMonitor and reset to null by stopLocalMonitor, so each start
     * after a stop gets a new monitor.
     */
    private PingMonitor pingMonitorInstance = null;
    /**
     * Domain that detectNetDelayInfo resolves when the caller gives no IPs; values shorter than
     * five characters are rejected.
     */
    public String rttDomain = null;
    /**
     * Holds the localSessionId of the most recent delay detection, set from inside the detection
     * thread.
     */
    public String rttEventId = "";
    /**
     * Reset to false when detectNetDelayInfo is called; while true, the detection thread stops all
     * probes and returns without reporting.
     */
    private boolean isDetectDelayCancelFlag = false;
    /**
     * First non-null callback wins; later registrations are logged and ignored, so changing the
     * callback needs the field set directly.
     */
    public synchronized void registerCallback(VmpCallback callback) {
        if(callback!=null) {
            if(signalPipeCallback==null) {
                signalPipeCallback = callback;
                LogUtil.d(tag,"success");
            } else {
                LogUtil.d(tag,"failed,repeat registe");
            }

        } else {
            LogUtil.d(tag,"failed,callback is null");
        }
    }

    /**
     * Copy taken under the lock so the worker can iterate without holding it while tasks run, and
     * concurrent addTaskList or setTaskConfig calls change only the real list.
     */
    private synchronized ArrayList<TNetCommandTask> snapshotTaskList() {
        return new ArrayList<>(taskList);
    }

    /**
     * Replaces the list with a new AutoInitTask only when all three gates pass: no pending tasks,
     * no more than 100 tasks, and at least 10 s since lastQueryTaskCloudTime.
     */
    private synchronized void rebuildTaskList() {
        int unexecuteTaskNum = getUnExecuteTaskNum();
        //原数据没有跑完，不能刷新服务器的数据
        if(unexecuteTaskNum > 0) {
            LogUtil.d(tag,String.format(Locale.ENGLISH,"failed, unexecuteTaskNum(%d) is not 0",unexecuteTaskNum));
            return;
        }
        //原数据量太多，不能刷新，防止上报数据量过大
        if(taskList.size() >100) {
            LogUtil.d(tag,String.format(Locale.ENGLISH,"failed, tasklist size(%d) is too long",taskList.size()));
            return;
        }
        // Worked example: last=50000 and now=55000 gives 60000 > 55000, so the refresh is skipped;
        // with now=60001 it proceeds. A last value of 0 never blocks.
        long timestamp = System.currentTimeMillis();
        //以10s为间隔去实时更新任务(10s内不能重复刷新)
        if(lastQueryTaskCloudTime + 10000 > timestamp) {
            LogUtil.d(tag,String.format(Locale.ENGLISH,"failed, query too frequently; last is %d, current is %d, min is %d",lastQueryTaskCloudTime,timestamp,10000));
            return;
        }
        HashMap<String,String> data = new HashMap<String,String>();
        taskList.clear();
        taskList.add(new AutoInitTask("sdk",0,"sdk",data,scene));
        LogUtil.i(tag,"success");
    }

    /**
     * 终止任务线程
     */
    public synchronized int stop() {
        // Returns -1 without changing anything when cloud control has tasks disabled, so
        // runningFlag and the monitors are left as they are.
        if(controlConfig.getTaskAvailable() == false) {
            LogUtil.e(tag,"sdkValidable is false");
            return -1;
        }
        // Clearing the flag alone ends the worker loop after its current task; the interrupt below
        // also breaks blocking calls that respond to interruption.
        runningFlag = false;
        if(mThread==null) {
            LogUtil.e(tag,"任务线程并没有被开启");
        } else {
            try {
                if(mThread.isAlive() == true) {
                    // interrupt() only sets the flag and wakes interruptible waits, so isAlive()
                    // in the next log can still report true.
                    mThread.interrupt();
                    LogUtil.e(tag,String.format("任务线程被强制终止,alive:%s,interrupt:%s",String.valueOf(mThread.isAlive()),String.valueOf(mThread.isInterrupted())));
                } else {
                    LogUtil.e(tag,"任务线程已经自动退出");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(tag,String.format("任务线程终止异常:%s", e.toString()));
                return 1;
            }
        }
        // Undoes the register() calls made in start; this runs even when no worker thread existed.
        BaseStationManager.getInstance().unregister();
        NetworkChangeMonitor.getInstance().unregister();
        return 0;
    }

    /**
     * 开启任务线程
     */
    public synchronized int start() {
        // Like stop, start needs the cloud's task switch; before getCloudControl has parsed a
        // response, this depends on ControlConfig's default.
        if(controlConfig.getTaskAvailable() == false) {
            LogUtil.e(tag,"releaseTask关闭");
            return -1;
        }
        if(mThread != null) {
            LogUtil.e(tag,"mThread is not null; mThread.isAlive:" + mThread.isAlive());
        } else {
            LogUtil.e(tag,"mThread is null");
        }
        // Requires a non-empty task list and a context; openid and appid default to "" rather than
        // null, so in practice only the list and mContext gate here.
        if(taskList.size()== 0 || mContext==null || this.openid == null || this.appid == null) {
            LogUtil.e(tag,"please init first!");
            return -1;
        }

        // Refreshes location and registers the base-station and network-change monitors on every
        // start, even when the existing worker is reused.
        LocationUtil.refreshLocation(mContext);
        BaseStationManager.getInstance().register();
        NetworkChangeMonitor.getInstance().register();

        try {
            // When a task thread is still alive, no second one is started; runningFlag is set again
            // so it keeps running, and location and the monitors are refreshed above.
            if(mThread!=null && mThread.isAlive()==true) {
                runningFlag = true;
            } else {
                //本地任务执行的模方，重新开启
                runningFlag = true;
                // Worker body: after one refresh attempt, each pass takes a fresh copy, runs only
                // the first pending task, then starts a new pass, so tasks added or changed
                // between passes are seen.
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Called once per thread start; if pending tasks remain from earlier, it
                        // leaves the list untouched and those tasks are run.
                        rebuildTaskList();
                        while(runningFlag==true && getUnExecuteTaskNum()>0){
                            for(TNetCommandTask task : snapshotTaskList()){
                                //只有在 todo doing redo状态下的任务才执行
                                if(task.status == TaskStatus.TODO.getKey() || task.status == TaskStatus.DOING.getKey() || task.status == TaskStatus.REDO.getKey()){
                                    //检测其状态是否可以执行，是否有执行次数，参数解析是否完整
                                    if(task.checkState() && task.checkExecuteNum() && task.checkPramaResult()){
                                        task.executeTask();
                                    }
                                    // The result is reported and the cached entry removed even
                                    // when the checks above blocked execution, so a task that
                                    // fails its checks is still reported.
                                    task.reportResult();
                                    TaskCacheManager.getInstance().delTask(String.valueOf(task.taskID));
                                    //任务执行完一个，更新一次网络信息
                                    refreshNetworkInfo();
                                    // Leaving the for loop after one task forces a new snapshot
                                    // and a new pending count before the next task.
                                    break;
                                }
                            }
                        }
                    }
                 },"tranceiverTask");
                 // An uncaught throwable is only logged; the thread still ends, and a later
                 // start() sees it as not alive and creates a new one.
                 mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                     @Override
                     public void uncaughtException(Thread t, Throwable e) {
                         LogUtil.e(tag,String.format("任务线程运行出现异常:%s", e.toString()));
                     }
                 });

                mThread.start();
                LogUtil.e(tag,"任务线程已经被开启"+mThread.getState().toString());
            }
        }catch (Exception e) {
            // If creating or starting the thread throws, the flag is cleared so a half-started
            // state does not look as if it is running.
            runningFlag = false;
            LogUtil.e(tag,String.format("任务线程开启出现异常%s",e.toString()));
            return -1;
        }
        return 0;
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * An index of -1 appends; a positive index inserts and shifts later tasks back; 0 and other
     * negatives are ignored, and an index larger than the size makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public synchronized void addTaskList(int currIndex, TNetCommandTask task) {
        if (currIndex == -1) {
            taskList.add(task);
        } else {
            if(currIndex > 0){
                taskList.add(currIndex, task);
            }
        }
    }

    /**
     * Not synchronized: it writes two public fields that the worker, startQos and callers may read
     * at the same time.
     */
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(mContext);
        netprottype = NetUtil.getNetworkProtocol();
    }

    /**
     * Fetches the cloud switches once on a background thread; it skips when there is no context,
     * or when the SDK switch is already on.
     */
    private void getCloudControl() {
        if(mContext==null || controlConfig.getSDKAvailable()){
            return;
        }
        // A control file under the external files directory takes priority over the network
        // request, which allows local override of the switches.
        final String filePath = String.format("%s/%s",FileUtil.getExFileDir(mContext),"TGPA/.tgpacloud");
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(FileUtil.checkFileExsits(filePath)){
                        LogUtil.i(tag,"get gtpacloud by file");
                        String jsonStr = FileUtil.getStringFromFile(filePath);
                        parseCloudConfig(jsonStr);
                    }else{
                        LogUtil.i(tag,"get tgpacloud by http");
                        HttpUtil httpUtil = new HttpUtil();
                        // Short 3 s connect and read timeouts keep a slow control server from
                        // holding this thread for long.
                        httpUtil.setmConnectTimeout(3000);
                        httpUtil.setmReadTimeout(3000);

                        String pkgName = mContext.getPackageName();
                        String manufacturer = android.os.Build.MANUFACTURER;
                        String model = ReportBase.getInstance().getModel();
                        String versionNum = android.os.Build.VERSION.RELEASE;
                        int versionCode = android.os.Build.VERSION.SDK_INT;
                        String brand = android.os.Build.BRAND;
                        String pkg_version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                        String device = android.os.Build.DEVICE;
                        String openid = TransceiverManager.this.openid;

                        // Form body of device and app fields, each URL-encoded; a null value is
                        // encoded as the text "null" because encodeParam uses String.valueOf.
                        String param = "sdk_type=task&plat_type=Android&pkg_name="+encodeParam(pkgName)+"&manufacturer="+encodeParam(manufacturer)+"&model="+encodeParam(model)+"&os_version="+encodeParam(versionNum)+"&os_sdk="+versionCode+"&brand="+encodeParam(brand)+"&pkg_version="+encodeParam(pkg_version)+"&device="+encodeParam(device)+"&open_id="+encodeParam(openid);
                        // The response body, or null on failure, goes straight to
                        // parseCloudConfig; exceptions anywhere in this thread are printed and end
                        // the fetch.
                        String controlRes = httpUtil.postForm(String.format("https://%s/%s",getBaseConfig().getHost(),"cloudctrl/cloud_ctrl"),param);
                        parseCloudConfig(controlRes);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        },"tranceiverControl");
        mThread.start();
    }

    /**
     * String.valueOf turns null into "null" before encoding, so this never throws on null; UTF-8
     * is always supported, although the checked exception must still be declared.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Applies a control JSON to controlConfig; parse failures are logged and swallowed, and any
     * switches parsed before the failure are kept.
     */
    private void parseCloudConfig(String controlRes) {
        if(controlRes!=null){
            LogUtil.i(tag,String.format("controlRes=%s",controlRes));
            try {
                JSONObject object = new JSONObject(controlRes);
                // parseJson's boolean decides only which log line is written; the switch checks
                // below run either way.
                if(controlConfig.parseJson(object)) {
                    LogUtil.i(tag,"parse control config ok");
                } else {
                    LogUtil.i(tag,"parse control config fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(controlConfig.getTaskAvailable()){
                LogUtil.i(tag,"start enq task");
            }
            // Whenever the QoS switch is on after parsing, stored QoS history is cleared.
            if(controlConfig.getQosAvailable()) {
                LogUtil.i(tag,"clear qos record");
                QosService.getInstance().clearHistoryQos();
            }
        }else{
            LogUtil.i(tag,"controlRes is null");
        }
    }

    /**
     * Uses the callback registered through registerCallback; without one, the overload below logs
     * and returns.
     */
    public void localTaskApi(String inputParam){
        localTaskApi(inputParam,signalPipeCallback);
    }
    /**
     * Hands the raw parameter string and the callback to LocalTaskFactory; nothing is parsed or
     * validated here.
     */
    public void localTaskApi(String inputParam,VmpCallback callback) {
        if(callback == null) {
            Log.e(tag,"the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        LocalTaskFactory.start2Execute(inputParam,callback);
    }
    /*
    * startMonitor本地开始探测接口
    * */
    public int startLocalMonitor(String url,String time_interval,VmpCallback callback){
        // Returns ERROR_CONFIG_FUNC_CLOSE without side effects when the local-monitor switch is
        // off.
        if(controlConfig.getLocalMonitorAvailable() == false){
            LogUtil.i(tag,"localMonitor功能未打开");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        // startQos applies its own gates and runs asynchronously, so monitoring starts whether or
        // not QoS is set up.
        startQos(url);
        // A monitor left from an earlier start is reused rather than replaced.
        if(pingMonitorInstance==null){
            pingMonitorInstance = new PingMonitor();
        }
        return pingMonitorInstance.startMonitor(url, time_interval, callback);
    }
    /*
     * stopMonitor本地结束探测接口
     * */
    public int stopLocalMonitor() {
        // The host argument is not used by stopQos's thread, which cancels all QoS records.
        stopQos("");
        if(pingMonitorInstance!=null){
            int result = pingMonitorInstance.stopMonitor();
            // The monitor is dropped after stopping, so the next startLocalMonitor creates a new
            // one.
            pingMonitorInstance = null;
            return result;
        } else{
            // Calling stop without a running monitor returns the same code as a disabled feature.
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
    }
    //启动qos
    public void startQos(final String host) {
        // The host must be non-null with at least four characters before any config is read.
        if(host==null || host.length()<4){
            LogUtil.e(tag,"invalid host");
            return;
        }
        if(TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false){
            LogUtil.i(tag,"qosService功能无法开启，qos云控未开启");
            return;
        }
        if(TransceiverManager.getInstance().getControlConfig().getQosConfig()==null){
            LogUtil.i(tag,"qosService功能无法开启，qos配置获取失败");
            return;
        }
        if(TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")){
            LogUtil.i(tag,"qosService功能无法开启，qosType为空");
            return;
        }
        // The network type is refreshed just before the check, so only a current 4G or 5G
        // connection passes.
        TransceiverManager.getInstance().refreshNetworkInfo();
        // Gate checks run on the calling thread; the token refresh, ping and HTTP work below run
        // on a new thread.
        if(TransceiverManager.getInstance().netaccesstype.equals("4G")==false && TransceiverManager.getInstance().netaccesstype.equals("5G")==false){
            LogUtil.i(tag,"qosService功能无法开启，当前没有使用4G或者5G网络");
            return;
        }

        // Worker thread: authenticate by qosType, optionally ping the host, post to enq/startQos,
        // parse the reply, apply QoS and then notify and report.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //发起qos认证
                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                // Only "qCloud", "cmcc4G" and "ctcc4G" continue; for ctcc4G a failed token refresh
                // ends the thread, and any other type ends it with a log line.
                switch (qosType) {
                    case "qCloud":
                        QosService.getInstance().refreshSecurityToken();
                        break;
                    case "cmcc4G":
                        LogUtil.i(tag,"qosService功能开启，qosType:["+qosType+"]");
                        break;
                    case "ctcc4G":
                        if(QosService.getInstance().refreshSecurityToken() == false){
                            LogUtil.i(tag,"qosService功能无法开启，当前没有使用电信4G网络");
                            return;
                        }
                        LogUtil.i(tag,"qosService功能开启，qosType:["+qosType+"], 当前正在使用电信4G网络");
                        break;
                    default:
                        LogUtil.i(tag,"qosService功能无法开启，qosType:["+qosType+"] is incorrect");
                        return;
                }
                //每次请求前都先修改一次qcloud中之前请求的状态
                QosService.getInstance().clearQosByIp(host);
                // The matching record in QosService is cleared before each request, so an earlier
                // grant for the same host does not linger.
                ArrayList<String> netData = new ArrayList<String>();
                HashMap<String,String> reportData = new HashMap<String,String>();
                // Ping samples are sent only when detection is on and both frequency and duration
                // are positive, so the division below never divides by zero.
                if(TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                    try {
                        // Integer division: duration 1000 with freq 10 gives interval 100;
                        // duration 5 with freq 10 gives 0, and the ping is skipped.
                        int interval = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()/ TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if(interval>0) {
                            // A native ping of freq probes at the computed interval with the
                            // configured timeout; its result string becomes the request's netData.
                            String result = NativeManager.getInstance().ping(host,"123456789012345678".getBytes(),interval,TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(tag,String.format("prepare netData error:%s",e.toString()));
                    }
                }
                ArrayList<String> ips = new ArrayList<>();
                ips.add(host);

                reportData.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
                reportData.put("ip",ips.toString());
                reportData.put("netData",netData.toString());

                reportData.put("dbm","");
                reportData.put("cid","");
                // The request carries the single host and any ping result; the third argument is
                // null.
                QosStrategyReq req = new QosStrategyReq(ips,netData,null);
                HttpUtil util = new HttpUtil();
                util.setmConnectTimeout(10000);
                util.setmReadTimeout(10000);

                // 10 s timeouts here, longer than the 3 s used for the cloud control fetch.
                String enqResponse = util.post(String.format("https://%s/%s",getBaseConfig().getHost(),"enq/startQos"),req.generatePostParam());
                // A null response is reported as ERROR_HTTP_RESP_NULL and ends the thread without
                // notifying the callback.
                if(enqResponse == null) {
                    reportData.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.report("qosInfo",reportData);
                    LogUtil.e(tag,"enq qos server response is null");
                    return;
                }
                LogUtil.i(tag,"enq qos server response is "+enqResponse);
                //解析enq返回的qos参数
                ArrayList<String> referIps = new ArrayList<>();

                String qosUuid="";
                String qosTag="";
                int qosDuration=0;
                HashMap<String,String> qosIpInstanceMap = new HashMap<>();
                try {
                    JSONObject enqRespJson = new JSONObject(enqResponse);
                    // Fields are read only for code 0 with a data object; any other code leaves
                    // empty uuid, empty tag and duration 0.
                    if(enqRespJson.has("code")&&enqRespJson.getInt("code") == 0&& enqRespJson.has("data")) {

                        qosUuid = enqRespJson.getJSONObject("data").getString("uuid");
                        qosTag=enqRespJson.getJSONObject("data").getString("tag");
                        qosDuration = enqRespJson.getJSONObject("data").getInt("qosDuration");
                        // Out-of-range durations become 3600: 0 turns into 3600, 7200 turns into
                        // 3600, and 120 stays 120.
                        if(qosDuration > 3600 || qosDuration < 1){
                            qosDuration = 3600;
                        }
                        //解析返回的参考ip
                        JSONArray referIpJsonArray = enqRespJson.getJSONObject("data").getJSONArray("referIp");
                        // Only entries that NetUtil.isIPv4 accepts are kept as reference IPs;
                        // others are dropped silently.
                        for (int i = 0; i < referIpJsonArray.length(); i++) {
                            String ip = referIpJsonArray.getString(i);
                            if(NetUtil.isIPv4(ip)) {
                                referIps.add(ip);
                            }
                        }
                        //解析qos云主机地址和网络请求instance-id的map关系
                        JSONObject qosIpInstanceMapJson = enqRespJson.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                        // Each key of qosIpInstanceIdMap is a QoS host address mapped to an
                        // instance id; a bad value skips only that entry.
                        Iterator it = qosIpInstanceMapJson.keys();
                        while(it.hasNext()) {
                            String key = (String)it.next();
                            try {
                                String value = qosIpInstanceMapJson.getString(key);
                                qosIpInstanceMap.put(key,value);
                            }catch (JSONException e) {
                                LogUtil.e(tag,String.format("parse qosIpInstanceMap failed:%s",e.toString()));
                            }
                        }
                    } else {
                        // A non-zero code still reaches the success report below, with empty
                        // values; duration 0 then skips addQosInfo.
                        qosUuid="";
                        qosTag="";
                        qosDuration=0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i(tag,String.format("parse qos server response failed:%s",e.toString()));
                    // Malformed JSON, or a missing uuid, tag, referIp or map inside data, is
                    // reported as ERROR_HTTP_RESP_INVALID and ends the thread before the callback.
                    reportData.put("eventcode",ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                    ReportBase.report("qosInfo",reportData);
                    return;
                }
                // The uuid is stored per host, while the tag is stored in one QosService-wide
                // setting.
                reportData.put("qosUuid",qosUuid);
                QosService.getInstance().setQosEventId(host,qosUuid);
                QosService.getInstance().setQosEventTag(qosTag);

                reportData.put("qosIp",qosIpInstanceMap.keySet().toString());
                reportData.put("qosDuration",String.valueOf(qosDuration));
                reportData.put("qosReferIp",referIps.toString());
                reportData.put("qosTag",qosTag);
                // The callback JSON starts with start time 0 and an empty duration, and is updated
                // only when QoS was actually applied to at least one IP.
                JSONObject callBackJson = new JSONObject();
                JSONObject qosInfo = new JSONObject();
                try {
                    qosInfo.put("qosState",QosService.getInstance().isQosByDevice());
                    qosInfo.put("qosStartUnixTimestamp",0);
                    qosInfo.put("qosDuration","");
                    qosInfo.put("qosTag",qosTag);
                    qosInfo.put("qosUuid",qosUuid);
                    callBackJson.put("qosInfo",qosInfo);
                    //更新qosDuration
                    if(qosIpInstanceMap.size()>0 && qosDuration>0){
                        // addQosInfo returns the IPs that were put under QoS; a non-empty list
                        // sets the start time in seconds and the real duration in the callback.
                        ArrayList<String> qosIpList = QosService.getInstance().addQosInfo(qosIpInstanceMap,qosDuration);
                        if(qosIpList!=null){
                            reportData.put("qosRes",qosIpList.toString());
                        }
                        if(qosIpList==null || qosIpList.size()<1) {
                            LogUtil.i(tag,"none ip has been qos");
                        }else{
                            qosInfo.put("qosState",QosService.getInstance().isQosByDevice());
                            qosInfo.put("qosStartUnixTimestamp",(System.currentTimeMillis()/1000));
                            qosInfo.put("qosDuration",qosDuration);
                            callBackJson.put("qosInfo",qosInfo);
                            // Only logs when the single QoS IP equals the requested host, ignoring
                            // case; nothing else changes.
                            if(qosIpList.size()==1 && qosIpList.get(0).compareToIgnoreCase(host) == 0) {
                                LogUtil.i(tag,"qosed ip has been monitored");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i(tag,"Exception:"+e.toString());
                }

                // The callback, if registered, gets {"qosInfo":{...}} whether or not QoS was
                // applied.
                if(TransceiverManager.getInstance().signalPipeCallback!=null){
                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(callBackJson.toString());
                }
                // Marked SUCCESS whenever the response was non-null and parsed, including a
                // non-zero code with empty fields.
                reportData.put("eventcode",ErrorCode.SUCCESS.getKeyStr());
                ReportBase.report("qosInfo",reportData);
            }
        });
        t.start();
    }
    //停止qos
    public void stopQos(final String host) {
        // Skips everything, including the callback, when the QoS switch is off.
        if(TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false) {
            return;
        }
        // The host parameter is never read; every QoS record is cancelled on a background thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // After cancelling, the callback gets qosState from QosService plus zeroed or
                // empty fields for time, duration, tag and uuid.
                QosService.getInstance().cancelQosAll();
                if(TransceiverManager.getInstance().signalPipeCallback!=null){
                    JSONObject callBackJson = new JSONObject();
                    JSONObject qosInfo = new JSONObject();
                    try {
                        qosInfo.put("qosState",QosService.getInstance().isQosByDevice());
                        qosInfo.put("qosStartUnixTimestamp",0);
                        qosInfo.put("qosDuration",0);
                        qosInfo.put("qosTag","");
                        qosInfo.put("qosUuid","");
                        callBackJson.put("qosInfo",qosInfo);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(callBackJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(tag,"Exception:"+e.toString());
                    }
                }
            }
        });
        t.start();
    }
    //解析ip运营商和归属地
    public void queryIpInfo(final String ip, VmpCallback callback){
        // A new IpInfoQuery is created per call; the result goes to the given callback, not the
        // registered one.
        IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip,callback);
    }
    /**
     * @param networkInfoParam 时延检测参数
     * @param networkInfoCallback
     * @return 错误码
     */
    @SuppressWarnings("unchecked")
    public int detectNetDelayInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        // Requires init; returns ERROR_DATA_INIT_INVALID before touching the parameters.
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", networkInfoParam.getLocalSessionId()));
        ArrayList<String> ips = new ArrayList<>();
        // With no IPs given, rttDomain is resolved on the calling thread, so this call blocks on
        // DNS before returning.
        if(networkInfoParam.getIps() == null || networkInfoParam.getIps().size()==0){
            LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]use inner url to start detect");
            if(rttDomain == null || rttDomain.length() < 5) {
               LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please set rttDomain first");
               return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            } else {
                try {
                    LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s",rttDomain));
                    // Each resolved address becomes a target; a resolution failure is printed and
                    // leaves the list empty, so the size check below rejects it.
                    InetAddress[] addressList = InetAddress.getAllByName(rttDomain);
                    if(addressList!=null) {
                        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d",addressList.length));
                        for(InetAddress addr:addressList) {
                            ips.add(addr.getHostAddress());
                        }
                    } else {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]getAllByName size is null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            ips = networkInfoParam.getIps();
        }
        // A fresh parameter object is built so the thread uses the resolved IP list and the
        // caller's original object is not modified.
        final NetworkInfoParam finalParam = new NetworkInfoParam.Builder()
                .count(networkInfoParam.getCount()).size(networkInfoParam.getSize())
                .sotimeout(networkInfoParam.getSotimeout()).waittime(networkInfoParam.getWaittime())
                .localSessionId(networkInfoParam.getLocalSessionId()).duration(networkInfoParam.getDuration())
                .ips(ips).build();

        // Accepted ranges: 1-50 IPs, size 32-1000, count 0-20000, waittime 2000-100000, sotimeout
        // 1-1500; each failure returns ERROR_PARAM_TASK_INVALID. Duration is not checked.
        if(finalParam.getIps().size() > 50 || finalParam.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getSize() > 1000 || finalParam.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getCount() > 20000 || finalParam.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getWaittime() > 100000 || finalParam.getWaittime() < 2000) {
            LogUtil.e(tag,"[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getSotimeout() > 1500 || finalParam.getSotimeout() < 1) {
            LogUtil.e(tag,"[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Reset before the thread starts, so a cancellation set during an earlier run does not
        // stop this one.
        isDetectDelayCancelFlag = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> reportData = new HashMap<String,String>();
                final String eventID = finalParam.getLocalSessionId();
                // Set inside the thread, so right after this method returns, rttEventId may still
                // hold the previous session id.
                TransceiverManager.getInstance().rttEventId = eventID;
                reportData.put("event_id", eventID);
                reportData.put("event_type","detect");
                reportData.put("client_type","INET4");
                reportData.put("client_iptype","4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(finalParam.getSize()));
                reportData.put("count",String.valueOf(finalParam.getCount()));
                reportData.put("duration",String.valueOf(finalParam.getDuration()));
                reportData.put("sotimeout",String.valueOf(finalParam.getSotimeout()));
                reportData.put("method","udp");
                // The method field reflects NetworkInfo's static icmpAvailable flag;
                // detectDelayAndPkgLossInfo sets it true, and it stays true for later calls.
                if (NetworkInfo.icmpAvailable) {
                    reportData.put("method","icmp");
                }
                ArrayList<NetworkInfo> networkInfos = new ArrayList<>();
                ArrayList<String> result = new ArrayList<>();
                StringBuilder exactData = new StringBuilder();
                long start_time = System.currentTimeMillis();
                int eventcode = ErrorCode.SUCCESS.getKey();
                boolean notified = false;
                try{
                    for (String ip : finalParam.getIps()) {
                        NetworkInfo networkInfo = new NetworkInfo(ip, finalParam.getSize(), finalParam.getCount(), finalParam.getDuration(), finalParam.getSotimeout());
                        networkInfo.startDelayDetect();
                        LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo]"+"startDetect "+ip);
                        networkInfos.add(networkInfo);
                    }
                    // Polling about every 20 ms, with at most count*100 passes: count 10 gives
                    // 1000 passes, roughly 20 s; count 0 skips the loop and results are delivered
                    // at once.
                    for(int time = 0;time<finalParam.getCount()*100;time++){
                        if(isDetectDelayCancelFlag){
                            LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                            for (NetworkInfo networkInfo : networkInfos) {
                                LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", networkInfo.getIp()));
                                networkInfo.stopDelayDetect();
                            }
                            return;
                        }
                        // The 200 ms margin ends probing slightly early: with waittime 2000 it
                        // stops once 1800 ms have passed, sends partial results and marks them
                        // notified.
                        if(System.currentTimeMillis()-start_time+200 >= finalParam.getWaittime()){
                            //时间到了，手动结束网络探测
                            for (NetworkInfo networkInfo : networkInfos) {
                                LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", networkInfo.getIp()));
                                networkInfo.stopDelayDetect();
                            }
                            if(networkInfoCallback!=null){
                                // In the timeout case the callback fires here only when not
                                // cancelled, and notified stops the normal callback below from
                                // firing a second time.
                                if(!isDetectDelayCancelFlag) {
                                    LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] beyond waittime,but task is not be cancel, do callback anyway");
                                    networkInfoCallback.notifyDelayInfo(networkInfos);
                                    notified = true;
                                }
                            }
                            LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task");
                            break;
                        }
                        // Counts leading finished probes and stops at the first unfinished one, so
                        // the count equals the list size only when every probe has finished.
                        int notify_num = 0;
                        for (NetworkInfo networkInfo : networkInfos) {
                            if(networkInfo.isFinishDetect()==true){
                                notify_num = notify_num + 1;
                            }else{
                                break;
                            }
                        }
                        if(notify_num==networkInfos.size()){
                            break;
                        }
                        try {
                            // SystemClock.sleep ignores interrupts, so this sleep always lasts the
                            // full 20 ms.
                            SystemClock.sleep(10 * 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A cancel seen after the loop also ends without callback or report.
                    if(isDetectDelayCancelFlag){
                        LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                        return;
                    }
                    if(networkInfoCallback != null) {
                        // Normal completion: the callback gets the probe list unless the timeout
                        // branch already delivered it.
                        if(!notified) {
                            LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal");
                            networkInfoCallback.notifyDelayInfo(networkInfos);
                        }
                    } else {
                        LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] no callback");
                    }
                    //task完成，组装上报数据
                    for(NetworkInfo networkInfo: networkInfos) {
                        result.add(networkInfo.generateResult());
                        // A client IP longer than seven characters overwrites client_addr, so with
                        // several probes the last such IP wins.
                        if( networkInfo.getClientIp().length() > 7) {
                            reportData.put("client_addr", networkInfo.getClientIp());
                        }
                        LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] client_addr:"+networkInfo.getClientIp());
                        exactData.append(networkInfo.generateDetail());
                    }
                } catch (Exception e) {
                    // Any exception during probing or callback records ERROR_STATUS_UNSUPPORT, but
                    // the report below is still sent.
                    eventcode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag,"[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }

                long end_time = System.currentTimeMillis();

                //组装上报参数
                try{
                    // Base-station and location fields are sent as empty strings on this path.
                    String cid = "";
                    String dbm = "";
                    reportData.put("cid",cid);
                    reportData.put("dbm",dbm);
                    reportData.put("wifi","");
                    reportData.put("lbs","");
                }catch (Exception e) {
                    e.printStackTrace();
                }
                reportData.put("detail",exactData.toString());
                reportData.put("result",result.toString());
                // event_total_time spans from probe start to just before the report, in
                // milliseconds.
                reportData.put("event_code",String.valueOf(eventcode));
                reportData.put("event_total_time",String.valueOf(end_time-start_time));
                //上报检测结果
                LogUtil.i("ENQSDK",String.format("[detectNetDelayInfo]detectResult:%s",reportData.toString()));
                ReportBase.report("detect",reportData);
            }
        });
        t.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Delay and packet-loss probe against caller-given IPs only: no DNS fallback and no waittime
     * limit; it turns on the static ICMP and loss flags, then reports with empty detail and
     * result.
     */
    @SuppressWarnings("unchecked")
    public int detectDelayAndPkgLossInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        LogUtil.i(tag, String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", networkInfoParam.getLocalSessionId()));

        // IPs are taken as given; unlike detectNetDelayInfo there is no rttDomain fallback, and
        // waittime is copied but never checked.
        final NetworkInfoParam finalParam = new NetworkInfoParam.Builder()
                .count(networkInfoParam.getCount()).size(networkInfoParam.getSize())
                .sotimeout(networkInfoParam.getSotimeout()).waittime(networkInfoParam.getWaittime())
                .localSessionId(networkInfoParam.getLocalSessionId()).duration(networkInfoParam.getDuration())
                .ips(networkInfoParam.getIps()).build();


        // Same ranges as the delay check except that waittime is not validated.
        if(finalParam.getIps().size() > 50 || finalParam.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getSize() > 1000 || finalParam.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getCount() > 20000 || finalParam.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(finalParam.getSotimeout() > 1500 || finalParam.getSotimeout() < 1) {
            LogUtil.e(tag,"[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        //由外部调用探测时，丢包率检测和时延检测总是一起开启
        NetworkInfo.icmpAvailable = true;
        NetworkInfo.lossDetectAvailable = true;
        // The two static flags set just above stay true after this call, so they also affect later
        // NetworkInfo probes, including detectNetDelayInfo's method field.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> reportData = new HashMap<String,String>();
                final String eventID = finalParam.getLocalSessionId();
                TransceiverManager.getInstance().rttEventId = eventID;
                reportData.put("event_id", eventID);
                reportData.put("event_type","detect");
                reportData.put("client_type","INET4");
                reportData.put("client_iptype","4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(finalParam.getSize()));
                reportData.put("count",String.valueOf(finalParam.getCount()));
                reportData.put("duration",String.valueOf(finalParam.getDuration()));
                reportData.put("sotimeout",String.valueOf(finalParam.getSotimeout()));
                reportData.put("method","udp");
                if (NetworkInfo.icmpAvailable) {
                    reportData.put("method","icmp");
                }
                ArrayList<NetworkInfo> networkInfos = new ArrayList<>();
                long start_time = System.currentTimeMillis();
                int eventcode = ErrorCode.SUCCESS.getKey();
                try{
                    for (String ip : finalParam.getIps()) {
                        NetworkInfo networkInfo = new NetworkInfo(ip, finalParam.getSize(), finalParam.getCount(), finalParam.getDuration(), finalParam.getSotimeout());
                        networkInfo.startDelayDetect();
                        LogUtil.i(tag,"[TransceiverManager.detectDelayAndPkgLossInfo]"+"startDetect "+ip);
                        networkInfos.add(networkInfo);
                    }
                    int maxtime = 0;
                    int fixedTime = 1000;
                    // The only limit is count*1000 passes of about 20 ms: count 10 means up to
                    // 10000 passes, about 200 s; count 0 delivers immediately.
                    maxtime = finalParam.getCount()*fixedTime;

                    // No cancel check and no waittime cutoff here; the loop ends only when all
                    // probes finish or the pass limit is reached.
                    for(int time = 0;time<maxtime;time++){
                        int notify_num = 0;
                        for (NetworkInfo networkInfo : networkInfos) {
                            if(networkInfo.isFinishDetect()==true){
                                notify_num = notify_num + 1;
                            }else{
                                break;
                            }
                        }
                        if(notify_num==networkInfos.size()){
                            break;
                        }
                        try {
                            SystemClock.sleep(10 * 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The callback always gets the full probe list once the loop ends, finished or
                    // not.
                    if(networkInfoCallback != null) {
                        LogUtil.i(tag,"[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(networkInfos);
                    } else {
                        LogUtil.i(tag,"[TransceiverManager.detectDelayAndPkgLossInfo] no callback");
                    }

                } catch (Exception e) {
                    eventcode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag,"[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }

                long end_time = System.currentTimeMillis();

                //组装上报参数
                try{
                    // Base-station cid and dbm are read here, unlike the delay path; a missing map
                    // or a cast failure is printed and leaves both fields unset.
                    String cid = (String) BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = (String) BaseStationManager.getInstance().getBaseStation().get("dbm");
                    reportData.put("cid",cid);
                    reportData.put("dbm",dbm);
                    reportData.put("wifi","");
                    reportData.put("lbs","");
                }catch (Exception e) {
                    e.printStackTrace();
                }
                reportData.put("detail","");
                reportData.put("result","");
                reportData.put("event_code",String.valueOf(eventcode));
                reportData.put("event_total_time",String.valueOf(end_time-start_time));
                //上报检测结果
                LogUtil.i("ENQSDK",String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s",reportData.toString()));
                ReportBase.report("detect",reportData);
            }
        });
        t.start();
        return ErrorCode.SUCCESS.getKey();
    }
    /**
     * Single-target bandwidth probe: runs for the requested duration, then sends a JSON summary to
     * notifyBandwidth and reports the average.
     */
    @SuppressWarnings("unchecked")
    public int detectBandwidthInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Exactly one IP and a duration of 1-30000 ms are required; size, count and sotimeout are
        // passed through unchecked.
        if(networkInfoParam.getIps().size() != 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(networkInfoParam.getDuration() > 30000 || networkInfoParam.getDuration() < 1) {
            LogUtil.e(tag,"[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> reportData = new HashMap<String,String>();
                // Each run gets a fresh UUID as its event id, unlike the delay paths, which use
                // localSessionId.
                reportData.put("event_id", CosSigUtil.getUUID());
                reportData.put("event_type","detect");
                reportData.put("client_type","INET4");
                reportData.put("client_iptype","4");
                reportData.put("client_addr", "");
                reportData.put("network_type", NetUtil.getNetworkState(getAppContext()));
                reportData.put("size", String.valueOf(networkInfoParam.getSize()));
                reportData.put("count",String.valueOf(networkInfoParam.getCount()));
                reportData.put("duration",String.valueOf(networkInfoParam.getDuration()));
                reportData.put("method","http");
                long start_time = System.currentTimeMillis();
                int eventcode = ErrorCode.SUCCESS.getKey();

                // Default callback payload:
                // {"result":true,"message":"OK","data":{"bandwidth":0.0}}, overwritten on success
                // and marked false on error.
                JSONObject callbackResult = new JSONObject();
                JSONObject dataJson = new JSONObject();
                try {
                    callbackResult.put("result", true);
                    callbackResult.put("message", "OK");
                    dataJson.put("bandwidth", 0.0);
                    callbackResult.put("data", dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(tag,"[TransceiverManager.detectBandwidthInfo]generate callbackResult error:"+e.toString());
                }
                try {
                    NetworkInfo networkInfo = new NetworkInfo(networkInfoParam.getIps().get(0), networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                    LogUtil.i(tag,String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s",networkInfo.getIp()));
                    networkInfo.startBandwidthDetect();
                    // The thread blocks for duration plus 50 ms, then stops and waits 50 ms more:
                    // duration 5000 takes about 5100 ms before the result is read.
                    SystemClock.sleep(networkInfoParam.getDuration() + 50);
                    networkInfo.stopBandwidthDetect();
                    // The short pause after stopping comes before getAvgBandwidth is read, the
                    // same value used for the callback and both report fields.
                    SystemClock.sleep(50);
                    LogUtil.i(tag,String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s",networkInfo.getIp()));
                    dataJson.put("bandwidth", networkInfo.getAvgBandwidth());
                    reportData.put("detail", String.valueOf(networkInfo.getAvgBandwidth()));
                    reportData.put("result", String.valueOf(networkInfo.getAvgBandwidth()));
                } catch (Exception e) {
                    // On failure the callback still fires, with result false and the exception
                    // text as message.
                    eventcode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag,"[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + e.toString());
                    try {
                        callbackResult.put("result", false);
                        callbackResult.put("message", "detect error:" + e.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // The callback gets the JSON as a string, not as objects; a null callback is only
                // logged.
                if(networkInfoCallback != null) {
                    networkInfoCallback.notifyBandwidth(callbackResult.toString());
                } else {
                    LogUtil.i(tag,"[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:"+networkInfoParam.getIps().toString());
                }

                long end_time = System.currentTimeMillis();
                //组装上报参数
                reportData.put("event_code",String.valueOf(eventcode));
                reportData.put("event_total_time",String.valueOf(end_time-start_time));
                //上报检测结果
                ReportBase.report("detect",reportData);
            }
        });
        t.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Writes the version string into a named SharedPreferences file on a background thread; it
     * skips when there is no context.
     */
    private void initBuglyShareInfo(){
        if(getAppContext()==null){
            LogUtil.i(tag,"please init first");
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                        // Mode 0 is Context.MODE_PRIVATE; apply() writes to disk asynchronously,
                        // so the "ok" log means the change is queued, not persisted.
                        SharedPreferences sp = getAppContext().getSharedPreferences("BuglySdkInfos", 0);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("YOUR_BUGLY_APP_ID", "1.3.4.1");
                        editor.apply();
                        LogUtil.i(tag,"write bugly shared info ok");
               }catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(tag,"write bugly shared info err");
                }
            }
        },"transceiverBuglyShared");
        t.start();
    }

    /**
     * Returns the same literal as the version field; updating a release means changing both, plus
     * the prefs write.
     */
    public String getVersion(){
        return "1.3.4.1";
    }

    public int getVersionCode(){
        return 134;
    }
}
