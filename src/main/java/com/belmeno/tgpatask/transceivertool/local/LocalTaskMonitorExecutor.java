/*
 * Starts or stops long-running network monitors. After the monitor feature flag and function-list
 * gates pass, PING or ICMP goes to the NetLatencyMonitor singleton and UDP to the UdpMonitor
 * singleton. The action string, matched ignoring case, chooses start or stop. The resulting code
 * is reported to the cloud and returned to the factory.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

public class LocalTaskMonitorExecutor extends LocalTaskBaseExecutor {

    public LocalTaskMonitorExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        super(param, uuid, vmpCallback);
    }

    @Override
    public LocalTaskResult executeTask() {

        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorAvailable()) {
            LogUtil.i("TGPA", "localMonitorApi 功能未打开");
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config func is closed");
        }

        int errorCode;
        LocalTaskCMD cmd = mLocalParam.taskCMD;

        // The monitor function list is separate from the task list, so the same command can be
        // enabled for one and not the other.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorFuncList().contains(cmd.getCMD())) {
            LogUtil.i("TGPA", String.format("localMonitorApi %s 功能未打开", cmd.getCMD()));
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config is ok, but this func is closed");
        }

        switch (cmd) {
            case PING:
            case ICMP:
                String action = mLocalParam.action;
                if (action.compareToIgnoreCase("start") == 0) {
                    // The callback is handed to the monitor, which can then push results after
                    // this call returns; the monitor's return value becomes the invokeCode.
                    errorCode = NetLatencyMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if (action.compareToIgnoreCase("stop") == 0) {
                    NetLatencyMonitor.getInstance().stop();
                    // stop returns nothing, so the code is set to 0 whatever state the monitor was
                    // in.
                    errorCode = 0;
                } else {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            case UDP:
                String udpAction = mLocalParam.action;
                if (udpAction.compareToIgnoreCase("start") == 0) {
                    errorCode = UdpMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if (udpAction.compareToIgnoreCase("stop") == 0) {
                    UdpMonitor.getInstance().stop();
                    errorCode = 0;
                } else {
                    // Actions other than start and stop are rejected but still reported below.
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            default:
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        ErrorCode errorCodeEnum = ErrorCode.getByCode(errorCode);
        LocalTaskResult result = new LocalTaskResult(errorCodeEnum, String.format(Locale.ENGLISH, "invokeCode is %d", errorCode));
        reportTaskExecuteResult2Cloud(result);
        return result;
    }
}
