/*
 * Abstract base for a network command task: it holds the task's id, name, type, input data, result
 * map, a TaskStatus key and an ErrorCode key. Subclasses supply executeTask and checkParamValid.
 * The helpers here check input, move status through a small state machine, cap runs and report the
 * result once, all through the shared public status and errorCode fields.
 */
package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {
    public final String tag = "TGPA";
    public int status = TaskStatus.TODO.getKey();
    public long taskID = 0;
    public String name = "";
    public String type = "";

    public HashMap<String, String> data = null;
    public HashMap<String, String> result = null;
    public int executeCount = 0;
    public int errorCode = ErrorCode.SUCCESS.getKey();
    // taskScene变量为所有task的基本参数
    public String taskScene = "";

    public abstract void executeTask();

    public abstract boolean checkParamValid();

    // template method
    public boolean checkPramaResult(){
        // check valid
        if (!checkParamValid()) {
            // A failed parameter check marks the task FAILED with ERROR_PARAM_TASK_INVALID; a
            // passing check leaves status and errorCode untouched.
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkParamValid false", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }

    public void reportResult() {
        LogUtil.i(tag, "report status=" + status);
        // report
        if (status != TaskStatus.UPLOAD.getKey() &&
                status != TaskStatus.REDO.getKey() &&
                status != TaskStatus.DOING.getKey() &&
                status != TaskStatus.TODO.getKey()) {
            ReportBase.report(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    public boolean checkState(){
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
            return true;
        } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
            return true;
        } else {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return false;
        }
    }
    public boolean checkExecuteNum(){
        // The count rises before the test, so calls one to three pass and the fourth (4 > 3) gives
        // DISCARD; executeCount is never reset here.
        executeCount++;
        if (executeCount > 3) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Discard: it has run 3 times", taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return false;
        } else {
            return true;
        }
    }
}
