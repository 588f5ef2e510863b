/*
 * Runs one network probe to a host: checkParamValid checks and normalizes the request map into the
 * parameter fields, then executeTask checks that the task type is enabled and the host is
 * whitelisted. It then resolves the host through local DNS, keeps the first IPv4 and first IPv6
 * address, and sends UDP or TCP probes through NetUtil. The list NetUtil returns is reduced to a
 * connect time, packet counts and timing totals in the result map, which the constructor pre-fills
 * with empty values. The parameter fields are filled only by checkParamValid, so it must run
 * before executeTask. When v4v6 is "all" and both families resolve, the IPv6 probe is queued as a
 * separate task with v4v6 set to "v6".
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 网络测试任务
 */
public class BoceTask extends TNetCommandTask {
    /**
     * Set once this instance has queued its IPv6 probe as a separate task, so running executeTask
     * again on the same instance does not queue a second one.
     */
    private boolean hasDevided = false;
    /**
     * This field and the ones below are assigned only in checkParamValid; before that they hold an
     * empty string or zero.
     */
    private String methodParam = "";
    private String hostParam = "";
    private String contentParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    private int portParam = 0;
    private int localPortParam = 0;
    private int countParam = 0;

    public BoceTask(String name,long taskid,String type,HashMap<String, String> data,String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // The input map is copied, so later default writes such as count or content change this
        // task's copy and not the caller's map.
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        // Every reported key is pre-filled with an empty string, so keys that a given path never
        // reaches still appear in the result. The event_id is a new UUID for each instance, so a
        // queued IPv6 task keeps the taskid but gets its own event_id.
        result = new HashMap<String, String>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskid));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);/*事件类型*/
        result.put("client_type", "");/*客户端网络类型*/
        result.put("client_iptype", "");/*本地实际发送数据的IP类型*/
        result.put("client_addr", "");/*事件客户端的IP地址*/
        result.put("server_addr", "");/*远端服务器地址*/
        result.put("local_dns", "");/*数据发送时客户端所使用的本地DNS*/
        result.put("domain", "");/*目的域名*/
        result.put("protocol", "");/*网络协议，如TCP、UDP*/
        result.put("port", "");/*目的端口号*/
        result.put("network_type", "");/*链路的接入网络类型*/
        result.put("send_pkg", "");/*发包数（目标）*/
        result.put("rece_pkg", "");/*回包数（目标）*/
        result.put("send_pkg_total_time", "");/*发包总时间(ms)（目标）*/
        result.put("rece_pkg_total_time", "");/*回包总时间(ms)*/
        result.put("send_pkg_avg_time", "");/*发包平均时间(ms）*/
        result.put("rece_pkg_avg_time", "");/*回包平均时间(ms)*/
        result.put("dns_resolve_time", "");/*域名解析耗时(ms)*/
        result.put("connect_time", "");/*连接耗时*/
        result.put("event_code", "");/*事件处理码*/
        result.put("event_total_time", "");/*本次命令任务总耗时*/
    }

    @Override
    public void executeTask()
    {
        // Both dns_resolve_time and event_total_time are measured from this timestamp, so the DNS
        // time also includes the logging and map setup done before the lookup.
        long start_timestamp = System.currentTimeMillis();
        LogUtil.i("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID,this.data.toString(),start_timestamp));
        try
        {
            // The domain, protocol and port are copied as raw request values, not from the
            // normalized fields.
            this.result.put("domain", data.get("host"));
            this.result.put("protocol", data.get("method"));
            this.result.put("port", data.get("port"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type", TransceiverManager.getInstance().netprottype);
            // The entries from getGdprInfo are merged into the result and replace any keys with
            // the same name. An empty sensitiveInfoParam splits into a single empty element.
            this.result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));
            // The task runs only if its type is in the control config's release list; otherwise it
            // ends FAILED with ERROR_CONFIG_FUNC_CLOSE.
            if(TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type))
            {
                // The whitelist is checked before any DNS or network traffic. The early return
                // still runs the finally block, so event_code and event_total_time are written.
                if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)) { /*Whitelist*/
                    LogUtil.e("TGPA", String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", this.taskID));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                    return;
                }
                ArrayList<String> ip_list = NetUtil.getIPByLocalDns(hostParam);
                this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - start_timestamp));

                // Each resolved entry is passed to getByName to classify it, and only the first
                // address of each family is kept. An entry that fails to parse throws and ends in
                // the catch block.
                String ipv4 = null;
                String ipv6 = null;
                for (int i = 0; i < ip_list.size() ; i++) {
                    if (InetAddress.getByName(ip_list.get(i)) instanceof Inet6Address) {
                        if (ipv6 == null)
                            ipv6 = ip_list.get(i);
                    }
                    else if (InetAddress.getByName(ip_list.get(i)) instanceof Inet4Address) {
                        if (ipv4 == null)
                            ipv4 = ip_list.get(i);
                    }
                }
                String destIp = null;
                // This local list shadows the result field: this.result is the report map, and
                // result holds what NetUtil returned.
                ArrayList<String> result = new ArrayList<>();
                // The comparisons ignore case, so "ALL" or "V4" also match. A value that matches
                // no branch leaves the list empty, which gives ERROR_NETSTACK_UNSUPPORT.
                if (v4v6Param.compareToIgnoreCase("all") == 0) {
                    if (ipv4 != null) {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                        this.result.put("server_addr", ipv4);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        this.result.put("client_iptype", "4");
                        destIp = ipv4;
                        // checkParamValid only requires a three-character method, so a method
                        // other than UDP or TCP sends nothing and leaves the list empty.
                        if (methodParam.compareToIgnoreCase("UDP") == 0) {
                            result = NetUtil.sendUDPClient(destIp, portParam, localPortParam, countParam, contentParam);
                        } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
                            result = NetUtil.sendTCPClient(destIp, portParam, countParam, contentParam);
                        }
                    }
                    // With both families present, this instance probes only IPv4 and hands IPv6 to
                    // a new task.
                    if (ipv6 != null && !hasDevided) {
                        if (ipv4 == null) { /*有ipv6但是没有ipv4时，用ipv6进行检测*/
                            this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                            this.result.put("server_addr", ipv6);
                            this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                            this.result.put("client_iptype", "6");
                            destIp = ipv6;
                            // IPv6 probes are sent only when the client protocol type contains
                            // "6". Otherwise the addresses are still recorded, but the list stays
                            // empty.
                            if (TransceiverManager.getInstance().netprottype.contains("6")) {
                                if (methodParam.compareToIgnoreCase("UDP") == 0) {
                                    result = NetUtil.sendUDPClient(destIp, portParam, localPortParam, countParam, contentParam);
                                } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
                                    result = NetUtil.sendTCPClient(destIp, portParam, countParam, contentParam);
                                }
                            }
                        } else { /*有ipv6和ipv4时，把ipv6单独作为新任务加入队列*/
                            // The clone is made from the already normalized data, so the queued
                            // task gets the fixed count and content. With v4v6 forced to "v6", it
                            // runs the IPv6 branch and cannot split again.
                            HashMap<String, String> dataClone = new HashMap<String, String>(this.data);
                            dataClone.put("v4v6", "v6"); /*只拨v6*/
                            // The queued task keeps this taskID and scene, but its type is always
                            // "boce" whatever this.type was.
                            TransceiverManager.getInstance().addTaskList(-1, new BoceTask(this.name, this.taskID, "boce", dataClone, this.taskScene) );
                            LogUtil.i("TGPA", String.format(Locale.ENGLISH,"TaskId=%d Host %s has v6 ip,so auto add a new task ipv4=%s,ipv6=%s,v4v6=%s", this.taskID, this.hostParam, ipv4, ipv6, this.v4v6Param));
                            hasDevided = true;
                        }
                    }
                } else if (v4v6Param.compareToIgnoreCase("v6") == 0) {
                    if (ipv6 != null) {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        this.result.put("server_addr", ipv6);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        this.result.put("client_iptype", "6");
                        destIp = ipv6;
                        if (TransceiverManager.getInstance().netprottype.contains("6")) {
                            if (methodParam.compareToIgnoreCase("UDP") == 0) {
                                result = NetUtil.sendUDPClient(destIp, portParam, localPortParam, countParam, contentParam);
                            } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
                                result = NetUtil.sendTCPClient(destIp, portParam, countParam, contentParam);
                            }
                        }
                    }
                } else if (v4v6Param.compareToIgnoreCase("v4") == 0) {
                    if (ipv4 != null) {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                        this.result.put("server_addr", ipv4);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        this.result.put("client_iptype", "4");
                        destIp = ipv4;
                        if (methodParam.compareToIgnoreCase("UDP") == 0) {
                            result = NetUtil.sendUDPClient(destIp, portParam, localPortParam, countParam, contentParam);
                        } else if (methodParam.compareToIgnoreCase("TCP") == 0) {
                            result = NetUtil.sendTCPClient(destIp, portParam, countParam, contentParam);
                        }
                    }
                }

                // An empty list means no probe was sent. The task still ends with status DONE,
                // with ERROR_NETSTACK_UNSUPPORT as its code.
                if (result.size() < 1) {
                    this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                } else {
                    // Element 0 is the connect time, and each later element describes one packet.
                    this.result.put("connect_time", String.valueOf(result.get(0)));
                    if (result.size() > 1) {
                        String[] temp = null;
                        int sendCount = 0, reCount = 0, beginIndex = 0;
                        float sendDelay = 0, reDelay = 0;
                        beginIndex = 1;

                        /*每项格式为 "发包耗时;回包耗时"，回包耗时为-1表示未收到回包*/
                        for (int i = beginIndex; i < result.size() ; i++) {
                            // An entry without ';' has no temp[1], so it throws and the whole task
                            // ends in the catch block as FAILED.
                            temp = result.get(i).split(";");
                            sendCount++;
                            sendDelay += Float.parseFloat(temp[0]);
                            // A packet with no reply counts as sent and adds only to the send
                            // total. Example: "12;30" and "10;-1" give send_pkg 2, rece_pkg 1,
                            // send_pkg_total_time 22.0, rece_pkg_total_time 30.0 and
                            // rece_pkg_avg_time 30.0.
                            if (temp[1].compareToIgnoreCase("-1") != 0)
                            {
                                reDelay += Float.parseFloat(temp[1]);
                                reCount++;
                            }
                        }
                        this.result.put("send_pkg", String.valueOf(sendCount));
                        this.result.put("rece_pkg", String.valueOf(reCount));
                        this.result.put("send_pkg_total_time", String.valueOf(sendDelay));
                        this.result.put("rece_pkg_total_time", String.valueOf(reDelay));
                        if (sendCount > 0)
                            this.result.put("send_pkg_avg_time", String.valueOf(sendDelay / sendCount));
                        else
                            this.result.put("send_pkg_avg_time", "0");
                        if (reCount > 0)
                            this.result.put("rece_pkg_avg_time", String.valueOf(reDelay / reCount));
                        else
                            this.result.put("rece_pkg_avg_time", "0");
                    }
                    // SUCCESS is set even when only the connect time came back and the packet
                    // fields are still empty.
                    this.errorCode = ErrorCode.SUCCESS.getKey();
                }
                this.status = TaskStatus.DONE.getKey();
            }
            else
            {
                LogUtil.e("TGPA", String.format("forbidden task type %s", this.name));
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            }
        }catch (Exception e){
            // Any exception, including DNS failures and bad timing strings, ends here, and metrics
            // already written stay in the result.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", this.taskID, e.toString()));
        }finally {
            LogUtil.i("TGPA",String.format(Locale.ENGLISH,"TaskId=%d End!", this.taskID));
            // These keys are written in finally, so every path, including the early returns,
            // reports its code and total time.
            this.result.put("event_code", String.valueOf(errorCode));
            long startTime = System.currentTimeMillis();
            // The total time runs from start_timestamp to the end of the task and covers DNS, all
            // probes and any task queuing.
            this.result.put("event_total_time", String.valueOf(startTime - start_timestamp));
        }
    }

    @Override
    public boolean checkParamValid() {
        if(this.data == null) return false;
        if(!this.data.containsKey("type")) return false;
        if(this.data.containsKey("method") && this.data.get("method") != null && this.data.get("method").length() == 3){
            methodParam = this.data.get("method");
        }
        else{
            return false;
        }
        if(this.data.containsKey("host") && this.data.get("host")  != null && this.data.get("host").length() >= 1){
            hostParam = this.data.get("host");
        }
        else{
            return false;
        }
        try {
            // A missing port makes parseInt receive null, which throws NumberFormatException and
            // returns false, the same as a non-number or a port outside 1 to 65535.
            int ipc = Integer.parseInt(this.data.get("port"));
            if (ipc > 65535 || ipc < 1) return false;
            portParam = ipc;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        StringBuilder fixedParams = new StringBuilder();
        try {
            // A count outside 1 to 100 or one that cannot be parsed becomes 3; for example, "250"
            // gives countParam 3 and adds "count:3" to fixedParams.
            int portc = Integer.parseInt(this.data.get("count"));
            if (portc > 100 || portc < 1){
                this.data.put("count", String.valueOf(3));
                fixedParams.append("count:3");
                portc = 3;
            }
            countParam = portc;
        }catch(Exception e){
            this.data.put("count", String.valueOf(3));
            fixedParams.append("count:3");
            countParam = 3;
        }
        contentParam = this.data.get("content");
        // Content must be 1 to 128 characters. Otherwise "boce" is used and recorded; with both
        // count and content fixed, fixedParam reads "count:3content:boce", with no separator.
        if(!this.data.containsKey("content") || this.data.get("content")  == null || this.data.get("content").length() > 128 || this.data.get("content").length() < 1){
            this.data.put("content", "boce");
            fixedParams.append("content:boce");
            contentParam = "boce";
        }
        this.v4v6Param = this.data.get("v4v6");
        // A missing v4v6 defaults to "all", which lets executeTask split an IPv6 probe into its
        // own task.
        if(!this.data.containsKey("v4v6") || this.data.get("v4v6") == null){
            this.data.put("v4v6", "all");
            this.v4v6Param = "all";
        }
        this.sensitiveInfoParam = this.data.get("sensitiveInfo");
        if(!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null){
            this.data.put("sensitiveInfo", "");
            this.sensitiveInfoParam = "";
        }
        // fixedParam lists only the defaults applied to count and content; it is empty when
        // neither was changed.
        this.result.put("fixedParam", fixedParams.toString());
        return true;
    }
}
