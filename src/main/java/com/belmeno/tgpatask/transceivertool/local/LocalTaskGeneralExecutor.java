/*
 * Runs one-shot local tasks behind two remote-config gates. The first gate checks that the feature
 * is on, and the second that the command's string is in the allowed list. It then dispatches the
 * command to its handler and maps the handler's int code back to an ErrorCode. It sends an
 * invocation report to the cloud and returns that result. Handlers such as LocalDns return right
 * after queueing, so the code reflects whether the task started.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

public class LocalTaskGeneralExecutor extends LocalTaskBaseExecutor {

    public LocalTaskGeneralExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        super(param, uuid, vmpCallback);
    }

    @Override
    public LocalTaskResult executeTask() {
        // Gate rejections return without a cloud report; the factory passes them on to the game
        // instead.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskAvailable()) {
            LogUtil.i("TGPA", "localTaskApi 功能未打开");
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config func is closed");
        }

        int errorCode;
        LocalTaskCMD cmd = mLocalParam.taskCMD;

        // Matching uses the getCMD() string, so a command absent from the list is refused even
        // when the feature flag is on.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().contains(cmd.getCMD())) {
            LogUtil.i("TGPA", String.format("localTaskApi %s 功能未打开 , all fuc: %s",
                    cmd.getCMD(), TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().toString()));
            return new LocalTaskResult(ErrorCode.ERROR_CONFIG_FUNC_CLOSE, "config is ok, but this func is closed.");
        }

        switch (cmd) {
            case TAPDTEMP: {
                QueryTapdTemp queryTemp = new QueryTapdTemp();
                errorCode = queryTemp.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            case TAPD: {
                UploadTapdFile uploadTapdFile = new UploadTapdFile();
                errorCode = uploadTapdFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            case LOG: {
                UploadFile uploadFile = new UploadFile();
                errorCode = uploadFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            case DNS: {
                LocalDns localDns = new LocalDns();
                errorCode = localDns.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            case COUTOMEPIPE: {
                CustomPipe customPipe = new CustomPipe();
                errorCode = customPipe.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            // PING and ICMP fall through to the same handler.
            case PING:
            case ICMP: {
                IcmpDetect icmpDetect = new IcmpDetect();
                errorCode = icmpDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            case UDP: {
                UdpDetect udpDetect = new UdpDetect();
                errorCode = udpDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }
            // The action is matched ignoring case, so "Start" and "START" both start the
            // QosService singleton; any other action is invalid.
            case QOS:
                String action = mLocalParam.action;
                if (action.compareToIgnoreCase("start") == 0) {
                    errorCode = QosService.getInstance().startQosApp(mLocalParam);
                } else if (action.compareToIgnoreCase("stop") == 0) {
                    errorCode = QosService.getInstance().stopQosApp(mLocalParam);
                } else {
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            default:
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        // The message keeps the raw int, e.g. "invokeCode is 0", alongside the mapped enum.
        ErrorCode errorCodeEnum = ErrorCode.getByCode(errorCode);
        LocalTaskResult result = new LocalTaskResult(errorCodeEnum, String.format(Locale.ENGLISH, "invokeCode is %d", errorCode));
        // Every command that passes both gates is reported, including the invalid-command default.
        reportTaskExecuteResult2Cloud(result);
        return result;
    }
}
