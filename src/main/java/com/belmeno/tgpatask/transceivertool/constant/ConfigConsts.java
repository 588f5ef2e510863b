/*
 * Holds constants shared across the SDK: versions, server paths, probe defaults, task limits,
 * timeouts, file size limits and the signal-pipe control tokens. Readers such as SignalPipeTask
 * use MIN_OSVERSON, SDK_OPEN_LOG, SDK_CLOSE_LOG and DEBUG_LOG_FILE to gate and route work.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Constants shared across the SDK. PROBE_HOST_V4, PROBE_HOST_V6, LDNS_DOMAIN, V6IP_DOMAIN,
 * CLOUD_URL, QCLOUD_URL, QOSLOCALFILE and SECURITY_TOKEN_URL are not final and can be reassigned
 * at runtime.
 */
public class ConfigConsts {
    public static final String LOG_TAG = "TGPA";
    public static final String VERSION = "1.3.4.1";
    public static final int VERSIONCODE = 134;
    public static final int MAX_TASK_NUM = 10;
    /**
     * Evaluates to 10000.
     */
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 10 * 1000;
    public static final int TDM_SRCID = 20014;
    /**
     * Only the IPv6 host below is written in square brackets, the form an IPv6 literal needs
     * inside a URL or host:port string.
     */
    public static String PROBE_HOST_V4 = "1.1.1.1";
    public static String PROBE_HOST_V6 = "[2001:4860:4860::6464]";
    public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";
    public static final String CLOUDCONTROLFILE = "TGPA/.tgpacloud";
    public static String LDNS_DOMAIN = "ldns.example";
    public static final String LDNS_LOCATION = "enq/probe_redis";
    public static final String MONITOR_LOCATION = "enq/monitor_server";
    public static final String TASK_LOCATION = "enq/probe_server";
    public static String V6IP_DOMAIN = "v6ip.example";
    public static final String V6IP_LOCATION = "enq/getip";
    public static final String CLOUDCONTROL_LOCATION = "cloudctrl/cloud_ctrl";
    public static final String QUERY_QOS = "enq/queryQos";
    public static final String START_QOS = "enq/startQos";
    public static final String STOP_QOS = "enq/stopQos";
    public static final String CTCC_QOS = "ctcc4G";
    public static final String CMCC_QOS = "cmcc4G";
    public static final String Q_CLOUD_QOS = "qCloud";
    public static final String QUERY_TAPDTEMP_TGPA = "task/query_tapd_template";
    public static String CLOUD_URL = "cloud.example";
    public static String QCLOUD_URL = ".myqcloud.com";
    public static String QOSLOCALFILE = "ENQSDK/.enq";
    public static String SECURITY_TOKEN_URL = "http://qos.189.cn/qos-api/getToken?appid=YOUR_APP_ID";
    public static final String COS_DEFAULT_BUCKET = "transceivertool";
    public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
    public static final String SIMPLE_REPORT_DATA_TGPA = "task/report_data";
    public static final String UPLOADFILE_LOCATION_TGPA = "task/getfiletoken";


    /**
     * 100 * 1024 * 1024 is 104857600 bytes, well within int range.
     */
    public static final int FILE_DEFAUT_MAXSIZE = 100 * 1024 * 1024;
    /**
     * 20 * 1024 * 1024 is 20971520 bytes, one fifth of FILE_DEFAUT_MAXSIZE.
     */
    public static final int FILE_COMPRESS_MAXSIZE = 20 * 1024 * 1024;
    public static final int FILE_DEFAUT_MAXNUM = 10;

    //检测控制
    public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";

    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_SIZE = 16;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_PING_DURATION = 20;
    public static final int DEFAULT_TRACERT_METHOD = 1;
    /**
     * Compared against Build.VERSION.SDK_INT; devices at API level 21 or higher pass.
     */
    public static final int MIN_OSVERSON = 21;
    public static final int PROBE_UDP_PORT = 6666;

    //command task
    public static final int MAX_TASKLIST_SIZE = 100;
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final int MAX_RANGE_SIZE = 1000000;

    //timer task
    public static final int MAX_SLEEPTIME = 2000;
    public static final int MAX_HTTPTIME = 1000;
    public static final int MAX_SOCKTIME = 1500;
    public static final int MAX_HTTPSTIME = 3000;
    public static final int NATIVE_TRACERT_METHOD = 6;

    //signalpipe
    public static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
    public static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
    /**
     * Placed under an ENQSDK directory in the app's external files folder; opening log mode
     * creates it, and closing log mode deletes it.
     */
    public static final String DEBUG_LOG_FILE = "vmpdebug.log";


}
