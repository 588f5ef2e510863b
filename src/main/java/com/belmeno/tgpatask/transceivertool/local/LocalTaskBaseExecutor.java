/*
 * Base for the local-task executors, holding the parsed parameters, task uuid and callback passed
 * at construction. Subclasses override executeTask to gate and dispatch a command, then call
 * reportTaskExecuteResult2Cloud to send an invocation record.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public class LocalTaskBaseExecutor {

    protected LocalTaskParam mLocalParam;
    protected String mUuid;
    protected VmpCallback mVmpCallback;

    public LocalTaskBaseExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        mLocalParam = param;
        mUuid = uuid;
        mVmpCallback = vmpCallback;
    }

    /**
     * Default that does nothing and reports success; both executors in this package override it.
     */
    public LocalTaskResult executeTask() {
        return new LocalTaskResult(ErrorCode.SUCCESS, "execute success!");
    }

    /**
     * Fills only invokeCode and leaves the execute fields blank, because asynchronous tasks such
     * as LocalDns send their own completion record. param here is the raw data string, not
     * generateJsonStr output.
     */
    public void reportTaskExecuteResult2Cloud(LocalTaskResult result) {
        LogUtil.i("TGPA", String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s", result.errorCode.getKey(), result.errorDesc));
        HashMap<String, String> reportData = new HashMap<>();
        reportData.put("type", mLocalParam.type);
        reportData.put("cmd", mLocalParam.cmd);
        reportData.put("name", mLocalParam.name);
        reportData.put("action", mLocalParam.action);
        reportData.put("param", mLocalParam.data);
        reportData.put("taskUuid", mUuid);
        reportData.put("invokeCode", result.errorCode.getKeyStr());
        reportData.put("executeCode", "");
        reportData.put("executeTime", "");
        reportData.put("executeResult", "");
        ReportBase.report("localTaskApi", reportData);
    }
}
