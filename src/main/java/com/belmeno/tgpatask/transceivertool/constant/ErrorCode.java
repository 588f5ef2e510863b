/*
 * Lists the SDK's numeric result codes. Each constant stores its int in key, getKey and getKeyStr
 * return it as an int or a decimal string, and getByCode maps an int back to a constant. Codes are
 * grouped by hundreds: parameters and config, HTTP, permissions and auth, status, data, process,
 * task, system and reporting, then detection.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {
    NO_CALLBACK(-2),            //写回调
    FAILED(-1),                 //通用错误
    SUCCESS(0),                 //成功
    ERROR_PARAM_TASK_INVALID(101),        //Task参数不正确
    ERROR_PARAM_REQ_INVALID(102),         //Req参数不正确
    ERROR_CONFIG_FUNC_CLOSE(103),         //sdk.func_available_config/sdk.release_func_available_config/对应callback关闭
    ERROR_CONFIG_PARAM_INVALID(104),      //config配置参数不合法
    ERROR_HTTP_TIMEOUT(201),        //httpclient超时
    ERROR_HTTP_CONNECT_TIMEOUT(202),        //httpclient连接超时
    ERROR_HTTP_READ_TIMEOUT(204),        //httpclient读超时
    ERROR_HTTP_UPLOAD_TIMEOUT(205),        //httpclient上传超时
    ERROR_HTTP_RESP_NULL(206),        //httpclient返回码为空
    ERROR_HTTP_RESP_INVALID(207),        //httpclient返回码不合法
    ERROR_AUTH_CC(301),             //获取密钥和signature失败
    ERROR_AUTH_COS(302),            //获取CosCredential失败
    ERROR_AUTH_EXTERNAL_STORAGE(303),//存储不可用，权限问题
    ERROR_AUTH_READ_FILE(304),      //缺少读权限
    ERROR_AUTH_WRITE_FILE(305),     //缺少写权限
    ERROR_PRIVATE_FILE(306),        //Context.class.cache.getSharedPreferences失败
    ERROR_AUTH_DECRYPT(307),        //DECRYPT失败
    ERROR_STATUS_UNSUPPORT(401),    //Status参数不支持
    ERROR_DATA_DNS_PARSE(501),      //dns解析失败
    ERROR_DATA_INIT_PARSE(502),     //初始化失败
    ERROR_DATA_UPLOAD_PARSE(503),   //上传json解析失败
    ERROR_DATA_INIT_INVALID(504),   //初始化失败
    ERROR_PROCESS_NO_CMD(600),      //没有命令
    ERROR_PROCESS_EXECUTE_TIMEOUT(601),   //命令执行超时
    ERROR_PROCESS_EXECUTE_READ(602),      //命令读取执行失败
    ERROR_PROCESS_EXECUTE_PARSE(603),     //命令内容解析失败
    ERROR_NETSTACK_UNSUPPORT(604),       //网络协议不支持
    ERROR_NETENV_UNSUPPORT(605),       //局域网IP检测不支持
    ERROR_TASK_OVER_MAXIMUM(700),         //超出最大任务数
    ERROR_TASK_FAIL_UNKNOWN(701),        //未知错误
    ERROR_SYSTEM_STORAGE(800),       //系统存储空间不足
    ERROR_SYSTEM_NO_FILE(801),       //系统文件不存在
    ERROR_SYSTEM_FILE_SIZE(802),     //文件大小超过限制
    ERROR_SYSTEM_IO(803),           //IO读写失败
    ERROR_SYSTEM_FILELIST_EMPTY(804),//FileList为空
    ERROR_SYSTEM_COMPRESS(805),     //压缩失败
    ERROR_OSVERSION_UNSUPPORT(806),  //系统版本不支持
    ERROR_REPORTER_UNAVAIL(807),      //上报错误
    ERROR_REPORTER_EXE_FAIL(808),
    ERROR_REPORTER_METHOD_UNSUPPORT(809),
    ERROR_DETECT_TIMEOUT(901),              //ping/探测超时,isMyis=0
    ERROR_NETWORK_EXCEPTION(902),            //网络故障,ping/探测丢包,isMyis=1
    ERROR_IP_NOT_IN_WHITELIST(903);            //ip不在白名单内

    /**
     * Set once by the constructor; no shown code reassigns it.
     */
    private int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return this.key;
    }

    /**
     * For example, ERROR_PROCESS_NO_CMD yields "600", the string SignalPipeTask stores in
     * signal_result.
     */
    public String getKeyStr() {
        return String.valueOf(this.key);
    }

    /**
     * Scans values() in declaration order; all keys are distinct, so the first match is the only
     * one. An unknown code such as 203, which falls in the gap between 202 and 204, returns FAILED
     * (-1) rather than null, so callers cannot tell it apart from a real -1.
     */
    public static ErrorCode getByCode(int code) {
        ErrorCode[] allRetCode = values();
        for (ErrorCode retCode : allRetCode) {
            if (retCode.getKey() == code) {
                return retCode;
            }
        }
        return FAILED;
    }
}
