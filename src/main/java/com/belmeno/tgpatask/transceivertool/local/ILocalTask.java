package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A one-shot task of the local task API. exceuteLocalTask returns an ErrorCode key at once; the
 * result reaches the callback later.
 */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam localTaskParam, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> param);
}
